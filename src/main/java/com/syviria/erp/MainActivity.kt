/*
 * Runs the portal inside a full-screen WebView and connects it to device features the page cannot
 * reach alone: file and camera pickers, camera and location permissions, voice input, downloads,
 * push topics and background location tracking. onCreate builds the views and starts a chain of
 * permission prompts: notifications, then camera and location, then the tracking start. It then
 * wires the WebView clients and loads the start URL from the launching intent. Each permission or
 * picker request parks its WebView callback in a field and launches an activity-result contract;
 * the contract's handler answers that callback and clears the field. Page script calls native code
 * through the SyviriaApp bridge, and state kept across launches lives in the "syviria" and
 * "syviria_track" preference files.
 */
package com.syviria.erp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Assigned only inside buildUi, so buildUi must run before any other code touches web, offline
     * or swipe.
     */
    private lateinit var web: WebView
    private lateinit var offline: LinearLayout
    private lateinit var swipe: SwipeRefreshLayout

    /**
     * Holds the picker callback that is still waiting for an answer; only one can wait at a time,
     * and a newer chooser answers the older one with null.
     */
    private var fileCallback: ValueCallback<Array<Uri>?>? = null
    /**
     * Temp file URI given to the camera intent; it becomes the result when the chooser returns OK
     * with no data, which is what a camera capture returns.
     */
    private var cameraUri: Uri? = null
    /**
     * Holds the page's camera request while the system camera prompt is open; camPerm answers it
     * and clears it.
     */
    private var camReq: PermissionRequest? = null
    /**
     * Callback and origin saved while the system location prompt is open; geoPerm answers them.
     */
    private var geoCb: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null
    /**
     * Time in ms of the last back press that showed the exit hint; 0 means there has been none
     * yet.
     */
    private var lastBack = 0L
    /**
     * Set on each ACTION_DOWN, so the refresh check sees where the page was scrolled when the
     * touch began.
     */
    private var downAtTop = false

    /**
     * All in-app checks compare scheme and host against this value; its path is used only when
     * load builds the default or relative targets.
     */
    private val base = "https://erp-portal.example/erp/"

    /**
     * The callback is taken and cleared first, so a late result cannot answer it twice.
     */
    private val chooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val cb = fileCallback; fileCallback = null
        val uris = if (r.resultCode == Activity.RESULT_OK) {
            val d = r.data
            // Several picked files come back in clipData, and one picked file in data. A camera
            // shot returns neither, so cameraUri is used. For example, picking three images gives
            // itemCount 3 and an array of three URIs.
            d?.clipData?.let { Array(it.itemCount) { i -> it.getItemAt(i).uri } }
                ?: d?.data?.let { arrayOf(it) }
                ?: cameraUri?.let { arrayOf(it) }
        } else null
        // A null value tells the WebView that the chooser was cancelled. The page's file input
        // works again only after its callback has been answered.
        cb?.onReceiveValue(uris)
    }
    private val geoPerm = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { m ->
        val granted = m.values.any { it }
        geoCb?.invoke(geoOrigin, granted, false); geoCb = null
    }
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val r = camReq
        camReq = null
        if (r != null) {
            // Only video capture is ever granted, matching onPermissionRequest, which handles only
            // that resource.
            if (ok) r.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else r.deny()
        }
    }
    /**
     * Whatever the user answers, the chain goes on to the camera and location prompt.
     */
    private val notifPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { askMedia() }
    private val voiceAsk = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val text = if (r.resultCode == Activity.RESULT_OK)
            r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() else null
        // JSONObject.quote turns the text into a quoted, escaped JS string literal, so quotes or
        // line breaks in the speech cannot break the script. Each call first checks that the page
        // defined the function.
        val js = if (!text.isNullOrBlank())
            "window.syviriaVoiceResult && window.syviriaVoiceResult(" + JSONObject.quote(text) + ")"
        else "window.syviriaVoiceError && window.syviriaVoiceError('cancel')"
        web.evaluateJavascript(js, null)
    }
    /**
     * Whatever happens on the exemption screen, step 2 of the setup guide follows.
     */
    private val batteryAsk = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { showSetup(2) }

    /** One-time prompt asking to exempt the app from battery optimization so
     *  location tracking keeps running in the background. */
    private fun askBackground() {
        val p = getSharedPreferences("syviria_track", MODE_PRIVATE)
        if (p.getBoolean("bg_asked", false)) return
        if (isFinishing) return
        // The flag is saved before the exemption check, so an app that is already exempt is never
        // asked later either.
        p.edit().putBoolean("bg_asked", true).apply()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        AlertDialog.Builder(this)
            .setTitle("ব্যাকগ্রাউন্ড ট্র্যাকিং")
            .setMessage("শিফটের সময় অ্যাপ বন্ধ থাকলেও লোকেশন রেকর্ড হতে পরের পর্দায় \"Allow\" (অনুমতি দিন) চাপুন।")
            .setPositiveButton("চালিয়ে যান") { _, _ ->
                try {
                    // The exception is swallowed when no settings screen handles this action.
                    startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")))
                } catch (e: Exception) { }
            }
            .setNegativeButton("পরে", null)
            .show()
    }

    private val mediaPerm = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val p = getSharedPreferences("syviria_track", MODE_PRIVATE)
        // The permission result map is ignored. The handler checks directly for a saved tracking
        // token and granted fine location, so coarse location alone does not start tracking.
        if (!p.getString("token", null).isNullOrEmpty() &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            TrackService.start(this)
            askBackground()
        }
    }

    /** Requests the camera and location permissions that are not granted yet. */
    private fun askMedia() {
        val needed = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // When nothing is missing, the contract is not launched, so the tracking start in
        // mediaPerm's handler does not run from this path.
        if (needed.isNotEmpty()) mediaPerm.launch(needed.toTypedArray())
    }

    private fun hostPrefix(): String {
        val u = Uri.parse(base); return "${u.scheme}://${u.host}"
    }

    private fun isInApp(u: Uri): Boolean {
        val b = Uri.parse(base)
        // Matching is case-insensitive and ignores path and port. A URI without a host never
        // matches, because base always has a host, and subdomains do not match either.
        return u.scheme.equals(b.scheme, ignoreCase = true) && u.host.equals(b.host, ignoreCase = true)
    }

    override fun onStart() {
        super.onStart()
        // Updater.fg is true from here until onStop sets it back to false.
        Updater.fg = true
        Updater.offerIfNeeded(this)
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come first, because every later step uses web, swipe or offline.
        setContentView(buildUi())
        Updater.check(this)

        // Before Android 13 there is no notification permission, so the chain starts directly at
        // the camera and location prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else askMedia()

        web.setBackgroundColor(Color.WHITE)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("syviria_default", getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH))

        val s = web.settings
        s.setGeolocationEnabled(true)
        s.setJavaScriptEnabled(true)
        s.setDomStorageEnabled(true)
        // File URLs are blocked, but content URIs stay readable, for example the ones the file
        // chooser returns.
        s.setAllowFileAccess(false)
        s.setAllowContentAccess(true)
        s.setMediaPlaybackRequiresUserGesture(false)
        // The suffix lets the server tell app traffic and the app version apart from a plain
        // browser.
        s.userAgentString = s.userAgentString + " SyviriaApp/" + BuildConfig.VERSION_NAME
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        // Page script sees the bridge as window.SyviriaApp, and only its @JavascriptInterface
        // methods can be called.
        web.addJavascriptInterface(Bridge(), "SyviriaApp")

        web.setDownloadListener { url, ua, cd, mime, _ ->
            try {
                // On Android 10+ http(s) files go through DownloadManager; anything else opens externally.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (url.startsWith("http://") || url.startsWith("https://"))) {
                    val req = DownloadManager.Request(Uri.parse(url))
                    if (!mime.isNullOrBlank()) req.setMimeType(mime)
                    req.addRequestHeader("User-Agent", ua)
                    // Forward the WebView's cookies so downloads that need the session work.
                    CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // guessFileName uses the content disposition first, so "attachment;
                    // filename=report.pdf" saves as report.pdf; otherwise it falls back to the URL
                    // and MIME type.
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, cd, mime))
                    (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                    Toast.makeText(this, "ডাউনলোড শুরু হয়েছে", Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            } catch (e: Exception) {
                // Fall back to opening the link in another app.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Returning false lets the WebView load same-host links itself. Other links go to
                // openExternal, which always returns true, so the WebView never loads them.
                if (isInApp(u)) return false
                return openExternal(u)
            }
            // A new load hides any offline panel left from an earlier failure.
            override fun onPageStarted(v: WebView, url: String?, f: Bitmap?) { offline.visibility = LinearLayout.GONE }
            // Flushing writes session cookies to disk, so the login survives the process being
            // killed.
            override fun onPageFinished(v: WebView, url: String?) { swipe.isRefreshing = false; CookieManager.getInstance().flush() }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only main-frame failures show the offline panel; a failed image or script leaves
                // the page as it is.
                if (req.isForMainFrame) { swipe.isRefreshing = false; offline.visibility = LinearLayout.VISIBLE }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    val res = request.resources
                    // Only video capture is handled. A request for video and audio gets a grant
                    // for video only, and a request without video is denied.
                    if (res.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        else { camReq = request; camPerm.launch(Manifest.permission.CAMERA) }
                    } else request.deny()
                }
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String, cb: GeolocationPermissions.Callback) {
                val ok = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                         ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                // The grant passes false for retain, so the choice is not stored, and it is
                // granted right away if either location permission is already held.
                if (ok) cb.invoke(origin, true, false)
                else { geoCb = cb; geoOrigin = origin; geoPerm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
            }
            override fun onShowFileChooser(w: WebView, cb: ValueCallback<Array<Uri>?>, p: FileChooserParams): Boolean {
                // The older callback gets null first, so the page it belongs to is not left
                // waiting forever.
                fileCallback?.onReceiveValue(null); fileCallback = cb
                val get = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                }
                val extras = mutableListOf<Intent>()
                try {
                    // The authority "$packageName.files" must match the app's FileProvider
                    // declaration, or getUriForFile throws and only the picker is offered.
                    val f = File.createTempFile("cam_", ".jpg", cacheDir)
                    cameraUri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
                    extras.add(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri))
                } catch (e: Exception) { cameraUri = null }
                // Returning true tells the WebView that the app now owns the callback. When the
                // launch fails, the callback is dropped and false is returned instead.
                return try {
                    chooser.launch(Intent(Intent.ACTION_CHOOSER).putExtra(Intent.EXTRA_INTENT, get)
                        .putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())); true
                } catch (e: Exception) { fileCallback = null; false }
            }
        }

        // Pull-to-refresh only fires when the touch started with the page at its
        // top and the page has not blocked it through ptr(false).
        web.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN) downAtTop = web.scrollY <= 0
            // Returning false lets the WebView still handle the touch normally.
            false
        }
        // Returning true means the child can still scroll up, which blocks the refresh gesture.
        // Any one of three conditions blocks it: the page is scrolled, the touch began below the
        // top, or the page turned refresh off.
        swipe.setOnChildScrollUpCallback { _, _ -> (web.scrollY > 0) || !downAtTop || !jsPtrOk }
        // 220 dp converted to pixels; at density 3.0 the pull must travel 660 px.
        swipe.setDistanceToTriggerSync((220 * resources.displayMetrics.density).toInt())
        swipe.setOnRefreshListener { web.reload() }
        (offline.getChildAt(2) as Button).setOnClickListener { offline.visibility = LinearLayout.GONE; web.reload() }

        // On recreation the WebView history is restored and the intent is not loaded again.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else load(intent)
    }

    private fun load(i: Intent?) {
        val t = i?.getStringExtra("target_url")
        val target = when {
            t.isNullOrBlank() -> base
            t.startsWith("http") -> t
            t.startsWith("/") -> hostPrefix() + t
            else -> base + t
        }
        val inApp = isInApp(Uri.parse(target))
        // An in-app target is loaded only when a network exists, otherwise only the offline panel
        // shows. An external target goes to another app.
        if (inApp) if (isOnline()) web.loadUrl(target) else offline.visibility = LinearLayout.VISIBLE
        else openExternal(Uri.parse(target))
    }

    /** Set by the page through ptr(); false blocks pull-to-refresh. */
    @Volatile private var jsPtrOk = true

    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }
    /**
     * Cookies are flushed on pause and stop, so they persist even if the process dies in the
     * background.
     */
    override fun onStop() { super.onStop(); CookieManager.getInstance().flush(); Updater.fg = false; Updater.installIfReady(applicationContext) }
    /**
     * setIntent keeps getIntent current, and load sends the running WebView to the new intent's
     * target_url.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); load(intent) }
    /**
     * Saves the WebView history, which onCreate restores.
     */
    override fun onSaveInstanceState(o: Bundle) { super.onSaveInstanceState(o); web.saveState(o) }

    private fun openExternal(u: Uri): Boolean {
        // Open the link in another app; show the URL if nothing can handle it.
        try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (e: Exception) {
            Toast.makeText(this, u.toString(), Toast.LENGTH_SHORT).show()
        }
        // Always true, so the WebView itself never loads a link passed here.
        return true
    }

    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only checks that an active network exists, not that it actually reaches the internet.
        return cm.activeNetwork != null
    }

    @Deprecated("Deprecated in Java") override fun onBackPressed() {
        if (web.canGoBack()) { web.goBack(); return }
        val now = System.currentTimeMillis()
        // For example, a press at 10000 ms shows the hint. A press at 11500 ms is within 2000 ms
        // and exits, but a press at 12500 ms shows the hint again and restarts the window.
        if (now - lastBack < 2000) super.onBackPressed()
        else { lastBack = now; Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT).show() }
    }

    /** Two-step setup guide: step 1 asks for the battery optimization exemption,
     *  step 2 opens the manufacturer's autostart settings. Shown after the first
     *  setUser() call and on demand through SyviriaApp.openSetup(). */
    private fun showSetup(step: Int) {
        // Showing a dialog on a finishing activity would fail, so the guide is skipped then.
        if (isFinishing) return
        if (step == 1) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // An app that is already exempt skips straight to step 2.
            if (pm.isIgnoringBatteryOptimizations(packageName)) { showSetup(2); return }
            AlertDialog.Builder(this)
                .setTitle("নোটিফিকেশন চালু রাখুন (১/২)")
                .setMessage("অ্যাপ বন্ধ থাকলেও নোটিফিকেশন পেতে পরের পর্দায় \"Allow\" (অনুমতি দিন) চাপুন।")
                .setCancelable(false)
                .setPositiveButton("চালিয়ে যান") { _, _ ->
                    try {
                        // batteryAsk's handler shows step 2 when the user returns. If the screen
                        // cannot open, step 2 is shown at once.
                        batteryAsk.launch(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")))
                    } catch (e: Exception) { showSetup(2) }
                }
                .setNegativeButton("পরে", null)
                .show()
        } else {
            // Any step other than 1 shows the autostart dialog.
            AlertDialog.Builder(this)
                .setTitle("নোটিফিকেশন চালু রাখুন (২/২)")
                .setMessage("পরের পর্দায় Nimbus খুঁজে \"অটো-স্টার্ট\" (Autostart) চালু (ON) করুন। কিছু ফোনে এটা ব্যাটারি সেটিংয়ে \"No restrictions\" বা \"Unrestricted\" নামে থাকে।")
                .setCancelable(false)
                .setPositiveButton("সেটিংস খুলুন") { _, _ -> openAutostart() }
                .setNegativeButton("পরে", null)
                .show()
        }
    }

    /** Best-effort manufacturer autostart screen; falls back to app details. */
    private fun openAutostart() {
        // Lowercased so that the substring checks below match any capitalization of the maker
        // name.
        val m = Build.MANUFACTURER.lowercase()
        val candidates = when {
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> listOf(
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            m.contains("oppo") || m.contains("realme") || m.contains("oneplus") -> listOf(
                ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"))
            m.contains("vivo") || m.contains("iqoo") -> listOf(
                ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
            m.contains("huawei") || m.contains("honor") -> listOf(
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
            m.contains("samsung") -> listOf(
                ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"))
            else -> emptyList()
        }
        // Candidates are tried in order, and the first screen that opens ends the method. A
        // missing component throws, so the loop moves on to the next one.
        for (c in candidates) {
            try { startActivity(Intent().setComponent(c)); return } catch (e: Exception) { /* try next */ }
        }
        try {
            // Used when no vendor screen opened or the maker has no entry; a failure here is
            // swallowed.
            startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        } catch (e: Exception) { }
    }

    /**
     * Bridge methods run on the WebView's script thread, not the UI thread, so dialogs, activity
     * launches and service calls go through runOnUiThread.
     */
    inner class Bridge {
        @JavascriptInterface fun setUser(id: String) {
            // The id must be 1 to 10 digits, so "42" passes while "abc" or an 11-digit id is
            // ignored without any reply.
            if (!Regex("\\d{1,10}").matches(id)) return
            val p = getSharedPreferences("syviria", MODE_PRIVATE)
            val old = p.getString("uid", null)
            try {
                val fm = FirebaseMessaging.getInstance()
                // Switching users drops the old user's topic so that their pushes stop reaching
                // this device.
                if (old != null && old != id) fm.unsubscribeFromTopic("user_$old")
                fm.subscribeToTopic("user_$id")
                // The uid is stored only when the messaging calls above throw nothing.
                p.edit().putString("uid", id).apply()
            } catch (_: Exception) {}
            // The setup guide opens once per install, on the first valid setUser call.
            if (!p.getBoolean("setup_shown", false)) {
                p.edit().putBoolean("setup_shown", true).apply()
                runOnUiThread { showSetup(1) }
            }
        }
        @JavascriptInterface fun startVoice() {
            runOnUiThread {
                try {
                    val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        // Asks the recognizer for Bengali as spoken in Bangladesh; the result or a
                        // cancel reaches the page through voiceAsk's handler.
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "bn-BD")
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "bn-BD")
                        putExtra(RecognizerIntent.EXTRA_PROMPT, "বলুন…")
                    }
                    voiceAsk.launch(i)
                } catch (e: Exception) { web.evaluateJavascript("window.syviriaVoiceError && window.syviriaVoiceError('unsupported')", null) }
            }
        }
        // Starts background location tracking (see TrackService). The URL must be
        // HTTPS on the app's own host and the token a 40-char lowercase hex value.
        @JavascriptInterface fun startTracking(url: String, token: String, from: String?, to: String?) {
            // The reference host comes from base. If base cannot be parsed, the call does nothing.
            val host = try { URL(base).host } catch (e: Exception) { return }
            // Unlike isInApp, this compare is case-sensitive and also demands https.
            val ok = try { val u = URL(url); u.protocol == "https" && u.host == host } catch (e: Exception) { false }
            // Bad input is dropped silently. For example, a 40-character token with an uppercase
            // letter fails the check.
            if (!ok || !token.matches(Regex("[0-9a-f]{40}"))) return
            getSharedPreferences("syviria_track", MODE_PRIVATE).edit()
                .putString("url", url).putString("token", token)
                .putString("from", from ?: "09:00").putString("to", to ?: "18:00")
                .putBoolean("track", true).apply()
            runOnUiThread {
                val need = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .filter { ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED }
                // When permission is missing, mediaPerm's handler starts tracking and asks about
                // background use once the user grants it.
                if (need.isNotEmpty()) mediaPerm.launch(need.toTypedArray()) else TrackService.start(this@MainActivity)
                if (need.isEmpty()) askBackground()   // background step comes after "Allow while using"
            }
        }
        @JavascriptInterface fun stopTracking() {
            // Only the token is removed, and that alone is what isTracking and the mediaPerm
            // handler check; url, times and the track flag stay stored.
            getSharedPreferences("syviria_track", MODE_PRIVATE).edit().remove("token").apply()
            runOnUiThread { TrackService.stop(this@MainActivity) }
        }
        @JavascriptInterface fun isTracking(): Boolean {
            // Reports whether a token is stored, not whether the service is actually running.
            return !getSharedPreferences("syviria_track", MODE_PRIVATE).getString("token", null).isNullOrEmpty()
        }
        // Lets the page allow or block pull-to-refresh
        @JavascriptInterface fun ptr(ok: Boolean) { jsPtrOk = ok }
        // Let staff re-open the battery/autostart setup guide anytime from the page
        @JavascriptInterface fun openSetup() { runOnUiThread { showSetup(1) } }
        // Unsubscribe from the per-user FCM topic, forget the user and stop tracking.
        @JavascriptInterface fun clearUser() {
            val p = getSharedPreferences("syviria", MODE_PRIVATE)
            // When no user is stored, the method returns here, so tracking is not stopped.
            val old = p.getString("uid", null) ?: return
            try { FirebaseMessaging.getInstance().unsubscribeFromTopic("user_$old") } catch (_: Exception) {}
            p.edit().remove("uid").apply()
            // Called on the bridge thread; stopTracking itself moves the service stop to the UI
            // thread.
            stopTracking()
        }
    }

    private fun buildUi(): View {
        val root = FrameLayout(this)
        web = WebView(this)
        // The WebView sits inside the refresh layout, so the pull gesture is judged against its
        // scroll position.
        swipe = SwipeRefreshLayout(this).apply { addView(web, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        root.addView(swipe, MATCH_PARENT, MATCH_PARENT)

        // Added after swipe, so when visible it covers the WebView. Its children, in order, are
        // the icon, the text and the retry button, and onCreate finds the button by index 2.
        offline = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            // Padding values are raw pixels, not dp.
            setBackgroundColor(Color.WHITE); visibility = LinearLayout.GONE; setPadding(48, 48, 48, 48)
            addView(TextView(context).apply { text = "📡"; textSize = 48f; gravity = Gravity.CENTER })
            addView(TextView(context).apply { text = getString(R.string.offline_title) + "\n" + getString(R.string.offline_msg); textSize = 17f; gravity = Gravity.CENTER; setPadding(0, 16, 0, 24) })
            addView(Button(context).apply { text = getString(R.string.retry) })
        }
        root.addView(offline, MATCH_PARENT, MATCH_PARENT)
        return root
    }
}

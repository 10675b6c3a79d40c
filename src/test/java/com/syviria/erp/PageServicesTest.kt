/*
 * Checks what the page gets from MainActivity's WebChromeClient, download listener and SyviriaApp
 * bridge: files and camera photos, camera and geolocation permission, downloads, Firebase topics
 * on sign-in and sign-out, voice input, the setup guide and the default push settings. Results of
 * started-for-result intents are fed back through answer, which also runs the main looper before
 * anything is checked. Dialogs are read through ShadowAlertDialog. Firebase tests start Firebase
 * afresh, then poll the topic queue in preferences, because firebase-messaging writes it from its
 * own threads.
 */
package com.syviria.erp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the page asks of the app. */
@RunWith(RobolectricTestRunner::class)
class PageServicesTest {
    private val base = "https://erp-portal.example/erp/"
    /**
     * The "syviria" preferences in which setUser stores the signed-in "uid" and from which
     * clearUser removes it.
     */
    private val user get() = app.getSharedPreferences("syviria", 0)
    private fun MainActivity.chrome() = shadowOf(web).webChromeClient
    /**
     * Takes the activity's oldest pending started-for-result intent off the queue, delivers the
     * result to it, then idles so callbacks posted to the main looper have run before the test
     * asserts anything.
     */
    private fun Activity.answer(code: Int, data: Intent?) =
        shadowOf(this).run { receiveResult(nextStartedActivityForResult.intent, code, data) }.also { idle() }
    /**
     * Both helpers act on the newest AlertDialog; clickOk idles afterwards so whatever the click
     * posts has run.
     */
    private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
    private fun clickOk() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }

    /** Firebase as FirebaseInitProvider starts it on a device. */
    private fun firebase() {
        // Drops the FirebaseApp instances of earlier tests so the provider can create the default
        // app again on this test's application.
        FirebaseApp.clearInstancesForTest()
        // firebase-messaging keeps its topic store, on an earlier test's app, in a static cache.
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches")
            .apply { isAccessible = true }.invoke(null)
        // Runs the provider through its content-provider authority, as a device does at app start,
        // which creates the default FirebaseApp.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.syviria.erp.firebaseinitprovider")
    }
    /**
     * The preference that firebase-messaging queues topic operations in; tests look for
     * "S!user_<id>," after a subscribe and "U!user_<id>," after an unsubscribe.
     */
    private fun topics() = app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")!!

    /**
     * Keeps what the chrome client grants, or whether it denies, so a test can read the answer
     * after the call returns.
     */
    private class Request(vararg val res: String) : PermissionRequest() {
        /**
         * Stays null until grant is called; a request answered by deny leaves it null.
         */
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://erp-portal.example/")
        override fun getResources() = arrayOf(*res)
        override fun grant(r: Array<String>) { granted = r.toList() }
        override fun deny() { denied = true }
    }

    @Test fun fileChooserOffersPickerAndCameraAndAnswersOnce() {
        val a = launch().get()
        val got = mutableListOf<List<Uri>?>()
        fun choose(mode: Int): Intent {
            val p = object : FileChooserParams() {
                override fun getMode() = mode
                override fun getAcceptTypes() = arrayOf("")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            }
            assertTrue(a.chrome().onShowFileChooser(a.web, { got.add(it?.toList()) }, p))
            return shadowOf(a).peekNextStartedActivityForResult().intent
        }
        var chooser = choose(FileChooserParams.MODE_OPEN_MULTIPLE)
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("image/*", "application/pdf"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val two = ClipData.newRawUri("", Uri.parse("content://media/1")).apply { addItem(ClipData.Item(Uri.parse("content://media/2"))) }
        a.answer(Activity.RESULT_OK, Intent().apply { clipData = two })
        // A multi-select result arrives as ClipData, and both URIs reach the page in a single
        // callback.
        assertEquals(listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2")), got.single())

        chooser = choose(FileChooserParams.MODE_OPEN)
        assertFalse(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.syviria.erp.files", photo.authority)
        // The camera writes into the prepared URI and returns no data, so an OK with null data is
        // answered with that photo.
        a.answer(Activity.RESULT_OK, null)
        assertEquals(listOf(photo), got.last())

        choose(FileChooserParams.MODE_OPEN)
        a.answer(Activity.RESULT_CANCELED, null)
        // After the two earlier answers, a cancel adds a single null.
        assertEquals(listOf(null), got.drop(2))
        choose(FileChooserParams.MODE_OPEN)
        choose(FileChooserParams.MODE_OPEN)          // the first input is answered with null
        assertEquals(listOf(null, null), got.drop(2))
    }

    /**
     * A request for video and audio asks Android only for CAMERA and grants only the video
     * resource. Once CAMERA is held, a video request is granted without asking, and an audio-only
     * request is denied.
     */
    @Test fun cameraIsGrantedForVideoOnly() {
        val a = launchPastPermissions()
        val both = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        a.chrome().onPermissionRequest(both)
        assertEquals(listOf(Manifest.permission.CAMERA), a.askedFor())
        a.answerPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), both.granted)
        val video = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        a.chrome().onPermissionRequest(video)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)
        val audio = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        a.chrome().onPermissionRequest(audio)
        assertTrue(audio.denied)
    }

    /**
     * The first prompt asks for FINE and COARSE and leaves the callback waiting until the answer
     * comes. Granting only COARSE still allows the page, with retain false; the second prompt is
     * then allowed at once. So answers becomes [true, true].
     */
    @Test fun geolocationIsGrantedWithEitherLocation() {
        val a = launchPastPermissions()
        val answers = mutableListOf<Boolean>()
        val cb = GeolocationPermissions.Callback { origin, allow, retain -> assertEquals(base, origin); assertFalse(retain); answers.add(allow) }
        a.chrome().onGeolocationPermissionsShowPrompt(base, cb)
        assertEquals(listOf(FINE, COARSE), a.askedFor())
        assertTrue(answers.isEmpty())
        a.answerPermissions(COARSE)
        a.chrome().onGeolocationPermissionsShowPrompt(base, cb)
        assertEquals(listOf(true, true), answers)
    }

    /**
     * The request copies the given user agent and the WebView's session cookie for that URL into
     * headers in that order, names the file from the content disposition, and a toast confirms the
     * start.
     */
    @Test fun downloadGoesToDownloadManagerWithTheSession() {
        val a = launch().get()
        val url = base + "report.pdf"
        CookieManager.getInstance().setCookie(url, "sid=abc")
        shadowOf(a.web).downloadListener.onDownloadStart(url, "UA/1", "attachment; filename=report.pdf", "application/pdf", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val r = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(url), r.uri)
        assertEquals(listOf("User-Agent" to "UA/1", "Cookie" to "sid=abc"), r.requestHeaders.map { it.first to it.second })
        assertEquals("report.pdf", r.destination.lastPathSegment)
        assertEquals("ডাউনলোড শুরু হয়েছে", ShadowToast.getTextOfLatestToast())
    }

    /**
     * An id such as "12345678901" is refused and stores nothing. "42" subscribes user_42, stores
     * the uid and opens the setup guide's first step. Switching to "43" unsubscribes user_42,
     * subscribes user_43, and opens no second guide, so one dialog was shown in total.
     */
    @Test fun setUserSubscribesItsTopicAndShowsTheGuideOnce() {
        firebase()
        val b = launch().get().bridge
        b.setUser("12345678901")
        assertTrue(user.all.isEmpty())
        b.setUser("42")
        waitFor { topics().contains("S!user_42,") }
        assertEquals("42", user.getString("uid", null))
        assertEquals("নোটিফিকেশন চালু রাখুন (১/২)", dialogTitle())
        b.setUser("43")
        waitFor { topics().contains("U!user_42,") && topics().contains("S!user_43,") }
        assertEquals("43", user.getString("uid", null))
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun clearUserSignsOut() {
        firebase()
        val b = launch().get().bridge
        // commit writes at once, so the bridge sees the token on its very next call.
        app.getSharedPreferences("syviria_track", 0).edit().putString("token", "t").commit()
        // With no uid stored, clearUser leaves tracking running.
        b.clearUser()
        assertTrue(b.isTracking())
        user.edit().putString("uid", "42").commit()
        // With a uid, the user's topic is dropped, the uid removed, tracking turned off and
        // TrackService stopped.
        b.clearUser()
        idle()
        waitFor { topics().contains("U!user_42,") }
        assertNull(user.getString("uid", null))
        assertFalse(b.isTracking())
        assertEquals(TrackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * Speech is requested in bn-BD. A result is handed to window.syviriaVoiceResult, called only
     * if the page defines it; a cancel and a device with no recogniser are reported to
     * window.syviriaVoiceError as 'cancel' and 'unsupported'.
     */
    @Test fun voiceInputReachesThePage() {
        val a = launch().get()
        a.bridge.startVoice()
        val ask = shadowOf(a).peekNextStartedActivityForResult().intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.action)
        assertEquals("bn-BD", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        a.answer(Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("হাজিরা \"আজ\"")))
        // The quote marks in the spoken text arrive escaped inside a double-quoted JavaScript
        // string, so they can't end the literal early.
        assertEquals("window.syviriaVoiceResult && window.syviriaVoiceResult(\"হাজিরা \\\"আজ\\\"\")", shadowOf(a.web).lastEvaluatedJavascript)
        a.bridge.startVoice()
        a.answer(Activity.RESULT_CANCELED, null)
        assertEquals("window.syviriaVoiceError && window.syviriaVoiceError('cancel')", shadowOf(a.web).lastEvaluatedJavascript)
        shadowOf(app).checkActivities(true)      // no recogniser on the device
        a.bridge.startVoice()
        assertEquals("window.syviriaVoiceError && window.syviriaVoiceError('unsupported')", shadowOf(a.web).lastEvaluatedJavascript)
    }

    /**
     * Step one asks for the battery optimisation exemption; whatever comes back, step two follows.
     * On a Xiaomi its OK opens com.miui.securitycenter. With the exemption already held, openSetup
     * opens at step two, and on other makers OK opens the app's details settings.
     */
    @Test fun setupGuideAsksForTheBatteryExemptionThenAutostart() {
        val a = launch().get()
        a.bridge.openSetup()
        assertEquals("নোটিফিকেশন চালু রাখুন (১/২)", dialogTitle())
        clickOk()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).peekNextStartedActivityForResult().intent.action)
        a.answer(Activity.RESULT_CANCELED, null)
        assertEquals("নোটিফিকেশন চালু রাখুন (২/২)", dialogTitle())
        ShadowBuild.setManufacturer("Xiaomi")
        clickOk()
        assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component!!.packageName)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowBuild.setManufacturer("Google")
        a.bridge.openSetup()
        assertEquals("নোটিফিকেশন চালু রাখুন (২/২)", dialogTitle())
        clickOk()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /**
     * The manifest's Firebase defaults must name a channel that launch creates, the ic_stat icon
     * and the notif_color colour, so pushes shown by the Firebase library look like the app's own
     * notifications.
     */
    @Test fun pushesUseTheAppsChannelIconAndColour() {
        launch()
        val md = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val channel = md.getString("com.google.firebase.messaging.default_notification_channel_id")
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channel))
        assertEquals(R.drawable.ic_stat, md.getInt("com.google.firebase.messaging.default_notification_icon"))
        assertNotNull(app.getDrawable(R.drawable.ic_stat))
        assertEquals(R.color.notif_color, md.getInt("com.google.firebase.messaging.default_notification_color"))
        assertEquals(0xFF1565C0.toInt(), app.getColor(R.color.notif_color))
    }
}

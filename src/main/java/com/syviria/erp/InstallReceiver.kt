package com.syviria.erp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Hears the result of the PackageInstaller session that Updater.install commits.
 *
 * When the system wants the user to confirm, the confirmation opens at once if an Activity is
 * on screen; otherwise, like a failed install, the update is flagged for the one-tap prompt that
 * Updater.offerIfNeeded shows on the next start. A success needs nothing more.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {}
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION") val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (Updater.fg && confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                else needsTap(c)
            }
            else -> needsTap(c)
        }
    }

    private fun needsTap(c: Context) = Updater.prefs(c).edit().putBoolean("needs_tap", true).apply()
}

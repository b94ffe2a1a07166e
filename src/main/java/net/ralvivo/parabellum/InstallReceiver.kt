/*
 * Turns the package installer's status broadcast for an update into Updater's state and
 * user-facing message. Each outcome sets one of the states "confirm", "done", "idle" or "failed".
 * A pending user action also stores the system confirmation intent in Updater.pendingConfirm, and
 * shows it at once only while AlertService reports it is in the foreground. Failure codes without
 * their own wording fall back to the installer's status message.
 */
package net.ralvivo.parabellum

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

// Reads the PackageInstaller callback for an update.
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without a status extra defaults to STATUS_FAILURE, so it ends in the else
        // branch and is reported as failed.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // With no confirmation intent to show, Updater keeps its previous state.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // The intent may be started from a non-activity Context such as this receiver's,
                // which needs FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Updater.state = "confirm"
                Updater.pendingConfirm = confirm
                if (AlertService.foreground) Updater.showPending(ctx)
            }
            PackageInstaller.STATUS_SUCCESS -> Updater.state = "done"
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // A user cancel returns to idle rather than failed, with only a note.
                Updater.state = "idle"; Updater.message = "Update cancelled"
            }
            // A conflict gets the signature-mismatch advice, since reinstalling is the only way
            // past it.
            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                Updater.state = "failed"; Updater.message =
                    "This update is signed differently from the app you have. Uninstall Parabellum, then install the new version."
            }
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                Updater.state = "failed"; Updater.message = "This update doesn't run on this phone's Android version or processor"
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                Updater.state = "failed"; Updater.message = "Not enough free space on the phone"
            }
            else -> {
                Updater.state = "failed"
                // If the installer gives no message, the raw status number is put in the text.
                Updater.message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Android refused the update ($status)"
            }
        }
    }
}

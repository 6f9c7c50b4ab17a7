/*
 * Turns the install session's status broadcast into an AppUpdater callback. A pending user action
 * passes on the system's confirmation intent and the "version" extra. Any other status that is not
 * success reports the session's message, and success does nothing here.
 */
package pro.welronia.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives the PackageInstaller session's status for {@link AppUpdater#install}. */
public final class UpdateReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context c, Intent intent) {
        // A broadcast with no status counts as a failure, so it reaches onInstallFailed.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        String version = intent.getStringExtra("version");
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            AppUpdater.onPendingUserAction(c,
                intent.getParcelableExtra(Intent.EXTRA_INTENT), version);
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            AppUpdater.onInstallFailed(c,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}

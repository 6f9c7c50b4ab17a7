package pro.welronia.apps;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Periodic job scheduled by {@link AppUpdater#schedule}: runs the background check, which
 *  only notifies. */
public final class UpdateJobService extends JobService {

    @Override public boolean onStartJob(JobParameters params) {
        // The check does network I/O, so it runs off the main thread.
        new Thread(() -> {
            AppUpdater.runCheck(getApplicationContext(), AppUpdater.MODE_BACKGROUND);
            jobFinished(params, false);
        }, AppUpdater.TAG + "-job").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return false;
    }
}

package com.tortalia.smbjr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import com.tortalia.smbjr.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, Robolectric, at LauncherActivity, as the README says:
 * {@code mvn -B test -Dtest=Start [-Dwatch=true] [-Drom=FILE] [-Dseconds=N] [-Dupdates=DIR]}.
 * It prints the app's log and the screen's texts and keeps the app running for N seconds (a
 * watch's upload page is then at http://127.0.0.1:8080). The updater asks the stand-in update
 * server on loopback, which serves DIR. Left out of the plain test run by the pom.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void launcher() throws Exception {
        ShadowLog.stream = System.out;
        String updates = System.getProperty("updates", "");
        UpdateServer server = new UpdateServer(updates.isEmpty()
                ? Files.createTempDirectory("updates").toFile() : new File(updates));
        Fixtures.updaterAt(server.url(), null);
        android.app.Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("watch"))
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // The device's storage: 400 MB free where the watch's inbox writes.
        org.robolectric.shadows.ShadowStatFs.registerStats(RomStore.dropDir(app), 100_000, 100_000, 100_000);
        String rom = System.getProperty("rom");
        if (rom != null && !rom.isEmpty())
            Files.copy(new File(rom).toPath(), new File(RomStore.dropDir(app), "dropped.gba").toPath());

        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        LauncherTest.texts(a).forEach(t -> System.out.println("screen: " + t.getText()));
        long end = System.currentTimeMillis() + Long.getLong("seconds", 0) * 1000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + next);
                if (next.getComponent() != null
                        && GameActivity.class.getName().equals(next.getComponent().getClassName()))
                    Robolectric.buildActivity(GameActivity.class, next).setup();
            }
            if (a.isFinishing()) break;
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
            System.out.println("dialog: " + shadowOf((android.app.AlertDialog) d).getTitle());
        System.out.println(a.isFinishing() ? "launcher finished" : "launcher still shown");
        server.close();
    }
}

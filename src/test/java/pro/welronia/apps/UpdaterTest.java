/*
 * Drives AppUpdater end to end under Robolectric: each test clears the updater's static state and
 * reruns the application's onCreate. It then publishes manifests, APKs or feeds into a temporary
 * directory that UpdateServer serves over HTTP. A check is triggered by launching
 * LauncherActivity, starting the job service, or calling runCheck, fetchUpdate or fetchApk
 * directly. Because the updater finishes its work asynchronously, results such as dialogs,
 * notifications, log lines and started intents are polled with waitFor. publishVersion2 also sets
 * the installed and downloaded signatures in the shadow package manager so the signer comparison
 * can be steered per test.
 */
package pro.welronia.apps;

import static com.tortalia.smbjr.Fixtures.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.TextView;

import com.tortalia.smbjr.Fixtures;
import com.tortalia.smbjr.LauncherActivity;
import com.tortalia.smbjr.stubs.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 to 12: the updater as SmbApp starts it, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    final Application app = RuntimeEnvironment.getApplication();
    final String pkg = app.getPackageName();
    /**
     * 300,000 bytes; the update dialog shows this as 300000 / 1024 = 292.97 with the fraction
     * dropped, hence "292 KB".
     */
    final byte[] apk = new byte[300_000];
    File root;
    UpdateServer server;

    @Before public void setUp() throws Exception {
        // A fixed seed gives the same bytes, and so the same SHA-256, on every run.
        new Random(7).nextBytes(apk);
        root = Files.createTempDirectory("updates").toFile();
        server = new UpdateServer(root);
        // The second argument is later set to "none", which stops feed.json from being requested
        // at all.
        Fixtures.updaterAt(server.url(), null);
        // Granted before freshProcess, so the permission is already held when onCreate starts the
        // updater.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        freshProcess();
    }

    /**
     * Closing the server after every test frees its socket, because each setUp opens a new one.
     */
    @After public void tearDown() { server.close(); }

    /** AppUpdater's state is per process; Robolectric keeps classes across tests, so each test
     *  starts as a new process would: SmbApp.onCreate runs the updater's init once. */
    void freshProcess() {
        // These names must match AppUpdater's static fields exactly; reflection fails only at
        // runtime if one is renamed.
        for (String f : new String[] {"busy", "prompting", "downloading"})
            ((AtomicBoolean) ReflectionHelpers.getStaticField(AppUpdater.class, f)).set(false);
        ReflectionHelpers.setStaticField(AppUpdater.class, "accepted", null);
        ReflectionHelpers.setStaticField(AppUpdater.class, "started", 0);
        ReflectionHelpers.setStaticField(AppUpdater.class, "foreground", new WeakReference<>(null));
        ReflectionHelpers.setStaticField(AppUpdater.class, "initialized", false);
        // Without this removal, every earlier test's Lifecycle would stay registered, and activity
        // events would reach the updater several times.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        callbacks.removeIf(c -> c instanceof AppUpdater.Lifecycle);
        // Runs the updater's init again, now that initialized is false.
        app.onCreate();
    }

    void publish(String path, byte[] data) throws IOException {
        // Paths are relative to root, which the server serves as its top level; writing again
        // overwrites, so a test can republish the same path.
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    void publish(String path, String text) throws IOException {
        publish(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Version 2 with its APK; the archive is signed like the installed app unless told. */
    void publishVersion2(String sha, boolean sameSigner) throws Exception {
        publish("app-2.apk", apk);
        publish("v1/" + pkg + "/android.json", "{\"versionCode\":2,\"versionName\":\"1.1\","
                + "\"notes\":\"Faster\",\"apks\":[{\"url\":\"app-2.apk\",\"sha256\":\"" + sha
                + "\",\"size\":" + apk.length + "}]}");
        PackageManager pm = app.getPackageManager();
        // The installed app's signer is set to 0a0b; the archive matches it only when sameSigner
        // is true.
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.signatures = new Signature[] {new Signature(sameSigner ? "0a0b" : "0c0d")};
        // Keyed by the path fetchApk writes for versionCode 2, so the signer check reads this
        // PackageInfo for the downloaded file.
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "gl-updater/2.apk").getPath(), archive);
    }

    /**
     * This is the value a correct manifest must carry for the downloaded bytes to be accepted.
     */
    String sha() { return AppUpdater.hex(digest(apk)); }

    static byte[] digest(byte[] b) {
        try { return java.security.MessageDigest.getInstance("SHA-256").digest(b); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Matching on the title as well as on isShowing keeps an older dialog from being returned
     * before the wanted one appears.
     */
    static AlertDialog dialog(String title) throws Exception {
        return waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString()) ? d : null;
        });
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void openCheckOffersTheUpdateAndInstallsItThroughTheSession() throws Exception {
        publishVersion2(sha(), true);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Launching the activity runs the open check, which finds version 2 and asks.
        AlertDialog ask = dialog("Update available");
        assertTrue(message(ask).startsWith("Super Recomp Ball Jr. 1.1 is available. (292 KB)\n\nFaster"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Installs from unknown sources are not yet allowed, so the updater first explains and
        // then sends the user to system settings.
        dialog("Allow updates").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            Intent i = shadowOf(c.get()).getNextStartedActivity();
            return i != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction());
        });
        // The permission is granted before pause/resume so that the updater sees it on resume and
        // goes on to download and install.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();

        // The install runs off the main thread; this log line is the signal that the session has
        // been committed.
        waitFor(() -> ShadowLog.getLogsForTag(AppUpdater.TAG).stream()
                .anyMatch(l -> l.msg.equals("instalando 1.1")));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(pkg, session.getAppPackageName());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "gl-updater/2.apk").toPath()));
        assertEquals("1.1", AppUpdater.prefs(app).getString("pending_name", null));

        // The installer asks for the user's confirmation: the app is shown, so it opens at once.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The status broadcast is simulated by hand; while the activity is in front, the
        // confirmation intent is started at once.
        new UpdateReceiver().onReceive(app, new Intent().putExtra("version", "1.1")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(c.get()).getNextStartedActivity().getAction());
        // A failed session reaches UpdateReceiver through the broadcast the commit named.
        shadowOf(installer).setSessionFails(session.getSessionId());
        assertEquals("?", message(dialog("Couldn't update")));
    }

    @Test public void backgroundJobNotifiesOncePerVersionAndTheTapAsks() throws Exception {
        publishVersion2(sha(), true);
        // The job was scheduled by the init in onCreate, so it exists before any check has run.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(AppUpdater.JOB_ID);
        assertEquals(UpdateJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        UpdateJobService service = Robolectric.buildService(UpdateJobService.class).create().get();
        // true means the job goes on in the background, so the notification has to be polled.
        assertTrue(service.onStartJob(null));
        Notification n = waitFor(() -> notifications().isEmpty() ? null : notifications().get(0));
        assertEquals("Super Recomp Ball Jr. 1.1 available", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification is cleared and the check run again: nothing is posted the second time,
        // because version 2 was already announced.
        app.getSystemService(NotificationManager.class).cancelAll();
        AppUpdater.runCheck(app, AppUpdater.MODE_BACKGROUND);
        assertTrue(notifications().isEmpty());

        // "Not now" snoozes open checks only: the tap asks all the same.
        AppUpdater.prefs(app).edit().putLong("snooze_vc", 2)
                .putLong("snooze_until", System.currentTimeMillis() + AppUpdater.SNOOZE_MS).apply();
        // The notification's tap intent carries EXTRA_ASK, and the dialog appears despite the
        // snooze set just above.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra(AppUpdater.EXTRA_ASK, false));
        Robolectric.buildActivity(LauncherActivity.class, tap).setup();
        dialog("Update available");
    }

    @Test public void newsFeedRecordsTheNewestIdFirstThenNotifiesNewItems() throws Exception {
        String feed = "v1/" + pkg + "/feed.json";
        publish(feed, "{\"latestId\":5,\"items\":[{\"id\":5,\"title\":\"Old\"}]}");
        // The first feed read only records latestId 5 as a baseline and notifies nothing.
        AppUpdater.runCheck(app, AppUpdater.MODE_BACKGROUND);
        assertTrue(notifications().isEmpty());

        // Item 7 is for wearos only, so on this phone only item 6 counts, giving one notification
        // with its title and body.
        publish(feed, "{\"items\":[{\"id\":6,\"title\":\"New level\",\"body\":\"Play it\"},"
                + "{\"id\":7,\"title\":\"Watch only\",\"platforms\":[\"wearos\"]}]}");
        AppUpdater.runCheck(app, AppUpdater.MODE_BACKGROUND);
        assertEquals(1, notifications().size());
        assertEquals("New level", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play it", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Five new items, each without platforms or with "all", give a summary: the count, then
        // four labels taken from game, name or title, then "e mais 1" for 5 minus 4.
        publish(feed, "{\"items\":[{\"id\":8,\"game\":\"A\"},{\"id\":9,\"name\":\"B\"},{\"id\":10,"
                + "\"title\":\"C\",\"platforms\":[\"all\"]},{\"id\":11,\"game\":\"D\"},{\"id\":12,\"game\":\"E\"}]}");
        AppUpdater.runCheck(app, AppUpdater.MODE_BACKGROUND);
        // Index 1, because the single-item notification from the previous step is still posted.
        Notification many = notifications().get(1);
        assertEquals("5 novidades no Super Recomp Ball Jr.", many.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A, B, C, D e mais 1", many.extras.getString(Notification.EXTRA_TEXT));

        Fixtures.updaterAt(server.url(), "none");
        server.requests().clear();
        AppUpdater.runCheck(app, AppUpdater.MODE_BACKGROUND);
        assertFalse(server.requests().toString().contains("feed.json"));
    }

    @Test public void theManifestDecidesWhatIsOffered() throws Exception {
        String manifest = "v1/" + pkg + "/android.json";
        // Nothing is published yet, so there is no offer rather than an error.
        assertNull(AppUpdater.fetchUpdate(app));
        publish(manifest, "{not json");
        try { AppUpdater.fetchUpdate(app); throw new AssertionError(); }
        catch (IOException e) { assertTrue(e.getMessage().startsWith("JSON inv")); }

        // A leftover partial download for a version that is not offered must be deleted by
        // fetchUpdate.
        File cached = new File(app.getCacheDir(), "gl-updater/1.apk.part");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), apk);
        publish(manifest, "{\"versionCode\":1,\"url\":\"a.apk\"}");
        assertNull(AppUpdater.fetchUpdate(app));
        assertFalse(cached.exists());
        // Each of these disqualifies version 2 on its own: an unmet minSdk, a different package
        // name, or an empty APK list.
        for (String m : new String[] {"\"minSdk\":99,\"url\":\"a.apk\"",
                "\"package\":\"other.app\",\"url\":\"a.apk\"", "\"apks\":[]"}) {
            publish(manifest, "{\"versionCode\":2," + m + "}");
            assertNull(m, AppUpdater.fetchUpdate(app));
        }

        // A watch asks for wearos.json first and falls back to android.json.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        publish(manifest, "{\"versionCode\":2,\"url\":\"https://cdn.example/a.apk\"}");
        assertEquals("https://cdn.example/a.apk", AppUpdater.fetchUpdate(app).url);
        assertTrue(server.requests().toString().endsWith(
                "GET /v1/" + pkg + "/wearos.json, GET /v1/" + pkg + "/android.json]"));
        // A version recorded in bad_vc is not offered again.
        AppUpdater.prefs(app).edit().putLong("bad_vc", 2).apply();
        assertNull(AppUpdater.fetchUpdate(app));
    }

    @Test public void pickApkResolveAndPlatformRules() throws Exception {
        JSONObject m = new JSONObject("{\"apks\":[{\"abi\":\"armeabi-v7a\",\"url\":\"32\"},"
                + "{\"url\":\"uni\"},{\"abi\":\"arm64-v8a\",\"url\":\"64\"}]}");
        // The device's ABI order wins: arm64-v8a comes before armeabi-v7a, so the 64-bit entry is
        // chosen over the universal one.
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        assertEquals("64", AppUpdater.pickApk(m).getString("url"));
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertEquals("uni", AppUpdater.pickApk(m).getString("url"));
        // With no ABI match and no universal entry left, the first entry in the list is the one
        // returned.
        m.getJSONArray("apks").remove(1);
        assertEquals("32", AppUpdater.pickApk(m).getString("url"));

        assertEquals("http://b/a.apk", AppUpdater.resolve("http://b", "a.apk"));
        // A relative or root-relative path is joined onto the base with a single slash; an
        // absolute URL replaces the base.
        assertEquals("http://b/a.apk", AppUpdater.resolve("http://b", "/a.apk"));
        assertEquals("https://c/a.apk", AppUpdater.resolve("http://b", "https://c/a.apk"));

        JSONObject phones = new JSONObject("{\"platforms\":[\"android\"]}");
        // "android" covers androidtv but not wearos, while "all" or an empty list matches every
        // platform.
        assertTrue(AppUpdater.forPlatform(phones, "androidtv"));
        assertFalse(AppUpdater.forPlatform(phones, "wearos"));
        assertTrue(AppUpdater.forPlatform(new JSONObject("{\"platforms\":[\"all\"]}"), "wearos"));
        assertTrue(AppUpdater.forPlatform(new JSONObject("{\"platforms\":[]}"), "wearos"));
        assertFalse(AppUpdater.forPlatform(new JSONObject("{\"platforms\":[\"wearos\"]}"), "android"));
    }

    @Test public void downloadResumesAndChecksTheHashAndTheSigner() throws Exception {
        publishVersion2(sha(), true);
        File dir = new File(app.getCacheDir(), "gl-updater");
        dir.mkdirs();
        // The first 100,000 bytes are left as a partial file, so the download resumes with a Range
        // request from that offset.
        Files.write(new File(dir, "2.apk.part").toPath(), java.util.Arrays.copyOf(apk, 100_000));
        File got = AppUpdater.fetchApk(app, AppUpdater.fetchUpdate(app), null);
        assertArrayEquals(apk, Files.readAllBytes(got.toPath()));
        assertTrue(server.requests().contains("GET /app-2.apk Range: bytes=100000-"));
        got.delete();

        // Changing the first two hex digits makes the expected hash differ from the actual bytes;
        // the partial file is then removed so the next try starts over.
        publishVersion2("00" + sha().substring(2), true);
        try { AppUpdater.fetchApk(app, AppUpdater.fetchUpdate(app), null); throw new AssertionError(); }
        catch (IOException e) { assertEquals("download corrupted; try again", e.getMessage()); }
        assertFalse(new File(dir, "2.apk.part").exists());

        // A correct hash but a different signer: the finished APK is deleted and version 2 is
        // recorded in bad_vc, so later checks skip it.
        publishVersion2(sha(), false);
        try { AppUpdater.fetchApk(app, AppUpdater.fetchUpdate(app), null); throw new AssertionError(); }
        catch (IOException e) { assertTrue(e.getMessage().contains("(different signature)")); }
        assertFalse(new File(dir, "2.apk").exists());
        assertEquals(2, AppUpdater.prefs(app).getLong("bad_vc", -1));
    }

    @Test public void notNowSnoozesOpenChecksButNotTheManualOne() throws Exception {
        publishVersion2(sha(), true);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        dialog("Update available").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // "Not now" stores the snooze in the background, so the test waits until snooze_vc is
        // written.
        Fixtures.waitFor(() -> AppUpdater.prefs(app).getLong("snooze_vc", -1) == 2);
        AppUpdater.checkUpdate(app, AppUpdater.MODE_OPEN);
        // The main looper is idled so any dialog the second open check would post is actually
        // shown before the assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        // checkNow is the manual check; it ignores the snooze and asks again.
        AppUpdater.checkNow(c.get());
        dialog("Update available");
    }
}

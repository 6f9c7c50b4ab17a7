package com.tortalia.smbjr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.wearable.ChannelClient;
import com.tortalia.smbjr.stubs.ShadowHotspotWifiManager;
import com.tortalia.smbjr.stubs.ShadowWearable;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 6 to 8: the watch's transfer screen, browser upload and own network, from the launcher
 *  on a watch with no ROM; HTTP goes to the inbox's server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved so that stop can restore it after a test switches to Portuguese.
     */
    final Locale locale = Locale.getDefault();
    ActivityController<LauncherActivity> launcher;
    RomTransferView view;
    int port;

    @Before public void watch() {
        Fixtures.updaterOffline();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // Robolectric resets its own shadows only: the stand-ins start afresh here.
        ShadowWearable.reset();
        ShadowHotspotWifiManager.reset();
    }

    @After public void stop() {
        // Destroys the launcher so that the next test starts a fresh one.
        if (launcher != null) launcher.destroy();
        Locale.setDefault(locale);
    }

    void start() throws Exception {
        // The watch's storage: 400 MB free where the inbox writes.
        ShadowStatFs.registerStats(RomStore.dropDir(app), 100_000, 100_000, 100_000);
        launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        view = (RomTransferView) ((android.view.ViewGroup) launcher.get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // The port is parsed from the text after the log line's fixed 28-character prefix; waitFor
        // returns it once that line appears.
        port = Fixtures.waitFor(() -> ShadowLog.getLogsForTag("RomInbox").stream()
                .filter(l -> l.msg.startsWith("ROM inbox listening on port ")).findFirst()
                .map(l -> Integer.parseInt(l.msg.substring(28))).orElse(null));
        answerPermissions(false); // the updater's notification prompt
    }

    /** The user answers the permission prompts that are up. */
    void answerPermissions(boolean grant) {
        // Only permission-request intents are answered. Any other started intent is taken off the
        // queue here and lost to later checks.
        for (Intent i; (i = shadowOf(launcher.get()).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) continue;
            String[] names = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // Granting also updates the app's permission state, not just the result, so later
            // permission checks see it.
            if (grant) shadowOf(app).grantPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            shadowOf(launcher.get()).receiveResult(i, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    /** The texts the transfer screen draws now, each with its colour. */
    String screen() {
        StringBuilder drawn = new StringBuilder();
        // Laid out at 400 by 400 so the view draws at a fixed size before each capture.
        view.layout(0, 0, 400, 400);
        view.draw(new Canvas() {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                // Each drawn text is recorded on its own line with its paint colour as eight hex
                // digits, which red() matches.
                drawn.append(text).append(String.format(" #%08X%n", paint.getColor()));
            }
        });
        return drawn.toString();
    }

    /** A line of {@link #screen()} drawn in the error colour. */
    static String red(String text) {
        return text + String.format(" #%08X", RomTransferView.ERR);
    }

    /** One request; {@code send} bytes of the body go out, fewer than its length cut it short. */
    String[] http(String method, String path, byte[] body, int send) throws Exception {
        // Sends a Content-Length for the whole body but writes only send bytes of it, then shuts
        // the output so the server sees the end of the stream. The reply is read until closed,
        // then split into the status code, characters 9 to 11 of "HTTP/1.1 200 ...", and the body
        // after the blank line.
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream o = s.getOutputStream();
            o.write((method + " " + path + " HTTP/1.1\r\nHost: watch\r\nContent-Length: "
                    + (body == null ? 0 : body.length) + "\r\n\r\n").getBytes(UTF_8));
            if (body != null) o.write(body, 0, send);
            s.shutdownOutput();
            String r = new String(s.getInputStream().readAllBytes(), UTF_8);
            return new String[] {r.substring(9, 12), r.substring(r.indexOf("\r\n\r\n") + 4)};
        }
    }

    /**
     * Sends rom from pos to its end as one part, with size and total both set to the full length
     * and offset 0; returns the reply body.
     */
    String upload(String name, String batch, byte[] rom, int pos, boolean last) throws Exception {
        byte[] rest = Arrays.copyOfRange(rom, pos, rom.length);
        return http("POST", "/upload?name=" + name + "&batch=" + batch + "&last=" + (last ? 1 : 0)
                + "&offset=0&total=" + rom.length + "&size=" + rom.length + "&pos=" + pos,
                rest, rest.length)[1];
    }

    /**
     * Polls /status until its JSON holds the wanted state and returns that body.
     */
    String status(String state) throws Exception {
        return Fixtures.waitFor(() -> {
            String s = http("GET", "/status", null, 0)[1];
            return s.contains("\"state\":\"" + state + "\"") ? s : null;
        });
    }

    /**
     * Tells every registered network callback that the active network now has this /24 address, as
     * a Wi-Fi connection would.
     */
    void wifi(String address) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(address + "/24"));
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onLinkPropertiesChanged(cm.getActiveNetwork(), lp);
    }

    @Test public void transferScreenListensKeepsAliveAndShowsTheQrOnceWifiHasAnAddress() throws Exception {
        start();
        // The inbox's port is at least 8080.
        assertTrue(port >= 8080);
        // The inbox starts its KeepAlive service. The test creates that service itself to see its
        // foreground notification and wake lock.
        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(RomInbox.KeepAlive.class.getName(), keep.getComponent().getClassName());
        RomInbox.KeepAlive s = Robolectric.buildService(RomInbox.KeepAlive.class, keep).create()
                .startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("rom_transfer", n.getChannelId());
        assertEquals("Waiting for the ROM", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // With no address yet, the screen waits for Wi-Fi.
        assertTrue(screen().contains("Looking for Wi-Fi..."));

        // Once an address arrives, the screen shows address:port and drops the waiting text.
        wifi("192.0.2.10");
        String shown = Fixtures.waitFor(() -> screen().contains("192.0.2.10:" + port) ? screen() : null);
        assertFalse(shown.contains("Looking for Wi-Fi"));
    }

    @Test public void browserUploadResumesInstallsAndStartsTheGame() throws Exception {
        // In pt-BR the page and the status texts are in Portuguese.
        Locale.setDefault(new Locale("pt", "BR"));
        start();
        String[] page = http("GET", "/", null, 0);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("Enviar para o relógio"));
        assertEquals("204", http("GET", "/favicon.ico", null, 0)[0]);
        assertEquals("404", http("GET", "/nothing", null, 0)[0]);

        byte[] rom = Fixtures.rom();
        String path = "/upload?name=Jr.gba&batch=b1&last=1&offset=0&total=4096&size=4096&pos=0";
        // A body cut off at 1500 of 4096 bytes is kept. The reply asks for a retry and reports the
        // 1500 bytes held, and /have repeats that count.
        assertTrue(http("POST", path, rom, 1500)[1].contains("\"retry\":true,\"have\":1500"));
        assertEquals("{\"have\":1500}", http("GET", "/have?batch=b1&name=Jr.gba", null, 0)[1]);
        // The rest, from 1500, completes the file. Being the last part, it is answered as pending,
        // and /status later moves to done.
        assertTrue(upload("Jr.gba", "b1", rom, 1500, true).contains("\"pending\":true"));

        assertTrue(status("done").contains("Pronto! O jogo está abrindo no relógio."));
        Fixtures.waitFor(() -> screen().contains(RomTransferView.okText()));
        // The game is started only after 600 ms of main-looper time, by which point the ROM is in
        // place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertArrayEquals(rom, Files.readAllBytes(RomStore.romFile(app).toPath()));
        assertEquals(GameActivity.class.getName(),
                shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void refusedUploadsAnswerWithThePageTextsAndShowInRed() throws Exception {
        start();
        String notRom = Page.t("en", "notRom");
        // Refused by name or size before the body is read.
        String[] zip = http("POST", "/upload?name=Jr.zip&batch=z&last=1&size=4096&pos=0", new byte[4096], 0);
        assertEquals("413", zip[0]);
        assertTrue(zip[1].contains(notRom));
        // A request with no size or pos and a 191-byte body is also refused with 413.
        assertEquals("413", http("POST", "/upload?name=a.gba&batch=s&last=1", new byte[191], 191)[0]);

        // 4096 zero bytes pass the request checks but not the header check, so the refusal shows
        // only through /status.
        upload("a.gba", "n", new byte[4096], 0, true);
        assertTrue(status("error").contains(notRom));
        upload("a.gba", "w", Fixtures.rom("OTHERGAME", 4096), 0, true);
        assertTrue(status("error").contains(Page.t("en", "wrongGame")));
        // The wrong-game text is drawn in RomTransferView.ERR.
        Fixtures.waitFor(() -> screen().contains(red(Page.t("en", "wrongGame"))));

        // Another batch while one is busy.
        assertTrue(upload("a.gba", "p", Fixtures.rom(), 0, false).contains("\"ok\":true"));
        // A new batch q, sent while p still waits for its last part, gets 409 with the busy text.
        String[] busy = http("POST", "/upload?name=b.gba&batch=q&last=1", Fixtures.rom(), 4096);
        assertEquals("409", busy[0]);
        assertTrue(busy[1].contains(Page.t("en", "busy")));
    }

    @Test public void aRomUnder512BytesInstallsButTheLauncherRefusesIt() throws Exception {
        start();
        // A 300-byte ROM with the right title is installed by the inbox. After 600 ms the
        // launcher's 512-byte minimum refuses it: the fail text is drawn in red and the launcher
        // stays open.
        upload("a.gba", "t", Fixtures.rom(RomStore.EXPECTED_TITLE, 300), 0, true);
        status("done");
        Fixtures.waitFor(() -> screen().contains(RomTransferView.okText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(screen().contains(red(RomTransferView.failText())));
        assertFalse(launcher.get().isFinishing());
    }

    /**
     * A touch at 100,100 with the given down time and event time.
     */
    void touch(int action, long down, long at) {
        view.onTouchEvent(MotionEvent.obtain(down, at, action, 100, 100, 0));
    }

    void tap() {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t);
        // A down and an up 50 ms apart count as a tap.
        touch(MotionEvent.ACTION_UP, t, t + 50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void tapStartsTheWatchNetworkAndLongPressStopsIt() throws Exception {
        start();
        tap();
        // The first tap asks for NEARBY_WIFI_DEVICES before the hotspot starts.
        assertEquals("android.permission.NEARBY_WIFI_DEVICES",
                shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(true);
        // Once the permission is granted the hotspot runs, and step 1 shows its network name,
        // which begins with AndroidShare_.
        String step1 = Fixtures.waitFor(() -> screen().contains("1/2 Join with your phone") ? screen() : null);
        assertTrue(ShadowHotspotWifiManager.isActive());
        assertTrue(step1.contains("AndroidShare_"));
        // A second tap moves on to step 2.
        tap();
        assertTrue(screen().contains("2/2 Open in a browser"));

        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t);
        // Holding down for 1000 ms of looper time is a long press: the hotspot stops and the
        // screen returns to the Wi-Fi and Bluetooth line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_UP, t, t + 1000);
        Fixtures.waitFor(() -> !ShadowHotspotWifiManager.isActive() && screen().contains("Wi-Fi \u00b7 Bluetooth"));

        // A start that fails falls back to Wi-Fi with the hotspotFail text.
        ShadowHotspotWifiManager.setFailure(2);
        tap();
        Fixtures.waitFor(() -> screen().contains(red(Page.t("en", "hotspotFail"))));
    }

    /** The watch's replies to the phone on this path, waiting until {@code n} have come. */
    static List<String> replies(String path, int n) throws Exception {
        // Keeps the messages the watch sent to the phone node on this path, in sending order, and
        // waits until at least n exist.
        return Fixtures.waitFor(() -> {
            List<String> r = ShadowWearable.watchSent().stream().filter(m -> m[1].equals(path)
                    && m[0].equals(ShadowWearable.PHONE)).map(m -> m[2]).collect(Collectors.toList());
            return r.size() >= n ? r : null;
        });
    }

    /**
     * The channel path the phone opens: the file's name, size, pos, last and batch, with offset 0
     * and total equal to size.
     */
    static String file(String name, int size, int pos, int last, String batch) {
        return RomLink.FILE + "?name=" + name + "&size=" + size + "&pos=" + pos + "&last=" + last
                + "&batch=" + batch + "&offset=0&total=" + size;
    }

    @Test public void phonePushOverTheDataLayerInstallsAndStartsTheGame() throws Exception {
        start();
        // HELLO is answered with STATE; before Wi-Fi has an address, url is null.
        ShadowWearable.phoneSends(RomLink.HELLO, "");
        String state = replies(RomLink.STATE, 1).get(0);
        assertTrue(state.contains("\"url\":null,\"busy\":false,\"multi\":false"));
        assertTrue(state.contains("\"hint\":\"" + RomInboxConfig.hint("en") + "\""));
        wifi("192.0.2.10");
        // A new address sends a second STATE that carries the page's URL.
        assertTrue(replies(RomLink.STATE, 2).get(1).contains("\"url\":\"http://192.0.2.10:" + port + "\""));

        byte[] rom = Fixtures.rom();
        PipedOutputStream phone = new PipedOutputStream();
        // The pipe's buffer holds the whole ROM, so the writes never block. That lets the test
        // stop after 2000 bytes, see the Bluetooth receive on screen, then send the rest and close
        // to end the file.
        PipedInputStream channel = new PipedInputStream(phone, rom.length);
        ChannelClient.Channel ch = ShadowWearable.phoneOpens(file("Jr.gba", 4096, 0, 1, "7"), channel);
        phone.write(rom, 0, 2000);
        Fixtures.waitFor(() -> screen().contains("Receiving over Bluetooth"));
        phone.write(rom, 2000, rom.length - 2000);
        phone.close();
        // The result carries ok and the okGame text, and the channel is closed afterwards.
        assertEquals("{\"ok\":true,\"msg\":\"" + Page.t("en", "okGame") + "\"}",
                replies(RomLink.RESULT, 1).get(0));
        Fixtures.waitFor(() -> ShadowWearable.closedChannels().contains(ch));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertArrayEquals(rom, Files.readAllBytes(RomStore.romFile(app).toPath()));
        assertEquals(GameActivity.class.getName(),
                shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());

        // The inbox stopped with the game: nothing reaches the old listener.
        assertFalse(ShadowWearable.listening());
        // Once the game has started the listener is gone, so a later HELLO gets no third STATE.
        ShadowWearable.phoneSends(RomLink.HELLO, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowWearable.watchSent().stream().filter(m -> m[1].equals(RomLink.STATE)).count());
    }

    @Test public void phonePushRefusesRetriesAndAsksForTheNextPart() throws Exception {
        start();
        byte[] rom = Fixtures.rom();
        // A .zip name is answered with notRom, and a ROM with another title is then answered with
        // wrongGame.
        ShadowWearable.phoneOpens(file("Jr.zip", 4096, 0, 1, "z"), new ByteArrayInputStream(rom));
        assertEquals("{\"ok\":false,\"msg\":\"" + Page.t("en", "notRom") + "\"}",
                replies(RomLink.RESULT, 1).get(0));
        ShadowWearable.phoneOpens(file("a.gba", 4096, 0, 1, "w"),
                new ByteArrayInputStream(Fixtures.rom("OTHERGAME", 4096)));
        assertTrue(replies(RomLink.RESULT, 2).get(1).contains(Page.t("en", "wrongGame")));

        // A 1500-byte stream for a 4096-byte file is a short part: the watch answers retry with
        // have 1500.
        ShadowWearable.phoneOpens(file("a.gba", 4096, 0, 1, "c"),
                new ByteArrayInputStream(Arrays.copyOf(rom, 1500)));
        assertTrue(replies(RomLink.RESULT, 3).get(2).startsWith("{\"ok\":false,\"retry\":true,\"have\":1500,"));
        // Resuming at pos 1500 with last set to 0 completes this part. The watch answers next true
        // with an empty message, asking for the next part.
        ShadowWearable.phoneOpens(file("a.gba", 4096, 1500, 0, "c"),
                new ByteArrayInputStream(Arrays.copyOfRange(rom, 1500, 4096)));
        assertEquals("{\"ok\":true,\"next\":true,\"msg\":\"\"}", replies(RomLink.RESULT, 4).get(3));
        // All four channels end up closed, the refused ones included.
        Fixtures.waitFor(() -> ShadowWearable.closedChannels().size() == 4);
    }
}

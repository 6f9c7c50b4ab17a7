/*
 * Tests RomInbox.accept directly, feeding byte streams in place of a network transport. It writes
 * to a "drop" folder in the activity's files directory that reports 100,000 free blocks. Each call
 * gives the bytes that follow, a declared length, the file's total size, the position the part
 * starts at, a name, a batch id and whether this is the last part. The returned Result's code, ok,
 * pending, retry, have and msg fields are checked, and a listener collects received files and
 * error messages. The last test covers the Page texts and the static name and query helpers.
 */
package com.tortalia.smbjr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The rules the watch's upload rests on, through RomInbox.accept as both transports call it. */
@RunWith(RobolectricTestRunner.class)
public class InboxRulesTest {
    final List<File> received = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    File dir;
    RomInbox inbox;

    @Before public void setUp() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        dir = new File(a.getFilesDir(), "drop");
        ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000);
        inbox = new RomInbox(a, dir, new RomInbox.Listener() {
            @Override public void onServerReady(String url, boolean[][] qr) {}
            @Override public void onProgress(int percent) {}
            @Override public void onFileReceived(File rom) { received.add(rom); }
            @Override public void onError(String message) { errors.add(message); }
        });
    }

    /**
     * Sends file[pos..] as one part with a declared length that may differ from what actually
     * follows. The name is always r.gba, and the three trailing arguments stay 0, 0 and false in
     * every call.
     */
    RomInbox.Result send(byte[] file, int pos, long length, String batch, boolean last) {
        byte[] rest = Arrays.copyOfRange(file, pos, file.length);
        return inbox.accept(new ByteArrayInputStream(rest), length, file.length, pos, "r.gba",
                batch, last, 0, 0, false);
    }

    @Test public void eachPartMustRunFromPosToTheEndOfTheFile() throws Exception {
        byte[] rom = Fixtures.rom();
        // The declared length must equal the file size minus pos: 4000 where 4096 bytes follow,
        // and -1, are both refused with 413.
        assertEquals(413, send(rom, 0, 4000, "a", true).code);
        assertEquals(413, send(rom, 0, -1, "a", true).code);
        // An empty file is refused with 413 as well.
        assertEquals(413, inbox.accept(new ByteArrayInputStream(new byte[0]), 0, 0, 0, "r.gba",
                "a", true, 0, 0, false).code);
        // A correct length does not save a name ending in .ZIP; the extension is refused in upper
        // case too.
        assertEquals(413, inbox.accept(new ByteArrayInputStream(rom), 4096, 4096, 0, "r.ZIP",
                "a", true, 0, 0, false).code);
        // Resuming past what the watch holds is refused with what it has.
        RomInbox.Result r = send(rom, 1000, 3096, "a", true);
        assertEquals(409, r.code);
        assertTrue(r.retry);
        // have is 0 because batch a holds nothing: every earlier call for it was refused.
        assertEquals(0, r.have);
        // Waits for the four 413 refusals to reach onError; waitFor runs the main looper while it
        // polls.
        Fixtures.waitFor(() -> errors.size() == 4);
    }

    @Test public void aBusyBatchHoldsTheInboxUntilItIdlesTooLong() throws Exception {
        byte[] rom = Fixtures.rom();
        // A part of batch "first" that is not the last claims the inbox. Another batch is then
        // turned away with 409 and the busy text in the inbox's language.
        assertTrue(send(rom, 0, 4096, "first", false).ok);
        RomInbox.Result busy = send(rom, 0, 4096, "second", true);
        assertEquals(409, busy.code);
        assertEquals(Page.t(inbox.lang, "busy"), busy.msg);

        // A part still arriving after the timeout is not idle: the other batch waits.
        RomInbox.Result[] during = new RomInbox.Result[1];
        // A stream whose first read makes the inbox look long idle and, in the middle of the read,
        // tries batch "second". Because "first" is still being read, "second" must still get 409.
        ByteArrayInputStream slow = new ByteArrayInputStream(rom) {
            @Override public synchronized int read(byte[] b, int off, int len) {
                if (during[0] == null) {
                    // Setting lastActivity to 0 makes the last activity look far in the past, so
                    // the idle timeout counts as elapsed.
                    ReflectionHelpers.setField(inbox, "lastActivity", 0L);
                    during[0] = send(rom, 0, 4096, "second", true);
                }
                return super.read(b, off, len);
            }
        };
        assertTrue(inbox.accept(slow, 4096, 4096, 0, "r.gba", "first", false, 0, 0, false).ok);
        assertEquals(409, during[0].code);
        // The received part of "first" is kept under .inbox in a folder named after its batch.
        assertTrue(new File(dir, ".inbox/first/r.gba").isFile());

        // Now nothing is being read, so the zeroed lastActivity lets "second" take over. Its last
        // part is accepted as pending, the folder of "first" is removed, and the file ends up as
        // wifi-upload.gba in the drop folder.
        ReflectionHelpers.setField(inbox, "lastActivity", 0L);
        assertTrue(send(rom, 0, 4096, "second", true).pending);
        assertFalse(new File(dir, ".inbox/first").exists());
        Fixtures.waitFor(() -> received.size() == 1);
        assertArrayEquals(rom, Files.readAllBytes(new File(dir, "wifi-upload.gba").toPath()));

        // The same last part again is answered as installed and not read or installed twice.
        ByteArrayInputStream again = new ByteArrayInputStream(rom);
        // Repeating the last part of a batch that is already installed returns ok and pending
        // without reading the stream: all 4096 bytes are still available.
        RomInbox.Result r = inbox.accept(again, 4096, 4096, 0, "r.gba", "second", true, 0, 0, false);
        assertTrue(r.ok && r.pending);
        assertEquals(4096, again.available());
        // Sleeps before checking that the received count is still one, giving a second install
        // time to show.
        Thread.sleep(100);
        Fixtures.waitFor(() -> received.size() == 1);
    }

    @Test public void pageTextsFallBackAndNamesAreMadeSafe() {
        // An unknown language falls back to the English text, and an unknown key comes back
        // unchanged.
        assertEquals(Page.t("en", "busy"), Page.t("fr", "busy"));
        assertEquals("nope", Page.t("pt", "nope"));
        // The page for an unknown language is served as English.
        assertTrue(Page.html("xx").startsWith("<!doctype html><html lang=\"en\">"));
        assertTrue(Page.html("pt").contains("accept=\"" + RomInboxConfig.ACCEPT + "\""));

        // safe keeps only the last segment after / or \\, strips leading dots, turns ; into _, and
        // cuts a 204-character name to 120 characters.
        assertEquals("c.gb", RomInbox.safe("a/b\\c.gb"));
        assertEquals("x_y.gba", RomInbox.safe("..x;y.gba"));
        assertEquals(120, RomInbox.safe("a".repeat(200) + ".gba").length());
        // queryParam skips the empty key, takes the first name= value, decodes + as a space, and
        // returns an empty string for a key that is absent.
        assertEquals("a b", RomInbox.queryParam("/u?=z&n=1&name=a+b&name=c", "name"));
        assertEquals("", RomInbox.queryParam("/u?name=a", "size"));
        // wifiEsc puts a backslash before each ;, ,, :, " and \\.
        assertEquals("a\\;b\\,c\\:d\\\"e\\\\f", ReflectionHelpers.callStaticMethod(RomInbox.class,
                "wifiEsc", ReflectionHelpers.ClassParameter.from(String.class, "a;b,c:d\"e\\f")));
    }
}

/*
 * Drives LauncherActivity on a phone through its buttons, found by the start of their Portuguese
 * labels. The tests cover picking a file in the system picker, re-scanning the drop folder, and
 * the choose-ROM action that swaps the installed ROM and restarts the game process. Picker results
 * are answered with in-memory content URIs, and started activities are read back from the
 * activity's shadow. Toasts and on-screen texts show what was refused. Each test starts offline so
 * the updater contacts no host.
 */
package com.tortalia.smbjr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 4: the phone's picker, re-scan and swap, from LauncherActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncherTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void offline() { Fixtures.updaterOffline(); }

    /**
     * Returns the first TextView whose text starts with prefix, or null. Buttons are found this
     * way because a Button is a TextView.
     */
    static TextView find(Activity a, String prefix) {
        for (TextView t : LauncherTest.texts(a)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    static LauncherActivity launch(Intent i) {
        return Robolectric.buildActivity(LauncherActivity.class, i).setup().get();
    }

    /**
     * Drains the queue of started activities and returns the class of the first intent that names
     * a component, skipping implicit intents. Returns null when none was started.
     */
    static String started(Activity a) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null)
            if (i.getComponent() != null) return i.getComponent().getClassName();
        return null;
    }

    /** Presses "Escolher ROM" and answers the picker with these bytes. */
    static Intent pick(Activity a, byte[] data) {
        ((Button) find(a, "Escolher ROM")).performClick();
        // Takes the button's request for a result and answers it with a URI whose registered
        // stream yields data.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://picker/rom" + data.length);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
        return req;
    }

    @Test public void pickingAValidRomInstallsItAndStartsTheGame() throws Exception {
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(find(a, "Selecione o arquivo .gba") != null);
        byte[] rom = Fixtures.rom();
        Intent req = pick(a, rom);

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        assertTrue(req.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", req.getType());
        assertArrayEquals(rom, Files.readAllBytes(RomStore.romFile(app).toPath()));
        assertEquals(GameActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }

    @Test public void refusedPicksStayOnThePicker() {
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        // 1024 zero bytes carry no valid header and are refused as invalid, shown both in a toast
        // and on screen.
        pick(a, new byte[1024]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Arquivo invalido"));
        assertTrue(find(a, "Arquivo invalido") != null);
        pick(a, Fixtures.rom("OTHERGAME", 1024));
        // A ROM with another title is named in the message as title/code, the form readHeader
        // returns.
        assertTrue(find(a, "ROM de outro jogo (OTHERGAME/ALUE)") != null);
        // A copy cut to 191 bytes still holds every header byte up to 178, yet it is refused as
        // invalid, while RomStoreTest reads a header from a 192-byte file.
        pick(a, java.util.Arrays.copyOf(Fixtures.rom(), 191));
        assertTrue(find(a, "Arquivo invalido") != null);

        // A cancelled pick changes nothing.
        ((Button) find(a, "Escolher ROM")).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves neither the ROM nor the temporary rom.tmp behind, and the picker
        // stays open.
        assertFalse(RomStore.romFile(app).exists());
        assertFalse(new File(app.getFilesDir(), "rom.tmp").exists());
        assertFalse(a.isFinishing());
    }

    @Test public void rescanImportsTheDroppedRomOrSaysNoneYet() throws Exception {
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        ((Button) find(a, "Verificar novamente")).performClick();
        // With nothing in the drop folder, the re-scan only shows a toast.
        assertEquals("ROM ainda nao encontrada", ShadowToast.getTextOfLatestToast());

        // The .GBA extension matches regardless of case. The imported file is removed from the
        // drop folder and the game is started.
        File dropped = Fixtures.write(new File(RomStore.dropDir(app), "my.GBA"), Fixtures.rom());
        ((Button) find(a, "Verificar novamente")).performClick();
        assertFalse(dropped.exists());
        assertTrue(RomStore.hasRom(app));
        assertEquals(GameActivity.class.getName(), started(a));
    }

    @Test public void aDroppedFileThatFailsToImportIsDeletedAndReported() throws Exception {
        LauncherActivity a = launch(new Intent(Intent.ACTION_MAIN));
        File dropped = Fixtures.write(new File(RomStore.dropDir(app), "bad.gba"), Fixtures.rom());
        // rom.tmp cannot be written: a folder stands in its place.
        new File(app.getFilesDir(), "rom.tmp").mkdirs();
        ((Button) find(a, "Verificar novamente")).performClick();
        // The import error is shown on screen, and the dropped file is deleted even though the
        // import failed.
        assertTrue(find(a, "Erro ao importar: ") != null);
        assertFalse(dropped.exists());
        assertFalse(a.isFinishing());
    }

    @Test public void swapShortcutReplacesTheRomAndRestartsTheGame() throws Exception {
        Fixtures.write(RomStore.romFile(app), Fixtures.rom());
        // Two processes named <package>:game, one with the pid 4321 and one with this test's own
        // pid: the swap must kill only the first.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":game", 4321, null);
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":game", android.os.Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Arrays.asList(game, self));
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(LauncherActivity.ACTION_CHOOSE_ROM)).setup();
        LauncherActivity a = c.get();
        assertTrue(find(a, "Escolha outro arquivo .gba") != null);
        assertTrue(find(a, "Voltar ao jogo") != null);
        // On the choose-ROM action the launcher does not start the game, even though a ROM is
        // installed.
        assertNull(started(a));

        byte[] rom = Fixtures.rom(RomStore.EXPECTED_TITLE, 2048);
        // The picker covers the screen; its result arrives before the screen resumes.
        c.pause().stop();
        pick(a, rom);
        // Resuming after the result starts nothing at once. The game is started only after the
        // main looper runs for 400 ms, by which time the old game process has been killed and the
        // toast shown.
        c.restart().resume();
        assertNull(started(a));
        assertArrayEquals(rom, Files.readAllBytes(RomStore.romFile(app).toPath()));
        assertTrue(ShadowProcess.wasKilled(4321));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("ROM trocada", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(GameActivity.class.getName(), started(a));
    }

    @Test public void backToGameStartsTheInstalledRomAndWatchesIgnoreTheShortcut() throws Exception {
        Fixtures.write(RomStore.romFile(app), Fixtures.rom());
        LauncherActivity a = launch(new Intent(LauncherActivity.ACTION_CHOOSE_ROM));
        ((Button) find(a, "Voltar ao jogo")).performClick();
        assertEquals(GameActivity.class.getName(), started(a));

        // On a watch the choose-ROM action is ignored and the launcher goes straight to the game.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        LauncherActivity w = launch(new Intent(LauncherActivity.ACTION_CHOOSE_ROM));
        assertEquals(GameActivity.class.getName(), started(w));
    }
}

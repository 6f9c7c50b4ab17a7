/*
 * Checks RomStore's static helpers on files in the app's own directories. readHeader gives
 * title/code from offsets 160 and 172, or null when the byte at 178 is not the one Fixtures
 * writes. isSmbJr accepts the expected title and refuses a shorter one. hasRom needs at least 512
 * bytes. deleteDropped removes .gba files in any case, .part files and rom.tmp, but leaves other
 * files alone.
 */
package com.tortalia.smbjr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RomStoreTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void headerIsReadAt160And172AndNeedsTheFixedByteAt178() throws Exception {
        File f = new File(app.getCacheDir(), "h.gba");
        byte[] rom = Fixtures.rom("MONKEYBALLJR", 192);
        Fixtures.write(f, rom);
        assertEquals("MONKEYBALLJR/ALUE", RomStore.readHeader(f));
        assertTrue(RomStore.isSmbJr(RomStore.readHeader(f)));
        // A title that is only a prefix of the expected one is refused, so the match is not by
        // prefix.
        Fixtures.write(f, Fixtures.rom("MONKEYBALL", 192));
        assertFalse(RomStore.isSmbJr(RomStore.readHeader(f)));
        // With the byte at 178 cleared, the header is not recognised at all.
        rom[178] = 0;
        Fixtures.write(f, rom);
        assertNull(RomStore.readHeader(f));
    }

    @Test public void hasRomNeeds512BytesAndDeleteDroppedKeepsOtherFiles() throws Exception {
        // 511 bytes are refused and 512 accepted, so 512 is the smallest file hasRom counts.
        Fixtures.write(RomStore.romFile(app), Fixtures.rom(RomStore.EXPECTED_TITLE, 511));
        assertFalse(RomStore.hasRom(app));
        Fixtures.write(RomStore.romFile(app), Fixtures.rom(RomStore.EXPECTED_TITLE, 512));
        assertTrue(RomStore.hasRom(app));

        File drop = RomStore.dropDir(app);
        File gba = Fixtures.write(new File(drop, "a.Gba"), new byte[1]);
        File part = Fixtures.write(new File(drop, "upload.part"), new byte[1]);
        File other = Fixtures.write(new File(drop, "notes.txt"), new byte[1]);
        File tmp = Fixtures.write(new File(app.getFilesDir(), "rom.tmp"), new byte[1]);
        RomStore.deleteDropped(app);
        assertFalse(gba.exists() || part.exists() || tmp.exists());
        // The installed romFile is not touched by deleteDropped.
        assertTrue(other.exists() && RomStore.hasRom(app));
    }
}

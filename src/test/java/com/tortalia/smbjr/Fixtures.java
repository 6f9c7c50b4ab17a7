package com.tortalia.smbjr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/** Made-up ROM images and the test's own settings; never a real game image. */
public final class Fixtures {
    private Fixtures() {}

    /** {@code size} bytes with a GBA header carrying {@code title}. */
    public static byte[] rom(String title, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31);
        byte[] t = title.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 12; i++) b[160 + i] = i < t.length ? t[i] : 0;
        System.arraycopy("ALUE".getBytes(StandardCharsets.US_ASCII), 0, b, 172, 4);
        b[178] = (byte) 0x96;
        return b;
    }

    public static byte[] rom() { return rom(RomStore.EXPECTED_TITLE, 4096); }

    public static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return f;
    }

    /** Points the updater at this machine (meta-data BASE_URL and optional FEED_URL), so that
     *  no test reaches another host. */
    public static void updaterAt(String base, String feed) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle m = new Bundle();
        m.putString("com.example.updater.BASE_URL", base);
        if (feed != null) m.putString("com.example.updater.FEED_URL", feed);
        shadowOf(app.getPackageManager())
            .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = m;
    }

    /** A closed loopback port: the updater's checks fail at once. */
    public static void updaterOffline() { updaterAt("http://127.0.0.1:9", null); }

    public interface Probe<T> { T get() throws Exception; }

    /** Waits for a value (not null, not false), running the main looper's posts meanwhile. */
    public static <T> T waitFor(Probe<T> p) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = p.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}

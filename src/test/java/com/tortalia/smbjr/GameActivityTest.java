/*
 * Robolectric tests that start GameActivity from a plain intent or one with the "rect" extra, then
 * read what the engine logged under the SDL tag. They check the argument list it received, the
 * keep-screen-on flag and the orientation it ends in. On a watch they also check the mouse events
 * that the rotary crown turns into. Each test picks the screen shape by a resource qualifier, and
 * the updater is sent to a closed port first so starting the app contacts no other host.
 */
package com.tortalia.smbjr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 5: the game activity as the launcher starts it; the engine is the SDL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    String rom;

    @Before public void setUp() {
        Fixtures.updaterOffline();
        // No ROM is written in these tests: they check only the path handed to the engine as its
        // first argument.
        rom = RomStore.romFile(app).getAbsolutePath();
    }

    /**
     * The SDL log in order; every start appends to it, so the last entry belongs to the most
     * recently started activity.
     */
    static List<String> engine() {
        return ShadowLog.getLogsForTag("SDL").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    static GameActivity start(Intent i) {
        return Robolectric.buildActivity(GameActivity.class, i).setup().get();
    }

    /**
     * A one-pointer ACTION_SCROLL event from the rotary-encoder source that carries only the given
     * AXIS_SCROLL value, the way a watch crown reports a turn.
     */
    static MotionEvent crown(float scroll) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_SCROLL, scroll);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
    }

    @Test @Config(qualifiers = "notround")
    public void phoneGameGetsTheRomPathAndObeysSdl() {
        GameActivity g = start(new Intent());
        assertTrue(engine().contains("argv: [" + rom + "]"));
        assertTrue((g.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A 640 by 480 request, wider than tall, ends in landscape on a phone.
        g.setOrientationBis(640, 480, false, "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, g.getRequestedOrientation());
    }

    @Test @Config(qualifiers = "round")
    public void roundScreenAddsRoundUnlessRect() {
        start(new Intent());
        assertTrue(engine().contains("argv: [" + rom + ", --round]"));
        // The rect extra drops --round even though the screen is round.
        start(new Intent().putExtra("rect", true));
        assertEquals("argv: [" + rom + "]", engine().get(engine().size() - 1));
    }

    @Test @Config(qualifiers = "notround")
    public void watchKeepsPortraitAndTurnsTheCrownIntoWheelSteps() {
        // The watch feature alone adds --round, although the qualifier says the screen is not
        // round.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        GameActivity g = start(new Intent());
        assertTrue(engine().contains("argv: [" + rom + ", --round]"));

        g.setOrientationBis(640, 480, false, "");
        // On a watch a later landscape request is ignored and the game stays in portrait.
        g.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, g.getRequestedOrientation());

        // Crown values become wheel steps that keep only the direction, with the sign inverted:
        // 2.5 gives one event with y -1.0 and -0.5 gives one with y 1.0. A value of 0 is still
        // consumed but sends nothing, which is why exactly two mouse lines are expected.
        assertTrue(g.dispatchGenericMotionEvent(crown(2.5f)));
        assertTrue(g.dispatchGenericMotionEvent(crown(-0.5f)));
        assertTrue(g.dispatchGenericMotionEvent(crown(0f)));
        List<String> mouse = engine().stream().filter(m -> m.startsWith("mouse"))
                .collect(Collectors.toList());
        assertEquals(2, mouse.size());
        assertTrue(mouse.get(0).contains("action 8 x 0.0 y -1.0"));
        assertTrue(mouse.get(1).contains("action 8 x 0.0 y 1.0"));
    }
}

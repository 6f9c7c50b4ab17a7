/*
 * Checks LauncherActivity's two ways of starting. With a ROM of the expected title installed, it
 * starts GameActivity with the launch intent's extras passed on and finishes itself. Without a ROM
 * it stays open on the picker, whose first text is the app label. texts collects every TextView
 * under a view in depth-first order, and the other launcher tests reuse it.
 */
package com.tortalia.smbjr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before public void offline() { Fixtures.updaterOffline(); }

    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<TextView> texts(Activity a) {
        return texts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test public void installedRomStartsTheGameWithTheLaunchExtras() throws Exception {
        // Fixtures.rom is 4096 bytes with the expected header, so the launcher takes it as
        // installed.
        Fixtures.write(RomStore.romFile(RuntimeEnvironment.getApplication()), Fixtures.rom());
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("rect", true);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();

        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // The rect extra from the launch intent reaches the game intent.
        assertTrue(game.getBooleanExtra("rect", false));
        assertTrue(a.isFinishing());
    }

    @Test public void phoneWithoutRomShowsThePickerTitledWithTheAppLabel() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertFalse(c.get().isFinishing());
        // Depth-first order makes the title the first TextView found.
        assertEquals("Super Recomp Ball Jr.", texts(c.get()).get(0).getText().toString());
    }
}

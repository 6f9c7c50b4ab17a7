// Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity) and the native game engine, which
// no registry serves here. It loads no native library: it hands the engine's argv and the mouse
// events the engine would get to the log, tag "SDL", and otherwise behaves as a plain Activity.
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "libraries: " + Arrays.toString(getLibraries()));
        Log.i(TAG, "argv: " + Arrays.toString(getArguments()));
    }

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(w > h ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                      : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.i(TAG, "mouse: button " + button + " action " + action + " x " + x + " y " + y
                + " relative " + relative);
    }
}

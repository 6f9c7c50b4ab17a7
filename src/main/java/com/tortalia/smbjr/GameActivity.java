package com.tortalia.smbjr;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * SDL game activity. Builds the engine argv from the imported ROM.
 */
public class GameActivity extends SDLActivity
{
  /**
   * On a watch this returns without calling super, so orientation changes SDL asks for through
   * this path are dropped.
   */
  @Override
  public void setOrientationBis(int w, int h, boolean resizable, String hint)
  {
    // Watches always stay in portrait; on phones obey SDL.
    if (isWatchDevice())
      return;
    super.setOrientationBis(w, h, resizable, hint);
  }

  @Override
  public void setRequestedOrientation(int requestedOrientation)
  {
    // Every orientation request is replaced by portrait on a watch, including ones made outside
    // setOrientationBis.
    super.setRequestedOrientation(
        isWatchDevice() ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : requestedOrientation);
  }

  private boolean isWatchDevice() {
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
  }

  @Override
  protected String[] getLibraries()
  {
    return new String[] { "SDL3", "main" };
  }

  @Override
  protected String[] getArguments()
  {
    List<String> args = new ArrayList<>();
    // The ROM path is always the first argument; "--round", when added, follows it.
    args.add(RomStore.romFile(this).getAbsolutePath());
    // Round watches: let the engine lay out for the round display. Skip if
    // the launch asked for the rectangular screen.
    boolean rectScreen = getIntent() != null &&
                         getIntent().getBooleanExtra("rect", false);
    // A watch gets "--round" even if its configuration is not reported round. The "rect" extra
    // overrides both.
    if (!rectScreen &&
        (watch || getResources().getConfiguration().isScreenRound())) {
      args.add("--round");
    }
    return args.toArray(new String[0]);
  }

  private boolean watch;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Set before super.onCreate, which may already ask for the arguments.
    watch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);

    super.onCreate(savedInstanceState);

    // Keep the screen on while playing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Exclude the whole window from system gestures so edge swipes reach the
    // game instead of Android's back gesture.
    if (Build.VERSION.SDK_INT >= 29) {
      final View decor = getWindow().getDecorView();
      // Posted so the decor view has been laid out. Before layout its width and height are 0,
      // which would exclude an empty rect.
      decor.post(() -> decor.setSystemGestureExclusionRects(
          java.util.Collections.singletonList(
              new android.graphics.Rect(0, 0, decor.getWidth(), decor.getHeight()))));
    }
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event)
  {
    // Turn a watch rotary-crown turn into a mouse-wheel scroll for the engine.
    if (event.getAction() == MotionEvent.ACTION_SCROLL &&
        event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
      // Only the sign is forwarded, so each crown event becomes one wheel step of +1 or -1 with
      // the direction flipped. Magnitude is lost.
      float delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL);
      if (delta != 0f)
        onNativeMouse(0, MotionEvent.ACTION_SCROLL, 0, delta > 0 ? 1.0f : -1.0f, false);
      // Rotary scroll events are consumed even when the delta is zero, so they never reach SDL's
      // default handling.
      return true;
    }
    return super.dispatchGenericMotionEvent(event);
  }
}

package com.tortalia.smbjr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Entry point. Starts {@link GameActivity} as soon as a ROM is installed;
 * otherwise shows the transfer screen on watches or the ROM picker on phones.
 */
public class LauncherActivity extends Activity
{
  /** Send in the launch Intent to open the ROM picker even when a ROM is
   *  already installed (phones only). */
  public static final String ACTION_CHOOSE_ROM = "com.tortalia.smbjr.action.CHOOSE_ROM";

  /**
   * Same feature check that GameActivity uses for its watch behaviour.
   */
  static boolean isWatch(Activity a) {
    return a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
  }

  private RomInbox inbox;
  private RomTransferView transfer;
  private TextView status;
  private boolean launched;
  private boolean choosing;

  private static final int REQ_PICK = 4242;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Only phones open the picker for ACTION_CHOOSE_ROM; a watch never does.
    choosing = !isWatch(this) && getIntent() != null &&
               ACTION_CHOOSE_ROM.equals(getIntent().getAction());
    // Picker mode skips tryStart, so an installed ROM does not launch the game before the user
    // picks.
    if (choosing) {
      buildUi();
      return;
    }
    if (tryStart())
      return;
    // Watches get the transfer screen, phones the picker UI.
    if (isWatch(this))
      showTransfer();
    else
      buildUi();
  }

  @Override
  protected void onResume()
  {
    // Runs only after a UI was built. It is skipped in picker mode, so returning from the file
    // picker does not start the old ROM.
    super.onResume();
    // Re-check on every return to the screen, e.g. after the system file
    // picker was dismissed.
    if (!choosing && (status != null || transfer != null))
      tryStart();
  }

  @Override
  protected void onDestroy()
  {
    // tryStart stops and clears the inbox before finishing, so it is not stopped twice.
    if (inbox != null)
      inbox.stop();
    super.onDestroy();
  }

  private void showTransfer()
  {
    transfer = new RomTransferView(this);
    setContentView(transfer);
    // When a file arrives, try to start the game shortly afterwards.
    inbox = new RomInbox(this, RomStore.dropDir(this),
                         transfer.listener(f -> transfer.postDelayed(() -> {
      // Runs 600 ms after a file arrives. If no ROM is installed by then, the status turns red.
      if (!tryStart())
        transfer.setStatus(RomTransferView.failText(), RomTransferView.ERR);
    }, 600)));
    transfer.bind(inbox);
    inbox.start();
  }

  // Forward permission results to the inbox.
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] perms,
                                         int[] results)
  {
    super.onRequestPermissionsResult(requestCode, perms, results);
    if (inbox != null)
      inbox.onRequestPermissionsResult(requestCode, perms, results);
  }

  private boolean tryStart()
  {
    // Many callers can reach this: resume, delayed posts and buttons. The flag makes GameActivity
    // start at most once.
    if (launched)
      return true;
    // If a ROM is already installed, skip importing the dropped file so it
    // can't overwrite the installed ROM.
    if (!RomStore.hasRom(this)) {
      // No installed ROM yet -> import the dropped file, if any.
      File dropped = RomStore.findDropped(this);
      if (dropped != null) {
        try
        {
          // A non-null message is only shown here. Launching is decided by the hasRom check below,
          // not by this result.
          String rejection = RomStore.importFrom(this, dropped);
          if (rejection != null)
            Toast.makeText(this, rejection, Toast.LENGTH_LONG).show();
          dropped.delete();
        }
        catch (Exception e)
        {
          if (status != null)
            status.setText("Erro ao importar: " + e.getMessage());
          // The dropped file is deleted on failure too, so a bad file is not retried on every
          // resume.
          dropped.delete();
          return false;
        }
      }
    }

    // Checked again because the import may return a message without installing a ROM.
    if (!RomStore.hasRom(this))
      return false;

    // ROM ready: drop the stale drop-dir file so a later launch can't
    // re-import over it, stop watching, and launch the game.
    RomStore.deleteDropped(this);

    if (inbox != null)
    {
      inbox.stop();
      inbox = null;
    }
    launched = true;
    // Copies all launch extras, including "rect", which GameActivity reads for its arguments.
    Intent i = new Intent(this, GameActivity.class);
    // Forward launch extras such as "rect".
    if (getIntent() != null && getIntent().getExtras() != null)
      i.putExtras(getIntent().getExtras());
    startActivity(i);
    // Finished so that leaving the game does not return to this screen.
    finish();
    return true;
  }

  private int dp(float v)
  {
    // The result is truncated to whole pixels. For example, 48 dp at density 1.5 gives 72 px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                                           getResources().getDisplayMetrics());
  }

  private Button button(String label, View.OnClickListener l)
  {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setMinHeight(dp(48));
    b.setOnClickListener(l);
    return b;
  }

  private void buildUi()
  {
    // Plain layout (no frame/card) over the black parent.
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    int pad = dp(24);
    root.setPadding(pad, pad, pad, pad);

    CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
    TextView title = new TextView(this);
    title.setText(appName);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(RomInboxConfig.ACCENT);
    title.setTextSize(22);
    title.setGravity(Gravity.CENTER);
    root.addView(title);

    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setTextSize(15);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(10), 0, dp(10));
    // The swap text is used only in picker mode with a ROM already installed.
    if (choosing && RomStore.hasRom(this))
      status.setText("Escolha outro arquivo .gba de Super Monkey Ball Jr. para "
                     + "substituir a ROM atual. O save continua o mesmo.");
    else
      status.setText("Selecione o arquivo .gba do seu cartucho de Super Monkey "
                     + "Ball Jr. (USA). A ROM fica so neste aparelho.\n\n"
                     + "Para trocar a ROM depois: toque e segure o icone do app > "
                     + "Trocar ROM.");
    root.addView(status);

    root.addView(button("Escolher ROM", v -> {
      Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      // The picker does not filter by type; the chosen file goes to importFrom unchanged.
      i.setType("*/*");
      startActivityForResult(i, REQ_PICK);
    }));

    // Swap mode keeps a "back to game" escape; first launch lets the user
    // re-scan the drop dir.
    if (choosing && RomStore.hasRom(this))
    {
      // Clearing the flag lets tryStart launch the installed ROM instead of staying in picker
      // mode.
      root.addView(button("Voltar ao jogo", v -> { choosing = false; tryStart(); }));
    }
    else
    {
      root.addView(button("Verificar novamente", v -> {
        if (!tryStart())
          Toast.makeText(this, "ROM ainda nao encontrada", Toast.LENGTH_SHORT).show();
      }));
    }

    // Black background + scroll so the full UI is reachable on a small screen.
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Color.BLACK);
    scroll.setFillViewport(true);
    scroll.addView(root);
    setContentView(scroll);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled picks and unrelated results leave the screen as it is.
    if (requestCode != REQ_PICK || resultCode != RESULT_OK ||
        data == null || data.getData() == null)
      return;
    try
    {
      String rejection = RomStore.importFrom(this, data.getData());
      if (rejection != null)
      {
        if (status != null) status.setText(rejection);
        Toast.makeText(this, rejection, Toast.LENGTH_LONG).show();
        return; // import rejected: stay here and let the user pick again
      }
    }
    catch (Exception e)
    {
      if (status != null)
        status.setText("Erro ao importar: " + e.getMessage());
      return;
    }
    if (choosing)
    {
      // Stop the running game process so the new ROM is loaded fresh.
      killGameProcess(this);
      Toast.makeText(this, "ROM trocada", Toast.LENGTH_SHORT).show();
      // Start the game again after a short delay. The flag is cleared only then, so the onResume
      // that follows this result does not launch the game before the old process is gone.
      getWindow().getDecorView()
          .postDelayed(() -> { choosing = false; tryStart(); }, 400);
    }
    else
    {
      tryStart(); // import ok -> start the game silently
    }
  }

  /** Kills every running ":game" process of this app other than the
   *  current one. */
  static void killGameProcess(android.content.Context ctx)
  {
    // Does nothing if the service or the process list is unavailable.
    android.app.ActivityManager am =
        (android.app.ActivityManager)
            ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
    List<android.app.ActivityManager.RunningAppProcessInfo> rs =
        am != null ? am.getRunningAppProcesses() : null;
    if (rs == null)
      return;
    // Compared for equality with the full process name, not as a suffix match.
    String gameProcess = ctx.getPackageName() + ":game";
    for (android.app.ActivityManager.RunningAppProcessInfo rp : rs)
    {
      // The current process is skipped, so a caller running as ":game" never kills itself.
      if (gameProcess.equals(rp.processName) &&
          rp.pid != android.os.Process.myPid())
        android.os.Process.killProcess(rp.pid);
    }
  }
}

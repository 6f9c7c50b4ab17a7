/*
 * Checks a server manifest for a newer build of the running app, then downloads, verifies and
 * installs the APK. It also posts notifications for new items in a news feed. init() schedules a
 * periodic background job and registers lifecycle callbacks. Each check runs on its own worker
 * thread; the busy flag lets only one run at a time, and each run reads the feed first and then
 * the update manifest. The mode decides what happens: a background check only notifies, an open
 * check respects the one-day snooze, and a manual check asks at once. The static fields
 * foreground, prompting/promptOwner, downloading and accepted carry state between worker threads,
 * dialogs and lifecycle callbacks, and the install result is delivered to UpdateReceiver.
 */
package pro.welronia.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppUpdater — auto-atualizador para distribuição Android fora das lojas.
 *
 * Origem: {base}/v1/{appId}/android.json
 *     ou  {base}/v1/{appId}/{platform}.json (androidtv.json, wearos.json).
 * Segurança: o APK baixado é conferido por SHA-256 (quando publicado) e
 *     comparado com o app instalado: só instala se o pacote e o conjunto
 *     de assinaturas batem.
 *
 * Ciclo de verificação:
 * - ao abrir o app: no máximo 1x a cada 10 minutos;
 * - em segundo plano: job periódico (~1h, exigindo rede) que apenas
 *   AVISA via notificação;
 * - "Verificar atualizações" (checkNow) sempre força na hora.
 *
 * Também mostra notificações do feed de novidades ({base}/v1/{appId}/feed.json).
 */
public final class AppUpdater {

    /** URL padrão; meta-data BASE_URL substitui. */
    public static final String DEFAULT_BASE = "https://apps.example";

    /** Extra que abre o app já pedindo confirmação (clique na notificação). */
    public static final String EXTRA_ASK = "com.example.updater.ASK_UPDATE";

    // ── internos ────────────────────────────────────────────────────────
    static final String TAG = "gl-updater";
    /**
     * One preferences file holds all persisted state: snooze version and deadline, notified
     * version, refused version, pending name and notes, the feed cursors and the
     * notification-permission flag.
     */
    static final String PREFS = "gl_updater";
    static final String CH_UPDATES = "gl_updates";
    static final String CH_NEWS = "gl_news";
    /**
     * This id is shared by the "update available" notice and the "tap to finish" notice, so each
     * one replaces the other. It is also reused as the permission request code.
     */
    static final int NOTIF_UPDATE = 24944;
    static final int NOTIF_NEWS = 24945;
    /**
     * A fixed id is what lets schedule() find an already pending job and return instead of
     * scheduling a second one.
     */
    static final int JOB_ID = 1634758771;          // fixo: não re-agenda à toa
    /**
     * Only MODE_OPEN honours the snooze; manual and notification-tap checks ignore it.
     */
    static final long SNOOZE_MS = 24L * 3600 * 1000; // "agora não" = adia 1 dia

    /**
     * Worker threads post every dialog and view change through this handler to the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Makes runCheck single-flight: a check that starts while another is running is dropped, not
     * queued.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    /** Só uma Activity pergunta ou baixa por vez. */
    private static final AtomicBoolean prompting = new AtomicBoolean(false);
    /** Activity que está com a pergunta aberta. */
    private static WeakReference<Activity> promptOwner = new WeakReference<>(null);

    /**
     * Refuses when a different live, non-finishing activity holds the prompt, or when the same
     * activity already holds it. Otherwise it takes the prompt, so a finishing or collected owner
     * loses its claim. The flag is released by the dialog buttons, by the end of a download, or by
     * onActivityDestroyed.
     */
    static boolean claimPrompt(Activity host) {
        Activity owner = promptOwner.get();
        if (prompting.get() && owner != null && owner != host && !owner.isFinishing()) return false;
        if (prompting.get() && owner == host) return false;
        prompting.set(true);
        promptOwner = new WeakReference<>(host);
        return true;
    }
    /**
     * Set while the download/install thread runs; checkUpdate returns early and download() refuses
     * while it is set.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean(false);
    static final long OPEN_THROTTLE_MS = 10L * 60 * 1000;
    /**
     * Holds the update while the user is in the "install unknown apps" settings screen;
     * onActivityResumed resumes the download once the permission is granted.
     */
    private static volatile Update accepted; // ida à tela de "permitir fontes"

    private AppUpdater() {}

    /**
     * Inicialização, UMA vez, no Application.onCreate():
     *   AppUpdater.init(this);
     * Cria os canais, agenda o aviso em segundo plano e checa a cada
     * abertura (no máx. 1x a cada 10 min).
     */
    public static synchronized void init(Context c) {
        // initialized is set only after isEnabled passes, so on a disabled app every call re-reads
        // the meta-data and returns.
        if (initialized) return;
        Context ctx = c.getApplicationContext();
        if (!isEnabled(ctx)) return;
        initialized = true;
        createChannels(ctx);
        schedule(ctx);
        // Without an Application context no callbacks are registered, so open checks, notification
        // taps and the settings return are not handled.
        if (ctx instanceof Application) {
            ((Application) ctx).registerActivityLifecycleCallbacks(new Lifecycle());
        }
    }

    /**
     * Checagem manual. Ignora o intervalo de 10 min. Se houver versão nova
     * e o app estiver aberto, abre a confirmação; senão, manda a
     * notificação.
     */
    public static void checkNow(Context c) {
        // Recording the caller as foreground lets checkUpdate answer with a dialog over it instead
        // of a notification.
        if (c instanceof Activity) foreground = new WeakReference<>((Activity) c);
        check(c, MODE_MANUAL);
    }

    // ── verificação ─────────────────────────────────────────────────────

    private static volatile boolean initialized;
    /**
     * Count of started activities; the move from 0 to 1 marks the app coming to the front. It is
     * only touched from lifecycle callbacks.
     */
    private static int started;
    static final int MODE_BACKGROUND = 0, MODE_OPEN = 1, MODE_MANUAL = 2;

    /**
     * Every call starts a new thread; overlapping runs end immediately at the busy flag in
     * runCheck.
     */
    static void check(Context c, int mode) {
        final Context ctx = c.getApplicationContext();
        new Thread(() -> runCheck(ctx, mode), TAG).start();
    }

    /**
     * A failed lookup yields an empty bundle, so every caller falls back to its own default.
     */
    static Bundle meta(Context c) {
        try {
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(
                c.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData != null ? ai.metaData : new Bundle();
        } catch (Exception e) { return new Bundle(); }
    }

    /**
     * ENABLED and DEBUG_BUILDS both default to true, so turning the updater off needs an explicit
     * false; DEBUG_BUILDS only matters for debuggable builds.
     */
    static boolean isEnabled(Context c) {
        Bundle m = meta(c);
        if (!m.getBoolean("com.example.updater.ENABLED", true)) return false;
        // Build debuggable só checa se DEBUG_BUILDS (padrão: true).
        boolean debug = (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return !debug || m.getBoolean("com.example.updater.DEBUG_BUILDS", true);
    }

    static String appId(Context c) {
        String id = meta(c).getString("com.example.updater.APP_ID");
        // A missing or blank APP_ID falls back to the package name; otherwise the trimmed value is
        // used.
        return id == null || id.trim().isEmpty() ? c.getPackageName() : id.trim();
    }

    static String baseUrl(Context c) {
        String b = meta(c).getString("com.example.updater.BASE_URL");
        if (b == null || b.trim().isEmpty()) b = DEFAULT_BASE;
        b = b.trim();
        // The trailing slash is stripped so paths built with "/v1/" don't get a double slash; for
        // example "B/" becomes "B".
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** Feed de notícias: meta-data FEED_URL, "none" desliga; padrão deriva de BASE_URL. */
    static String feedUrl(Context c) {
        String f = meta(c).getString("com.example.updater.FEED_URL");
        // "none", in any letter case, returns null, and checkFeed then skips the feed entirely.
        if (f != null && f.trim().equalsIgnoreCase("none")) return null;
        if (f != null && !f.trim().isEmpty()) return f.trim();
        return baseUrl(c) + "/v1/" + appId(c) + "/feed.json";
    }

    /** Plataforma do aparelho (não da build). */
    static String platform(Context c) {
        PackageManager pm = c.getPackageManager();
        // The watch feature is checked first, so a device that also reports leanback still counts
        // as "wearos".
        if (pm.hasSystemFeature(PackageManager.FEATURE_WATCH)) return "wearos";
        if (pm.hasSystemFeature("android.software.leanback")) return "androidtv";
        return "android";
    }

    /** Ícone da notificação: meta-data NOTIFICATION_ICON ou um ícone do sistema. */
    static int smallIcon(Context c, boolean update) {
        // 0 is the "absent" default, so a zero resource id also falls back to a system icon.
        int custom = meta(c).getInt("com.example.updater.NOTIFICATION_ICON", 0);
        if (custom != 0) return custom;
        return update ? android.R.drawable.stat_sys_download_done
                       : android.R.drawable.ic_dialog_info;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String appLabel(Context c) {
        try {
            return c.getPackageManager()
                .getApplicationLabel(c.getApplicationInfo()).toString();
        } catch (Exception e) { return "App"; }
    }

    /**
     * On failure, Long.MAX_VALUE makes fetchUpdate's "latest <= current" test true, so no update
     * is ever offered.
     */
    static long installedVersionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager()
                .getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode()
                                               : pi.versionCode;
        } catch (Exception e) { return Long.MAX_VALUE; } // nunca oferece nada
    }

    /** Agenda o aviso em segundo plano (idempotente: nunca duplica). */
    static void schedule(Context c) {
        try {
            final JobScheduler js = (JobScheduler)
                c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Scans the pending jobs for JOB_ID; if it is found, the existing schedule is kept
            // untouched.
            for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
            JobInfo.Builder b = new JobInfo.Builder(
                    JOB_ID, new ComponentName(c, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true); // sobrevive a reboot
            // The job runs once per hour, anywhere within the last 20 minutes of each window, and
            // only when some network is available.
            b.setPeriodic(3_600_000L, 1_200_000L);
            js.schedule(b.build());
        } catch (Exception e) {
            Log.w(TAG, "schedule failed", e);
        }
    }

    static void runCheck(Context c, int mode) {
        if (!busy.compareAndSet(false, true)) return;
        try {
            // Each step has its own catch, so a feed failure still lets the update check run. The
            // feed is always checked first.
            try { checkFeed(c); } catch (Exception e) { Log.i(TAG, "feed: " + e.getMessage()); }
            try { checkUpdate(c, mode); } catch (Exception e) { Log.i(TAG, "update: " + e.getMessage()); }
        } finally {
            busy.set(false);
        }
    }

    /** Baixa o manifesto e devolve a melhor versão nova, ou null. */
    static Update fetchUpdate(Context c) throws Exception {
        // Builds the root as base + "/v1/" + appId + "/", and the platform file name is appended
        // to it.
        String root = baseUrl(c) + "/v1/" + appId(c) + "/";
        JSONObject m = null;
        String plat = platform(c);
        // TV and watch first try their own manifest. When getJson returns null (404 or 204),
        // android.json is used instead.
        if (!plat.equals("android")) m = getJson(root + plat + ".json");
        if (m == null) m = getJson(root + "android.json");
        if (m == null) return null;

        // A missing versionCode reads as 0, which is never newer than the installed version.
        long latest = m.optLong("versionCode", 0);
        long current = installedVersionCode(c);
        // Being up to date also clears the cached APKs and any partial download.
        if (latest <= current) { cleanup(c); return null; }
        // bad_vc is written by fetchApk when the signer check fails. Only that exact version is
        // skipped; a later version is offered again.
        if (prefs(c).getLong("bad_vc", -1) == latest) return null;       // assinatura já recusada
        if (m.optInt("minSdk", 0) > Build.VERSION.SDK_INT) return null;
        String pkg = m.optString("package", "");
        // An empty or absent "package" skips this check.
        if (!pkg.isEmpty() && !pkg.equals(c.getPackageName())) return null;

        JSONObject entry = pickApk(m);
        if (entry == null) return null;

        Update up = new Update();
        up.versionCode = latest;
        up.versionName = m.optString("versionName", String.valueOf(latest));
        up.notes = m.optString("notes", "");
        // A JSON null for notes can come back as the text "null", so that text is treated as no
        // notes.
        if (up.notes.equals("null")) up.notes = "";
        up.url = resolve(baseUrl(c), entry.optString("url"));
        // Lowercased to match hex() output. An empty value disables the hash check in fetchApk.
        up.sha = entry.optString("sha256", "").toLowerCase(Locale.ROOT);
        up.size = entry.optLong("size", 0);
        return up;
    }

    static void checkUpdate(Context c, int mode) throws Exception {
        if (downloading.get()) return; // já baixando

        Update up = fetchUpdate(c);
        if (up == null) return;

        SharedPreferences p = prefs(c);
        // Background checks never open a dialog; notifyAvailable further limits this to one notice
        // per version.
        if (mode == MODE_BACKGROUND) { notifyAvailable(c, up); return; }
        // The snooze only applies to the same version code and until its deadline; a newer version
        // or an expired snooze asks again.
        if (mode == MODE_OPEN
                && p.getLong("snooze_vc", -1) == up.versionCode
                && System.currentTimeMillis() < p.getLong("snooze_until", 0)) return;

        final Activity a = foreground.get();
        // This runs on a worker thread, so the dialog is posted to the main thread. With no live
        // foreground activity, a notification is posted instead.
        if (a != null && !a.isFinishing()) main.post(() -> ask(a, up));
        else notifyAvailable(c, up);
    }

    // ── UI de confirmação ───────────────────────────────────────────────

    static void ask(Activity a, Update up) {
        if (a.isFinishing()) return;
        if (!claimPrompt(a)) return; // já há uma pergunta aberta
        final Context c = a.getApplicationContext();
        cancelNotification(c, NOTIF_UPDATE); // o AlertDialog JÁ é o aviso; não duplica
        final String app = appLabel(c);
        StringBuilder msg = new StringBuilder();
        msg.append(t(c, app + " " + up.versionName + " está disponível.",
                        app + " " + up.versionName + " is available.",
                        app + " " + up.versionName + " está disponible."));
        // The size is shown only when the manifest published one.
        if (up.size > 0) msg.append(" (").append(fmtSize(up.size)).append(")");
        if (!up.notes.isEmpty()) {
            // Long notes are cut to their first 400 characters plus an ellipsis so the dialog
            // stays readable.
            msg.append("\n\n").append(up.notes.length() > 400
                ? up.notes.substring(0, 400) + "…" : up.notes);
        }
        msg.append("\n\n").append(t(c,
            "Atualizar agora? Seus dados e ajustes continuam no aparelho.",
            "Update now? Your data and settings stay on the device.",
            "¿Actualizar ahora? Tus datos y ajustes se mantienen."));

        // Every exit releases the prompt flag: Update goes to accept, while Not now and
        // back/outside both snooze. If the dialog cannot be shown, a notification is posted
        // instead.
        try {
            new AlertDialog.Builder(a, dialogTheme(a))
                .setTitle(t(c, "Atualização disponível", "Update available",
                               "Actualización disponible"))
                .setMessage(msg.toString())
                .setPositiveButton(t(c, "Atualizar", "Update", "Actualizar"),
                    (d, w) -> { prompting.set(false); accept(a, up); })
                .setNegativeButton(t(c, "Agora não", "Not now", "Ahora no"),
                    (d, w) -> { prompting.set(false); snooze(c, up); })
                .setOnCancelListener(d -> { prompting.set(false); snooze(c, up); })
                .show();
        } catch (Exception e) { // não conseguiu abrir o diálogo: avisa por notificação
            prompting.set(false);
            Log.w(TAG, "dialog", e);
            notifyAvailable(c, up);
        }
    }

    /**
     * The deadline is now plus one day, keyed to this version code, so a newer version is not
     * covered by it.
     */
    static void snooze(Context c, Update up) {
        prefs(c).edit()
            .putLong("snooze_vc", up.versionCode)
            .putLong("snooze_until", System.currentTimeMillis() + SNOOZE_MS)
            .apply();
    }

    static void accept(Activity a, Update up) {
        final Context c = a.getApplicationContext();
        // When installs are already allowed, the download starts at once; otherwise the update is
        // parked in accepted and the permission is explained.
        if (c.getPackageManager().canRequestPackageInstalls()) {
            download(a, up); return;
        }
        accepted = up;
        final Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + c.getPackageName()));
        try {
            new AlertDialog.Builder(a, dialogTheme(a))
                .setTitle(t(c, "Permitir atualizações", "Allow updates",
                               "Permitir actualizaciones"))
                .setMessage(t(c,
                    "Para instalar a versão nova, permita que " + appLabel(c)
                    + " instale apps. Você só faz isso uma vez; depois volte para o app.",
                    "To install the new version, allow " + appLabel(c)
                    + " to install apps. You only do this once; then come back to the app.",
                    "Para instalar la nueva versión, permite que " + appLabel(c)
                    + " instale apps. Solo lo haces una vez; luego vuelve a la app."))
                .setPositiveButton(t(c, "Abrir ajustes", "Open settings",
                                        "Abrir ajustes"), (d, w) -> {
                    // If the settings screen cannot be opened, the parked update is dropped and
                    // the download is tried anyway.
                    try { a.startActivity(s); } // retorno captado em onActivityResumed
                    catch (Exception ex) { accepted = null; download(a, up); }
                })
                .setNegativeButton(t(c, "Cancelar", "Cancel", "Cancelar"),
                    (d, w) -> accepted = null)
                .show();
        } catch (Exception e) { Log.w(TAG, "dialog", e); }
    }

    static void download(final Activity a, final Update up) {
        final Context app = a.getApplicationContext();
        // A second download, or an activity that cannot claim the prompt, returns without starting
        // anything.
        if (downloading.get() || !claimPrompt(a)) return;
        downloading.set(true);

        final ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // With an unknown size the bar starts indeterminate; the first progress report with a
        // known total switches it to a percentage.
        bar.setIndeterminate(up.size <= 0);
        final TextView label = new TextView(a);
        label.setText(t(app, "Baixando…", "Downloading…", "Descargando…"));
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels for the current screen density.
        int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(bar);
        box.addView(label);
        AlertDialog dlg;
        try {
            // The negative button has no listener, so it only closes the dialog while the download
            // thread keeps going. Because the dialog is not cancelable, back does not close it.
            dlg = new AlertDialog.Builder(a, dialogTheme(a))
                .setTitle(t(app, "Atualizando para ", "Updating to ",
                                 "Actualizando a ") + up.versionName)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton(t(app, "Em segundo plano",
                    "In background", "En segundo plano"), null)
                .show();
        } catch (Exception e) {
            Log.w(TAG, "dialog", e);
            dlg = null;
        }

        final AlertDialog fDlg = dlg;
        new Thread(() -> {
            String err = null;
            try {
                // Progress arrives on the worker thread and is posted to the main thread. For
                // example, 15 MB done of 60 MB sets the bar to 15*100/60 = 25.
                File apk = fetchApk(app, up, (done, total) -> main.post(() -> {
                    if (total > 0) {
                        bar.setIndeterminate(false);
                        bar.setProgress((int) (done * 100 / total));
                        label.setText(fmtSize(done) + " / " + fmtSize(total));
                    }
                }));
                main.post(() -> label.setText(t(app,
                    "Instalando… o app reinicia sozinho.",
                    "Installing… the app restarts by itself.",
                    "Instalando… la app se reinicia sola.")));
                // The name and notes are saved before the install starts, because committing an
                // update of the running package can end this process.
                prefs(app).edit()
                    .putString("pending_name", up.versionName)
                    .putString("pending_notes", up.notes)
                    .apply();
                install(app, apk, up.versionName);
            } catch (Exception e) {
                err = e.getMessage();
                Log.w(TAG, "update", e);
            }
            // downloading is cleared before the UI callback, so a later check is not blocked by
            // the delay.
            downloading.set(false);
            final String fErr = err;
            // erro: fecha na hora; êxito: espera 1,5 s antes de fechar
            main.postDelayed(() -> {
                prompting.set(false);
                if (fDlg != null) {
                    try { if (fDlg.isShowing() && (fErr != null || !a.isFinishing()))
                                fDlg.dismiss(); } catch (Exception ignore) {}
                }
                if (fErr != null) showError(app, fErr);
            }, fErr != null ? 0 : 1500);
        }, TAG + "-dl").start();
    }

    /** Progresso do download: bytes baixados e total (0 se desconhecido). */
    interface Progress { void on(long done, long total); }

    /** Cache é descartável: baixa de novo se faltar ou o hash não bater. */
    static File fetchApk(Context c, Update up, Progress prog) throws IOException {
        // APKs are cached under the cache subfolder named TAG; cleanup() empties the same folder.
        File dir = new File(c.getCacheDir(), TAG);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cache");
        File out = new File(dir, up.versionCode + ".apk");
        // A cached file is reused when it exists and either no hash was published or its hash
        // matches. Otherwise it is fetched again.
        if (!out.isFile() || (!up.sha.isEmpty() && !up.sha.equals(sha256(out)))) {
            // The .part file keeps its length between attempts, so download() can resume it with a
            // Range request.
            File part = new File(dir, up.versionCode + ".apk.part");
            download(up.url, part, up.size, prog);
            // A hash mismatch deletes the partial file, so the next attempt starts from zero
            // instead of resuming corrupt bytes.
            if (!up.sha.isEmpty() && !up.sha.equals(sha256(part))) {
                part.delete();
                throw new IOException(t(c, "arquivo corrompido no download; tente de novo",
                                           "download corrupted; try again",
                                           "descarga dañada; inténtalo de nuevo"));
            }
            if (!part.renameTo(out)) throw new IOException("rename");
        }
        // Runs even for a reused cached file. A mismatch records bad_vc so fetchUpdate stops
        // offering this version, then deletes the file.
        if (!sameApp(c, out)) {
            prefs(c).edit().putLong("bad_vc", up.versionCode).apply();
            out.delete();
            throw new IOException(t(c, "a versão publicada não é compatível com este app (outra assinatura)",
                                       "the published version doesn't match this app (different signature)",
                                       "la versión publicada no coincide con esta app (otra firma)"));
        }
        return out;
    }

    /**
     * Shows a dialog over the foreground activity when one is alive; otherwise only logs the
     * error.
     */
    static void showError(Context c, String msg) {
        final Activity a = foreground.get();
        final String title = t(c, "Não foi possível atualizar",
                                  "Couldn't update", "No se pudo actualizar");
        if (a != null && !a.isFinishing()) {
            try {
                new AlertDialog.Builder(a, dialogTheme(a))
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
            } catch (Exception ignore) {}
        } else {
            Log.w(TAG, title + ": " + msg); // vai para o logcat
        }
    }

    // ── notificações ────────────────────────────────────────────────────

    static void notifyAvailable(Context c, Update up) {
        SharedPreferences p = prefs(c);
        // notified_vc is written only after a launch intent is found, so each version produces at
        // most one notice.
        if (p.getLong("notified_vc", -1) == up.versionCode) return; // uma vez por versão
        final Intent launch = c.getPackageManager()
            .getLaunchIntentForPackage(c.getPackageName());
        if (launch == null) return;
        // Tapping reopens the app with EXTRA_ASK, which onActivityStarted turns into a manual
        // check and a dialog.
        launch.putExtra(EXTRA_ASK, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        p.edit().putLong("notified_vc", up.versionCode).apply();
        // Request code 1 keeps this PendingIntent apart from the pending-action (2) and news (3)
        // intents, so they don't overwrite each other.
        notify(c, NOTIF_UPDATE, CH_UPDATES, true,
            t(c, appLabel(c) + " " + up.versionName + " disponível",
                 appLabel(c) + " " + up.versionName + " available",
                 appLabel(c) + " " + up.versionName + " disponible"),
            t(c, "Toque para atualizar. Seus dados continuam no aparelho.",
                 "Tap to update. Your data stays on the device.",
                 "Toca para actualizar. Tus datos se mantienen."),
            PendingIntent.getActivity(c, 1, launch, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** melhor APK para o aparelho entre as entradas de {@code apks[]}. */
    static JSONObject pickApk(JSONObject man) {
        JSONArray apks = man.optJSONArray("apks");
        // An old-style manifest without an apks list uses the manifest itself as the entry if it
        // has a url.
        if (apks == null || apks.length() == 0) return man.has("url") ? man : null;
        JSONObject uni = null;
        // ABIs are tried in the device's preference order, each against every entry. With ABIs
        // [arm64-v8a, armeabi-v7a] and entries [universal, armeabi-v7a], the first pass only
        // stores the universal entry and the second pass returns armeabi-v7a.
        for (String abi : Build.SUPPORTED_ABIS) {
            for (int i = 0; i < apks.length(); i++) {
                JSONObject e = apks.optJSONObject(i);
                if (e == null) continue;
                // An entry without "abi" counts as universal.
                String a = e.optString("abi", "universal");
                if (a.equals(abi)) return e;
                // guarda o universal, mas continua procurando ABI exato
                if (a.equals("universal") || a.isEmpty()) uni = e;
            }
        }
        // With no exact or universal match, the first entry is used.
        return uni != null ? uni : apks.optJSONObject(0);
    }

    /** URL absoluta passa; relativa resolve contra a BASE_URL. */
    static String resolve(String base, String url) {
        // Example: resolve(B, "files/a.apk") and resolve(B, "/files/a.apk") both give B +
        // "/files/a.apk".
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return base + (url.startsWith("/") ? "" : "/") + url;
    }

    /** Mesmo pacote e MESMO conjunto de assinaturas do app instalado. */
    static boolean sameApp(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            int f = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), f);
            PackageInfo mine = pm.getPackageInfo(c.getPackageName(), f);
            // The archive must parse and carry this app's own package name before the signers are
            // compared.
            if (archive == null || !c.getPackageName().equals(archive.packageName)) return false;
            Set<String> a = signers(archive), b = signers(mine);
            // Both sets must match exactly, so an added or missing signer also refuses the file;
            // any exception also refuses it.
            return !a.isEmpty() && a.equals(b); // arquivo sem assinatura legível: recusa
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    static Set<String> signers(PackageInfo pi) throws Exception {
        Signature[] sigs;
        // On API 28+ with several signers, all current content signers are used. With one signer,
        // only the last, current certificate of the rotation history is kept, so a rotated key
        // with history [old, new] yields {sha256(new)}.
        if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
            if (pi.signingInfo.hasMultipleSigners()) sigs = pi.signingInfo.getApkContentsSigners();
            else {
                sigs = pi.signingInfo.getSigningCertificateHistory();
                if (sigs != null && sigs.length > 0) sigs = new Signature[] { sigs[sigs.length - 1] };
            }
        } else {
            sigs = pi.signatures;
        }
        Set<String> out = new HashSet<>();
        if (sigs != null) for (Signature s : sigs) {
            // Each certificate is reduced to its SHA-256 hex, so the sets compare by value.
            out.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
        }
        return out;
    }

    static void cleanup(Context c) {
        // Deletes files only, .part files included; the folder itself stays.
        File[] files = new File(c.getCacheDir(), TAG).listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    // ── instalação ──────────────────────────────────────────────────────

    /**
     * Instala via PackageInstaller numa sessão do próprio app. Android 12+:
     * pede instalação sem ação do usuário; Android 14+: pede a posse das
     * atualizações. O resultado chega no UpdateReceiver.
     */
    static void install(Context c, File apk, String name) throws IOException {
        PackageInstaller inst = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(c.getPackageName());
        p.setSize(apk.length());
        // From API 31 the session asks to skip the confirmation; when the system still needs one,
        // the status broadcast carries a pending user action.
        if (Build.VERSION.SDK_INT >= 31) p.setRequireUserAction(
            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        if (Build.VERSION.SDK_INT >= 33) p.setPackageSource(
            PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                // Throwable also covers the method being absent at runtime.
                p.setRequestUpdateOwnership(true);
            } catch (Throwable ignore) {}
        }
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // status intent.
        final int id = inst.createSession(p);
        try (PackageInstaller.Session s = inst.openSession(id)) {
            // os fluxos precisam estar fechados antes do commit
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                // fsync pushes the written bytes to disk before the stream closes and the session
                // commits.
                copy(in, out);
                s.fsync(out);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Mutable from API 31 so the installer can add its status extras to the broadcast.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            s.commit(PendingIntent.getBroadcast(c, id,
                new Intent(c, UpdateReceiver.class)
                    .setAction("com.example.updater.INSTALL_STATUS")
                    .putExtra("version", name), flags).getIntentSender());
            Log.i(TAG, "instalando " + name);
        } catch (IOException e) {
            // A copy that failed leaves no staged session behind.
            inst.abandonSession(id);
            throw e;
        }
    }

    /**
     * A size of 0 means unknown, and an empty sha means the hash is not checked.
     */
    static final class Update {
        long versionCode;
        String versionName, notes, url, sha;
        long size;
    }

    // ── ciclo de vida ───────────────────────────────────────────────────

    private static WeakReference<Activity> foreground = new WeakReference<>(null);

    static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        /**
         * Starts at 0, so the first start after launch always passes the ten-minute throttle.
         */
        private long lastOpenCheck;

        @Override public void onActivityCreated(Activity a, Bundle b) {}

        @Override public void onActivityStarted(Activity a) {
            foreground = new WeakReference<>(a);
            Intent intent = a.getIntent();
            if (intent != null && intent.getBooleanExtra(EXTRA_ASK, false)) {
                // The extra is removed so a later restart of the same activity doesn't ask again.
                // The tap counts as a start and resets the throttle.
                intent.removeExtra(EXTRA_ASK);
                lastOpenCheck = System.currentTimeMillis();
                started++;
                check(a, MODE_MANUAL);
                return;
            }
            // Only the move from zero to one started activity counts as opening. Moving between
            // activities of the app does not trigger a check.
            if (started++ == 0) {
                long now = System.currentTimeMillis();
                // Example: reopening 4 minutes after the last check does nothing; reopening after
                // 11 minutes checks and may ask for notification permission.
                if (now - lastOpenCheck > OPEN_THROTTLE_MS) {
                    lastOpenCheck = now;
                    askNotificationPermission(a);
                    check(a, MODE_OPEN);
                }
            }
        }

        @Override public void onActivityResumed(Activity a) {
            foreground = new WeakReference<>(a);
            Update up = accepted; // volta de "permitir fontes"
            // The parked update is taken only once installs are allowed; otherwise it stays parked
            // for the next resume.
            if (up != null && a.getPackageManager().canRequestPackageInstalls()) {
                accepted = null;
                download(a, up);
            }
        }

        @Override public void onActivityPaused(Activity a) {}

        @Override public void onActivityStopped(Activity a) {
            if (started > 0) started--;
            // foreground is cleared only when the last started activity stops, and only if it is
            // the stored one.
            if (foreground.get() == a && started == 0) foreground = new WeakReference<>(null);
        }

        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

        @Override public void onActivityDestroyed(Activity a) {
            if (foreground.get() == a) foreground = new WeakReference<>(null); // sem vazar
            // A destroyed owner releases the prompt so another activity can ask.
            if (promptOwner.get() == a) prompting.set(false);
        }
    }

    static void onPendingUserAction(Context c, Intent intent, String name) {
        if (intent == null) return;
        Activity a = foreground.get();
        if (a != null && !a.isFinishing()) {
            // The installer's confirmation intent is started over the foreground activity when
            // possible; otherwise the user gets a tap-to-finish notification.
            try { a.startActivity(intent); return; } catch (Exception ignore) {}
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notify(c, NOTIF_UPDATE, CH_UPDATES, true,
            appLabel(c) + " " + name,
            t(c, "Toque para concluir a atualização.",
                 "Tap to finish the update.", "Toca para terminar la actualización."),
            PendingIntent.getActivity(c, 2, intent, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    static void onInstallFailed(Context c, String msg) {
        // Posted to the main thread because showError may build a dialog. A null or empty message
        // becomes "?".
        main.post(() -> showError(c, msg == null || msg.isEmpty() ? "?" : msg));
    }

    /** Escolhe o texto pelo idioma do aparelho (pt, es; senão en). */
    static String t(Context c, String pt, String en, String es) {
        // Only the language code is compared, so every Portuguese or Spanish region matches.
        String loc = Locale.getDefault().getLanguage();
        if (loc.equals("pt")) return pt;
        if (loc.equals("es")) return es;
        return en;
    }

    /** Tamanho legível (KB, MB, GB). */
    static String fmtSize(long b) {
        // Examples: 1,572,864 bytes gives "1.5 MB", 500 bytes gives "1 KB" because of the Math.max
        // floor, and 2,048 bytes gives "2 KB".
        if (b >= 1_073_741_824L) return String.format(Locale.ROOT, "%.1f GB", b / 1_073_741_824.0);
        if (b >= 1_048_576L) return String.format(Locale.ROOT, "%.1f MB", b / 1_048_576.0);
        return Math.max(1, b / 1024) + " KB";
    }

    // ── notícias ────────────────────────────────────────────────────────

    static void checkFeed(Context c) throws Exception {
        final String url = feedUrl(c);
        if (url == null) return;
        JSONObject feed = getJson(url);
        if (feed == null) return;
        JSONArray items = feed.optJSONArray("items");
        if (items == null) return;

        final String plat = platform(c);
        final SharedPreferences p = prefs(c);
        // The cursor is keyed by a hash of the feed URL, so changing FEED_URL starts a fresh
        // cursor.
        final String key = "feed_last_" + Integer.toHexString(url.hashCode());
        long last = p.getLong(key, -1); // -1: primeira vez, só registra o último id
        // The new cursor is the highest of latestId, the old cursor and every item id seen.
        long max = Math.max(feed.optLong("latestId", 0), last);
        List<JSONObject> news = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            long id = it.optLong("id", 0);
            if (id > max) max = id;
            // On the first run everything is skipped. Only items above the saved cursor and meant
            // for this platform are kept.
            if (last < 0 || id <= last) continue;
            if (forPlatform(it, plat)) news.add(it);
        }
        // The cursor is saved before notifying, so a failed notification never repeats the same
        // items.
        p.edit().putLong(key, max).apply();
        if (last < 0 || news.isEmpty()) return;

        final String app = appLabel(c);
        final String title;
        final String msg;
        final String link;
        if (news.size() == 1) {
            JSONObject it = news.get(0);
            title = itemTitle(it, app);
            msg = itemBody(it);
            link = it.optString("url", null);
        } else {
            title = news.size() + " novidades no " + app;
            StringBuilder sb = new StringBuilder();
            // At most four names are listed. With six items the text is "a, b, c, d e mais 2".
            for (int i = 0; i < news.size() && i < 4; i++) {
                if (i > 0) sb.append(", ");
                sb.append(firstNonEmpty(news.get(i), "game", "name", "title"));
            }
            if (news.size() > 4) sb.append(" e mais ").append(news.size() - 4);
            msg = sb.toString();
            link = null;
        }
        Intent intent;
        // A missing, empty or literal "null" link opens the app instead of a web page.
        if (link != null && !link.isEmpty() && !link.equals("null")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolve(baseUrl(c), link)));
        } else {
            intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            if (intent == null) intent = new Intent();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id varies with max % 1000, so a later batch doesn't replace an earlier one. For
        // example, max 1234 gives NOTIF_NEWS + 234.
        notify(c, NOTIF_NEWS + (int) (max % 1000), CH_NEWS, false,
            title, msg,
            PendingIntent.getActivity(c, 3, intent, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    static boolean forPlatform(JSONObject it, String plat) {
        JSONArray only = it.optJSONArray("platforms");
        // An item without a platforms list is shown everywhere.
        if (only == null || only.length() == 0) return true; // todas
        for (int i = 0; i < only.length(); i++) {
            String v = only.optString(i);
            if (v.equals(plat) || v.equals("all")) return true;
            // "android" covers phones and TV but not watches: ["android"] matches "androidtv" and
            // fails on "wearos".
            if (v.equals("android") && !plat.equals("wearos")) return true;
        }
        return false;
    }

    static String firstNonEmpty(JSONObject it, String... keys) {
        for (String k : keys) {
            String v = it.optString(k, "");
            // The literal text "null", which a JSON null can produce, is skipped like an empty
            // value.
            if (!v.isEmpty() && !v.equals("null")) return v;
        }
        return "";
    }

    static String itemTitle(JSONObject it, String app) {
        String t = firstNonEmpty(it, "title");
        if (!t.isEmpty()) return t;
        String game = firstNonEmpty(it, "game", "name");
        // Falls back from an explicit title, to a game or name prefixed "Jogo novo: ", to a
        // generic line with the app label.
        return game.isEmpty() ? "Novidade no " + app : "Jogo novo: " + game;
    }

    static String itemBody(JSONObject it) {
        String b = firstNonEmpty(it, "body", "description", "summary");
        if (!b.isEmpty()) return b;
        String con = firstNonEmpty(it, "console");
        // "Outros" is treated like a missing console.
        return con.isEmpty() || con.equals("Outros") ? "Toque para ver." : "Port de " + con + ". Toque para ver.";
    }

    /**
     * Called both from init and before every notification, so channels exist even if init never
     * ran.
     */
    static void createChannels(Context c) {
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CH_UPDATES,
            "Atualizações do app",
            NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CH_NEWS,
            "Novidades",
            NotificationManager.IMPORTANCE_DEFAULT));
    }

    static void cancelNotification(Context c, int id) {
        try {
            NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(id);
        } catch (Exception ignore) {}
    }

    static void notify(Context c, int id, String channel, boolean update,
                       String title, String body, PendingIntent tap) {
        try {
            // Without POST_NOTIFICATIONS on API 33+, the notice is dropped silently.
            if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            createChannels(c);
            Notification.Builder b = new Notification.Builder(c, channel);
            b.setSmallIcon(smallIcon(c, update))
             .setContentTitle(title)
             .setContentText(body)
             .setStyle(new Notification.BigTextStyle().bigText(body))
             .setAutoCancel(true)
             .setContentIntent(tap);
            nm.notify(id, b.build());
        } catch (Exception e) { Log.w(TAG, "notify", e); }
    }

    // ── rede (HttpURLConnection nativo: zero dependência) ───────────────

    static JSONObject getJson(String url) throws IOException {
        HttpURLConnection con = open(url);
        try {
            int code = con.getResponseCode();
            // 404 and 204 mean "nothing published" and yield null; any other non-200 code throws,
            // and so does unparsable JSON.
            if (code == HttpURLConnection.HTTP_NOT_FOUND
                    || code == HttpURLConnection.HTTP_NO_CONTENT) return null; // sem atualização
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " em " + url);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) { copy(in, buf); }
            return new JSONObject(buf.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("JSON inválido em " + url);
        } finally {
            con.disconnect();
        }
    }

    /** Retoma a partir do que já existe no arquivo (Range). */
    static void download(String url, File out, long expected, Progress prog)
            throws IOException {
        // Resumes from the current length of the partial file. Example: with 1000 bytes on disk,
        // it requests "bytes=1000-".
        long have = out.isFile() ? out.length() : 0;
        HttpURLConnection con = open(url);
        if (have > 0) con.setRequestProperty("Range", "bytes=" + have + "-");
        // The 60-second read timeout replaces the 20 seconds set in open() for large bodies.
        con.setReadTimeout(60_000);
        try {
            int code = con.getResponseCode();
            boolean resume = code == HttpURLConnection.HTTP_PARTIAL && have > 0;
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 response to a Range request means the full body was sent, so the file is
            // overwritten from zero.
            if (!resume) have = 0; // servidor ignorou o Range
            // The published size takes priority. Otherwise a resumed response adds its length to
            // the bytes already held, so 1000 held plus 4000 sent gives 5000; with neither known,
            // the total is 0.
            long total = expected > 0 ? expected
                       : (con.getContentLength() > 0 ? con.getContentLength() + have : 0);
            long done = have;
            long last = 0;
            byte[] buf = new byte[65536];
            try (InputStream in = con.getInputStream();
                 OutputStream o = new FileOutputStream(out, resume)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    o.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Reports at most about every 200 ms; the call after the loop always reports
                    // the final count.
                    if (prog != null && now - last > 200) { prog.on(done, total); last = now; }
                }
            }
            if (prog != null) prog.on(done, total);
        } finally {
            con.disconnect();
        }
    }

    /**
     * Caches are disabled and no-cache is sent so a stale manifest is not served.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15_000);
        con.setReadTimeout(20_000);
        con.setInstanceFollowRedirects(true);
        con.setUseCaches(false);
        con.setRequestProperty("Cache-Control", "no-cache");
        con.setRequestProperty("User-Agent", TAG + "/1 (Android " + Build.VERSION.RELEASE + ")");
        return con;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Returns "" on any read error. fetchApk only compares against a non-empty published hash, so
     * an error counts as a mismatch.
     */
    static String sha256(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Two lowercase hex digits per byte, matching the lowercased manifest hash.
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    // ── permissão de notificação (Android 13+) ──────────────────────────

    /** Pede POST_NOTIFICATIONS uma única vez. */
    static void askNotificationPermission(Activity a) {
        if (Build.VERSION.SDK_INT < 33) return;
        if (a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences p = prefs(a);
        if (p.getBoolean("notif_asked", false)) return;
        // The flag is written before the request, so the permission is asked at most once even if
        // the request throws.
        p.edit().putBoolean("notif_asked", true).apply();
        try {
            a.requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                NOTIF_UPDATE);
        } catch (Exception ignore) {}
    }

    static int dialogTheme(Activity a) {
        // The activity is ignored; every dialog uses the same device-default alert theme.
        return android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }

}

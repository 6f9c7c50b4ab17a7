/*
 * Draws a watch screen that guides the user through sending a game file and then shows the
 * transfer's progress. Inbox events arrive through the listener, whose callbacks call the setters;
 * these update shared fields (url, qr, hotspot state, progress, installing, status) and invalidate
 * the view. onDraw reads those fields to choose a spinning arc, a QR card, a large percent or a
 * "Preparing" label, then fits an address line and a status or hint line to the panel. The spinner
 * animator and hint timer start on attach and stop on detach, and gestures do nothing until bind
 * supplies an inbox.
 */
package com.tortalia.smbjr;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.io.File;
import java.util.Locale;

// ROM transfer screen for the watch.
// Idle: spinning ring while no QR is available, otherwise the current QR
// (page URL, or the hotspot join code) plus address and a rotating hint line.
// Transferring: the ring fills with percent progress and the QR is replaced by
// a large "73%", or "Preparing" while installing.
public class RomTransferView extends View {

    /**
     * Called from onFileReceived with the received file, after the success status has been set.
     */
    public interface OnReceived {void onReceived(File rom);}

    /**
     * setStatus treats ERR, or any color with more red than green, as a failure. For ERR, red 0xFF
     * is greater than green 0x73; for OK, red 0x66 is less than green 0xF2, so OK keeps the
     * current progress.
     */
    static final int OK = 0xFF66F28C, ERR = 0xFFFF7366;
    // Secondary "muted" tone for hints and info status.
    private static final int GREY = 0xFFB4B4B4;
    /**
     * Read once at construction, unlike isPt(), which reads the locale again on every call.
     */
    private final boolean pt = Locale.getDefault().getLanguage().equals("pt");
    private final int accent = RomInboxConfig.ACCENT;

    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint qrPaint = new Paint();
    private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint urlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chip = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final ValueAnimator spinner;
    private final boolean animate;
    private final GestureDetector gestures;
    /**
     * Current spinner angle, 0 to 360, written by the animator.
     */
    private float spin;
    private String url, status;
    private long statusUntil;
    /**
     * A progress of -1 means no transfer is shown, and 0 to 100 is a percent. A statusUntil of 0
     * means the status never expires.
     */
    private int statusColor = GREY, progress = -1;
    private boolean installing;
    private int hintIndex;
    /**
     * Moves to the next hint every 3.5 s and posts itself again; onDetachedFromWindow removes it.
     */
    private final Runnable hintTick = new Runnable() {
        @Override public void run() {
            hintIndex++;
            invalidate();
            postDelayed(this, 3500);
        }
    };
    /**
     * The page URL's QR pattern; null until the server is ready or after onServerLost.
     */
    private boolean[][] qr;

    /** Hotspot (watch-as-hotspot) idle state: SSID + join QR + step 1/2. */
    private boolean hotspot;
    private String ssid;
    private boolean[][] joinQr;
    private int step = 1; // 1 = join with your phone, 2 = download page

    public RomTransferView(Context context) {
        super(context);
        setKeepScreenOn(true);
        animate = !reducedMotion(context);
        bg.setColor(Color.BLACK);
        qrPaint.setColor(Color.BLACK);
        qrPaint.setAntiAlias(false); // crisp modules
        card.setColor(Color.WHITE); // QR needs a light card
        title.setColor(accent);
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        title.setTextAlign(Paint.Align.CENTER);
        title.setLetterSpacing(0.04f);
        urlPaint.setColor(Color.WHITE);
        urlPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        urlPaint.setTextAlign(Paint.Align.CENTER);
        statusPaint.setTextAlign(Paint.Align.CENTER);
        big.setColor(Color.WHITE);
        big.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        big.setTextAlign(Paint.Align.CENTER);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setColor(accent);
        ringTrack.setStyle(Paint.Style.STROKE);
        ringTrack.setColor(0xFF262626);
        chip.setColor(accent);
        chip.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        chip.setTextAlign(Paint.Align.CENTER);
        // One full turn every 1.4 s at constant speed, repeating until cancelled.
        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(1400);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(a -> {
            spin = (float) a.getAnimatedValue();
            // Because && binds tighter than ||, this redraws when no QR and no progress are shown,
            // or while installing. These are exactly the cases in which onDraw paints the rotating
            // arc.
            if (currentQr() == null && progress < 0 || installing) invalidate();
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true claims the gesture, so the detector goes on to report taps and long
            // presses.
            @Override public boolean onDown(MotionEvent event) {return true;}

            @Override public boolean onSingleTapUp(MotionEvent event) {
                // Ignored until bind supplies an inbox, and while a percent is shown.
                if (inbox == null || progress >= 0) return true;
                if (hotspot) {
                    step = step == 1 ? 2 : 1; // tap toggles step display
                    invalidate();
                } else if (qr == null) toggleHotspot(); // no Wi-Fi? try hotspot
                return true;
            }

            @Override public void onLongPress(MotionEvent event) {
                if (inbox == null || progress >= 0) return;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                toggleHotspot();
            }
        });
    }

    private void toggleHotspot() {
        // Does nothing before bind.
        if (inbox != null) inbox.toggleHotspot();
    }
    /** Listener that feeds inbox events into this view; received files are
     *  passed on to onReceived. */
    public RomInbox.Listener listener(OnReceived onReceived) {
        // Each callback forwards to one setter. onHotspot drops its code string and keeps only the
        // SSID and join pattern.
        return new RomInbox.Listener() {
            @Override public void onServerReady(String u, boolean[][] code) {
                setQrCode(u, code);
            }
            @Override public void onProgress(int percent) {setProgress(percent);}

            @Override public void onError(String message) {
                setStatus(message, ERR);
            }

            @Override public void onStatus(String s) {
                setInfo(s);
            }

            @Override public void onHotspot(String ssid, String code, boolean[][] joinCode) {
                setHotspot(ssid, joinCode);
            }

            @Override public void onHotspotOff() {
                clearHotspot();
            }

            @Override public void onServerLost() {
                // Clearing both url and qr returns the idle screen to the spinner and the "Looking
                // for Wi-Fi" hints.
                setQrCode(null, null);
            }

            @Override public void onFileReceived(File rom) {
                setStatus(okText(), OK);
                if (onReceived != null) onReceived.onReceived(rom);
            }
        };
    }

    /** True when system animations are turned off; the spinner then stays still. */
    private static boolean reducedMotion(Context c) {
        try {
            // Reads the animator duration scale, using 1 when the setting is absent. Any exception
            // counts as motion allowed.
            return Settings.Global.getFloat(c.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The spinner only runs when motion is allowed, but the hint timer always runs.
        if (animate) spinner.start();
        postDelayed(hintTick, 3500);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops update callbacks from invalidating the view after detach.
        spinner.cancel();
        removeCallbacks(hintTick);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so the detector sees each full down/up sequence.
        gestures.onTouchEvent(event);
        return true;
    }

    public void setQrCode(String qrUrl, boolean[][] pattern) {
        // Passing nulls returns the screen to its searching state.
        url = qrUrl;
        qr = pattern;
        invalidate();
    }

    private static boolean isPt() {
        return Locale.getDefault().getLanguage().equals("pt");
    }

    /** Status shown once a ROM has arrived. */
    public static String okText() {
        return isPt() ? "ROM recebida! Abrindo o jogo..." : "ROM received! Starting game...";
    }

    public static String failText() {
        return isPt() ? "Arquivo recusado. Envie outra ROM." : "File refused. Send another ROM.";
    }

    /** Hotspot idle: SSID text + its join QR, starting at step 1. */
    public void setHotspot(String name, boolean[][] joinCode) {
        // The status is cleared so the step hint shows, and the step restarts at 1 for each new
        // hotspot.
        hotspot = true;
        ssid = name;
        joinQr = joinCode;
        step = 1;
        status = null;
        invalidate();
    }

    public void clearHotspot() {
        // url and qr are kept, so an existing Wi-Fi QR reappears.
        hotspot = false;
        joinQr = null;
        ssid = null;
        invalidate();
    }

    public void setProgress(int percent) {
        // The value is clamped, so 140 becomes 100 and -5 becomes 0. The result is always at least
        // 0, which switches onDraw to percent mode and ends the installing label.
        progress = Math.max(0, Math.min(100, percent));
        installing = false;
        invalidate();
    }

    public void setInfo(String message) {
        // Prefix match against the localized "installing" text. A match swaps the percent for
        // "Preparing" with a spinning arc.
        if (message != null && message.startsWith(Page.t(Locale.getDefault().getLanguage(), "installing"))) {
            installing = true;
            progress = -1;
        }
        status = message;
        statusColor = GREY;
        // Info messages never expire and stay until another status replaces them.
        statusUntil = 0;
        invalidate();
    }

    public void setStatus(String message, int color) {
        status = message;
        statusColor = color;
        // Errors expire 9 s later. Expiry is only checked when onDraw runs.
        statusUntil = color == ERR ? System.currentTimeMillis() + 9000 : 0;
        // Failures return the ring + QR so the user can retry.
        if (color == ERR || Color.red(color) > Color.green(color)) {
            progress = -1;
            installing = false;
        }
        invalidate();
    }

    // Rotating hint line; in hotspot mode it shows the current step instead.
    private String hint() {
        // Hotspot mode ignores hintIndex and shows the step instruction, which tapping toggles.
        if (hotspot) {
            if (step == 1)
                return pt ? "1/2 Conecte o celular \u00b7 toque: passo 2"
                          : "1/2 Join with your phone \u00b7 tap: step 2";
            return pt ? "2/2 Abra no navegador \u00b7 toque: voltar"
                      : "2/2 Open in a browser \u00b7 tap: back";
        }
        // The hint set depends on whether a URL QR exists, matching the gesture handler: tap
        // toggles only without a QR, and hold works with one.
        String[] lines = qr == null
                ? (pt ? new String[]{"Procurando Wi-Fi...",
                        "Sem Wi-Fi? Toque: rede do rel\u00f3gio",
                        "Ou use o app do celular (Bluetooth)"}
                      : new String[]{"Looking for Wi-Fi...",
                        "No Wi-Fi? Tap: watch network",
                        "Or use the phone app (Bluetooth)"})
                : (pt ? new String[]{"Escaneie ou digite no navegador",
                        "Ou use o app do celular (Bluetooth)",
                        "Sem roteador? Segure: rede do rel\u00f3gio"}
                      : new String[]{"Scan or type it in a browser",
                        "Or use the phone app (Bluetooth)",
                        "No router? Hold: watch network"});
        return lines[hintIndex % lines.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Skips drawing before layout has given the view a size.
        if (w == 0 || h == 0) return;
        // radius is half the shorter side, and every position and size below scales with it.
        float cx = w / 2f, cy = h / 2f, radius = Math.min(w, h) / 2f;
        boolean round = getResources().getConfiguration().isScreenRound();
        canvas.drawRect(0, 0, w, h, bg);

        boolean[][] shownQr = currentQr();
        // The stroke is 3% of the radius, with a minimum of 3 px. For a radius of 200 it is 6 px,
        // and arcR is 200 - 7.2 = 192.8, which keeps the stroke inside the view.
        ring.setStrokeWidth(Math.max(3f, radius * 0.03f));
        ringTrack.setStrokeWidth(Math.max(3f, radius * 0.03f));
        float arcR = radius - ring.getStrokeWidth() * 1.2f;
        rect.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
        if (progress >= 0) {
            canvas.drawArc(rect, 0, 360, false, ringTrack);
            // The arc starts at the top (-90°) and sweeps 3.6° per percent, so 50% gives 180°.
            canvas.drawArc(rect, -90, progress * 3.6f, false, ring);
        } else if (shownQr == null || installing) {
            // A 70° arc rotates with spin; the -90 offset starts it at the top when spin is 0.
            canvas.drawArc(rect, spin - 90, 70, false, ring); // comet
        }

        // On round panels the usable width shrinks toward the top and bottom,
        // so every text line is centered and width-fitted to its chord.
        String t = RomInboxConfig.GAME.toUpperCase(Locale.ROOT);
        // Width is measured at 0.67 of the radius, slightly beyond the 0.585 baseline, because
        // glyphs rise above the baseline toward the narrower edge.
        fitText(title, t, chord(radius, 0.67f, round) * 0.88f, 0.085f * radius);
        canvas.drawText(t, cx, cy - radius * 0.585f, title);

        // The QR card is a square 0.98 of the radius wide, centered on the screen.
        float qrSize = radius * 0.98f, qrLeft = cx - qrSize / 2f, qrTop = cy - qrSize / 2f;
        if (progress >= 0 || installing) {
            // Progress mode: no QR - the ring above is the progress bar.
            String num = installing
                    ? (pt ? "Preparando" : "Preparing") : progress + "%";
            big.setTextSize((installing ? 0.16f : 0.42f) * radius);
            // The baseline is dropped below center so the text looks vertically centered. Tall
            // digits need a larger drop than the smaller label.
            canvas.drawText(num, cx, qrTop + qrSize / 2f + (installing ? 0.05f : 0.15f) * radius, big);
        } else if (shownQr != null) {
            // White margin on each side, at 6% of the card's width.
            float quiet = qrSize * 0.06f;
            rect.set(qrLeft, qrTop, qrLeft + qrSize, qrTop + qrSize);
            canvas.drawRoundRect(rect, quiet, quiet, card);
            int size = shownQr.length;
            float cell = (qrSize - quiet * 2f) / size;
            // Cells are floored to whole pixels so every module has equal width. For example, a
            // qrSize of 196 gives 172.48 px inside the margins; with 29 modules that is 5.947,
            // floored to 5, so the code is 145 px and centered with extra white around it.
            if (cell >= 1f) cell = (float) Math.floor(cell);
            // Rounding the origin keeps module edges on pixel boundaries.
            float side = cell * size, startX = Math.round(cx - side / 2f), startY = Math.round(cy - side / 2f);
            for (int y = 0; y < size; y++) {
                // The row count is used as the size in both directions.
                boolean[] row = shownQr[y];
                for (int x = 0; x < size; x++)
                    if (row[x])
                        canvas.drawRect(startX + x * cell, startY + y * cell,
                                startX + (x + 1) * cell, startY + (y + 1) * cell, qrPaint);
            }
        } else {
            // QR not loaded yet: plain label instead of an empty card.
            statusPaint.setColor(0xFF8A8A8A);
            statusPaint.setTextSize(radius * 0.075f);
            // Label shown while no QR pattern is available yet.
            canvas.drawText(hotspot ? (pt ? "Rede do rel\u00f3gio" : "Watch network") : "Wi-Fi \u00b7 Bluetooth", cx, cy, statusPaint);
        }

        String address = null;
        // Hotspot step 1 shows the SSID; otherwise the page address without
        // its scheme (in hotspot mode only on step 2).
        if (hotspot && step == 1 && ssid != null) address = ssid;
        else if (url != null && (!hotspot || step == 2)) address = url.replace("http://", "");
        // The address is hidden while a percent or the install label is shown.
        if (address != null && progress < 0 && !installing) {
            fitText(urlPaint, address, chord(radius, 0.66f, round) * 0.90f, 0.11f * radius);
            canvas.drawText(address, cx, cy + radius * 0.635f, urlPaint);
        }

        String text = status;
        int textColor = statusColor;
        // An expired error is cleared here, so the hint returns on this draw.
        if (text != null && statusUntil > 0 && System.currentTimeMillis() > statusUntil) {
            status = null; // expired
            text = null;
        }
        if (text == null) {
            text = hint();
            textColor = GREY;
        }
        statusPaint.setColor(textColor);
        // Lines much wider than the strip wrap at a space near the middle
        // into two centered lines instead of shrinking.
        float statusY = cy + radius * 0.785f;
        float statusMax = chord(radius, 0.82f, round) * 0.90f;
        float statusText = radius * 0.066f;
        statusPaint.setTextSize(statusText);
        // Wraps when the text is wider than 125% of the strip, at the last space at or before the
        // middle plus 4 characters. For a 40-character text, the search starts at index 24. With
        // no space, the text stays on one line and shrinks.
        int split = statusPaint.measureText(text) > statusMax * 1.25f
                ? text.lastIndexOf(' ', text.length() / 2 + 4) : -1;
        if (split > 0) {
            String first = text.substring(0, split), second = text.substring(split + 1);
            statusText *= 0.9f;
            fitText(statusPaint, first, statusMax, statusText);
            float size = statusPaint.getTextSize();
            // The second line sits lower, so it uses the narrower chord at 0.90.
            fitText(statusPaint, second, chord(radius, 0.90f, round) * 0.90f, statusText);
            // The smaller fitted size is applied to both lines so they match.
            size = Math.min(size, statusPaint.getTextSize()); // uniform pair
            statusPaint.setTextSize(size);
            // Lines are placed just above and below the usual status baseline.
            canvas.drawText(first, cx, statusY - size * 0.15f, statusPaint);
            canvas.drawText(second, cx, statusY + size * 1.05f, statusPaint);
        } else {
            fitText(statusPaint, text, statusMax, statusText);
            canvas.drawText(text, cx, statusY, statusPaint);
        }
    }

    // On round panels the full square is not visible: usable width depends
    // on how far from the horizontal center the text sits.
    private static float chord(float r, float y, boolean round) {
        // Width of a horizontal line at fraction y of the radius from center. At y = 0.82 it is
        // 2r·√0.3276 ≈ 1.145r. Square panels use the full 2r.
        return round ? 2f * r * (float) Math.sqrt(Math.max(0.0, 1.0 - y * y)) : 2f * r;
    }

    private static void fitText(Paint paint, String text, float maxWidth, float size) {
        paint.setTextSize(size);
        float w = paint.measureText(text);
        // Shrinks in proportion to the overflow, but never below 45% of the size. Size 20, a limit
        // of 100 and a measured 160 give 12.5. Text needing more shrinkage is left wider than the
        // limit.
        if (w > maxWidth && w > 0) paint.setTextSize(Math.max(size * 0.45f, size * maxWidth / w));
    }

    private boolean[][] currentQr() {
        // In hotspot step 1 this returns the join pattern, and in step 2 the page QR, which may be
        // null.
        if (hotspot) return step == 1 ? joinQr : qr;
        return qr; // Wi-Fi mode; null until the URL QR loads
    }

    /**
     * Stays null until bind is called; the gestures and toggleHotspot check for it.
     */
    private RomInbox inbox;

    public void bind(RomInbox inbox) {
        this.inbox = inbox;
    }

}

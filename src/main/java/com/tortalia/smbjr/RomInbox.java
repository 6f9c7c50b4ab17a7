package com.tortalia.smbjr;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Receives a game ROM over the watch's local network and installs it.
 *
 * <p>The watch runs a small HTTP server; the phone's browser uploads the file in
 * parts. Each part is written straight to disk at its offset, never buffered in
 * memory, and {@code /have} tells a resumed upload how many bytes of the file the
 * watch already holds, so only the missing part is sent again.</p>
 *
 * <p>The format decision belongs to {@link RomInboxConfig}. This class only does I/O.</p>
 */
public class RomInbox {
  private static final String TAG = "RomInbox";
  /**
   * Must match the code checked in onRequestPermissionsResult.
   */
  static final int PERMISSION_REQUEST = 1441;
  public interface Listener {
    void onServerReady(String url, boolean[][] qrMatrix);
    default void onServerLost() {}
    void onProgress(int percent);
    default void onStatus(String message) {}
    void onFileReceived(File romFile);
    void onError(String message);
    default void onHotspot(String ssid, String pass, boolean[][] qrMatrix) {}
    default void onHotspotOff() {}
  }

  private static final int PORT = 8080;


  private final Activity activity;
  private final File targetDir;
  private final File inboxDir;
  private final Listener listener;
  private final Handler mainHandler;

  private volatile ServerSocket server;
  private volatile int boundPort = -1;
  private volatile String serverUrl;
  private volatile String serverIp;

  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback wifiCallback;
  private volatile String wifiIp;
  private Object hotspotReservation;

  private static final long AUTO_HOTSPOT_MS = 10000;
  private boolean autoHotspotTried = false;
  private final Runnable autoHotspot = new Runnable() {
    @Override public void run() {
      // Tried at most once per instance; autoHotspotTried is never reset.
      if (running && !autoHotspotTried && serverIp == null && !busy
          && hotspotReservation == null && !hotspotWanted) {
        autoHotspotTried = true;
        Log.i(TAG, "No Wi-Fi address: starting the watch network");
        startHotspot();
      }
    }
  };

  private RomLink link;
  /** The language the watch speaks right now, so every screen matches. */
  final String lang;

  private volatile boolean running = false;
  private volatile boolean busy = false;
  private volatile String currentBatch;
  private volatile String installedBatch;

  private volatile String state = "idle";
  private volatile int statePct = 0;
  private volatile String stateMsg = "";

  private volatile boolean hotspotWanted = false;

  private final Runnable ipPoll = new Runnable() {
    @Override public void run() {
      if (!running) return;
      checkAndUpdateIp();
      // Polls every 1.5 s while there is no address, and every 5 s once one is published.
      mainHandler.postDelayed(this, serverIp == null ? 1500 : 5000);
    }
  };

  public RomInbox(Activity activity, File targetDir, Listener listener) {
    this.activity = activity;
    this.targetDir = targetDir;
    this.inboxDir = new File(targetDir, ".inbox");
    this.listener = listener;
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.lang = Locale.getDefault().getLanguage();
  }

  /**
   * Guards the check-and-set of busy, receivingNow and currentBatch in accept, so two uploads
   * cannot both claim the inbox.
   */
  private final Object lock = new Object();

  /** How long a busy transfer may stay idle before another batch may replace it. */
  private static final long WRITER_TIMEOUT_MS = 120_000;

  /**
   * True while a request body is being read. The body is one stream and cannot be
   * read twice, so another upload has to wait until it is done.
   */
  private volatile boolean receivingNow = false;
  /**
   * Restarted at the start and end of each part; the idle timeout counts from here.
   */
  private volatile long lastActivity = 0;

  /** Begin listening for uploads over the network and over the link. */
  public synchronized void start() {
    if (running) return;
    running = true;
    // Drop anything a previous run left half-received.
    deleteTree(inboxDir);
    // A leftover upload.part in the target folder is removed along with the inbox.
    new File(targetDir, "upload.part").delete();
    startServer();
    requestWifi();
    link = new RomLink(activity, this);
    link.start();
    KeepAlive.start(activity);
    mainHandler.postDelayed(ipPoll, 1500);
    mainHandler.postDelayed(autoHotspot, AUTO_HOTSPOT_MS);
  }

  /** Stop everything and release the network. Safe to call more than once. */
  public synchronized void stop() {
    running = false;
    mainHandler.removeCallbacks(ipPoll);
    mainHandler.removeCallbacks(autoHotspot);
    final ServerSocket s = server;
    server = null;
    if (s != null) {
      Runnable close = () -> { try { s.close(); } catch (IOException ignored) {} };
      // After a finished install, wait a little so the last replies can still go out.
      if ("done".equals(state)) {
        // The listening socket stays open four more seconds after a finished install.
        new Handler(Looper.getMainLooper()).postDelayed(close, 4000);
      } else {
        close.run();
      }
    }
    releaseWifi();
    stopHotspot();
    if (link != null) { link.stop(); link = null; }
    // The foreground service follows the server down.
    if ("done".equals(state)) {
      // 4500 ms is later than the delayed socket close at 4000 ms, so the service outlives the
      // last replies.
      mainHandler.postDelayed(() -> KeepAlive.stop(activity), 4500);
    } else {
      KeepAlive.stop(activity);
    }
  }

  /** Stop asking for the Wi-Fi network. */
  private void releaseWifi() {
    if (wifiCallback != null && connectivityManager != null) {
      try { connectivityManager.unregisterNetworkCallback(wifiCallback); } catch (Exception ignored) {}
    }
    wifiCallback = null;
    wifiIp = null;
  }

  private void requestWifi() {
    if (wifiCallback != null) return;   // already asking
    connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) return;
    NetworkRequest req = new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .build();
    wifiCallback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) {
        String ip = ipv4(connectivityManager.getLinkProperties(network));
        if (ip != null) wifiIp = ip;
        checkAndUpdateIp();
      }
      @Override public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        // Overwritten even with null, so an address that goes away stops being offered.
        wifiIp = ipv4(lp);
        checkAndUpdateIp();
      }
      @Override public void onLost(Network network) {
        wifiIp = null;
        checkAndUpdateIp();
      }
    };
    try {
      // Pick up a Wi-Fi network that is already up.
      for (Network n : connectivityManager.getAllNetworks()) {
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);
        if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
          String ip = ipv4(connectivityManager.getLinkProperties(n));
          if (ip != null) { wifiIp = ip; break; }
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "getAllNetworks", e);
    }
    try {
      connectivityManager.requestNetwork(req, wifiCallback);
    } catch (Exception e) {
      // Without the request, the address still comes from the interface scan.
      Log.w(TAG, "requestNetwork error", e);
    }
    checkAndUpdateIp();
  }

  private static String ipv4(LinkProperties lp) {
    if (lp == null) return null;
    for (LinkAddress la : lp.getLinkAddresses()) {
      InetAddress a = la.getAddress();
      // Only a routable IPv4 address is useful in a URL typed or scanned on the phone.
      if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
        return a.getHostAddress();
      }
    }
    return null;
  }

  /** The address an upload can reach right now, where there is one. */
  private String currentIp() {
    // Our own access point first.
    if (hotspotReservation != null) {
      String ap = getLocalIpAddress(true);
      if (ap != null) return ap;
    }
    if (wifiIp != null) return wifiIp;
    return getLocalIpAddress(false);
  }

  /**
   * Publish the address and make the QR code follow it. The poll, the network
   * callbacks and the server thread all call this, hence the lock.
   */
  private synchronized void checkAndUpdateIp() {
    String ip = currentIp();
    int port = boundPort;
    if (ip != null && port > 0) {
      // Unchanged address: nothing is sent. Callers set serverIp to null to force a fresh
      // announcement.
      if (ip.equals(serverIp)) return;      // already announced exactly this
      serverIp = ip;
      String url = "http://" + ip + ":" + port;
      serverUrl = url;
      boolean[][] qr = qrMatrix(url);
      post(() -> { if (listener != null && qr != null) listener.onServerReady(url, qr); });
      RomLink currentLink = link;
      if (currentLink != null) currentLink.announce();
    } else if (ip == null && serverUrl != null) {
      serverIp = null;
      serverUrl = null;
      // While our own network is on or starting, losing the address is no Wi-Fi error.
      boolean weMadeIt = hotspotReservation != null || hotspotWanted;
      post(() -> {
        if (listener == null) return;
        listener.onServerLost();
        if (!weMadeIt) listener.onError(Page.t(lang, "noWifi"));
      });
    }
  }

  void post(Runnable r) { mainHandler.post(r); }

  /** Switch the watch's own network on or off. */
  public void toggleHotspot() {
    if (hotspotReservation != null || hotspotWanted) stopHotspot(); else startHotspot();
  }

  public void startHotspot() {
    hotspotWanted = true;     // Set before the permission prompt, so its callback knows to go on.
    String perm = hotspotPermission();
    if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[]{perm}, PERMISSION_REQUEST);
      return;        // checks will happen again in the permission callback
    }
    if (listener != null) listener.onStatus(Page.t(lang, "hotspotStarting"));
    // Our own network needs the Wi-Fi radio, so stop asking for another network.
    releaseWifi();
    // Our own access point needs no Wi-Fi lock.
    KeepAlive.start(activity, false);
    WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wm == null) { hotspotFailed(); return; }
    try {
      wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
        @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation res) {
          // A reservation arriving after stop() or a cancel is closed at once, so the radio is not
          // held for nothing.
          if (!running || !hotspotWanted) { res.close(); return; }
          hotspotReservation = res;
          String[] cred = credentials(res);
          if (cred == null) { stopHotspot(); hotspotFailed(); return; }
          // NB: the QR value must be a WIFI: URI string; Android system cameras
          // read it and offer "Connect to Wi-Fi".
          String wifiQr = "WIFI:T:WPA;S:" + wifiEsc(cred[0]) + ";P:" + wifiEsc(cred[1]) + ";;";
          boolean[][] mat = qrMatrix(wifiQr);
          if (listener != null && mat != null) listener.onHotspot(cred[0], cred[1], mat);
          // The upload address changes with our own network: publish it again.
          serverIp = null;
          checkAndUpdateIp();
        }
        @Override public void onStopped() {
          Log.w(TAG, "LocalOnlyHotspot stopped by the system");
          hotspotReservation = null;
          hotspotWanted = false;
          if (running) {
            requestWifi();
            KeepAlive.start(activity, true);
          }
          serverIp = null;
          checkAndUpdateIp();
          post(() -> { if (listener != null) listener.onHotspotOff(); });
        }
        @Override public void onFailed(int reason) {
          Log.w(TAG, "LocalOnlyHotspot failed: " + reason);
          hotspotReservation = null;
          hotspotFailed();
        }
      }, mainHandler);
    } catch (Throwable t) {
      Log.w(TAG, "startLocalOnlyHotspot", t);
      hotspotFailed();
    }
  }

  /** Fall back to Wi-Fi when the watch's own network could not start. */
  private void hotspotFailed() {
    hotspotWanted = false;
    if (running) {
      // Posted so that requestWifi runs on the main thread, like the hotspot callbacks that also
      // call it.
      mainHandler.post(() -> { requestWifi(); KeepAlive.start(activity, true); });
    }
    post(() -> {
      if (listener == null) return;
      listener.onHotspotOff();
      listener.onError(Page.t(lang, "hotspotFail"));
    });
  }

  public void stopHotspot() {
    hotspotWanted = false;
    // Taken and cleared first, so a second call finds null and does nothing more.
    Object r = hotspotReservation; hotspotReservation = null;
    if (r == null) return;
    try { ((WifiManager.LocalOnlyHotspotReservation) r).close(); } catch (Exception ignored) {}
    if (running) { requestWifi(); KeepAlive.start(activity, true); }  // Takes the Wi-Fi again.
    if (running) { serverIp = null; checkAndUpdateIp(); }   // Publish the Wi-Fi address again.
    post(() -> { if (listener != null) listener.onHotspotOff(); });
  }

  public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    if (code != PERMISSION_REQUEST) return;
    if (!hotspotWanted) return;   // Cancelled after asking.
    if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startHotspot();
    else hotspotFailed();
  }

  /** SSID and passphrase of our own network: from SoftApConfiguration on API 30+,
   * from WifiConfiguration before. */
  private static String[] credentials(WifiManager.LocalOnlyHotspotReservation res) {
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        SoftApConfiguration c = res.getSoftApConfiguration();
        String s = c.getSsid();
        if (s == null && Build.VERSION.SDK_INT >= 33 && c.getWifiSsid() != null) {
          s = c.getWifiSsid().toString();
        }
        // Strip surrounding quotes.
        if (s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
          s = s.substring(1, s.length() - 1);
        }
        // A network without a passphrase is shown with an empty one.
        return s == null ? null : new String[]{s, c.getPassphrase() != null ? c.getPassphrase() : ""};
      } else {
        WifiConfiguration c = res.getWifiConfiguration();
        return c == null ? null : new String[]{c.SSID, c.preSharedKey != null ? c.preSharedKey : ""};
      }
    } catch (Exception e) {
      return null;
    }
  }

  /** {@code WIFI:} URI fields: {@code ; , : "} and the backslash must be escaped. */
  private static String wifiEsc(String s) {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray()) {
      // For example "a;b" becomes "a\;b".
      if (c == '\\' || c == ';' || c == ',' || c == ':' || c == '"') b.append('\\');
      b.append(c);
    }
    return b.toString();
  }

  // --- HTTP server ---

  private void startServer() {
    new Thread(() -> {
      ServerSocket ss = bind();
      if (ss == null) {
        post(() -> { if (listener != null) listener.onError(Page.t(lang, "noPort")); });
        return;
      }
      // The socket is stored before the port is published, and the port before the address check
      // that needs it.
      server = ss;
      boundPort = ss.getLocalPort();
      Log.i(TAG, "ROM inbox listening on port " + boundPort);
      // The poll may have seen the address before the port: this completes the pair.
      checkAndUpdateIp();
      // stop() clears running and closes the socket, which makes accept() throw and ends the loop.
      while (running && !ss.isClosed()) {
        try {
          Socket sock = ss.accept();
          // After 60 s with no data a read throws. receive then returns false and the part is
          // reported as cut, with retry.
          sock.setSoTimeout(60000);
          new Thread(() -> handleClient(sock), "RomInbox-Client").start();
        } catch (IOException ignored) {
          // Normal when stop() closes the socket to unblock accept().
        }
      }
      // A stop() that ran before the socket was stored could not close it.
      try { ss.close(); } catch (IOException ignored) {}
    }, "RomInbox-Server").start();
  }

  /** Prefer 8080; if taken, scan 8080–8090, then ask the OS for an ephemeral port. */
  private static ServerSocket bind() {
    // Tries 8080 to 8090 inclusive, eleven ports. Reuse lets a restart bind a port whose last
    // connection is still closing.
    for (int p = PORT; p <= PORT + 10; p++) {
      try {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(p));
        return s;
      } catch (IOException ignored) { /* next */ }
    }
    try {
      ServerSocket s = new ServerSocket();
      s.bind(new InetSocketAddress(0));
      return s;
    } catch (IOException e) {
      return null;
    }
  }

  private void handleClient(Socket sock) {
    try {
      try (InputStream in = new BufferedInputStream(sock.getInputStream(), 64 * 1024);
           OutputStream out = sock.getOutputStream()) {

        String header = readHeader(in);
        if (header == null) return;
        String[] lines = header.split("\r\n");
        // lines[0] always exists, but a request line without a path is dropped silently.
        String[] startLine = lines[0].split(" ");
        if (startLine.length < 2) return;
        String method = startLine[0];
        String path = startLine[1];

        // Stays -1 when the header is absent or not a number; acceptLocked then refuses the
        // upload.
        long contentLength = -1;
        for (int i = 1; i < lines.length; i++) {
          int colon = lines[i].indexOf(':');
          if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("content-length")) {
            try {
              contentLength = Long.parseLong(lines[i].substring(colon + 1).trim());
            } catch (NumberFormatException ignored) {
            }
          }
        }

        if ("GET".equalsIgnoreCase(method) && (path.equals("/") || path.startsWith("/index") || path.startsWith("/?"))) {
          sendResponse(out, 200, "text/html; charset=utf-8", Page.html(lang).getBytes("UTF-8"));
        } else if ("GET".equalsIgnoreCase(method) && path.startsWith("/status")) {
          sendResponse(out, 200, "application/json", statusJson());
        } else if ("GET".equalsIgnoreCase(method) && path.startsWith("/have")) {
          // How much of this file the watch already holds, so an interrupted
          // upload resumes instead of starting over.
          long held = have(queryParam(path, "batch"), queryParam(path, "name"));
          sendResponse(out, 200, "application/json", ("{\"have\":" + held + "}").getBytes("UTF-8"));
        } else if ("POST".equalsIgnoreCase(method) && path.startsWith("/upload")) {
          // The HTTP path always reports itself as Wi-Fi.
          Result r = accept(in, contentLength,
              parseLong(queryParam(path, "size")),
              parseLong(queryParam(path, "pos")),
              queryParam(path, "name"), queryParam(path, "batch"),
              "1".equals(queryParam(path, "last")),
              parseLong(queryParam(path, "offset")), parseLong(queryParam(path, "total")),
              false);
          sendResponse(out, r.code, "application/json", json(r));
        } else if ("GET".equalsIgnoreCase(method) && path.startsWith("/favicon")) {
          sendResponse(out, 204, "text/plain", new byte[0]);
        } else {
          sendResponse(out, 404, "text/plain", "Not Found".getBytes("UTF-8"));
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "client error", e);
    } finally {
      try { sock.close(); } catch (Exception e) { Log.w(TAG, "client error", e); }
    }
  }

  /** How many bytes of this file the watch already holds, from an earlier attempt. */
  long have(String batch, String name) {
    // These defaults must match accept exactly, or /have looks at a different file than the one
    // being written.
    if (batch == null || batch.isEmpty()) batch = "single";
    File part = new File(new File(inboxDir, safe(batch)),
        safe(name).isEmpty() ? "upload.bin" : safe(name));
    return part.isFile() ? part.length() : 0;
  }

  /**
   * Take part of the file, from {@code pos}, and—once the last piece arrives—install it.
   */
  Result accept(InputStream body, long contentLength, long size, long pos, String name,
                       String batch, boolean last, long offset, long total, boolean viaBt) {
    name = name == null ? "" : name;
    if (batch == null || batch.isEmpty()) batch = "single";
    if (pos < 0) pos = 0;
    // With no size given, the file is taken to end with this body, which satisfies the length rule
    // for any pos.
    if (size <= 0) size = pos + contentLength;
    // Total and offset let several files of one batch share a single progress bar.
    if (total <= 0) total = size;          // No total given: progress follows this file alone.

    synchronized (lock) {
      // A batch that already reached its last part gets ok and pending, so a repeated last part
      // never installs twice.
      if (batch.equals(installedBatch)) return new Result(200, true, stateMsg, true);
      // A transfer idle for too long (not reading a body, not installing) may be replaced by
      // another batch.
      boolean timedOut = busy && !receivingNow && !"installing".equals(state)
          && System.currentTimeMillis() - lastActivity > WRITER_TIMEOUT_MS;
      // Another batch gets 409 while this one is busy. The same batch also gets 409 while its body
      // is still being read. A follow-up part of the current batch is let through between bodies.
      if (busy && !timedOut && (receivingNow || !batch.equals(currentBatch))) {
        return new Result(409, false, Page.t(lang, "busy"), false);
      }
      if (timedOut && currentBatch != null && !batch.equals(currentBatch)) {
        // The stalled batch's half-written files are removed before the new batch takes over.
        deleteTree(new File(inboxDir, safe(currentBatch)));  // the stalled one
      }
      busy = true;
      receivingNow = true;
      currentBatch = batch;
      lastActivity = System.currentTimeMillis();
    }
    try {
      return acceptLocked(body, contentLength, size, pos, name, batch, last, offset, total, viaBt);
    } finally {
      // Always runs, even when receiving throws, so the next part is not refused as busy. busy
      // itself stays set until abandon or the install clears it.
      receivingNow = false;
      lastActivity = System.currentTimeMillis();
    }
  }

  private Result acceptLocked(InputStream body, long contentLength, long size, long pos,
                                     String name, String batch, boolean last, long offset, long total,
                                     boolean viaBt) {
    // Each request must carry the file from pos to its end, so pos plus the body length has to
    // equal size. For example, size 4194304 resumed at pos 1048576 needs a Content-Length of
    // 3145728. An empty first part, an unknown length and anything over 32 MiB are also refused
    // here.
    if (contentLength < 0 || (contentLength == 0 && pos == 0) || pos + contentLength != size
        || size > RomInboxConfig.MAX_UPLOAD || !RomInboxConfig.wants(name, size)) {
      // Refused without reading the body.
      String msg = Page.t(lang, RomInboxConfig.refuseKey(name, size));
      post(() -> { if (listener != null) listener.onError(msg); });
      // A refused first part also frees the batch, so the phone is not held off as busy.
      abandon(batch);
      return new Result(413, false, msg, false);
    }
    String via = Page.t(lang, viaBt ? "viaBt" : "viaWifi");

    // Space is checked for this body, plus whatever the config needs for installing, plus an 8 MiB
    // margin. For example, a 2 MiB body with no extra needs 10 MiB free.
    if (freeBytes() < contentLength + RomInboxConfig.extraSpace(name, size)
        + 8388608L) {
      String msg = Page.t(lang, "noSpace");
      post(() -> { if (listener != null) listener.onError(msg); });
      abandon(batch);
      return new Result(507, false, msg, false);
    }

    File batchDir = new File(inboxDir, safe(batch));
    batchDir.mkdirs();
    File part = new File(batchDir, safe(name).isEmpty() ? "upload.bin" : safe(name));
    // It continues where it left off only if the watch still holds those bytes.
    if (pos > 0 && (!part.isFile() || part.length() < pos)) {
      Result r = new Result(409, false, Page.t(lang, "cut"), false);
      r.retry = true;
      r.have = part.isFile() ? part.length() : 0;
      return r;
    }

    state = "receiving"; stateMsg = "";
    if (!receive(body, contentLength, part, pos, offset, total, via)) {
      // The connection dropped halfway through. Keep the piece that arrived: the next
      // part continues from there.
      Result r = new Result(500, false, Page.t(lang, "cut"), false);
      r.retry = true;
      r.have = part.isFile() ? part.length() : 0;
      post(() -> { if (listener != null) listener.onStatus(Page.t(lang, "cut")); });
      return r;
    }

    // An earlier part leaves the batch busy and owned by this batch until its last part arrives or
    // it times out.
    if (!last) return new Result(200, true, "", false);

    // The whole batch is on disk; install it on a worker thread.
    installAsync(batchDir);
    return new Result(200, true, Page.t(lang, "installing"), true);
  }

  /** Throw it away and release the batch: a half-file can never install, and the
   * phone's next part must not be answered "busy" over it. */
  private void abandon(String batch) {
    deleteTree(new File(inboxDir, safe(batch)));
    busy = false;
    currentBatch = null;
  }

  private void installAsync(File batchDir) {
    // Set on the receiving thread before the 200 goes out, so a resent last part hits the
    // installedBatch check in accept.
    installedBatch = currentBatch;        // Set before the reply, so a repeated last part is answered as installing.
    state = "installing"; statePct = 0; stateMsg = Page.t(lang, "installing");
    post(() -> { if (listener != null) listener.onStatus(Page.t(lang, "installing")); });
    new Thread(() -> {
      Refused refusal = null;
      Throwable failure = null;
      File result = null;
      try {
        File[] files = batchDir.listFiles();
        ArrayList<File> parts = new ArrayList<>();
        if (files != null) Collections.addAll(parts, files);
        // File ordering is by path name, and all parts share one folder, so this is by file name.
        Collections.sort(parts);   // Parts install in name order.
        targetDir.mkdirs();
        result = RomInboxConfig.install(parts, targetDir, pct -> {
          statePct = pct;
          String status = stateMsg = Page.t(lang, "installing") + " " + pct + "%";
          post(() -> { if (listener != null) listener.onStatus(status); });
        });
      } catch (Refused r) {
        refusal = r;
      } catch (Throwable t) {
        failure = t;
        Log.e(TAG, "install failed", t);
      } finally {
        // The received parts are no longer needed once install has run.
        deleteTree(batchDir);
        // Cleared in finally, so a refused or failed install still frees the inbox for the next
        // batch.
        busy = false;
        currentBatch = null;
      }
      File romFile = result;
      String error = null;
      // A Refused maps to its own message key. Any other failure reads as "cut", and a null result
      // as "notRom".
      if (refusal != null) error = Page.t(lang, refusal.key);
      else if (failure != null) error = Page.t(lang, "cut");
      else if (romFile == null) error = Page.t(lang, "notRom");

      // The link is read once, so stop() clearing it midway cannot split the two calls.
      RomLink currentLink = link;
      if (error == null) {
        state = "done"; statePct = 100; stateMsg = Page.t(lang, "okGame");
        final String msg = stateMsg;
        post(() -> { if (listener != null) listener.onFileReceived(romFile); });
        if (currentLink != null) currentLink.result(true, msg);
      } else {
        state = "error"; stateMsg = error;
        final String msg = error;
        post(() -> { if (listener != null) listener.onError(msg); });
        if (currentLink != null) currentLink.result(false, error);
      }
    }, "RomInbox-Install").start();
  }

  private byte[] statusJson() {
    String s = "{\"state\":\"" + state + "\",\"pct\":" + statePct
        + ",\"msg\":\"" + jesc(stateMsg) + "\"}";
    try {
      return s.getBytes("UTF-8");
    } catch (Exception e) {
      return s.getBytes();
    }
  }

  private long freeBytes() {
    try {
      targetDir.mkdirs();
      return new StatFs(targetDir.getAbsolutePath()).getAvailableBytes();
    } catch (Exception e) {
      return Long.MAX_VALUE;       // Do not block the install because statfs failed.
    }
  }

  /** Copy exactly {@code len} bytes from {@code body} to {@code dest}, at {@code pos}
   * (a write at the right offset is what makes redelivering the same part harmless).
   * Progress is 0–100% of {@code total}, counted from {@code offset}, so a resumed part
   * does not send the counter backwards. Returns false if the connection drops before the end. */
  private boolean receive(InputStream body, long len, File dest, long pos,
                          long offset, long total, String via) {
    final int BUF = 64 * 1024;
    try (RandomAccessFile raf = new RandomAccessFile(dest, "rw")) {
      // setLength truncates whatever lies past pos, so a re-sent part overwrites
      // instead of growing the file.
      raf.setLength(pos);
      raf.seek(pos);
      byte[] buf = new byte[BUF];
      long done = 0;
      int lastPct = -1;
      long started = System.nanoTime();
      while (done < len) {
        // Reads are capped at len, so the file never grows past pos plus len.
        int n = body.read(buf, 0, (int) Math.min(buf.length, len - done));
        if (n < 0) break;
        raf.write(buf, 0, n);
        done += n;
        // For example, offset 2 MiB, pos 1 MiB, 1 MiB done and total 8 MiB gives 50. Math.max
        // keeps a zero total from dividing by zero.
        int pct = (int) (100 * (offset + pos + done) / Math.max(1, total));
        if (pct != lastPct) {
          lastPct = pct;
          statePct = pct;
          double dt = (System.nanoTime() - started) / 1e9;   // Observed speed, shown beside the status.
          // Shown only after half a second. For example, 3 MiB in 2 s shows " · 1.5 MB/s".
          String speed = dt > 0.5 ? String.format(Locale.ROOT, " · %.1f MB/s", done / dt / 1048576.0) : "";
          post(() -> {
            if (listener == null) return;
            listener.onProgress(pct);
            listener.onStatus(via + speed);
          });
        }
      }
      if (done < len) return false;    // Dropped mid-way: an incomplete part cannot become a ROM.
      // Forced to disk before success is reported, so a later /have counts only bytes that
      // survived.
      raf.getFD().sync();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** File-name sanitizer: keeps the last path segment, ASCII letters, digits and a few symbols. */
  static String safe(String s) {
    if (s == null) s = "";
    // Keeps only the last segment after either slash, so "a/b\\c.gb" becomes "c.gb".
    int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
    if (slash >= 0) s = s.substring(slash + 1);
    s = s.replaceAll("[^A-Za-z0-9._ ()\\-\\[\\]]", "_");
    while (s.startsWith(".")) s = s.substring(1);
    // The tail is kept, so a long name keeps its extension.
    if (s.length() > 120) s = s.substring(s.length() - 120);
    return s;
  }

  static void deleteTree(File f) {
    if (f == null || !f.exists()) return;
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) deleteTree(k);
    f.delete();
  }

  private static long parseLong(String s) {
    // Absent or garbled numbers become 0, which callers read as "not given".
    if (s == null || s.isEmpty()) return 0;
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** Extracts {@code key} from the query string of {@code path}, decoded as UTF-8. */
  static String queryParam(String path, String key) {
    int q = path.indexOf('?');
    if (q < 0) return "";
    for (String pair : path.substring(q + 1).split("&")) {
      int eq = pair.indexOf('=');
      // A pair with no key is skipped and the first match wins. A missing key gives "", never
      // null.
      if (eq <= 0 || !pair.substring(0, eq).equals(key)) continue;
      try {
        return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
      } catch (Exception e) {
        return "";
      }
    }
    return "";
  }

  private static String readHeader(InputStream in) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int matched = 0;
    // The header is at most 16 KiB; past that, or at end of stream, there is no request. matched
    // counts progress through CRLF CRLF. A stray CR restarts it at 1, so "\r\r\n\r\n" still ends
    // the header.
    while (baos.size() < 16384) {
      int b = in.read();
      if (b < 0) return null;
      baos.write(b);
      if ((matched == 0 || matched == 2) && b == '\r') matched++;
      else if ((matched == 1 || matched == 3) && b == '\n') matched++;
      else matched = (b == '\r') ? 1 : 0;
      // ISO-8859-1 maps each byte to one char, so no header byte is lost or merged.
      if (matched == 4) return baos.toString("ISO-8859-1");
    }
    return null;
  }

  private static void sendResponse(OutputStream out, int code, String contentType, byte[] body) throws IOException {
    // The reason phrase only separates below 300 from the rest. Connection: close matches one
    // request per socket.
    String headers = "HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\n"
        + "Content-Type: " + contentType + "\r\n"
        + "Content-Length: " + body.length + "\r\n"
        + "Cache-Control: no-store\r\n"
        + "Connection: close\r\n\r\n";
    out.write(headers.getBytes("ISO-8859-1"));
    out.write(body);
    out.flush();
  }

  /** The answer to one upload request. */
  static final class Result {
    final int code; final boolean ok; final String msg;
    /** Install still running. */
    final boolean pending;
    boolean retry;
    long have;
    Result(int c, boolean o, String m, boolean p) { code = c; ok = o; msg = m; pending = p; }
  }

  static String jesc(String s) {
    if (s == null) return "";
    // Only backslash and quote are escaped.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static byte[] json(Result r) {
    String s = "{\"ok\":" + r.ok + ",\"pending\":" + r.pending
        + ",\"retry\":" + r.retry + ",\"have\":" + r.have
        + ",\"msg\":\"" + jesc(r.msg) + "\"}";
    try { return s.getBytes("UTF-8"); } catch (Exception e) { return s.getBytes(); }
  }

  private static String getLocalIpAddress(boolean preferHotspot) {
    String hotspot = null, wlan0 = null, wlanOther = null;
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        String name = ni.getName();
        for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
          if (!(addr instanceof Inet4Address)) continue;
          if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) continue;
          String ip = addr.getHostAddress();
          // Interface names pick the kind of link. With preferHotspot the order is access point,
          // other wlan, then wlan0; without it, wlan0 comes first and access points are never
          // used.
          if (name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap")) {
            if (hotspot == null) hotspot = ip;
          } else if (name.equals("wlan0")) {
            wlan0 = ip;
          } else if (name.startsWith("wlan")) {
            if (wlanOther == null) wlanOther = ip;
          }
        }
      }
    } catch (Exception e) {
      return null;
    }
    if (preferHotspot) {
      return hotspot != null ? hotspot : (wlanOther != null ? wlanOther : wlan0);
    }
    return wlan0 != null ? wlan0 : wlanOther;
  }

  /** Generates the QR code matrix so that the UI doesn't need zxing; returns null on error. */
  static boolean[][] qrMatrix(String text) {
    try {
      Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
      // No quiet zone and a 1×1 request make zxing return one cell per module; the UI adds its own
      // border.
      hints.put(EncodeHintType.MARGIN, 0);
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
      BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 1, 1, hints);
      int w = m.getWidth(), h = m.getHeight();
      boolean[][] out = new boolean[h][w];
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) out[y][x] = m.get(x, y);
      return out;
    } catch (Exception e) {
      Log.e(TAG, "QR generation failed", e);
      return null;
    }
  }

  private static String hotspotPermission() {
    // API 33 and later ask for the nearby-devices permission; earlier versions need fine location.
    return Build.VERSION.SDK_INT >= 33 ? "android.permission.NEARBY_WIFI_DEVICES"
        : "android.permission.ACCESS_FINE_LOCATION";
  }

  public boolean hotspotActive() { return hotspotReservation != null; }
  boolean isBusy() { return busy; }
  boolean isRunning() { return running; }
  String url() { return serverUrl; }

  /**
   * Raised when a ROM is refused during installation; {@link #key} names the message.
   */
  public static final class Refused extends Exception {
    public final String key;
    public Refused(String key) { super(key); this.key = key; }
  }

  public interface Progress { void update(int pct); }

  /** Foreground service that keeps the CPU awake while the ROM is received and,
   * unless asked otherwise, holds a WifiLock. */
  public static class KeepAlive extends Service {
    private static final String CHANNEL = "rom_transfer";
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    static void start(Context c) { start(c, true); }

    /** {@code wifiLock} false while the watch hosts its own network. */
    static void start(Context c, boolean wifiLock) {
      try {
        c.startForegroundService(
            new Intent(c, KeepAlive.class).putExtra("wifiLock", wifiLock));
      } catch (Exception e) {
        Log.w(TAG, "KeepAlive start", e);
      }
    }
    static void stop(Context c) {
      try { c.stopService(new Intent(c, KeepAlive.class)); } catch (Exception e) { }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
      // Only Portuguese gets its own notification text; every other language gets English.
      boolean pt = Locale.getDefault().getLanguage().equals("pt");
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) {
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
            pt ? "Envio da ROM" : "ROM transfer", NotificationManager.IMPORTANCE_LOW));
      }
      Notification n = new Notification.Builder(this, CHANNEL)
          .setSmallIcon(getApplicationInfo().icon)
          .setContentTitle(RomInboxConfig.GAME)
          .setContentText(pt ? "Aguardando a ROM" : "Waiting for the ROM")
          .setOngoing(true)
          .build();
      try {
        if (Build.VERSION.SDK_INT >= 29) {
          // On API 29 and later the service is declared as data sync.
          startForeground(1442, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
          startForeground(1442, n);
        }
      } catch (Exception e) {
        Log.w(TAG, "startForeground", e);
      }

      if (wake == null) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
          wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":rom-transfer");
          // Not reference-counted, so repeated starts hold a single lock.
          wake.setReferenceCounted(false);
          wake.acquire(7200000L);    // 2 hours at most
        }
      }
      // A missing intent counts as wanting the Wi-Fi lock.
      boolean hold = intent == null || intent.getBooleanExtra("wifiLock", true);
      // A restart without the lock releases the one an earlier start took.
      if (!hold && wifi != null) {
        // Release a lock held from an earlier start.
        if (wifi.isHeld()) wifi.release();
        wifi = null;
      }
      if (hold && wifi == null) {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
          wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
              getPackageName() + ":rom-transfer");
          wifi.setReferenceCounted(false);
          wifi.acquire();
        }
      }
      // The system does not restart the service after killing it.
      return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
      if (wake != null && wake.isHeld()) wake.release();
      if (wifi != null && wifi.isHeld()) wifi.release();
      wake = null;
      wifi = null;
      super.onDestroy();
    }
  }

}

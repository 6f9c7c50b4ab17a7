// Stand-in for the watch's Wi-Fi radio as a local-only hotspot, which Robolectric does not
// shadow: startLocalOnlyHotspot answers on the given handler with a reservation whose
// SoftApConfiguration carries an SSID and passphrase made up here; closing it stops the hotspot.
// A start while one is up, or after setFailure, fails as a device would. Listed in
// robolectric.properties, so it replaces Robolectric's own WifiManager shadow everywhere.
package com.tortalia.smbjr.stubs;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int failure = -1;
    private static boolean active;

    @RealObject private WifiManager real;

    /** The next start fails with this WifiManager.LocalOnlyHotspotCallback ERROR_* reason. */
    public static void setFailure(int reason) { failure = reason; }

    public static boolean isActive() { return active; }

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback,
                                         Handler handler) {
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        int reason = active ? WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE : failure;
        failure = -1;
        if (reason >= 0) { h.post(() -> callback.onFailed(reason)); return; }
        active = true;
        SoftApConfiguration config = new SoftApConfiguration.Builder()
            .setSsid("AndroidShare_" + (1000 + RANDOM.nextInt(9000)))
            .setPassphrase(Long.toString(Math.abs(RANDOM.nextLong()), 36),
                SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build();
        WifiManager.LocalOnlyHotspotReservation res = real.new LocalOnlyHotspotReservation(config);
        h.post(() -> callback.onStarted(res));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() { active = false; }

    @Resetter
    public static void reset() { failure = -1; active = false; }
}

// Stand-in for the Wear Data Layer (Google Play services' Wearable API), which has no service
// under Robolectric and no paired phone: Wearable.getMessageClient/getChannelClient hand out
// in-process clients, and a phone node on the other side sends messages to the registered
// listeners, opens channels carrying a stream of bytes, and sees what the watch sends back and
// which channels it closes. Only the members RomLink calls work; the rest throw. Listed in
// robolectric.properties.
package com.tortalia.smbjr.stubs;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Wearable.class, isInAndroidSdk = false)
public class ShadowWearable {
    /** The paired phone's node id. */
    public static final String PHONE = "phone-node";

    private static final List<MessageClient.OnMessageReceivedListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<ChannelClient.ChannelCallback> callbacks = new CopyOnWriteArrayList<>();
    private static final Map<ChannelClient.Channel, InputStream> streams = new ConcurrentHashMap<>();
    private static final List<String[]> sent = new CopyOnWriteArrayList<>();
    private static final List<ChannelClient.Channel> closed = new CopyOnWriteArrayList<>();

    @Implementation
    protected static MessageClient getMessageClient(Context c) { return new Messages(c); }

    @Implementation
    protected static ChannelClient getChannelClient(Context c) { return new Channels(c); }

    /** The phone sends a message; the watch's listeners get it on the main thread. */
    public static void phoneSends(String path, String body) {
        MessageEvent e = new MessageEvent() {
            // The request id is fixed at 0 in this stub, while a real MessageEvent carries the id
            // the service gave that message.
            @Override public int getRequestId() { return 0; }
            @Override public String getPath() { return path; }
            @Override public String getSourceNodeId() { return PHONE; }
            @Override public byte[] getData() { return body.getBytes(StandardCharsets.UTF_8); }
        };
        for (MessageClient.OnMessageReceivedListener l : listeners) main(() -> l.onMessageReceived(e));
    }

    /** The phone opens a channel on this path and writes {@code data} into it. */
    public static ChannelClient.Channel phoneOpens(String path, InputStream data) {
        ChannelClient.Channel ch = new PhoneChannel(path);
        streams.put(ch, data);
        for (ChannelClient.ChannelCallback cb : callbacks) main(() -> cb.onChannelOpened(ch));
        return ch;
    }

    /** The messages the watch sent: {node, path, body}. */
    public static List<String[]> watchSent() { return sent; }

    public static List<ChannelClient.Channel> closedChannels() { return closed; }

    public static boolean listening() { return !listeners.isEmpty() || !callbacks.isEmpty(); }

    @Resetter
    public static void reset() {
        listeners.clear();
        callbacks.clear();
        streams.clear();
        sent.clear();
        closed.clear();
    }

    private static void main(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static final class PhoneChannel implements ChannelClient.Channel {
        private final String path;
        PhoneChannel(String path) { this.path = path; }
        @Override public String getNodeId() { return PHONE; }
        @Override public String getPath() { return path; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel p, int flags) { p.writeString(path); }
    }

    private static final class Messages extends MessageClient {
        Messages(Context c) { super(c, GoogleApi.Settings.DEFAULT_SETTINGS); }

        @Override public Task<Void> addListener(OnMessageReceivedListener l) {
            listeners.add(l);
            // Each task here is already complete when it is returned, unlike the real client,
            // whose tasks finish later after a round trip to Google Play services.
            return Tasks.forResult(null);
        }
        @Override public Task<Boolean> removeListener(OnMessageReceivedListener l) {
            return Tasks.forResult(listeners.remove(l));
        }
        @Override public Task<Integer> sendMessage(String node, String path, byte[] data) {
            sent.add(new String[] {node, path, new String(data, StandardCharsets.UTF_8)});
            // The result is the count of messages sent since the last reset, not a request id from
            // the service, and the node id is only recorded, never checked against a connected
            // node.
            return Tasks.forResult(sent.size());
        }
        @Override public Task<Void> addListener(OnMessageReceivedListener l, Uri uri, int filter) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> addRpcService(RpcService s, String path) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> addRpcService(RpcService s, String path, String node) { throw new UnsupportedOperationException(); }
        @Override public Task<Boolean> removeRpcService(RpcService s) { throw new UnsupportedOperationException(); }
        @Override public Task<byte[]> sendRequest(String node, String path, byte[] data) { throw new UnsupportedOperationException(); }
    }

    private static final class Channels extends ChannelClient {
        Channels(Context c) { super(c, GoogleApi.Settings.DEFAULT_SETTINGS); }

        @Override public Task<Void> registerChannelCallback(ChannelCallback cb) {
            callbacks.add(cb);
            return Tasks.forResult(null);
        }
        @Override public Task<Boolean> unregisterChannelCallback(ChannelCallback cb) {
            return Tasks.forResult(callbacks.remove(cb));
        }
        @Override public Task<InputStream> getInputStream(Channel ch) {
            InputStream in = streams.get(ch);
            return in != null ? Tasks.forResult(in) : Tasks.forException(new IllegalStateException("closed"));
        }
        /**
         * Closing only forgets the stream and records the channel, so the phone side gets no
         * callback, unlike a real channel, where the other node is told it closed.
         */
        @Override public Task<Void> close(Channel ch) {
            streams.remove(ch);
            closed.add(ch);
            return Tasks.forResult(null);
        }
        @Override public Task<Void> close(Channel ch, int code) { throw new UnsupportedOperationException(); }
        @Override public Task<OutputStream> getOutputStream(Channel ch) { throw new UnsupportedOperationException(); }
        @Override public Task<Channel> openChannel(String node, String path) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> receiveFile(Channel ch, Uri uri, boolean append) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> registerChannelCallback(Channel ch, ChannelCallback cb) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> sendFile(Channel ch, Uri uri) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> sendFile(Channel ch, Uri uri, long start, long length) { throw new UnsupportedOperationException(); }
        @Override public Task<Boolean> unregisterChannelCallback(Channel ch, ChannelCallback cb) { throw new UnsupportedOperationException(); }
    }
}

/*
 * RomLink connects the Wearable Data Layer to RomInbox so that ROM files can arrive over channels.
 * start registers a message listener and a channel callback. A HELLO message records its sender as
 * peer and gets a STATE JSON reply. Each channel whose path begins with FILE is read on its own
 * thread: the query parameters are parsed, the stream is handed to inbox.accept, and a RESULT
 * reply is chosen from the outcome. The volatile peer field is written by onMessage and receive
 * and read by announce and result.
 */
package com.tortalia.smbjr;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Push de ROM pelo relógio via Wearable Data Layer: os bytes viajam por um canal
 * (ChannelClient) e são entregues ao mesmo RomInbox.
 */
final class RomLink {

    static final String STATE = "/rominbox/state";
    static final String HELLO = "/rominbox/hello";
    static final String RESULT = "/rominbox/result";
    /**
     * Matched as a prefix in onChannelOpened; receive reads the parameters back out of the channel
     * path.
     */
    static final String FILE = "/rominbox/file";  // +?name=&size=&pos=&last=&batch=&offset=&total=
    private static final String TAG = "RomLink";

    private final Context context;
    private final RomInbox inbox;
    private MessageClient.OnMessageReceivedListener msgListener;
    private ChannelClient.ChannelCallback channelCallback;
    /**
     * Volatile because receive writes it on its own thread while announce and result may read it
     * from other threads.
     */
    private volatile String peer;            // último nó conhecido (alvo de RESULT/STATE)
    private boolean started;

    RomLink(Activity activity, RomInbox inbox) {
        // Only the application context is kept, so the Activity is not referenced after
        // construction.
        this.context = activity.getApplicationContext();
        this.inbox = inbox;
    }

    /** Registra os listeners de mensagens e canais do Data Layer. */
    void start() {
        try {
            msgListener = this::onMessage;
            Wearable.getMessageClient(context).addListener(msgListener);
            // Aceita canais entrantes de arquivo.
            channelCallback = new ChannelClient.ChannelCallback() {
                @Override public void onChannelOpened(ChannelClient.Channel ch) {
                    if (ch.getPath().startsWith(FILE)) {
                        // recebe numa thread própria para não bloquear o callback
                        new Thread(() -> receive(ch), "RomLink-Receive").start();
                    }
                }
            };
            Wearable.getChannelClient(context).registerChannelCallback(channelCallback);
            // Reached only if both registrations succeed; otherwise started stays false and stop
            // returns at once.
            started = true;
        } catch (Throwable t) {
            Log.w(TAG, "Data Layer unavailable", t);
        }
    }

    /** Remove os listeners; sem efeito se não iniciado. */
    void stop() {
        if (!started) return;
        started = false;
        try { Wearable.getMessageClient(context).removeListener(msgListener); } catch (Throwable ignored) {}
        try { Wearable.getChannelClient(context).unregisterChannelCallback(channelCallback); } catch (Throwable ignored) {}
    }

    /** Celular pediu (HELLO) → responde STATE ao requisitante. */
    private void onMessage(MessageEvent e) {
        // Any other path is ignored; the sender becomes peer so later announce and result calls
        // reach it.
        if (!HELLO.equals(e.getPath())) return;
        peer = e.getSourceNodeId();
        send(peer, STATE, stateJson());
    }

    /** Envia o estado atual ao último nó conhecido. */
    void announce() {
        // Copying to a local means the null check and the send use the same value even if peer
        // changes meanwhile.
        String peer = this.peer;
        if (peer != null) send(peer, STATE, stateJson());
    }

    void result(boolean ok, String msg) {
        String peer = this.peer;
        // For example, ok=false with msg "x" sends {"ok":false,"msg":"x"}, with msg escaped
        // through jesc.
        if (peer != null) send(peer, RESULT, "{\"ok\":" + ok + ",\"msg\":\"" + RomInbox.jesc(msg) + "\"}");
    }

    private String stateJson() {
        // A null url is written as the JSON literal null instead of a quoted string.
        String url = inbox.url();
        return "{\"game\":\"" + RomInbox.jesc(RomInboxConfig.GAME) + "\",\"url\":"
                + (url == null ? "null" : "\"" + url + "\"")
                + ",\"busy\":" + inbox.isBusy() + ",\"multi\":" + RomInboxConfig.MULTI
                + ",\"accept\":\"" + RomInbox.jesc(RomInboxConfig.ACCEPT)
                + "\",\"hint\":\"" + RomInbox.jesc(RomInboxConfig.hint(inbox.lang)) + "\"}";
    }

    private void send(String nodeId, String path, String body) {
        try {
            // The returned Task is not awaited, so only exceptions thrown synchronously reach this
            // catch.
            Wearable.getMessageClient(context)
                    .sendMessage(nodeId, path, body.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Log.w(TAG, "sendMessage " + path, t);
        }
    }

    /** Recebe o ROM pelo canal e injeta no inbox. */
    private void receive(ChannelClient.Channel ch) {
        ChannelClient cc = Wearable.getChannelClient(context);
        // Replies for this transfer go back to the node that opened the channel.
        peer = ch.getNodeId();
        String path = ch.getPath();
        // Waits up to 20 seconds for the stream; a timeout throws and ends in the catch below.
        try (InputStream in = Tasks.await(cc.getInputStream(ch), 20, TimeUnit.SECONDS)) {
            long size = parse(RomInbox.queryParam(path, "size"));
            long pos = parse(RomInbox.queryParam(path, "pos"));
            String name = RomInbox.queryParam(path, "name");
            String batch = "bt-" + RomInbox.queryParam(path, "batch");
            boolean last = "1".equals(RomInbox.queryParam(path, "last"));
            long offset = parse(RomInbox.queryParam(path, "offset"));
            long total = parse(RomInbox.queryParam(path, "total"));
            // The byte count is the remainder after the resume point: size=1000 and pos=400 give
            // 600.
            RomInbox.Result r = inbox.accept(in, size - pos, size, pos, name, batch, last,
                    offset, total, true);
            // When the result is ok but still pending, no reply is sent.
            if (!r.ok && r.retry) {
                // resposta de retry com o quanto já foi recebido (have)
                send(peer, RESULT, "{\"ok\":false,\"retry\":true,\"have\":" + r.have
                        + ",\"msg\":\"" + RomInbox.jesc(r.msg) + "\"}");
            } else if (!r.ok) {
                result(false, r.msg);
            } else if (!r.pending) {
                // ack pedindo o próximo arquivo
                send(peer, RESULT, "{\"ok\":true,\"next\":true,\"msg\":\"\"}");
            }
        } catch (Throwable t) {
            Log.w(TAG, "channel receive", t);
            // Any failure, including the stream timeout, reports the localized "cut" message.
            result(false, Page.t(inbox.lang, "cut"));
        } finally {
            // The channel is closed on every path, and errors from closing are ignored.
            try { cc.close(ch); } catch (Throwable ignored) {}
        }
    }

    private static long parse(String s) {
        // Null or non-numeric text gives 0, so missing parameters count as zero.
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }
}

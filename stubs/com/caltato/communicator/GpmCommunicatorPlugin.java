// Small working replacement for the communicator library, written from its callers: the library
// can't be had here. Plug-ins add a receiver for their domain and send responses; the Unity side
// sends requests through requestAsync and requestSync and hears responses through its listener.
package com.caltato.communicator;

import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GpmCommunicatorPlugin {
    /** The Unity side's end: it receives every response a plug-in sends. */
    public interface ResponseListener {
        void onResponseMessage(GpmCommunicatorMessage message);
    }

    private static final Map<String, GpmCommunicatorReceiver> receivers = new ConcurrentHashMap<>();
    private static volatile ResponseListener responseListener;

    public static void addReceiver(String domain, GpmCommunicatorReceiver receiver) {
        receivers.put(domain, receiver);
    }

    public static void setResponseListener(ResponseListener listener) {
        responseListener = listener;
    }

    /** A request from Unity that expects no direct answer; one for an unknown domain is dropped. */
    public static void requestAsync(GpmCommunicatorMessage message) {
        GpmCommunicatorReceiver receiver = receivers.get(message.domain);
        if (receiver != null) {
            receiver.onRequestMessageAsync(message);
        }
    }

    /** A request from Unity answered at once; null for an unknown domain. */
    public static GpmCommunicatorMessage requestSync(GpmCommunicatorMessage message) {
        GpmCommunicatorReceiver receiver = receivers.get(message.domain);
        return receiver == null ? null : receiver.onRequestMessageSync(message);
    }

    public static void sendResponseMessage(GpmCommunicatorMessage message) {
        ResponseListener listener = responseListener;
        if (listener != null) {
            listener.onResponseMessage(message);
        }
    }
}

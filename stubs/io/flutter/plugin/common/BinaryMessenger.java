/*
 * Stand-in for Flutter's BinaryMessenger (Flutter is served by no registry). An in-process
 * switchboard: Android registers its channel handlers here by channel name, and a test or the
 * example plays Dart. It calls methods and reads the replies, listens to event channels, answers
 * plain messages through dartHandlers, and reads everything Android sent to Dart from sent. Values
 * travel as Java objects, unencoded.
 */
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class BinaryMessenger {
    /** Android's handlers by channel name: a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler. */
    public final Map<String, Object> handlers = new ConcurrentHashMap<>();
    /** Dart's answers to plain messages by channel name; a channel without one answers null. */
    public final Map<String, Function<Object, Object>> dartHandlers = new ConcurrentHashMap<>();
    /** What Android sent to Dart, in order: {channel, method (null for a plain message), arguments}. */
    public final List<Object[]> sent = new CopyOnWriteArrayList<>();

    void send(String channel, String method, Object arguments) {
        sent.add(new Object[]{channel, method, arguments});
    }

    @SuppressWarnings("unchecked")
    <T> void send(String channel, T message, BasicMessageChannel.Reply<T> reply) {
        send(channel, null, message);
        Function<Object, Object> dart = dartHandlers.get(channel);
        if (reply != null) reply.reply((T) (dart == null ? null : dart.apply(message)));
    }

    /** Dart calls a method; the returned Call holds Android's answer once it comes. */
    public Call call(String channel, String method, Object arguments) {
        Call call = new Call();
        try {
            ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(new MethodCall(method, arguments), call);
        } catch (RuntimeException e) {
            // As the engine does, a handler that throws answers an error.
            call.error("error", e.getMessage(), null);
        }
        return call;
    }

    /** Dart listens on an event channel; the returned list fills with the events sent to it. */
    public List<Object> listen(String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, events::add);
        return events;
    }

    public void cancel(String channel) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(null);
    }

    /** Android's answer to one call from Dart. */
    public static final class Call implements MethodChannel.Result {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Thread answeredOn;

        @Override
        public void success(Object result) {
            answeredOn = Thread.currentThread();
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }
}

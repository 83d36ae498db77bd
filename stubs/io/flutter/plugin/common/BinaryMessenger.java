// Stand-in for the Flutter embedding, which no registry here serves: only the members this app calls.
// deliver() plays the Dart side: it sends a call on a channel and hands the reply to the caller.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** Runs on the main thread, as Flutter's platform channels do; a channel with no handler answers notImplemented. */
  public void deliver(String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) reply.notImplemented();
    else handler.onMethodCall(new MethodCall(method, arguments), reply);
  }
}

package com.fentario.work.push;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * Single-holder push lease coordinator.
 *
 * At most one plugin instance (one per Flutter engine) in this process
 * holds the lease at any time. A call to [acquire] answers `true` if the
 * caller now holds it, `false` if another instance already does.
 *
 * If the holder's engine detaches without a [release] call,
 * [onDetachedFromEngine] frees the slot so another engine can acquire.
 *
 * Holder: a single static field accessed inside a `synchronized` block.
 */
public final class WorkPushCoordinatorPlugin implements FlutterPlugin {

  private MethodChannel channel;

  /** The instance currently holding the lease. `null` if no holder. */
  private static WorkPushCoordinatorPlugin holder;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), "com.fentario.work/push_lease");
    channel.setMethodCallHandler((call, result) -> {
      // Locks the class object, the same monitor the detach path uses, so the check and set of the
      // static holder cannot interleave across engines.
      synchronized (WorkPushCoordinatorPlugin.class) {
        switch (call.method) {
          case "acquire":
            if (holder == null || holder == this) {
              // Inside a lambda, this is the enclosing plugin, so the lease belongs to this
              // engine's instance.
              holder = this;
              result.success(true);
            } else {
              result.success(false);
            }
            break;
          case "release":
            // Idempotent — only the current holder releases.
            if (holder == this) {
              holder = null;
            }
            // Answers null whether or not this instance held the lease, so a non-holder's release
            // is not an error.
            result.success(null);
            break;
          default:
            result.notImplemented();
            break;
        }
      }
    });
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Engine detach cleanup: if this engine was the holder, free
    // the slot so another engine can acquire.
    synchronized (WorkPushCoordinatorPlugin.class) {
      if (holder == this) {
        holder = null;
      }
    }
    channel.setMethodCallHandler(null);
    channel = null;
  }
}

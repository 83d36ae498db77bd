package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's plugins on an engine, as Flutter's generated registrant does. */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.fentario.work.push.WorkPushCoordinatorPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin WorkPushCoordinatorPlugin", e);
    }
  }
}

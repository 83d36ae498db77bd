// Stand-in for the Flutter embedding, which no registry here serves: only the members this app calls.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PluginRegistry plugins =
      new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(dartExecutor.getBinaryMessenger()));

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  /** Detaches every plugin from this engine. */
  public void destroy() {
    plugins.removeAll();
  }
}

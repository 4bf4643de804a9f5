// Stand-in for Flutter's FlutterEngine and DartExecutor: no Dart runs here; the Dart side is
// whoever calls the messenger's and the controller's Dart-side members.
package io.flutter.embedding.engine

import android.content.Context
import android.view.ViewGroup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context, screen: ViewGroup) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context, screen)
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

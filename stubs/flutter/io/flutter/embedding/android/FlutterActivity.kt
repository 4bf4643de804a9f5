// Stand-in for Flutter's FlutterActivity (the Flutter engine is a host program and is not rebuilt
// here): on create it makes a FlutterEngine whose platform views are shown in a plain FrameLayout,
// and calls configureFlutterEngine as the real activity does.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = FrameLayout(this)
        setContentView(screen)
        flutterEngine = FlutterEngine(this, screen)
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty here, whereas Flutter's default registers the app's generated plugins with the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

// Stand-in for Flutter's embedding, which no registry here serves: a plain replacement with only what
// app.nativeplayer calls, so that its code runs with Robolectric as the Android host.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** Creates the engine in onCreate for [configureFlutterEngine] and hands it to [cleanUpFlutterEngine] in onDestroy. */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Flutter's FlutterActivity also attaches a FlutterView and runs Dart; this stub makes
        // only the engine.
        flutterEngine = FlutterEngine().also(::configureFlutterEngine)
    }

    override fun onDestroy() {
        flutterEngine?.let(::cleanUpFlutterEngine)
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}

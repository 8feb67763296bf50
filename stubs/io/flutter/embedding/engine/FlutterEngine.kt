// Stand-in for Flutter's embedding, which no registry here serves: a plain replacement with only what
// app.nativeplayer calls, so that its code runs with Robolectric as the Android host.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterRenderer

/**
 * Unlike Flutter's engine, this one needs no Context and starts no Dart.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
}

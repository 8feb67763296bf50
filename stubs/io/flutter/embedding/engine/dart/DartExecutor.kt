// Stand-in for Flutter's embedding, which no registry here serves: a plain replacement with only what
// app.nativeplayer calls, so that its code runs with Robolectric as the Android host.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    /**
     * Flutter's DartExecutor is itself a BinaryMessenger; this stub only holds one.
     */
    val binaryMessenger = BinaryMessenger()
}

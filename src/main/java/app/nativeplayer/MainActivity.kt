/*
 * Creates the video and sound-effect plugins on the engine when it is configured, and frees both
 * when it is cleaned up. The lateinit fields mean a cleanup before configuration would throw.
 */
package app.nativeplayer

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's start: registers the video and sound-effect channels on the engine and releases both
 * when the engine is cleaned up.
 */
class MainActivity : FlutterActivity() {
    /**
     * The tests read soundEffectPlayer by reflection under this exact name.
     */
    private lateinit var videoPlayerPlugin: VideoPlayerPlugin
    private lateinit var soundEffectPlayer: SoundEffectPlayer

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        videoPlayerPlugin = VideoPlayerPlugin(this, flutterEngine)
        soundEffectPlayer = SoundEffectPlayer(this, flutterEngine)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        videoPlayerPlugin.dispose()
        soundEffectPlayer.release()
    }
}

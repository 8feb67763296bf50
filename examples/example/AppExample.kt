/*
 * Drives a fixed script against the activity's two channels and moves Robolectric's paused
 * main-looper clock by hand, so any reply that waits on preparation or loading prints only after
 * the matching clock step. A video is created without autoplay, prepared, played for 7.5 simulated
 * seconds, queried, paused and disposed. A sound effect is then requested before and after its
 * load is reported. Last, the activity is destroyed and one more video call is sent, which finds
 * no handler.
 */
package example

import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import app.nativeplayer.MainActivity
import app.nativeplayer.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * Launches MainActivity under Robolectric and plays the Dart side on both channels, printing each
 * reply. Robolectric's MediaPlayer and SoundPool play the device. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val url = "https://example.test/clip.mp4"
        val media = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url))
        // Registers the URL with Robolectric's MediaPlayer as 30000 ms long with a 500 ms
        // preparation delay. Without it, preparing fails. With it, the 7500 ms of play below gives
        // progress 7500 / 30000 = 0.25.
        ShadowMediaPlayer.addMediaInfo(media, ShadowMediaPlayer.MediaInfo(30000, 500))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

        fun send(channel: String, method: String, vararg args: Pair<String, Any?>) {
            val label = "$channel $method ${mapOf(*args)}"
            val reply = object : MethodChannel.Result {
                override fun success(result: Any?) = println("$label -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$label -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$label -> not implemented")
            }
            // send returns false when no handler holds the channel, as after the activity is
            // destroyed.
            if (!messenger.send(channel, MethodCall(method, mapOf(*args)), reply)) println("$label -> no handler")
        }
        fun video(method: String, vararg args: Pair<String, Any?>) = send("native-video-player", method, *args)
        fun sound(effect: String) = send("native-sound-effects", "play", "effect" to effect)
        fun clock(millis: Long) {
            println("(the clock moves $millis ms)")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        }

        video("create", "videoUrl" to url, "autoPlay" to false)
        // Covers the 500 ms preparation delay, so the create reply prints during this step.
        clock(500)
        video("play", "playerId" to 1)
        clock(7500)
        video("getProgress", "playerId" to 1)
        video("pause", "playerId" to 1)
        video("dispose", "playerId" to 1)
        // Reaches the private soundPool of the activity's soundEffectPlayer by reflection, so both
        // field names must stay as written.
        val soundPool = ReflectionHelpers.getField<SoundPool>(
            ReflectionHelpers.getField(activity.get(), "soundEffectPlayer"), "soundPool")
        sound("balloon_pop")
        println("(balloon_pop finishes loading)")
        // Reporting the load plays the one request queued above. The next request then plays at
        // once, so the count printed below is 2.
        shadowOf(soundPool).notifyResourceLoaded(R.raw.balloon_pop, true)
        sound("balloon_pop")
        println("balloon_pop played ${shadowOf(soundPool).getResourcePlaybacks(R.raw.balloon_pop).size} times")
        sound("trumpet")
        activity.destroy()
        println("(activity destroyed)")
        video("getProgress", "playerId" to 1)
    }
}

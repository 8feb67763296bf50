/*
 * Tests both channels from the Dart side by calling the stub messenger on a fresh activity. JUnit
 * makes a new instance for each test method, and the field initializers build and set up the
 * activity. Robolectric's shadows play the device: MediaInfo registers each URL's length and
 * preparation delay, and idle moves the paused main-looper clock so preparation and playback
 * advance. notifyResourceLoaded decides when sounds finish loading. Reply records each answer, and
 * reflection reaches the private SoundPool to count playbacks.
 */
package app.nativeplayer

import android.content.Context
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Records the one answer a handler gives: a success value, an error code or "notImplemented". */
private class Reply : MethodChannel.Result {
    /**
     * Starts as "unanswered" so a handler that never replies is told apart from a success with
     * null, which play, pause and dispose send.
     */
    var answer: Any? = "unanswered"

    override fun success(result: Any?) { answer = result }

    /**
     * Only the code is kept, so assertions compare error codes such as "player_not_found".
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }

    override fun notImplemented() { answer = "notImplemented" }
}

/** A SoundPool whose loads finish at once, as on a fast device: the event is lost while no listener is set. */
@Implements(SoundPool::class)
class FastLoadingSoundPool : ShadowSoundPool() {
    private var listening = false

    @Implementation
    override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
        listening = listener != null
        super.setOnLoadCompleteListener(listener)
    }

    @Implementation
    override fun load(context: Context, resId: Int, priority: Int) = super.load(context, resId, priority).also {
        // Completion is posted to the main looper rather than reported inline. It therefore
        // arrives after load has returned the sample id, and only when the looper next runs its
        // queue.
        if (listening) Handler(Looper.getMainLooper()).post { notifyResourceLoaded(resId, true) }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity to resumed, so configureFlutterEngine has already registered both
     * channels.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
    private val video = "https://example.test/clip.mp4"

    /**
     * Fails the test at once if the channel has no handler. The destroy test calls messenger.send
     * itself to expect false.
     */
    private fun send(channel: String, method: String, vararg args: Pair<String, Any?>) =
        Reply().also { assertTrue(messenger.send(channel, MethodCall(method, mapOf(*args)), it)) }

    private fun video(method: String, vararg args: Pair<String, Any?>) = send("native-video-player", method, *args)

    private fun sound(vararg args: Pair<String, Any?>) = send("native-sound-effects", "play", *args).answer

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The 100 ms preparation delay is why the tests idle at least 100 ms before a created player
     * answers or can be found.
     */
    private fun addVideo(url: String, durationMillis: Int) = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
        ShadowMediaPlayer.MediaInfo(durationMillis, 100),
    )

    private fun soundPool() = shadowOf(
        ReflectionHelpers.getField<SoundPool>(ReflectionHelpers.getField(activity.get(), "soundEffectPlayer"), "soundPool"),
    )

    /**
     * Collects the shadow of every MediaPlayer built after this call, so it must run before the
     * first create.
     */
    private fun mediaPlayers() = mutableListOf<ShadowMediaPlayer>().also { players ->
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    @Test
    fun destroyReleasesEveryPlayerAndUnregistersBothChannels() {
        val players = mediaPlayers()
        addVideo(video, 30000)
        video("create", "videoUrl" to video)
        idle(100)
        // This second player is never idled, so destroy meets it still preparing and must release
        // it too.
        video("create", "videoUrl" to video)
        activity.destroy()
        idle(100)
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { it.state })
        for (channel in listOf("native-video-player", "native-sound-effects")) {
            // After cleanup both handlers are gone and send reports false.
            assertFalse(messenger.send(channel, MethodCall("play"), Reply()))
        }
    }

    @Test
    fun createAnswersOncePreparedAndAutoPlays() {
        addVideo(video, 30000)
        val create = video("create", "videoUrl" to video)
        assertEquals("unanswered", create.answer)
        // Before preparation ends, id 1 cannot be found yet, so even the create's own player
        // answers player_not_found.
        assertEquals("player_not_found", video("getProgress", "playerId" to 1).answer)
        idle(100)
        // playerId counts from 1, and textureId is the renderer's first id, 0.
        assertEquals(mapOf<String, Any>("playerId" to 1, "textureId" to 0L), create.answer)
        idle(7500)
        // autoPlay defaults on: 7500 ms played of 30000 gives 7500 / 30000 = 0.25.
        assertEquals(0.25, video("getProgress", "playerId" to 1).answer)
    }

    @Test
    fun createRejectsMissingUrlsAndUnopenableMediaUsingUpTheId() {
        assertEquals("invalid_video_url", video("create", "videoUrl" to " ").answer)
        assertEquals("invalid_video_url", video("create").answer)
        // No MediaInfo is registered for this URL, so the shadow player cannot open it.
        assertEquals("create_failed", video("create", "videoUrl" to "https://example.test/missing.mp4").answer)
        addVideo(video, 30000)
        val create = video("create", "videoUrl" to video)
        idle(100)
        // Blank and missing URLs use no id, but the failed create took id 1, so this player gets
        // 2.
        assertEquals(2, (create.answer as Map<*, *>)["playerId"])
    }

    @Test
    fun mediaErrorAfterReadyReleasesAndForgetsThePlayer() {
        val players = mediaPlayers()
        addVideo(video, 30000)
        video("create", "videoUrl" to video)
        idle(100)
        // Raises what=1, extra=0 after preparation. The player must end released and no longer be
        // found by id.
        players.single().invokeErrorListener(1, 0)
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertEquals("player_not_found", video("play", "playerId" to 1).answer)
    }

    @Test
    fun playPauseAndProgress() {
        addVideo(video, 30000)
        video("create", "videoUrl" to video, "autoPlay" to false)
        // With autoPlay false nothing moves during the 1000 ms, so progress is still 0.0.
        idle(1000)
        assertEquals(0.0, video("getProgress", "playerId" to 1).answer)
        assertEquals(null, video("play", "playerId" to 1).answer)
        idle(7500)
        assertEquals(null, video("pause", "playerId" to 1).answer)
        // The 1000 ms after pause add nothing: 7500 of 30000 ms still gives 0.25.
        idle(1000)
        assertEquals(0.25, video("getProgress", "playerId" to 1).answer)
        for (method in listOf("play", "pause", "getProgress")) {
            // An unknown id gives the same error for each of the three methods.
            assertEquals("player_not_found", video(method, "playerId" to 9).answer)
        }
        // Methods the handler does not know answer notImplemented.
        assertEquals("notImplemented", video("seekTo", "playerId" to 1).answer)
    }

    @Test
    fun progressIsZeroWithNonPositiveDuration() {
        // With a duration of 0, progress must be 0.0 instead of the position divided by 0.
        addVideo(video, 0)
        video("create", "videoUrl" to video, "autoPlay" to false)
        idle(100)
        assertEquals(0.0, video("getProgress", "playerId" to 1).answer)
    }

    @Test
    fun disposeReleasesThePlayerAndToleratesUnknownIds() {
        addVideo(video, 30000)
        video("create", "videoUrl" to video)
        idle(100)
        // A second dispose of the same id, and one with no playerId, still succeed with null.
        repeat(2) { assertEquals(null, video("dispose", "playerId" to 1).answer) }
        assertEquals(null, video("dispose").answer)
        assertEquals("player_not_found", video("play", "playerId" to 1).answer)
    }

    @Test
    fun soundsQueuedBeforeTheLoadReplayAtMostThree() {
        // Five requests wait for the load. Once it completes only three play, and a request after
        // that plays at once, giving four.
        repeat(5) { assertEquals(null, sound("effect" to "balloon_pop")) }
        soundPool().notifyResourceLoaded(R.raw.balloon_pop, true)
        assertEquals(3, soundPool().getResourcePlaybacks(R.raw.balloon_pop).size)
        sound("effect" to "balloon_pop")
        assertEquals(4, soundPool().getResourcePlaybacks(R.raw.balloon_pop).size)
    }

    @Test
    @Config(shadows = [FastLoadingSoundPool::class])
    fun soundsThatLoadAtOncePlayAtOnce() {
        sound("effect" to "star_ding")
        assertEquals(1, soundPool().getResourcePlaybacks(R.raw.star_ding).size)
    }

    @Test
    fun failedSoundLoadKeepsRequestsQueuedAndUnknownEffectsAreRejected() {
        repeat(2) { sound("effect" to "star_ding") }
        // A failed load plays nothing but keeps both requests, which the later successful load
        // then plays.
        soundPool().notifyResourceLoaded(R.raw.star_ding, false)
        assertFalse(soundPool().wasResourcePlayed(R.raw.star_ding))
        soundPool().notifyResourceLoaded(R.raw.star_ding, true)
        assertEquals(2, soundPool().getResourcePlaybacks(R.raw.star_ding).size)
        assertEquals("sound_not_found", sound("effect" to "horn"))
        // A missing effect argument is rejected the same way as an unknown name.
        assertEquals("sound_not_found", sound())
        assertEquals("notImplemented", send("native-sound-effects", "stop").answer)
    }
}

/*
 * Plays one looping video from a URL into a Flutter texture through MediaPlayer. The constructor
 * creates the texture and its surface, wires the listeners and starts asynchronous preparation.
 * onPrepared marks the player ready, sizes the texture buffer to the video, calls onReady once and
 * starts playback if playWhenReady is set. play and pause record the wish in playWhenReady, so a
 * call made before preparation takes effect when it completes. Errors go to onError, and release
 * frees the player, the surface and the texture.
 */
package app.nativeplayer

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import io.flutter.view.TextureRegistry

internal class VideoPlayer(
    context: Context,
    textureRegistry: TextureRegistry,
    videoUrl: String,
    playWhenReady: Boolean,
    private val onReady: () -> Unit,
    private val onError: (String) -> Unit,
) {
    private val surfaceEntry: TextureRegistry.SurfaceTextureEntry = textureRegistry.createSurfaceTexture()
    private val surface = Surface(surfaceEntry.surfaceTexture())
    private val mediaPlayer = MediaPlayer()
    /**
     * Set in onPrepared; start, pause and position reads wait for it.
     */
    private var prepared = false
    /**
     * Makes onReady run at most once.
     */
    private var notified = false
    private var playWhenReady = playWhenReady

    val textureId: Long
        get() = surfaceEntry.id()

    init {
        // A 1x1 placeholder until the video size is known.
        surfaceEntry.surfaceTexture().setDefaultBufferSize(1, 1)
        mediaPlayer.setSurface(surface)
        mediaPlayer.setOnPreparedListener(::onPrepared)
        mediaPlayer.setOnVideoSizeChangedListener(::onVideoSizeChanged)
        mediaPlayer.setOnErrorListener(::onPlayerError)
        try {
            mediaPlayer.setDataSource(context, Uri.parse(videoUrl))
            mediaPlayer.prepareAsync()
        } catch (error: Exception) {
            // The caller gets no reference to release, so the texture, surface and player go here.
            release()
            // Rethrown so the caller still sees the failure after cleanup.
            throw error
        }
    }

    fun play() {
        playWhenReady = true
        if (prepared && !mediaPlayer.isPlaying) {
            mediaPlayer.start()
        }
    }

    fun pause() {
        playWhenReady = false
        if (prepared && mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
    }

    val progress: Double
        get() {
            if (!prepared) return 0.0
            val duration = mediaPlayer.duration
            val position = mediaPlayer.currentPosition
            // A duration of zero or less yields 0 rather than a division by it. For example,
            // position 3000 and duration 12000 give 0.25, and coerceIn keeps a position past the
            // end at 1.0.
            if (duration <= 0) return 0.0
            return (position.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0)
        }

    fun release() {
        // Listeners are cleared first so no callback reaches onReady or onError during teardown.
        mediaPlayer.setOnPreparedListener(null)
        mediaPlayer.setOnVideoSizeChangedListener(null)
        mediaPlayer.setOnErrorListener(null)
        // MediaPlayer.stop throws in states such as idle or preparing, so its failure is ignored
        // here.
        runCatching { mediaPlayer.stop() }
        mediaPlayer.reset()
        mediaPlayer.release()
        surface.release()
        surfaceEntry.release()
    }

    private fun onPrepared(player: MediaPlayer) {
        prepared = true
        player.isLooping = true
        updateBufferSize(player.videoWidth, player.videoHeight)
        notifyReady()
        if (playWhenReady) {
            player.start()
        }
    }

    private fun onVideoSizeChanged(
        player: MediaPlayer,
        width: Int,
        height: Int,
    ) {
        updateBufferSize(width, height)
    }

    private fun onPlayerError(
        player: MediaPlayer,
        what: Int,
        extra: Int,
    ): Boolean {
        onError("MediaPlayer error what=$what extra=$extra")
        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        return true
    }

    private fun notifyReady() {
        if (notified) return
        notified = true
        onReady()
    }

    private fun updateBufferSize(
        width: Int,
        height: Int,
    ) {
        // A reported width or height of 0 becomes 1, so the buffer size never drops to zero.
        surfaceEntry.surfaceTexture().setDefaultBufferSize(
            width.coerceAtLeast(1),
            height.coerceAtLeast(1),
        )
    }
}

/*
 * Gives Dart control of VideoPlayer instances over a method channel. "create" builds a player with
 * the next integer id and answers only when preparation ends. When the player is ready, it moves
 * from preparingPlayers into players and Dart receives its player and texture ids. When
 * preparation fails, the player is released and forgotten. play, pause, getProgress and dispose
 * look ids up only in players, so a player still preparing cannot be reached through them. The
 * plugin's own dispose detaches the channel and releases the players in both collections.
 */
package app.nativeplayer

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoPlayerPlugin(
    context: Context,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    private val appContext = context.applicationContext
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native-video-player")
    private val renderer: FlutterRenderer = flutterEngine.renderer
    /**
     * Holds only players whose preparation succeeded, keyed by the id sent to Dart.
     */
    private val players = mutableMapOf<Int, VideoPlayer>()
    // Players still preparing, so that dispose releases them too.
    private val preparingPlayers = mutableSetOf<VideoPlayer>()
    /**
     * Ids start at 1 and only grow. An id is used up even if creation fails, so ids are never
     * handed out twice.
     */
    private var nextPlayerId = 1

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "create" -> {
                val videoUrl = call.argument<String>("videoUrl")
                // When autoPlay is missing, playback starts once the player is ready.
                val autoPlay = call.argument<Boolean>("autoPlay") ?: true
                if (videoUrl.isNullOrBlank()) {
                    result.error("invalid_video_url", "Video URL is missing.", null)
                    return
                }
                try {
                    // The id is taken before construction, so the callbacks can capture it.
                    val playerId = nextPlayerId++
                    // Ensures the result is answered only once, by either callback.
                    val settled = AtomicBoolean(false)
                    // lateinit lets the callbacks refer to the player they are passed into. They
                    // fire from MediaPlayer listeners after the constructor has returned and the
                    // assignment is done.
                    lateinit var player: VideoPlayer

                    player =
                        VideoPlayer(
                            context = appContext,
                            textureRegistry = renderer,
                            videoUrl = videoUrl,
                            playWhenReady = autoPlay,
                            onReady = {
                                preparingPlayers -= player
                                players[playerId] = player
                                if (settled.compareAndSet(false, true)) {
                                    // Dart gets playerId for later calls on this channel and
                                    // textureId from the renderer's texture registry.
                                    result.success(
                                        mapOf(
                                            "playerId" to playerId,
                                            "textureId" to player.textureId,
                                        ),
                                    )
                                }
                            },
                            onError = { message ->
                                preparingPlayers -= player
                                players.remove(playerId)
                                player.release()
                                if (settled.compareAndSet(false, true)) {
                                    // Only the first outcome is sent to Dart. An error after
                                    // success still releases the player and forgets its id.
                                    result.error("create_failed", message, null)
                                }
                            },
                        )
                    // A player is tracked only once its constructor returns. If setDataSource
                    // throws, VideoPlayer has already released itself and the catch below answers
                    // Dart.
                    preparingPlayers += player
                } catch (error: Exception) {
                    result.error("create_failed", error.message ?: "Unable to create native player.", null)
                }
            }
            "play" -> {
                val playerId = call.argument<Int>("playerId")
                // A missing playerId and an unknown id both lead to player_not_found.
                val player = playerId?.let(players::get)
                if (player == null) {
                    result.error("player_not_found", "Native player was not found.", null)
                    return
                }
                player.play()
                result.success(null)
            }
            "pause" -> {
                val playerId = call.argument<Int>("playerId")
                val player = playerId?.let(players::get)
                if (player == null) {
                    result.error("player_not_found", "Native player was not found.", null)
                    return
                }
                player.pause()
                result.success(null)
            }
            "getProgress" -> {
                val playerId = call.argument<Int>("playerId")
                val player = playerId?.let(players::get)
                if (player == null) {
                    result.error("player_not_found", "Native player was not found.", null)
                    return
                }
                // A fraction from 0.0 to 1.0, and 0.0 while unprepared or when the duration is
                // unknown.
                result.success(player.progress)
            }
            "dispose" -> {
                // A missing or unknown id, including one still preparing, is ignored and still
                // answered with success.
                call.argument<Int>("playerId")?.let(players::remove)?.release()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun dispose() {
        // The handler is detached first so no new call arrives during teardown.
        channel.setMethodCallHandler(null)
        // Releases every player, registered or still preparing, when the plugin itself is disposed.
        players.values.forEach(VideoPlayer::release)
        players.clear()
        preparingPlayers.forEach(VideoPlayer::release)
        preparingPlayers.clear()
    }
}

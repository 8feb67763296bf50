/*
 * Plays short sound effects when Dart asks over a method channel, using a SoundPool that mixes up
 * to four streams. Two clips start loading at construction. Loading finishes later in the
 * load-complete listener, so the maps link names and pool sample ids both ways. A request that
 * arrives before its clip is ready is counted in pendingPlays and replayed from that listener.
 * release detaches the handler before it frees the pool and clears the maps.
 */
package app.nativeplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class SoundEffectPlayer(
    context: Context,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    private val appContext = context.applicationContext
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native-sound-effects")
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    /**
     * Maps a name to its SoundPool sample id. It is filled when a load starts, so a name found
     * here may still be loading.
     */
    private val soundIds = mutableMapOf<String, Int>()
    /**
     * Names whose load completed with status 0; only these play at once.
     */
    private val loadedNames = mutableSetOf<String>()
    /**
     * Maps a name to the number of requests that came in while it loaded. For example, three taps
     * before the load completes store 3.
     */
    private val pendingPlays = mutableMapOf<String, Int>()
    /**
     * The reverse of soundIds, needed because the load-complete listener gets only the sample id.
     */
    private val idToName = mutableMapOf<Int, String>()

    init {
        // The listener is registered before any load starts, so no completion can be missed.
        soundPool.setOnLoadCompleteListener { _, id, status -> onSoundLoaded(id, status) }
        loadSound("balloon_pop", R.raw.balloon_pop)
        loadSound("star_ding", R.raw.star_ding)
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "play" -> {
                val effectName = call.argument<String>("effect")
                if (effectName == null || !soundIds.containsKey(effectName)) {
                    result.error("sound_not_found", "Sound effect was not found.", null)
                    return
                }
                if (effectName in loadedNames) {
                    playSound(effectName)
                } else {
                    // Still loading: remember the request and replay it once loaded.
                    pendingPlays[effectName] = (pendingPlays[effectName] ?: 0) + 1
                }
                // Success is reported whether the sound played now or was queued.
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun release() {
        channel.setMethodCallHandler(null)
        soundPool.release()
        soundIds.clear()
        loadedNames.clear()
        pendingPlays.clear()
        idToName.clear()
    }

    private fun loadSound(
        name: String,
        rawResId: Int,
    ) {
        // load returns the sample id right away, before loading finishes, so both maps can be
        // filled now.
        val id = soundPool.load(appContext, rawResId, 1)
        soundIds[name] = id
        idToName[id] = name
    }

    private fun onSoundLoaded(
        sampleId: Int,
        status: Int,
    ) {
        // Completions for ids not in idToName, for example after release cleared it, are ignored.
        val name = idToName[sampleId] ?: return
        if (status != 0) {
            Log.w("NativeSoundEffects", "Failed to load sound effect: $name, status=$status")
            return
        }
        loadedNames += name
        // Removing the entry makes later requests play directly. With 5 queued, 3 play and the
        // other 2 are dropped.
        val count = pendingPlays.remove(name) ?: 0
        // Replays at most three queued requests.
        repeat(count.coerceAtMost(3)) { playSound(name) }
    }

    private fun playSound(name: String) {
        val soundId = soundIds[name] ?: return
        // Left and right volume 1, priority 1, loop 0 (play once), rate 1 (normal speed).
        soundPool.play(soundId, 1F, 1F, 1, 0, 1F)
    }
}

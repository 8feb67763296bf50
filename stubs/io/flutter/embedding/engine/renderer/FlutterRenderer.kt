// Stand-in for Flutter's embedding, which no registry here serves: a plain replacement with only what
// app.nativeplayer calls, so that its code runs with Robolectric as the Android host.
package io.flutter.embedding.engine.renderer

import android.graphics.SurfaceTexture
import io.flutter.view.TextureRegistry

/** Hands out real SurfaceTextures, each under its own id. */
class FlutterRenderer : TextureRegistry {
    private var nextTextureId = 0L

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextTextureId++
        val texture = SurfaceTexture(id.toInt())
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun surfaceTexture() = texture
            override fun id() = id
            // Releases only the SurfaceTexture; Flutter's renderer also unregisters the texture
            // from the engine.
            override fun release() = texture.release()
        }
    }
}

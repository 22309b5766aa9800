// Stand-in for the Flutter embedding's TextureRegistry.
package io.flutter.view;

import android.graphics.SurfaceTexture;

/**
 * Only createSurfaceTexture is declared here; the FlutterEngine stub implements it as a lambda.
 */
public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}

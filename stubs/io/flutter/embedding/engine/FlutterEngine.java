// Stand-in for the Flutter engine: no Dart VM and no renderer; it holds the messenger and hands out
// textures, each a real SurfaceTexture with its own id.
package io.flutter.embedding.engine;

import android.graphics.SurfaceTexture;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final AtomicLong nextTextureId = new AtomicLong();
    private final TextureRegistry renderer = () -> {
        long id = nextTextureId.incrementAndGet();
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    };

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public TextureRegistry getRenderer() {
        return renderer;
    }
}

// Stand-in for the IJK player's IjkMediaPlayer, a native (ffmpeg) player that no registry serves and that
// cannot run on the JVM. It decodes nothing: it keeps what is set on it, reports prepared after
// prepareAsync, and start, pause, seekTo and release change what it reports. The native side's other
// callbacks can be fired through the fire* methods on the player that lastCreated() returns.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import java.util.HashMap;
import java.util.Map;

/**
 * Options are kept as "category:name" keys, and listener callbacks replay only when fired.
 * prepareAsync calls onPrepared at once on the caller's thread, unlike the real player, which
 * prepares in the background.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static volatile IjkMediaPlayer lastCreated;

    public final Map<String, Object> options = new HashMap<>();
    private String dataSource;
    private Surface surface;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private long positionMs;
    private float speed = 1f;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnInfoListener onInfo;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private OnErrorListener onError;

    public IjkMediaPlayer() {
        lastCreated = this;
    }

    public static IjkMediaPlayer lastCreated() {
        return lastCreated;
    }

    /**
     * This loads nothing, unlike the real call, which loads the native libraries.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setWakeMode(Context context, int mode) {
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        dataSource = uri.toString();
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    public void prepareAsync() {
        if (dataSource == null) throw new IllegalStateException("no data source");
        prepared = true;
        if (onPrepared != null) onPrepared.onPrepared(this);
    }

    public void start() {
        checkAlive();
        playing = prepared;
    }

    public void pause() {
        checkAlive();
        playing = false;
    }

    public void seekTo(long msec) {
        checkAlive();
        positionMs = msec;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    /**
     * The duration is fixed at 0, unlike the real player, which reports the stream's length.
     */
    public long getDuration() {
        return 0L;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public long getTcpSpeed() {
        return 0L;
    }

    public long getVideoCachedDuration() {
        return 0L;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        released = true;
        playing = false;
        surface = null;
    }

    public boolean isReleased() {
        return released;
    }

    public void fireInfo(int what, int extra) {
        if (onInfo != null) onInfo.onInfo(this, what, extra);
    }

    public void fireVideoSize(int width, int height, int sarNum, int sarDen) {
        if (onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(this, width, height, sarNum, sarDen);
    }

    public void fireError(int what, int extra) {
        if (onError != null) onError.onError(this, what, extra);
    }

    private void checkAlive() {
        if (released) throw new IllegalStateException("player released");
    }
}

/*
 * Groups static helpers that each forward to one Android platform call or constructor, told apart
 * only by parameter types since all but one share the name m; they keep no state and need no call
 * order.
 */
package androidx.webkit.internal;

import android.media.ImageReader;
import android.media.MediaParser.InputReader;
import android.os.Binder;
import android.webkit.TracingConfig;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static int m(InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return inputReader.read(buffer, offset, length);
    }

    public static ImageReader.Builder m(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    /**
     * The cast throws ClassCastException for any object that is not an InputReader, while null
     * passes through unchanged.
     */
    public static InputReader m(Object obj) {
        return (InputReader) obj;
    }

    public static Binder m(String descriptor) {
        return new Binder(descriptor);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    /**
     * Has an empty body, so calling it does nothing.
     */
    public static void m_3() {
    }

    public static void m(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }
}

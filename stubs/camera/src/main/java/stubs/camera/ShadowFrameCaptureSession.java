// Stand-in for the device camera's frame stream under Robolectric: while a repeating request runs, each of
// its target surfaces gets a frame every 40 ms (25 fps) on the session's handler, and the request's
// callback hears that the first capture started. Listed in robolectric.properties (shadows=...).
package stubs.camera;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowFrameCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 40;

    @RealObject private CameraCaptureSessionImpl session;
    private Handler handler;
    private Runnable frames;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        stopRepeating();
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        frames = new Runnable() {
            private long frameNumber;

            @Override
            public void run() {
                // Only frame 0 calls onCaptureStarted, and no capture ever reaches
                // onCaptureCompleted; the real session reports both for every frame.
                if (callback != null && frameNumber == 0) {
                    callback.onCaptureStarted(session, request, SystemClock.elapsedRealtimeNanos(), frameNumber);
                }
                if (frames != this) return;
                for (Surface surface : request.getTargets()) {
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                }
                frameNumber++;
                ShadowFrameCaptureSession.this.handler.postDelayed(this, FRAME_MS);
            }
        };
        this.handler.post(frames);
        // Always returns sequence id 1; the real call returns a new id for each request.
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        if (handler != null && frames != null) handler.removeCallbacks(frames);
        frames = null;
    }

    @Override
    @Implementation
    protected void close() {
        stopRepeating();
        super.close();
    }
}

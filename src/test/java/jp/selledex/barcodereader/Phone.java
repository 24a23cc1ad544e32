package jp.selledex.barcodereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * Plays the phone's part under Robolectric: a back camera that the app opens, the preview's
 * surface and the frames the camera sees. Use it with @Config(shadows = Phone.class).
 */
@Implements(Camera.class)
public class Phone extends ShadowCamera {
    private static Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        camera = ShadowCamera.open(cameraId);
        return camera;
    }

    /** Adds a back camera, not yet opened by the app, and returns the parameters that every open of it shares. */
    static Camera.Parameters addBackCamera() {
        camera = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        return ShadowCamera.open(0).getParameters();
    }

    /** Creates the preview's surface, as the window system would. */
    static void createSurface(Activity activity) {
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    static boolean previewing() {
        return camera != null && shadowOf(camera).isPreviewing();
    }

    static Camera.Size previewSize() {
        return camera.getParameters().getPreviewSize();
    }

    /** Hands the open camera's preview callback a frame of the preview size, one luminance byte a pixel, as NV21. */
    static void showFrame(byte[] luminance) {
        byte[] nv21 = Arrays.copyOf(luminance, luminance.length * 3 / 2);
        Arrays.fill(nv21, luminance.length, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}

/*
 * Opens a camera and streams its preview frames into a Vision Detector. Builder collects the
 * wanted facing, preview size, frame rate, focus mode and flash mode, and start applies them: it
 * picks the first camera with that facing and the nearest supported size and fps range, sets focus
 * and flash only where the camera supports them, and works out the rotation. A buffered preview
 * callback then wraps each NV21 frame in a Frame and hands it to the detector. stop frees the
 * camera so that start can run again, while release also ends the detector.
 */
package jp.selledex.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera's preview on a surface and hands every preview frame to a detector.
 */
public class CameraSource {
    /**
     * Unset, the Builder's facing is 0, which equals this constant, so a source faces back unless
     * told otherwise.
     */
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Context context;
    private final Detector<?> detector;
    private final int facing;
    private final int requestedWidth;
    private final int requestedHeight;
    private final float requestedFps;
    private final String focusMode;
    private final String flashMode;
    /**
     * Non-null from a successful start until stop; stop relies on null to mean nothing is open.
     */
    private Camera camera;
    /**
     * Never reset, so frame ids keep rising across stop and start.
     */
    private int frameId;

    private CameraSource(Builder builder) {
        context = builder.context;
        detector = builder.detector;
        facing = builder.facing;
        requestedWidth = builder.requestedWidth;
        requestedHeight = builder.requestedHeight;
        requestedFps = builder.requestedFps;
        focusMode = builder.focusMode;
        flashMode = builder.flashMode;
    }

    /**
     * Opens the camera of the requested facing and starts its preview on the surface.
     */
    public void start(SurfaceHolder holder) throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop ends right after the first match, so info still holds that camera's data when
        // its orientation is read further down.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        // CameraSourcePreview logs this failure when the start comes from surface creation; the
        // tests reach it by clearing all camera info.
        if (cameraId < 0) {
            throw new IOException("No camera faces the requested way.");
        }
        camera = Camera.open(cameraId);

        Camera.Parameters parameters = camera.getParameters();
        // Both choosers read element 0 of the list first, so they depend on the camera reporting
        // at least one entry.
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        // NV21 is also the format given to each Frame and the basis for the callback buffer's
        // size, so the three must agree.
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (focusMode != null && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes returns null on cameras without a flash, so null must be checked
        // before contains.
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);

        // The display's rotation against the camera's mounting gives the preview's and the
        // frames' rotation.
        int displayDegrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // getRotation gives 0 to 3, so displayDegrees is 0, 90, 180 or 270. For a back camera
        // mounted at 90 with the display at 0, degrees is (90 - 0 + 360) % 360 = 90; with the
        // display at 90 it is 0. For a front camera the angle is added instead, and the display
        // orientation becomes 360 minus it to undo the mirror.
        int degrees = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + displayDegrees) % 360
                : (info.orientation - displayDegrees + 360) % 360;
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - degrees) % 360 : degrees);
        final int width = size.width;
        final int height = size.height;
        // Frames take their rotation in quarter turns, so 90 degrees becomes 1.
        final int rotation = degrees / 90;

        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The camera's byte array is wrapped, not copied, so the frame reads the same
                // buffer that is handed back below.
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime())
                        .setRotation(rotation)
                        .build();
                detector.receiveFrame(frame);
                // With a buffered callback, the camera only delivers a frame while a buffer is
                // queued. Handing this one back after receiveFrame returns lets the next frame
                // arrive without the detector's frame being overwritten mid-use.
                camera.addCallbackBuffer(data);
            }
        });
        // Only one buffer is queued, so at most one frame is in flight. NV21 uses 12 bits a pixel,
        // so a 1280x960 preview needs 1280 * 960 * 12 / 8 = 1,843,200 bytes.
        camera.addCallbackBuffer(new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        // The surface must be set before startPreview; that call is also where a bad holder raises
        // an IOException.
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /**
     * Stops the preview and frees the camera.
     */
    public void stop() {
        // Does nothing before the first start or after an earlier stop.
        if (camera != null) {
            camera.stopPreview();
            // The callback is cleared before release so that no frame from the closing camera
            // reaches the detector.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        // stop leaves the detector alone so that a later start can feed it again; this method ends
        // the detector as well.
        stop();
        detector.release();
    }

    /**
     * Scores each size by the sum of its width and height gaps. For a requested 1280x720, 1280x960
     * scores 240 and 1920x1080 scores 1000, so 1280x960 wins. The strict comparison keeps the
     * earlier size on a tie.
     */
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                    < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight)) {
                best = size;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // The ranges are in frames per 1000 seconds.
        int fps = (int) (requestedFps * 1000);
        int[] best = ranges.get(0);
        for (int[] range : ranges) {
            // At 30 fps the target is 30000: the range [15000, 30000] scores 15000 and [30000,
            // 30000] scores 0, so the fixed range wins. An unset fps of 0 favours the range with
            // the lowest bounds.
            if (Math.abs(fps - range[0]) + Math.abs(fps - range[1]) < Math.abs(fps - best[0]) + Math.abs(fps - best[1])) {
                best = range;
            }
        }
        return best;
    }

    /**
     * Fields left unset keep Java defaults: a size of 0x0 picks the smallest supported size, and
     * null focus or flash leaves the camera's own mode in place.
     */
    public static class Builder {
        private final Context context;
        private final Detector<?> detector;
        private int facing;
        private int requestedWidth;
        private int requestedHeight;
        private float requestedFps;
        private String focusMode;
        private String flashMode;

        /**
         * The context is only used at start, to read the display's rotation.
         */
        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            flashMode = mode;
            return this;
        }

        /**
         * Values are copied into the source, so changing the Builder afterwards does not affect
         * sources already built.
         */
        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}

package jp.selledex.barcodereader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Starts the app as a phone would, under Robolectric (see the README): launches it with a back
 * camera, grants the camera permission it asks for, creates the preview surface, shows the image
 * named by -Dimage (PNG or JPEG) to the camera, then prints what the app started and shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.addBackCamera();
        ActivityController<BarcodeReaderActivity> controller = Robolectric.buildActivity(BarcodeReaderActivity.class).setup();
        BarcodeReaderActivity activity = controller.get();
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            // The user grants the permission, and the activity resumes.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            controller.pause().resume();
        }
        Phone.createSurface(activity);
        String image = System.getProperty("image");
        if (image != null) {
            // The camera sees the image at its preview size; its luminance is the NV21 Y plane.
            Camera.Size size = Phone.previewSize();
            BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
            frame.createGraphics().drawImage(ImageIO.read(new File(image)), 0, 0, size.width, size.height, null);
            Phone.showFrame(((DataBufferByte) frame.getRaster().getDataBuffer()).getData());
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("preview running: " + Phone.previewing());
        // The latest started activity comes first.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                    + " component=" + intent.getComponent() + " extras=" + intent.getExtras());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        if (snackbar != null) {
            System.out.println("snackbar: " + snackbar.getText());
        }
    }
}

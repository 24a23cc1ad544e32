package jp.selledex.barcodereader.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view over the camera preview for graphics of type T. ReaderFragment hands each barcode on
 * to an activity rather than drawing it, so none is drawn here yet.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A graphic shown on the overlay.
     */
    public abstract static class Graphic {
    }
}

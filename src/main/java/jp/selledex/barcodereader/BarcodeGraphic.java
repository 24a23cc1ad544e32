package jp.selledex.barcodereader;

import jp.selledex.barcodereader.ui.camera.GraphicOverlay;

/**
 * The overlay graphic for one barcode.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
}

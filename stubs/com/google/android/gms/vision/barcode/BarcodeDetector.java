/*
 * Decodes each frame's luminance bytes with ZXing's multi-barcode reader and returns every code
 * found as a Barcode keyed by its index, or an empty array when none is found.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;

/**
 * Stand-in for Google Play services' barcode detector: on a phone it hands frames to the Play
 * services barcode module, which is not here. This one decodes the frame's grayscale (NV21 Y)
 * data with ZXing and fills the real Barcode's rawValue and valueFormat from ZXing's parsed
 * result type.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result[] results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            for (int i = 0; i < results.length; i++) {
                // Only rawValue and valueFormat are filled; unlike the Play services detector,
                // format, displayValue, cornerPoints and the other fields keep their defaults.
                Barcode barcode = new Barcode();
                barcode.rawValue = results[i].getText();
                barcode.valueFormat = valueFormat(results[i]);
                barcodes.append(i, barcode);
            }
        } catch (NotFoundException e) {
            // No barcode in this frame.
        }
        return barcodes;
    }

    private static int valueFormat(Result result) {
        switch (ResultParser.parseResult(result).getType()) {
            case ADDRESSBOOK: return Barcode.CONTACT_INFO;
            case EMAIL_ADDRESS: return Barcode.EMAIL;
            case TEL: return Barcode.PHONE;
            case SMS: return Barcode.SMS;
            case URI: return Barcode.URL;
            case GEO: return Barcode.GEO;
            case CALENDAR: return Barcode.CALENDAR_EVENT;
            case PRODUCT: return Barcode.PRODUCT;
            case ISBN: return Barcode.ISBN;
            case WIFI: return Barcode.WIFI;
            default: return Barcode.TEXT;
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}

/*
 * Draws a Scan back into a bitmap of the requested size, using ZXing's BarcodeEncoder.
 */
package ru.welsavik.alcochecker.util;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import ru.welsavik.alcochecker.data.model.barcode.Scan;

/**
 * Draws a scanned code again, in its own format.
 */
public class QrCodeEncoder {
    public static Bitmap encode(Scan scan, int width, int height) throws WriterException {
        // Uses the format stored in the scan. WriterException propagates if the text cannot be
        // encoded in that format.
        return new BarcodeEncoder().encodeBitmap(scan.getCode(), scan.barcodeFormat, width, height);
    }
}

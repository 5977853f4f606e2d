/*
 * Holds one scanned barcode and its format, either as a whole code or as a prefix and suffix pair.
 * getCode returns a single string for either form.
 */
package ru.welsavik.alcochecker.data.model.barcode;

import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;

import java.io.Serializable;

public class Scan implements Serializable {
    public String code;
    public BarcodeFormat barcodeFormat;
    public String prefix;
    public String suffix;

    public Scan(String code, BarcodeFormat barcodeFormat) {
        this.code = code;
        this.barcodeFormat = barcodeFormat;
    }

    public Scan(String prefix, String suffix, BarcodeFormat barcodeFormat) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.barcodeFormat = barcodeFormat;
    }

    /**
     * A non-empty code takes precedence. Otherwise the parts are joined, so prefix "AB" and suffix
     * "12" give "AB12", and a null part appears as the text "null".
     */
    public String getCode() {
        if (!TextUtils.isEmpty(code)) {
            return code;
        } else {
            return prefix + suffix;
        }
    }
}

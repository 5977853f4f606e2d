package ru.welsavik.alcochecker.data.model.barcode;

import android.text.TextUtils;

import java.io.Serializable;

public class Scan implements Serializable {
    public String code;
    public com.google.zxing.BarcodeFormat barcodeResult;
    public String prefix;
    public String suffix;

    public Scan(String code, com.google.zxing.BarcodeFormat barcodeResult) {
        this.code = code;
        this.barcodeResult = barcodeResult;
    }

    public Scan(String prefix, String suffix, com.google.zxing.BarcodeFormat barcodeResult) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.barcodeResult = barcodeResult;
    }

    /**
     * A non-empty code wins. Otherwise prefix and suffix are joined, for example "46" + "123"
     * gives "46123", and a null part becomes the text "null".
     */
    public String getCode() {
        if (!TextUtils.isEmpty(code)) {
            return code;
        } else {
            return prefix + suffix;
        }
    }
}

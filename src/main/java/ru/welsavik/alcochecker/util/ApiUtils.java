package ru.welsavik.alcochecker.util;

import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import ru.welsavik.alcochecker.data.model.product.Record;
import ru.welsavik.alcochecker.data.model.response.fr.Mark;

/**
 * Digests and signatures for the marks server, and the alcocode carried by an excise mark.
 */
public class ApiUtils {

    /**
     * One-way SHA-256 digest of the text, written as lower-case hex.
     */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The alcocode of a 68-character PDF417 mark: characters 4-22 are a base-36 number, written as
     * 19 decimal digits.
     */
    public static String decodeAlcoCode(String pdf417) {
        return String.format(Locale.ENGLISH, "%019d", new BigInteger(pdf417.substring(3, 22), 36));
    }

    /**
     * Signature of a reviews request: the device id and the product id.
     */
    public static String sign(String deviceId, int productId) {
        return signValues(deviceId, String.valueOf(productId));
    }

    /**
     * Signature of a marks request for a two-code check: device id, name, producer and alcocode.
     */
    public static String createSignature(String deviceId, Mark result, String alcoCode) {
        return signValues(deviceId, result.name, result.producer, alcoCode);
    }

    /**
     * Signature of a marks request for a product card: device id, name, producer and alcocode.
     */
    public static String createSignature(String deviceId, Record product) {
        return signValues(deviceId, product.name, product.producer.name, product.alcoCode);
    }

    /**
     * The one signing rule: the digest of the values sent, joined by "|".
     */
    private static String signValues(String... values) {
        return encode(TextUtils.join("|", values));
    }
}

/*
 * Carries one device's rating and text for a product, which Gson reads and writes under the short
 * JSON keys on each field. The boxed Integer and Float let the product id and the rating stay
 * null, and the no-arg constructor leaves all five fields null.
 */
package ru.welsavik.alcochecker.data.model.review;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceRecord implements Serializable {
    @SerializedName("did")
    public String deviceId;
    @SerializedName("pid")
    public Integer productId;
    @SerializedName("ac")
    public String alcoCode;
    @SerializedName("um")
    public Float userMark;
    @SerializedName("ut")
    public String userText;

    public DeviceRecord() {
    }

    public DeviceRecord(String deviceId, Integer productId, String alcoCode, Float userMark, String userText) {
        this.deviceId = deviceId;
        this.productId = productId;
        this.alcoCode = alcoCode;
        this.userMark = userMark;
        this.userText = userText;
    }
}

package ru.welsavik.alcochecker.data.model.review;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceRecord implements Serializable {
    @SerializedName("did")
    public String deviceId;
    @SerializedName("pid")
    public Integer productId;
    @SerializedName("ac")
    public String accessCode;
    @SerializedName("um")
    public Float unitMeasure;
    @SerializedName("ut")
    public String unitType;

    public DeviceRecord() {
    }

    public DeviceRecord(String deviceId, Integer productId, String accessCode, Float unitMeasure, String unitType) {
        this.deviceId = deviceId;
        this.productId = productId;
        this.accessCode = accessCode;
        this.unitMeasure = unitMeasure;
        this.unitType = unitType;
    }
}

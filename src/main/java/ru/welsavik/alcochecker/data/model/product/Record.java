package ru.welsavik.alcochecker.data.model.product;

import android.text.TextUtils;

import java.io.Serializable;

public class Record implements Serializable {
    public String responseText;
    public String name;
    public String alcoCode;
    public String codeType;
    public String strength;
    public String volume;
    public Address producer;
    public Address importer;

    /**
     * This constructor leaves responseText null.
     */
    public Record(String name, String alcoCode, String codeType, String strength, String volume, Address producer, Address importer) {
        this.name = name;
        this.alcoCode = alcoCode;
        this.codeType = codeType;
        this.strength = strength;
        this.volume = volume;
        this.producer = producer;
        this.importer = importer;
    }

    public Record() {
    }

    /**
     * Short-circuits: the addresses are checked only when all text fields are empty. When that
     * happens, producer and importer must be non-null, because their isEmpty is called directly.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(name) && TextUtils.isEmpty(alcoCode) && TextUtils.isEmpty(codeType) &&
                TextUtils.isEmpty(strength) && TextUtils.isEmpty(volume) && producer.isEmpty() && importer.isEmpty();
    }
}

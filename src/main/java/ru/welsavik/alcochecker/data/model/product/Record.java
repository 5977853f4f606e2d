package ru.welsavik.alcochecker.data.model.product;

import android.text.TextUtils;

import java.io.Serializable;

public class Record implements Serializable {
    public String id;
    public String name;
    public String type;
    public String producer;
    public String inn;
    public String kpp;
    public Address first;
    public Address second;

    /**
     * This constructor leaves id null.
     */
    public Record(String name, String type, String producer, String inn, String kpp, Address first, Address second) {
        this.name = name;
        this.type = type;
        this.producer = producer;
        this.inn = inn;
        this.kpp = kpp;
        this.first = first;
        this.second = second;
    }

    public Record() {
    }

    /**
     * Short-circuits: the addresses are checked only when all text fields are empty. When that
     * happens, first and second must be non-null, because their isEmpty is called directly.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(name) && TextUtils.isEmpty(type) && TextUtils.isEmpty(producer) &&
                TextUtils.isEmpty(inn) && TextUtils.isEmpty(kpp) && first.isEmpty() && second.isEmpty();
    }
}

/*
 * Holds the names, identifiers and address of a producer or importer. isEmpty is true only when
 * all six text fields are null or empty, so an object with only kpp set counts as non-empty.
 */
package ru.welsavik.alcochecker.data.model.product;

import android.text.TextUtils;

import java.io.Serializable;

public class Address implements Serializable {
    public String name;
    public String fullname;
    public String fsrar;
    public String inn;
    public String kpp;
    public String address;

    public Address(String name, String fullname, String fsrar, String inn, String kpp, String address) {
        this.name = name;
        this.fullname = fullname;
        this.fsrar = fsrar;
        this.inn = inn;
        this.kpp = kpp;
        this.address = address;
    }

    public Address() {
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(name) && TextUtils.isEmpty(fullname) && TextUtils.isEmpty(fsrar) && TextUtils.isEmpty(inn) &&
                TextUtils.isEmpty(kpp) && TextUtils.isEmpty(address);
    }
}

/*
 * Result of checking one mark, with product and producer details. isEmpty is true when all nine
 * detail strings are null or empty. It ignores valid and msg, so a reply that carries only a
 * message counts as empty.
 */
package ru.welsavik.alcochecker.data.model.response.fr;

import android.text.TextUtils;

import java.io.Serializable;

public class Mark implements Serializable {
    public boolean valid;
    public String producer;
    public String name;
    public String ser;
    public String num;
    public String volume;
    public String alc;
    public String type;
    public String inn;
    public String kpp;
    public String msg;

    public boolean isEmpty() {
        return  TextUtils.isEmpty(name) &&
                TextUtils.isEmpty(ser) &&
                TextUtils.isEmpty(num) &&
                TextUtils.isEmpty(volume) &&
                TextUtils.isEmpty(alc) &&
                TextUtils.isEmpty(producer) &&
                TextUtils.isEmpty(type) &&
                TextUtils.isEmpty(inn) &&
                TextUtils.isEmpty(kpp);
    }
}

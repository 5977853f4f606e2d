package ru.welsavik.alcochecker.data.model.product;

import java.io.Serializable;

/**
 * Serializable value holder. The no-arg constructor leaves name, phone and email null.
 */
public class Contact implements Serializable {
    public String name;
    public String phone;
    public String email;

    public Contact(String name, String phone, String email) {
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    public Contact() {
    }
}

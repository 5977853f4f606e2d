package ru.welsavik.alcochecker.data.model.product;

import java.io.Serializable;

/**
 * One excise mark of a receipt: the product type as its name, the series and the number. The
 * no-arg constructor leaves all three null.
 */
public class Contact implements Serializable {
    public String name;
    public String series;
    public String number;

    public Contact(String name, String series, String number) {
        this.name = name;
        this.series = series;
        this.number = number;
    }

    public Contact() {
    }
}

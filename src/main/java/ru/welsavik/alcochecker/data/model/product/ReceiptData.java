/*
 * A Serializable holder for one receipt, so it can be put into a Bundle or Intent extra. It holds
 * the shop's details, the receipt's own fields, and two lists.
 */
package ru.welsavik.alcochecker.data.model.product;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceiptData implements Serializable {
    /**
     * The constructor does not set this field, so it stays null until something assigns it
     * directly.
     */
    public String responseText;
    public String shopName;
    public String shopInn;
    public String shopKpp;
    public String shopAddress;
    public String number;
    public String date;
    public String change;
    public String salePoint;
    /**
     * Both lists are stored as passed in. Their elements must also be serializable, or serializing
     * the whole object fails.
     */
    public ArrayList<Contact> marks;
    public ArrayList<Organization> products;

    public ReceiptData(String shopName, String shopInn, String shopKpp, String shopAddress, String number,
                       String date, String change, String salePoint, ArrayList<Contact> marks,
                       ArrayList<Organization> products) {
        this.shopName = shopName;
        this.shopInn = shopInn;
        this.shopKpp = shopKpp;
        this.shopAddress = shopAddress;
        this.number = number;
        this.date = date;
        this.change = change;
        this.salePoint = salePoint;
        this.marks = marks;
        this.products = products;
    }
}

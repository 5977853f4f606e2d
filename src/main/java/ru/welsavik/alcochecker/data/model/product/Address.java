package ru.welsavik.alcochecker.data.model.product;

import android.text.TextUtils;

import java.io.Serializable;

public class Address implements Serializable {
    public String street;
    public String city;
    public String region;
    public String postcode;
    public String building;
    public String apartment;

    public Address(String street, String city, String region, String postcode, String building, String apartment) {
        this.street = street;
        this.city = city;
        this.region = region;
        this.postcode = postcode;
        this.building = building;
        this.apartment = apartment;
    }

    public Address() {
    }

    /**
     * True only when all six fields are null or "". TextUtils.isEmpty treats both alike, so a
     * whitespace-only value such as " " counts as non-empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(street) && TextUtils.isEmpty(city) && TextUtils.isEmpty(region) && TextUtils.isEmpty(postcode) &&
                TextUtils.isEmpty(building) && TextUtils.isEmpty(apartment);
    }
}

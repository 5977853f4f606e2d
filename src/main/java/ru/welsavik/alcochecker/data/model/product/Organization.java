package ru.welsavik.alcochecker.data.model.product;

import java.io.Serializable;

/**
 * One product of a receipt with its producer's identifiers. The no-arg constructor leaves every
 * field null, and nothing here checks inn or kpp.
 */
public class Organization implements Serializable {
    public String name;
    public String strength;
    public String volume;
    public String producer;
    public String inn;
    public String kpp;

    public Organization(String name, String strength, String volume, String producer, String inn, String kpp) {
        this.name = name;
        this.strength = strength;
        this.volume = volume;
        this.producer = producer;
        this.inn = inn;
        this.kpp = kpp;
    }

    public Organization() {
    }
}

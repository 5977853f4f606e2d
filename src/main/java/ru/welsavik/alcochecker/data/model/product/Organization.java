package ru.welsavik.alcochecker.data.model.product;

import java.io.Serializable;

/**
 * Serializable holder of organization identifiers. The no-arg constructor leaves every field null,
 * and nothing here checks inn, kpp or ogrn.
 */
public class Organization implements Serializable {
    public String name;
    public String fullName;
    public String inn;
    public String kpp;
    public String ogrn;
    public String legalAddress;

    public Organization(String name, String fullName, String inn, String kpp, String ogrn, String legalAddress) {
        this.name = name;
        this.fullName = fullName;
        this.inn = inn;
        this.kpp = kpp;
        this.ogrn = ogrn;
        this.legalAddress = legalAddress;
    }

    public Organization() {
    }
}

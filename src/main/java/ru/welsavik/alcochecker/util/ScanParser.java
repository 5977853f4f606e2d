/*
 * Turns two kinds of scan responses into model objects: a product card made of labelled rows
 * separated by "</br>", and an HTML page whose first four div.infocontainer blocks hold company,
 * receipt, mark and product text. Both methods walk the text in order and use label prefixes or
 * label words to decide which field the following text belongs to, so each new label switches
 * where values go. Each result carries the whole input as responseText. No state is kept between
 * calls.
 */
package ru.welsavik.alcochecker.util;

import android.text.TextUtils;

import java.util.ArrayList;

import ru.welsavik.alcochecker.data.model.product.Address;
import ru.welsavik.alcochecker.data.model.product.Contact;
import ru.welsavik.alcochecker.data.model.product.Organization;
import ru.welsavik.alcochecker.data.model.product.ReceiptData;
import ru.welsavik.alcochecker.data.model.product.Record;

public class ScanParser {
    /**
     * Every field starts as an empty string, so a row that never appears leaves its field empty.
     * Producer and importer are always non-null Address objects, even when no importer rows
     * appear. A value is the row with its label text removed.
     */
    public static Record parseProductCard(String data) {
        Address producer = new Address("", "", "", "", "", "");
        Address importer = new Address("", "", "", "", "", "");
        // Company rows that follow a producer or importer header belong to that company
        Address current = producer;
        Record record = new Record("", "", "", "", "", null, null);
        // The whole input string is kept as the response text.
        record.responseText = data;
        // Rows that match no label are ignored.
        for (String row : data.split("</br>")) {
            if (row.startsWith("Наименование: ")) {
                record.name = row.replace("Наименование: ", "");
            } else if (row.startsWith("Алко-код: ")) {
                record.alcoCode = row.replace("Алко-код: ", "");
            } else if (row.startsWith("Код вида: ")) {
                record.codeType = row.replace("Код вида: ", "");
            } else if (row.startsWith("Крепость: ")) {
                record.strength = row.replace("Крепость: ", "");
            } else if (row.startsWith("Объем: ")) {
                record.volume = row.replace("Объем: ", "");
            } else if (row.startsWith("Производитель: ")) {
                producer.name = row.replace("Производитель: ", "");
                current = producer;
            } else if (row.startsWith("Импортер: ")) {
                importer.name = row.replace("Импортер: ", "");
                current = importer;
            } else if (row.startsWith("FSRAR_ID: ") && current == producer) {
                producer.fsrar = row.replace("FSRAR_ID: ", "");
            } else if (row.startsWith("FSRAR_ID: ") && current == importer) {
                importer.fsrar = row.replace("FSRAR_ID: ", "");
            } else if (row.startsWith("Полн. наим.: ") && current == producer) {
                producer.fullname = row.replace("Полн. наим.: ", "");
            } else if (row.startsWith("Полн. наим.: ") && current == importer) {
                importer.fullname = row.replace("Полн. наим.: ", "");
            } else if (row.startsWith("ИНН: ") && current == producer) {
                producer.inn = row.replace("ИНН: ", "");
            } else if (row.startsWith("ИНН: ") && current == importer) {
                importer.inn = row.replace("ИНН: ", "");
            } else if (row.startsWith("КПП: ") && current == producer) {
                producer.kpp = row.replace("КПП: ", "");
            } else if (row.startsWith("КПП: ") && current == importer) {
                importer.kpp = row.replace("КПП: ", "");
            } else if (row.startsWith("Адрес: ") && current == producer) {
                producer.address = row.replace("Адрес: ", "");
            } else if (row.startsWith("Адрес: ") && current == importer) {
                importer.address = row.replace("Адрес: ", "");
            }
        }
        record.producer = producer;
        record.importer = importer;
        return record;
    }


    /**
     * Returns null when the page has fewer than four div.infocontainer blocks, or when the blocks
     * at index 2 and index 3 both have empty text. Otherwise it returns a ReceiptData whose string
     * fields may be empty.
     */
    public static ReceiptData parseInfoPage(String data) {
        org.jsoup.select.Elements infoContainers = org.jsoup.Jsoup.parse(data).select("div.infocontainer");
        if (infoContainers.size() < 4) return null;
        if (TextUtils.isEmpty(infoContainers.get(2).text()) && TextUtils.isEmpty(infoContainers.get(3).text()))
            return null;
        String _number, _date, _shift, _cashNumber;
        _number = _date = _shift = _cashNumber = "";
        ArrayList<Contact> _contact = new ArrayList<>();
        ArrayList<Organization> _organizations = new ArrayList<>();

        String companyName, companyInn, companyKpp, companyAddress;
        companyName = companyInn = companyKpp = companyAddress = "";

        // Each label word switches which value the following words are appended to
        int companyStatus = 0;
        // Jsoup's text() joins the block's text with single spaces, so splitting on one space
        // yields its words. Words before the first label are dropped. Name and address words each
        // get a trailing space, while INN and KPP words are joined directly: "Название: A B ИНН:
        // 12 34" gives "A B " and "1234".
        for (String word : infoContainers.get(0).text().split(" ")) {
            switch (word) {
                case "Название:":
                    companyStatus = 1;
                    continue;
                case "ИНН:":
                    companyStatus = 2;
                    continue;
                case "КПП:":
                    companyStatus = 3;
                    continue;
                case "Адрес:":
                    companyStatus = 4;
                    continue;
            }
            if (companyStatus == 1) {
                companyName += word + " ";
            } else if (companyStatus == 2) {
                companyInn += word;
            } else if (companyStatus == 3) {
                companyKpp += word;
            } else if (companyStatus == 4) {
                companyAddress += word + " ";
            }
        }

        int receiptStatus = 0;
        // The receipt block follows the same scheme: date words each keep a trailing space, while
        // number, shift and cash-number words are joined with no separator.
        for (String word : infoContainers.get(1).text().split(" ")) {
            switch (word) {
                case "Номер:":
                    receiptStatus = 1;
                    continue;
                case "Дата:":
                    receiptStatus = 2;
                    continue;
                case "Смена:":
                    receiptStatus = 3;
                    continue;
                case "Касса:":
                    receiptStatus = 4;
                    continue;
            }
            if (receiptStatus == 1) {
                _number += word;
            } else if (receiptStatus == 2) {
                _date += word + " ";
            } else if (receiptStatus == 3) {
                _shift += word;
            } else if (receiptStatus == 4) {
                _cashNumber += word;
            }

        }


        // Each АМ. or ФСМ. word starts a fresh Contact and resets the status to 0. Contact is
        // created only there, so the block is expected to open with one of these words.
        Contact contact = null;
        int contactStatus = 0;
        for (String word : infoContainers.get(2).text().split(" ")) {
            if (word.equalsIgnoreCase("АМ.") || word.equalsIgnoreCase("ФСМ.")) {
                contact = new Contact("", "", "");
                contactStatus = 0;
            } else if (word.equalsIgnoreCase("Серия:")) {
                contactStatus = 1;
            } else if (word.equalsIgnoreCase("Номер:")) {
                contactStatus = 2;
            } else {
                switch (contactStatus) {
                    case 0:
                        contact.name += word + " ";
                        break;
                    case 1:
                        contact.series += word;
                        break;
                    case 2:
                        contact.number += word;
                        // Each word after Номер: both extends number and adds the current contact
                        // to the list. A one-word number adds it once, and each further word adds
                        // the same object again.
                        _contact.add(contact);
                        break;
                }
            }
        }

        // Products are parsed in sequence: words before Крепость: form the name, producer words
        // keep a trailing space, and strength, volume, INN and KPP words are joined directly.
        Organization organization = new Organization("", "", "", "", "", "");
        int organizationsStatus = 0;
        for (String word : infoContainers.get(3).text().split(" ")) {
            if (word.equalsIgnoreCase("Крепость:")) {
                organizationsStatus = 1;
            } else if (word.equalsIgnoreCase("Объем:")) {
                organizationsStatus = 2;
            } else if (word.equalsIgnoreCase("Производитель(Импортер):")) {
                organizationsStatus = 3;
            } else if (word.equalsIgnoreCase("ИНН:")) {
                organizationsStatus = 4;
            } else if (word.equalsIgnoreCase("КПП:")) {
                organizationsStatus = 5;
            } else {
                switch (organizationsStatus) {
                    case 0:
                        organization.name += word + " ";
                        break;
                    case 1:
                        organization.strength += word;
                        break;
                    case 2:
                        organization.volume += word;
                        break;
                    case 3:
                        organization.producer += word + " ";
                        break;
                    case 4:
                        organization.inn += word;
                        break;
                    case 5:
                        organization.kpp += word;
                        // The first word after КПП: closes the product. It is added to the list, a
                        // fresh Organization takes its place, and the status returns to 0, so the
                        // next word starts the next name. For "N Крепость: 40% Объем: 0,5
                        // Производитель(Импортер): P ИНН: 1 КПП: 2 M", the product gets name "N "
                        // and kpp "2", and "M" opens the next product, which is kept only if its
                        // own КПП value is reached.
                        _organizations.add(organization);
                        organization = new Organization("", "", "", "", "", "");
                        organizationsStatus = 0;
                        break;
                }
            }
        }


        // Company name, address and date keep the trailing space left by their loops.
        ReceiptData result = new ReceiptData(companyName, companyInn, companyKpp, companyAddress,
                _number, _date, _shift, _cashNumber, _contact, _organizations);
        result.responseText = data;
        return result;
    }
}

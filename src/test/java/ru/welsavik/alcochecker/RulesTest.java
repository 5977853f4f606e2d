/*
 * Checks the text parsing behind the result screens without starting any activity.
 * ScanParser.parseProductCard splits a card reply on </br> into a Record that holds producer and
 * importer companies. ScanParser.parseInfoPage turns the four infocontainer blocks of a receipt
 * page into ReceiptData with shop, receipt, marks and products. ApiUtils.decodeAlcoCode derives
 * the zero-padded alcocode from a PDF417 mark.
 */
package ru.welsavik.alcochecker;

import org.junit.Test;

import ru.welsavik.alcochecker.data.model.product.ReceiptData;
import ru.welsavik.alcochecker.data.model.product.Record;
import ru.welsavik.alcochecker.util.ApiUtils;
import ru.welsavik.alcochecker.util.ScanParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTestBase {

    @Test
    public void productCardRowsGoToTheCompanyTheyFollow() {
        // Company fields attach to the latest company heading: the first ИНН follows Производитель
        // and goes to the producer, while the second ИНН, the КПП and the Адрес follow Импортер
        // and go to the importer.
        Record record = ScanParser.parseProductCard("Наименование: Ром Пробный</br>Цвет: белый</br>"
                + "Производитель: Destileria</br>ИНН: 111</br>Импортер: ООО Ввоз</br>ИНН: 222</br>КПП: 333</br>"
                + "Адрес: Москва</br>Крепость: 37.5");
        assertEquals("Ром Пробный", record.name);
        assertEquals("37.5", record.strength);
        // Fields the card lacks, such as the alcocode here or the producer's КПП, come back as
        // empty strings rather than null.
        assertEquals("", record.alcoCode);
        assertEquals("Destileria", record.producer.name);
        assertEquals("111", record.producer.inn);
        assertEquals("", record.producer.kpp);
        assertEquals("ООО Ввоз", record.importer.name);
        assertEquals("222", record.importer.inn);
        assertEquals("333", record.importer.kpp);
        assertEquals("Москва", record.importer.address);
        // An empty reply still yields a Record, one whose isEmpty() is true, rather than null.
        assertTrue(ScanParser.parseProductCard("").isEmpty());
    }

    @Test
    public void infoPageNeedsFourBlocksWithMarksOrProducts() {
        // Each block stands for one infocontainer div of the receipt page; the blocks are read in
        // order as shop, receipt, marks and products.
        String block = "<div class=\"infocontainer\">%s</div>";
        // Three blocks are too few, so the page gives null.
        assertNull(ScanParser.parseInfoPage(String.format(block + block + block, "a", "b", "c")));
        // Four blocks whose marks and products blocks are both empty also give null.
        assertNull(ScanParser.parseInfoPage(String.format(block + block + block + block, "a", "b", "", "")));

        ReceiptData receipt = ScanParser.parseInfoPage(String.format(block + block + block + block,
                "Магазин Название: ООО Ромашка ИНН: 7700 123 КПП: 7701 Адрес: Москва, Тверская 1",
                "Номер: 15 Дата: 16.12.2026 18:30 Смена: 4 Касса: 1",
                "АМ. Водка Серия: 100 Номер: 555 ФСМ. Вино столовое Серия: 200 Номер: 777",
                "Водка Люкс Крепость: 40 Объем: 0,5 Производитель(Импортер): ООО Завод ИНН: 1 КПП: 2 Вино Крепость: 12"));
        // Text fields that run up to the next label keep a trailing space, while the INN has its
        // inner space dropped: "7700 123" becomes "7700123".
        assertEquals("ООО Ромашка ", receipt.shopName);
        assertEquals("7700123", receipt.shopInn);
        assertEquals("7701", receipt.shopKpp);
        assertEquals("Москва, Тверская 1 ", receipt.shopAddress);
        assertEquals("15", receipt.number);
        assertEquals("16.12.2026 18:30 ", receipt.date);
        assertEquals("4", receipt.change);
        assertEquals("1", receipt.salePoint);
        // Each АМ. or ФСМ. entry becomes one mark, giving two marks here; the second has name
        // "Вино столовое ", series 200 and number 777.
        assertEquals(2, receipt.marks.size());
        assertEquals("Вино столовое ", receipt.marks.get(1).name);
        assertEquals("200", receipt.marks.get(1).series);
        assertEquals("777", receipt.marks.get(1).number);
        // Only one product results, although the tail of the block after the first product's КПП
        // begins another name with a strength.
        assertEquals(1, receipt.products.size());
        assertEquals("Водка Люкс ", receipt.products.get(0).name);
        // The volume keeps its comma decimal exactly as written on the page.
        assertEquals("0,5", receipt.products.get(0).volume);
        assertEquals("ООО Завод ", receipt.products.get(0).producer);
        assertEquals("2", receipt.products.get(0).kpp);
    }

    @Test
    public void alcoCodeIsTheBase36NumberOfTheMarksCharacters4To22() {
        // Both results are 19 digits long, zero-padded, and match the alcocodes ResultTest expects
        // on screen and in the shared text.
        assertEquals("0000000000012345678", ApiUtils.decodeAlcoCode(VODKA));
        assertEquals("0000000000087654321", ApiUtils.decodeAlcoCode(WINE));
    }
}

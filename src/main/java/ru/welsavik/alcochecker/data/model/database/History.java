/*
 * Maps one row of the "history" table through ActiveAndroid. Each row holds a scanned code, the
 * product name, the check result, two flags for the kind of code, and a text timestamp.
 */
package ru.welsavik.alcochecker.data.model.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Table(name = "history")
public class History extends Model {
    /**
     * Because of the IGNORE conflict action, saving a row whose barcode is already stored leaves
     * the table unchanged instead of failing; the timestamp column behaves the same way.
     */
    @Column(name = "barcode", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String barcode;
    @Column(name = "name")
    public String name;
    @Column(name = "result")
    public String result;
    @Column(name = "isqr")
    public boolean isQr;
    @Column(name = "isfsrar")
    public boolean isFsrar;
    @Column(name = "timestamp", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String timestamp;

    public History() {
    }

    /**
     * This form always sets isFsrar to false.
     */
    public History(String barcode, String name, boolean isQr, String result, String timestamp) {
        this.barcode = barcode;
        this.name = name;
        this.isQr = isQr;
        this.result = result;
        this.isFsrar = false;
        this.timestamp = timestamp;
    }

    public History(String barcode, String name, boolean isQr, boolean isFsrar, String result, String timestamp) {
        this.barcode = barcode;
        this.name = name;
        this.isQr = isQr;
        this.result = result;
        this.isFsrar = isFsrar;
        this.timestamp = timestamp;
    }

    /**
     * The timestamp a new row is written with, as the history list shows it.
     */
    public static String now() {
        // The day comes first, so these strings do not sort in time order as text. A new
        // SimpleDateFormat is built on each call.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}

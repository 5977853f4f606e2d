/*
 * Drives ResultActivity end to end through the scanToResult helper from AppTestBase. For each kind
 * of scan it checks the fragment placed in R.id.container, the text on screen, the rows written to
 * History, and the log lines recorded under the FirebaseAnalytics and Crashlytics tags. A single
 * PDF417 mark gives a BarResultFragment card, a QR receipt link gives a QrResultFragment, and a
 * DataMatrix plus PDF417 pair gives a ResultFragment. Failure is provoked by stopping the shared
 * server, by feeding codes the stub replies cannot answer, and by passing an unsupported format;
 * each is expected to finish the activity with a toast. One test fills History first and then
 * stops the server, showing that repeat scans are served from History.
 */
package ru.welsavik.alcochecker;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.welsavik.alcochecker.data.model.database.History;
import ru.welsavik.alcochecker.ui.activity.ResultActivity;
import ru.welsavik.alcochecker.ui.fragment.BarResultFragment;
import ru.welsavik.alcochecker.ui.fragment.QrResultFragment;
import ru.welsavik.alcochecker.ui.fragment.ResultFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultTest extends AppTestBase {

    /**
     * Returns whatever fragment currently fills the activity's R.id.container, which is how these
     * tests tell the three result layouts apart.
     */
    private static Fragment shown(ResultActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Whether one line of the tag's log holds all the texts, in its message or its exception's cause. */
    private static boolean logged(String tag, String... texts) {
        // Each log item is checked on its own, so texts split across two items never count as a
        // match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the throwable's cause is appended, not the throwable itself; a throwable whose
            // cause is null appends the text "null", and a missing throwable appends nothing.
            String line = item.msg + (item.throwable != null ? item.throwable.getCause() : "");
            boolean all = true;
            for (String text : texts) {
                // &= keeps looping over every text, but any single miss leaves all false; with no
                // texts given, the first log item of the tag already matches.
                all &= line.contains(text);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void productCardShowsTheProductItsProducerAndWritesHistory() throws Exception {
        // A single PDF417 mark is resolved against the stub server and opens the card layout.
        ResultActivity result = scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        assertTrue(shown(result) instanceof BarResultFragment);
        String screen = screen(result);
        // The expected text spans several consecutive lines, so reordering or inserting fields on
        // the card breaks this assertion even when every value is still present.
        assertTrue(screen.contains("Водка Пробная\n200\n0000000000012345678\n40\n0.5"));
        assertTrue(screen.contains("Общество с ограниченной ответственностью Пробный завод"));
        // The producer appears under its full legal form, while the importer card stays hidden for
        // this product.
        assertFalse(result.findViewById(R.id.card_importer).isShown());
        List<History> rows = historyRows();
        assertEquals(VODKA, rows.get(0).barcode);
        // A one-code card scan is stored under the raw mark text, with both isQr and isFsrar
        // false.
        assertFalse(rows.get(0).isQr || rows.get(0).isFsrar);
        // The view_item event carries the category, so a wrong category choice shows up here as
        // well as on screen.
        assertTrue(logged("FirebaseAnalytics", "view_item", "item_category=Водка"));
    }

    @Test
    public void productCardShowsEmptyForAnUnknownCodeAndWritesNoHistory() throws Exception {
        // UNKNOWN has no match on the server, so only the empty view shows, the product card stays
        // hidden and no History row is written.
        ResultActivity result = scanToResult(false, BarcodeFormat.PDF_417, UNKNOWN);
        assertTrue(result.findViewById(R.id.empty).isShown());
        assertFalse(result.findViewById(R.id.card_product).isShown());
        assertTrue(historyRows().isEmpty());
    }

    @Test
    public void receiptShowsShopReceiptProductsWithMarksAndItsCode() throws Exception {
        ResultActivity result = scanToResult(true, BarcodeFormat.QR_CODE, RECEIPT);
        assertTrue(shown(result) instanceof QrResultFragment);
        String screen = screen(result);
        // Shop name, address and date keep the trailing spaces that the page parser leaves, as
        // RulesTest shows for parseInfoPage; INN, KPP and the counters have none.
        assertTrue(screen.contains("ООО Магазин Проба \nг. Москва, ул. Магазинная, д. 10 \n7700000100\n770001100\n"
                + "16.12.2026 18:30 \n42\n7\n2\n"));
        assertTrue(screen.contains("Вино игристое Тестовое брют \nВино игристое Тестовое брют \n202\n87654321\n12\n0.75\n"
                + "ООО Импорт Проб \n7800000003\n780001001"));
        // The receipt image loads asynchronously, so the test polls until the ImageView has a
        // drawable.
        waitFor(() -> ((android.widget.ImageView) result.findViewById(R.id.image)).getDrawable() != null);
        History row = historyRows().get(0);
        assertTrue(row.isQr);
        // A receipt row is flagged isQr and named after a product taken from the receipt, trailing
        // space included.
        assertEquals("Водка Пробная ", row.name);
    }

    @Test
    public void anUnreadableReceiptPageShowsTheEmptyView() throws Exception {
        // An id the stub page cannot answer leaves the activity on the empty view, and the shop
        // card is not shown.
        ResultActivity result = scanToResult(true, BarcodeFormat.QR_CODE, "http://check.egais.ru?id=none");
        assertTrue(result.findViewById(R.id.empty).isShown());
        assertFalse(result.findViewById(R.id.card_shop).isShown());
    }

    @Test
    public void twoCodeCheckShowsTheProductWithDecodedAlcocodeAndGuessedType() throws Exception {
        ResultActivity result = scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, VODKA);
        // The DataMatrix plus PDF417 pair uses the plain ResultFragment, not the card or receipt
        // layout.
        assertTrue(shown(result) instanceof ResultFragment);
        // No type and no series in the reply: the type comes from the name, series and number from the DataMatrix.
        assertTrue(screen(result).contains("Водка Пробная\nВодка\n0000000000012345678\n100\n12345678\n40\n0.5\nООО Пробный завод"));
        // This reply needs no warning banner, in contrast with the WINE reply in the next test.
        assertFalse(result.findViewById(R.id.warning).isShown());
        History row = historyRows().get(0);
        assertTrue(row.isFsrar);
        // Two-code rows are flagged isFsrar and keyed by the DataMatrix text followed directly by
        // the PDF417 text, with no separator between them.
        assertEquals(MATRIX + VODKA, row.barcode);
    }

    @Test
    public void twoCodeCheckShowsTheRepliesWarningToCheckTheDataBelow() throws Exception {
        ResultActivity result = scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, WINE);
        // For the WINE reply the warning view is shown and carries the text asking the user to
        // check the data below.
        assertTrue(result.findViewById(R.id.warning).isShown());
        assertTrue(screen(result).contains("Сведения о марке неполные. Проверьте соответствие информации ниже."));
    }

    @Test
    public void productCategoryTakesTheFirstMatchingWord() throws Exception {
        scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, WINE);
        // The wine's name holds words that could fit more than one category; the logged
        // item_category shows which single category is picked.
        assertTrue(logged("FirebaseAnalytics", "view_item", "item_category=Игристые / Шампанское"));
    }

    @Test
    public void twoCodeCheckClosesWithAToastOnAnUnsuccessfulReply() throws Exception {
        // UNKNOWN makes the stub reply unsuccessful, so the activity finishes instead of showing a
        // layout.
        ResultActivity result = scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, UNKNOWN);
        assertTrue(result.isFinishing());
        assertEquals("Произошла ошибка. Попробуйте повторить попытку!", ShadowToast.getTextOfLatestToast());
        // The raw reply body is logged to Crashlytics, so this match depends on the exact JSON
        // text, spacing included.
        assertTrue(logged("Crashlytics", "{\"success\": false}"));
    }

    @Test
    public void resultClosesOnTransportFailureAndOnAnUnknownFormat() throws Exception {
        // Stopping the shared stub server makes the request fail at transport level, which shows a
        // different toast from the generic error.
        server.stop(0);
        ResultActivity result = scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        assertTrue(result.isFinishing());
        assertEquals("Произошла ошибка загрузки данных. Попробуйте повторить попытку!", ShadowToast.getTextOfLatestToast());

        // CODE_128 is a format the result screen does not handle, so the activity built straight
        // from the intent finishes during setup with the generic error toast.
        Intent code128 = ResultActivity.createBarcodeIntent(RuntimeEnvironment.getApplication(), "12345", BarcodeFormat.CODE_128);
        assertTrue(Robolectric.buildActivity(ResultActivity.class, code128).setup().get().isFinishing());
        assertEquals("Произошла ошибка. Попробуйте повторить попытку!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCodeSeenBeforeIsShownFromHistoryWithoutNetwork() throws Exception {
        // Both scans run while the server is still up, and each leaves its History row.
        scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, WINE);
        Thread.sleep(1100); // rows of the same second share a timestamp, which History keeps unique
        scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        // From here on the server is down, so the next two scans can only succeed from the rows
        // stored above.
        server.stop(0);

        ResultActivity twoCode = scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, WINE);
        // Results served from History still open in the same layouts as online results:
        // ResultFragment for the pair, BarResultFragment for the card.
        assertTrue(shown(twoCode) instanceof ResultFragment);
        assertTrue(screen(twoCode).contains("Вино игристое Тестовое брют"));
        ResultActivity card = scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        assertTrue(shown(card) instanceof BarResultFragment);
        assertTrue(screen(card).contains("Пробный завод"));
    }

    @Test
    public void shareSendsTheResultTextThroughTheChooser() throws Exception {
        ResultActivity card = scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        // Selecting the share item starts a chooser rather than a SEND intent directly.
        card.onMenuItemSelected(0, new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT; its text joins product, producer
        // and alcocode in a fixed wording.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Продукт: Водка Пробная, Производства: "
                + "Общество с ограниченной ответственностью Пробный завод, Алкокод: 0000000000012345678"));

        ResultActivity twoCode = scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, WINE);
        twoCode.onMenuItemSelected(0, new RoboMenuItem(R.id.action_share));
        send = shadowOf(twoCode).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // For the two-code result, the shared alcocode equals ApiUtils.decodeAlcoCode(WINE) as
        // checked in RulesTest, and a subject is set as well.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Алкокод: 0000000000087654321"));
        assertNotNull(send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}

/*
 * End-to-end checks of the marks block on the result screen and of the reviews list, run against
 * the stub server. They cover saving a review, showing another device's vote, retrying a failed
 * load once, and closing the reviews screen when its load fails.
 */
package ru.welsavik.alcochecker;

import android.app.Dialog;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;
import ru.welsavik.alcochecker.ui.activity.ResultActivity;
import ru.welsavik.alcochecker.ui.activity.ReviewsActivity;
import ru.welsavik.alcochecker.util.ApiUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MarksTest extends AppTestBase {

    @Test
    public void aSavedReviewReloadsTheMarksAndAppearsInTheReviewsList() throws Exception {
        // The stub starts with no votes for this product, so the empty-marks text shows and the
        // reviews card is hidden.
        ResultActivity card = scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        waitFor(() -> screen(card).contains("нет оценок"));
        assertFalse(card.findViewById(R.id.card_show_reviews).isShown());

        card.findViewById(R.id.ll_card_user_mark_container).performClick();
        idle();
        // Tapping the user's mark row opens the dialog prefilled from the record, so its rating
        // starts at 0.
        Dialog dialog = ShadowDialog.getLatestDialog();
        MaterialRatingBar rating = dialog.findViewById(R.id.rb_review);
        assertEquals(0f, rating.getRating(), 0f);
        rating.setRating(4);
        ((EditText) dialog.findViewById(R.id.et_review)).setText("Мягкая");
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        // Save goes through the real request. One vote of 4 gives an average of 4.0 with a total
        // of 1, and the dialog closes only after success.
        waitFor(() -> screen(card).contains("4.0\n(общее число голосов: 1)"));
        assertFalse(dialog.isShowing());
        assertTrue(screen(card).contains("Показать отзывы\nВаша оценка\nМягкая"));

        card.findViewById(R.id.ll_card_user_mark_container).performClick();
        idle();
        // The reopened dialog is prefilled with 4, showing that the saved mark was written into
        // the record.
        assertEquals(4f, ((MaterialRatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rb_review)).getRating(), 0f);

        card.findViewById(R.id.btn_show_reviews).performClick();
        ReviewsActivity reviews = next(card);
        waitFor(() -> screen(reviews).contains("Мягкая\n4.0"));
    }

    @Test
    public void anotherDevicesVoteShowsItsAverageOnTheTwoCodeResult() throws Exception {
        ResultActivity first = scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, WINE);
        waitFor(() -> screen(first).contains("нет оценок"));

        // Votes directly on the stub as device "other" for product 1, signed the same way the
        // dialog signs its reviews.
        HttpURLConnection vote = (HttpURLConnection) new URL(System.getProperty("alcochecker.server")
                + "/v1.1/product/vote?banana=" + ApiUtils.sign("other", 1)).openConnection();
        vote.setRequestMethod("PUT");
        vote.setDoOutput(true);
        try (OutputStream out = vote.getOutputStream()) {
            out.write("{\"did\":\"other\",\"pid\":1,\"um\":5.0,\"ut\":\"\"}".getBytes(StandardCharsets.UTF_8));
        }
        // The stub must accept the vote, or the next check cannot pass.
        assertEquals(200, vote.getResponseCode());

        // A second scan loads the marks again, now with the other device's single vote of 5.
        ResultActivity again = scanToResult(true, BarcodeFormat.DATA_MATRIX, MATRIX, BarcodeFormat.PDF_417, WINE);
        waitFor(() -> screen(again).contains("5.0\n(общее число голосов: 1)"));
        assertFalse(again.findViewById(R.id.card_show_reviews).isShown());
    }

    @Test
    public void aFailedMarksLoadOffersOneRetry() throws Exception {
        scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        // The port is kept so the server can return on the address the app already uses.
        int port = server.getAddress().getPort();
        server.stop(0);
        // With the server down, the marks load fails and the retry label appears.
        ResultActivity card = scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        waitFor(() -> screen(card).contains("ПОВТОР"));

        server = StubServer.start(port, Paths.get("stubs/server/data.txt"));
        // The label's click listener is removed as soon as it is tapped, before any reply arrives,
        // so a second tap cannot start another load.
        card.findViewById(R.id.tv_total_mark_empty).performClick();
        assertFalse(card.findViewById(R.id.tv_total_mark_empty).hasOnClickListeners());
        waitFor(() -> screen(card).contains("нет оценок"));
    }

    @Test
    public void aFailedReviewsLoadClosesWithItsToast() throws Exception {
        // Stopped before the screen opens, so its very first load fails.
        server.stop(0);
        ReviewsActivity reviews = Robolectric.buildActivity(ReviewsActivity.class,
                ReviewsActivity.newIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
        // The screen finishes itself after the failed load, leaving the toast checked below.
        waitFor(reviews::isFinishing);
        assertEquals("Не удалось загрузить список отзывов! Попробуйте повторить попытку позже",
                ShadowToast.getTextOfLatestToast());
    }
}

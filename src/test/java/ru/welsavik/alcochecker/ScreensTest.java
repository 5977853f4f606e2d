/*
 * Checks MainActivity's drawer screens and the behaviour behind each one. It covers navigation
 * between scanner, history, settings, feedback and support, the History list with its limit,
 * reopening and deletion, and each settings choice with its effect on the scanner and result
 * screens. It also covers the feedback form's checks and storage, and the support link. The
 * helpers open a drawer item or click a view and then call idle() so that posted work finishes
 * before assertions. History rows are seeded directly with save(), and feedback writes are
 * observed as log lines under the FirebaseDatabase tag.
 */
package ru.welsavik.alcochecker;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import ru.welsavik.alcochecker.data.model.database.History;
import ru.welsavik.alcochecker.ui.activity.MainActivity;
import ru.welsavik.alcochecker.ui.activity.ResultActivity;
import ru.welsavik.alcochecker.ui.fragment.FeedbackFragment;
import ru.welsavik.alcochecker.ui.fragment.HistoryFragment;
import ru.welsavik.alcochecker.ui.fragment.ScannerFragment;
import ru.welsavik.alcochecker.ui.fragment.SettingsFragment;
import ru.welsavik.alcochecker.ui.fragment.SuccessFragment;
import ru.welsavik.alcochecker.ui.fragment.SupportFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {

    /**
     * Fires a drawer menu item as if it had been selected, lets the fragment transaction run, and
     * returns what now fills R.id.container.
     */
    private static Fragment open(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * Dialogs here are support AlertDialogs, so the latest dialog is cast to that type to reach
     * its buttons and list.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Timestamps are passed explicitly, so rows added within one second still get distinct values.
     */
    private static void addHistory(String barcode, String name, String timestamp) {
        new History(barcode, name, false, "Наименование: " + name, timestamp).save();
    }

    @Test
    public void mainScreenHasItsToolbarTheScannerFirstAndADrawerToEveryScreen() throws Exception {
        MainActivity main = launchMain();
        assertEquals("Сканер", main.getSupportActionBar().getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScannerFragment);
        // Each drawer item puts its own fragment in the container, and the toolbar title follows
        // the screen.
        assertTrue(open(main, R.id.nav_history) instanceof HistoryFragment);
        assertEquals("История", main.getSupportActionBar().getTitle());
        assertTrue(open(main, R.id.nav_settings) instanceof SettingsFragment);
        assertTrue(open(main, R.id.nav_feedback) instanceof FeedbackFragment);
        assertTrue(open(main, R.id.nav_support) instanceof SupportFragment);
        assertTrue(open(main, R.id.nav_scanner) instanceof ScannerFragment);
    }

    @Test
    public void historyListsNewestFirstUpToTheChosenCountAndReopensATap() throws Exception {
        MainActivity main = launchMain();
        // With no rows stored, the history screen shows its empty view.
        assertTrue(open(main, R.id.nav_history).getView().findViewById(R.id.empty).isShown());

        addHistory(VODKA, "Первая", "01.12.2026 10:00:00");
        addHistory(WINE, "Вторая", "02.12.2026 10:00:00");
        addHistory(UNKNOWN, "Третья", "03.12.2026 10:00:00");
        // With three rows and a limit of 2, only the two newest by timestamp are listed, newest
        // first, so the 01.12 row "Первая" drops out.
        settings().setHistoryCount(2);
        open(main, R.id.nav_history);
        assertFalse(main.findViewById(R.id.empty).isShown());
        // The first row's texts run straight into the second row's name, which shows the order of
        // the list.
        assertTrue(screen(main).contains("Третья\n03.12.2026 10:00:00\n\u0410\u041c\nВторая\n"));
        assertFalse(screen(main).contains("Первая"));

        RecyclerView list = main.findViewById(R.id.list);
        // Position 1 is the second newest, WINE's row, and tapping its card reopens that barcode
        // in ResultActivity.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WINE, intent.getStringExtra("extra_barcode_text"));
    }

    @Test
    public void historyDeletesALongPressedRowAfterConfirmation() throws Exception {
        addHistory(VODKA, "Первая", "01.12.2026 10:00:00");
        addHistory(WINE, "Вторая", "02.12.2026 10:00:00");
        MainActivity main = launchMain();
        open(main, R.id.nav_history);
        RecyclerView list = main.findViewById(R.id.list);
        // Position 0 is the newest row, WINE's, so confirming the delete leaves only VODKA in
        // History and on screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performLongClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, historyRows().size());
        assertEquals(VODKA, historyRows().get(0).barcode);
        assertFalse(screen(main).contains("Вторая"));
    }

    @Test
    public void settingsStoreEachChoiceAndTheScreensFollowThem() throws Exception {
        MainActivity main = launchMain();
        open(main, R.id.nav_settings);
        CheckBox autoFocus = main.findViewById(R.id.cb_auto_focus);
        assertFalse(autoFocus.isChecked());
        // Tapping the row checks the box, yet the stored isAutoFocusOn becomes false: a checked
        // box here means auto focus off.
        tap(main, R.id.auto_focus);
        assertTrue(autoFocus.isChecked());
        assertFalse(settings().isAutoFocusOn());
        open(main, R.id.nav_scanner);
        CameraSettings camera = ((DecoratedBarcodeView) main.findViewById(R.id.zxing_barcode_scanner))
                .getBarcodeView().getCameraSettings();
        // Once back on the scanner, the camera uses continuous focus instead of auto focus.
        assertFalse(camera.isAutoFocusEnabled());
        assertTrue(camera.isContinuousFocusEnabled());
        open(main, R.id.nav_settings);
        tap(main, R.id.sound_on);
        tap(main, R.id.vibration_on);
        assertTrue(settings().isSoundOn() && settings().isVibrationOn());

        // The two database boxes act as a pair: checking one clears the other, and isInfoDb
        // follows the FSRAR box, true by default.
        assertTrue(((CheckBox) main.findViewById(R.id.cb_fsrar_db)).isChecked());
        tap(main, R.id.alcochecker_db);
        assertTrue(((CheckBox) main.findViewById(R.id.cb_alcochecker_db)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.cb_fsrar_db)).isChecked());
        assertFalse(settings().isInfoDb());
        tap(main, R.id.fsrar_db);
        assertFalse(((CheckBox) main.findViewById(R.id.cb_alcochecker_db)).isChecked());
        assertTrue(settings().isInfoDb());

        tap(main, R.id.count_of_items);
        // The item at index 3 in the count dialog stores 100 and rewrites the row's label to
        // match.
        shadowOf(dialog().getListView()).performItemClick(3);
        idle();
        assertEquals(100, settings().getHistoryCount());
        assertEquals("Показывать последние 100 записей", ((TextView) main.findViewById(R.id.count_of_items)).getText());

        addHistory(VODKA, "Первая", "01.12.2026 10:00:00");
        // Clearing history needs the confirmation dialog's positive button before any rows are
        // removed.
        tap(main, R.id.clear_history);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(historyRows().isEmpty());
    }

    @Test
    public void bigVersionShowsTheResultInLargerText() throws Exception {
        float normal = ((TextView) scanToResult(false, BarcodeFormat.PDF_417, VODKA).findViewById(R.id.tv_name)).getTextSize();
        settings().setBigVersion(true);
        // The same scan, made again after setBigVersion(true), must give a larger text size for
        // the product name.
        float big = ((TextView) scanToResult(false, BarcodeFormat.PDF_417, VODKA).findViewById(R.id.tv_name)).getTextSize();
        assertTrue(big > normal);
    }

    @Test
    public void feedbackChecksTheFormThenStoresItAndThanks() throws Exception {
        MainActivity main = launchMain();
        open(main, R.id.nav_feedback);
        EditText email = main.findViewById(R.id.et_email);
        EditText message = main.findViewById(R.id.et_text);
        RoboMenuItem send = new RoboMenuItem(R.id.action_send);

        // Each send reports one problem at a time: a missing email comes first, then a bad email
        // format, which is reported even while the message is also empty, then an empty message.
        message.setText("Спасибо");
        main.onMenuItemSelected(0, send);
        assertEquals(main.getString(R.string.no_email), ShadowToast.getTextOfLatestToast());
        email.setText("ivan.mail.ru");
        message.setText("");
        main.onMenuItemSelected(0, send);
        assertEquals(main.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
        email.setText("ivan_2@mail.ru");
        main.onMenuItemSelected(0, send);
        assertEquals(main.getString(R.string.no_message), ShadowToast.getTextOfLatestToast());

        message.setText("Спасибо");
        // A valid form replaces the feedback screen with SuccessFragment.
        main.onMenuItemSelected(0, send);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SuccessFragment);
        open(main, R.id.nav_feedback);
        ((EditText) main.findViewById(R.id.et_email)).setText("ivan_2@mail.ru");
        ((EditText) main.findViewById(R.id.et_text)).setText("Ещё раз");
        main.onMenuItemSelected(0, send);
        idle();
        // The same sender's second message is kept beside the first, under its own key.
        Set<String> stored = new HashSet<>();
        // Stored writes appear as log lines of the form "path = value"; the part before " = " is
        // the key, so two distinct keys show that the second message did not overwrite the first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseDatabase")) {
            // Only writes under "feedback/ivan /" that carry this login and one of the two texts
            // are counted.
            if (item.msg.startsWith("set feedback/ivan /") && item.msg.contains("login=ivan_2@mail.ru")
                    && (item.msg.contains("password=Спасибо") || item.msg.contains("password=Ещё раз"))) {
                stored.add(item.msg.substring(0, item.msg.indexOf(" = ")));
            }
        }
        assertEquals(2, stored.size());
    }

    @Test
    public void feedbackStoredAfterTheUserLeftTheFormStopsNothing() throws Exception {
        MainActivity main = launchMain();
        open(main, R.id.nav_feedback);
        ((EditText) main.findViewById(R.id.et_email)).setText("ivan@mail.ru");
        ((EditText) main.findViewById(R.id.et_text)).setText("Спасибо");
        // The user switches to support right after sending, before the write has been idled
        // through.
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.action_send));
        assertTrue(open(main, R.id.nav_support) instanceof SupportFragment);
        // Leaving the form must not be blocked, and the latest dialog is no longer showing
        // afterwards.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void feedbackThatCannotBeStoredShowsItsToast() throws Exception {
        // With these flags and the fake email stored beforehand, the send fails: the
        // failed_sending toast appears and the form stays in the container.
        settings().setFsrar2Registered(true);
        settings().setProfileDotMigrated(true);
        settings().setFakeEmail("ivan.petrov@mail.ru");
        MainActivity main = launchMain();
        open(main, R.id.nav_feedback);
        ((EditText) main.findViewById(R.id.et_email)).setText("ivan@mail.ru");
        ((EditText) main.findViewById(R.id.et_text)).setText("Спасибо");
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.action_send));
        idle();
        assertEquals(main.getString(R.string.failed_sending), ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeedbackFragment);
    }

    @Test
    public void supportButtonOpensTheSupportPage() throws Exception {
        MainActivity main = launchMain();
        open(main, R.id.nav_support);
        tap(main, R.id.btn_support);
        // The support button opens a VIEW intent that carries a data URI.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNotNull(intent.getData());
    }
}

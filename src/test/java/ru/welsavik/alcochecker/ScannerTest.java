/*
 * Exercises MainActivity's scanner through the scan helper from AppTestBase. After each scan it
 * reads the next started activity to see whether the scan was handed on to ResultActivity, with
 * its text in "extra_barcode_text", or in "extra_dm_code" and "extra_pdf_code" for a pair. In
 * one-code mode a mark or receipt opens at once and other codes leave a hint on screen; in
 * two-code mode a PDF417 mark and a DataMatrix are paired in either order before the result opens.
 * It also covers beep and vibration, refusing scans while a connectivity broadcast reports no
 * network, the flash menu items, and the dialog shown when camera permission is denied.
 */
package ru.welsavik.alcochecker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.Menu;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.welsavik.alcochecker.ui.activity.MainActivity;
import ru.welsavik.alcochecker.ui.activity.ResultActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends AppTestBase {

    /**
     * Pops the next activity start Robolectric recorded, or null when there is none; each call
     * consumes one start, so a null after hint scans means those scans started nothing.
     */
    private static Intent started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void oneCodeModeOpensMarksAndReceiptsAndHintsTheRest() throws Exception {
        // With the info database setting off, the scanner runs in one-code mode; the other tests
        // leave this setting at its default.
        settings().setInfoDb(false);
        MainActivity main = launchMain();

        scan(main, BarcodeFormat.PDF_417, VODKA);
        Intent intent = started(main);
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(VODKA, intent.getStringExtra("extra_barcode_text"));

        // A receipt link in upper case is still accepted and passed on exactly as scanned, without
        // being normalised.
        scan(main, BarcodeFormat.QR_CODE, RECEIPT.toUpperCase());
        assertEquals(RECEIPT.toUpperCase(), started(main).getStringExtra("extra_barcode_text"));

        // In this mode a lone DataMatrix only asks for the neighbouring code, and an EAN-13 is
        // refused with a hint about which codes are needed.
        scan(main, BarcodeFormat.DATA_MATRIX, MATRIX);
        assertTrue(screen(main).contains("Наведите фокус на соседний!"));
        scan(main, BarcodeFormat.EAN_13, "4600000000008");
        assertTrue(screen(main).contains("Нужен штрих-код чека или акцизной марки!"));
        assertNull(started(main));
    }

    @Test
    public void soundAndVibrationOnBeepAndVibrateOnTheWayToTheResult() throws Exception {
        // A one-element array lets the lambda hand out the shadow of the MediaPlayer the scanner
        // creates for its beep.
        ShadowMediaPlayer[] beep = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beep[0] = shadow);
        settings().setSoundOn(true);
        settings().setVibrationOn(true);
        ResultActivity result = scanToResult(false, BarcodeFormat.PDF_417, VODKA);
        assertTrue(screen(result).contains("Водка Пробная"));
        // By the time the result screen shows, the beep player has been started and the vibrator
        // is vibrating.
        assertEquals(ShadowMediaPlayer.State.STARTED, beep[0].getState());
        assertTrue(shadowOf((Vibrator) result.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void twoCodeModeWaitsForTheOtherCodeInEitherOrder() throws Exception {
        MainActivity main = launchMain();

        // A PDF417 alone is held, and the hint names the smaller code as the one still missing; no
        // activity starts yet.
        scan(main, BarcodeFormat.PDF_417, WINE);
        assertTrue(screen(main).contains("(меньший)"));
        assertNull(started(main));
        // The DataMatrix completes the pair, and both texts travel in their own extras.
        scan(main, BarcodeFormat.DATA_MATRIX, MATRIX);
        Intent intent = started(main);
        assertEquals(MATRIX, intent.getStringExtra("extra_dm_code"));
        assertEquals(WINE, intent.getStringExtra("extra_pdf_code"));

        // A fresh MainActivity starts with nothing held, so the reverse order is tested from a
        // clean state; this time the hint asks for the larger code.
        main = launchMain();
        scan(main, BarcodeFormat.DATA_MATRIX, MATRIX);
        assertTrue(screen(main).contains("(больший)"));
        scan(main, BarcodeFormat.PDF_417, WINE);
        assertEquals(WINE, started(main).getStringExtra("extra_pdf_code"));
    }

    @Test
    public void twoCodeModeOpensReceiptsAndHintsShopReceipts() throws Exception {
        MainActivity main = launchMain();
        // A shop receipt's fiscal query string is recognised and refused with a hint, while the
        // receipt link that follows opens normally.
        scan(main, BarcodeFormat.QR_CODE, "t=20261216T1830&s=100.00&fn=9999078900000001&i=1&fp=12345&n=1");
        assertTrue(screen(main).contains("Это продуктовый чек!"));
        assertNull(started(main));
        scan(main, BarcodeFormat.QR_CODE, RECEIPT);
        assertEquals(RECEIPT, started(main).getStringExtra("extra_barcode_text"));
    }

    @Test
    public void scansAreRefusedOfflineAndAcceptedWhenTheNetworkReturns() throws Exception {
        MainActivity main = launchMain();
        // EXTRA_NO_CONNECTIVITY set to true reports the network as lost; idle() lets the receiver
        // run before the scan is made.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        scan(main, BarcodeFormat.QR_CODE, RECEIPT);
        assertTrue(screen(main).contains("необходимо включить интернет!"));
        assertNull(started(main));

        // A connectivity broadcast without that extra counts as connected again, so the same
        // receipt scan now goes through.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        scan(main, BarcodeFormat.QR_CODE, RECEIPT);
        assertEquals(RECEIPT, started(main).getStringExtra("extra_barcode_text"));
    }

    @Test
    public void flashItemTogglesTheTorchAndIsHiddenWithoutAFlash() throws Exception {
        MainActivity main = launchMain();
        // The same Menu object is checked again after invalidateOptionsMenu, so visibility changes
        // show on these very items.
        Menu menu = shadowOf(main).getOptionsMenu();
        // Without the camera flash feature, both flash items stay hidden.
        assertFalse(menu.findItem(R.id.action_flash_on).isVisible());
        assertFalse(menu.findItem(R.id.action_flash_off).isVisible());

        // Declaring the flash feature and rebuilding the menu shows flash-on; selecting it swaps
        // the visible item to flash-off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        main.invalidateOptionsMenu();
        idle();
        assertTrue(menu.findItem(R.id.action_flash_on).isVisible());
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.action_flash_on));
        idle();
        assertTrue(menu.findItem(R.id.action_flash_off).isVisible());
        assertFalse(menu.findItem(R.id.action_flash_on).isVisible());
    }

    @Test
    public void aDeniedCameraShowsTheDialogWhoseOkClosesTheApp() throws Exception {
        // Camera permission is denied before launch, so MainActivity requests it as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = launchMain();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered straight to the permission callback, which shows the
        // no_camera_permission dialog.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_camera_permission), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button finishes MainActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }
}

/*
 * Scans codes with the ZXing embedded view and routes each decoded result. Preferences set sound,
 * vibration and focus mode, and choose one of two continuous callbacks. Single mode accepts a
 * receipt QR with a fixed prefix, or a PDF417, and opens the result at once. Combined mode
 * collects a DataMatrix and a PDF417 in either order and opens a combined result once both are
 * held. Both paths need a network connection, report problems through one reused snackbar posted
 * via the handler, and the menu toggles a torch whose state survives recreation.
 */
package ru.welsavik.alcochecker.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.broadcast.NetworkMonitor;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.ui.activity.ResultActivity;

/**
 * This fragment is responsible for scanning codes.
 * * * * * * * * * *
 * Этот фрагмент отвечает за сканирование кодов.
 */
public class ScannerFragment extends Fragment {

    private AppPreferences settings;
    private BeepManager beepManager;
    private DecoratedBarcodeView barcodeView;
    /**
     * Decides which torch menu item is visible; saved under "args_flash" in onSaveInstanceState
     * and restored in onActivityCreated.
     */
    private boolean flashOn;
    /**
     * Created in onCreateView; every snackbar update from the scan callbacks and the torch error
     * is posted through it.
     */
    private Handler handler;
    /**
     * A single snackbar anchored to the scanner view; each message replaces its text before it is
     * shown.
     */
    private Snackbar snackbar;


    // Используются только в комбинированном режиме (DataMatrix + PDF417)
    // Only used in the combined mode (DataMatrix + PDF417)
    private String dataMatrixCode;
    /**
     * Both are cleared on every resume, so a stored half of a pair is dropped after leaving the
     * screen.
     */
    private String pdfCode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            flashOn = savedInstanceState.getBoolean("args_flash", false);
        } else {
            flashOn = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Assumes an AppCompatActivity host that has a support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.scanner));

        View view = inflater.inflate(R.layout.fragment_scanner, container, false);
        barcodeView = (DecoratedBarcodeView) view.findViewById(R.id.zxing_barcode_scanner);
        handler = new Handler();
        snackbar = Snackbar.make(barcodeView, "", Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.WHITE);
        TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // Fixed ARGB colour with full alpha for the message text on the white background.
        snackbarText.setTextColor(0xFF3E4E62);
        snackbarText.setTypeface(Typeface.DEFAULT_BOLD);
        settings = AppPreferences.getInstance(getContext());


        beepManager = new BeepManager(getActivity());
        beepManager.setBeepEnabled(settings.isSoundOn());
        beepManager.setVibrateEnabled(settings.isVibrationOn());
        // The callback is chosen once per view creation, so a changed preference applies the next
        // time the view is built.
        barcodeView.decodeContinuous(settings.isInfoDb() ? combinedScanCallback : singleScanCallback);
        // Auto focus and continuous focus are set as opposites, so exactly one of them is on.
        barcodeView.getBarcodeView().getCameraSettings().setAutoFocusEnabled(settings.isAutoFocusOn());
        barcodeView.getBarcodeView().getCameraSettings().setContinuousFocusEnabled(!settings.isAutoFocusOn());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Only called when the camera permission is not yet granted.
            requestCameraPermission();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scanner, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Without a flash unit both torch items are hidden; otherwise only the item that switches
        // to the other state is shown, e.g. flashOn false shows the "on" item.
        if (!hasFlash()) {
            menu.findItem(R.id.action_flash_on).setVisible(false);
            menu.findItem(R.id.action_flash_off).setVisible(false);
        } else {
            menu.findItem(R.id.action_flash_on).setVisible(!flashOn);
            menu.findItem(R.id.action_flash_off).setVisible(flashOn);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both items share one branch, so each press flips the state whatever item was tapped.
        switch (item.getItemId()) {
            case R.id.action_flash_on:
            case R.id.action_flash_off:
                try {
                    // The flag is flipped before the camera call; a throw flips it back, and the
                    // menu is not refreshed.
                    flashOn = !flashOn;

                    if (flashOn) {
                        barcodeView.setTorchOn();
                    } else {
                        barcodeView.setTorchOff();
                    }
                    // Rebuilding the menu runs onPrepareOptionsMenu, which swaps the visible torch
                    // item.
                    getActivity().invalidateOptionsMenu();
                } catch (RuntimeException e) {
                    flashOn = !flashOn;
                    // Переключение освещения может выбросить исключение, показываем подсказку.
                    // Toggling the torch may throw; show a hint instead.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Tells the user the light could not be turned on and to try again.
                            snackbar.setText("Ошибка включения " +
                                    "освещения. Повторите попытку " +
                                    "еще раз")
                                    .show();
                        }
                    });
                }
                // The torch items are consumed here; other items go to the base class.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("args_flash", flashOn);
    }


    private void requestCameraPermission() {

        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // When no rationale is needed the permission is requested at once; otherwise an indefinite
        // snackbar asks first and its OK button makes the request. Request code 0 is the one
        // onRequestPermissionsResult handles.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                permissions[0])) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 0);
            return;
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button may be pressed after the fragment has left its activity, so the
                // request is skipped when there is no activity.
                if (getActivity() != null) {
                    ActivityCompat.requestPermissions(getActivity(), permissions, 0);
                }
            }
        };
        Snackbar.make(barcodeView, R.string.need_camera,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes go to the base class unchanged.
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A grant needs no further action; an empty result array, which comes from an interrupted
        // request, falls through to the dialog.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Without the camera permission, the dialog's OK button closes the host activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera preview and drops any half-collected pair.
        barcodeView.resume();
        dataMatrixCode = null;
        pdfCode = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera while the fragment is not in the foreground.
        barcodeView.pause();
    }

    /**
     * Single mode: opens a receipt QR or a PDF417 right away and answers every other format with a
     * hint.
     */
    private BarcodeCallback singleScanCallback
            = new BarcodeCallback() {


        @Override
        public void barcodeResult(BarcodeResult barcodeResult) {

            // A DataMatrix on its own is rejected, and the user is told to aim at the neighbouring
            // code.
            if (barcodeResult.getBarcodeFormat() == BarcodeFormat.DATA_MATRIX) {


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        snackbar.setText("Это не тот штрих-код. " +
                                "Наведите фокус на соседний!")
                                .show();
                    }
                });
            } else if ((barcodeResult.getBarcodeFormat() == BarcodeFormat.QR_CODE
                    && barcodeResult.getText().toLowerCase().startsWith("http://check.egais.ru"))
                    || barcodeResult.getBarcodeFormat() == BarcodeFormat.PDF_417) {


                // Reached for a QR whose lower-cased text starts with the fixed prefix, so the
                // check ignores letter case, or for any PDF417.
                openBarcodeResult(barcodeResult);
            } else {

                // Any other format gets a hint that a receipt code or an excise stamp code is
                // needed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        snackbar.setText("Это не тот штрих-код. " +
                                "Нужен штрих-код чека или акцизной марки!")
                                .show();
                    }
                });
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };


    /**
     * Combined mode: pairs the two codes of one stamp and also accepts a receipt QR.
     */
    private BarcodeCallback combinedScanCallback
            = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult barcodeResult) {

            if (barcodeResult.getBarcodeFormat() == BarcodeFormat.DATA_MATRIX) {
                // Each scan overwrites the stored code of its format, and whichever code comes
                // second triggers opening. For example, a PDF417 first stores pdfCode and asks for
                // the smaller code; a later DataMatrix finds pdfCode non-empty and opens the pair.
                dataMatrixCode = barcodeResult.getText();
                if (!TextUtils.isEmpty(pdfCode)) {
                    openCombinedResult(dataMatrixCode, pdfCode);
                } else {
                    // Asks the user to aim at the larger code of the stamp.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            snackbar.setText("Отлично! Теперь " +
                                    "наведите сканер на другой " +
                                    "(больший) штрих-код акцизной марки!")
                                    .show();
                        }
                    });
                }
            } else if (barcodeResult.getBarcodeFormat() == BarcodeFormat.PDF_417) {
                // Same pairing as above with the roles swapped; the prompt asks for the smaller
                // code.
                pdfCode = barcodeResult.getText();
                if (!TextUtils.isEmpty(dataMatrixCode)) {
                    openCombinedResult(dataMatrixCode, pdfCode);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            snackbar.setText("Отлично! Теперь " +
                                    "наведите сканер на другой " +
                                    "(меньший) штрих-код акцизной марки!")
                                    .show();
                        }
                    });
                }
            } else if (barcodeResult.getBarcodeFormat() == BarcodeFormat.QR_CODE) {

                // A receipt QR is opened the same way as in single mode.
                if (barcodeResult.getText().toLowerCase().startsWith("http://check.egais.ru")) {
                    openBarcodeResult(barcodeResult);
                } else if (barcodeResult.getText().contains("t=")
                        && barcodeResult.getText().contains("fn=")
                        && barcodeResult.getText().contains("fp=")) {

                    // A QR holding "t=", "fn=" and "fp=" is reported as a grocery receipt rather
                    // than the expected one; other QR texts and other formats get no response.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            snackbar.setText("Это продуктовый " +
                                    "чек! Вы сканируете продуктовый " +
                                    "чек, а не чек ЕГАИС!")
                                    .show();
                        }
                    });
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
    private boolean hasFlash() {
        // Reads the device feature flag, so the torch items follow the hardware rather than the
        // camera state.
        return getActivity().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    private void openBarcodeResult(BarcodeResult barcodeResult) {
        // The network check comes first: offline, nothing is logged, no beep plays and only the
        // snackbar asks the user to turn on the internet.
        if (NetworkMonitor.getInstance(getActivity()).isConnected()) {
            Crashlytics.log("Code : " + barcodeResult.getText());
            beepManager.playBeepSoundAndVibrate();
            // The result activity receives the decoded text and its format.
            getActivity().startActivity(ResultActivity
                    .createBarcodeIntent(getActivity(), barcodeResult
                            .getText(), barcodeResult.getBarcodeFormat()));
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    snackbar.setText("Для дальнейшей работы, " +
                            "необходимо включить интернет!")
                            .show();
                }
            });
        }
    }
    private void openCombinedResult(String dataMatrixCode, String pdfCode) {
        // Same network gate as openBarcodeResult; both stamp codes are logged and passed to the
        // result activity together.
        if (NetworkMonitor.getInstance(getActivity()).isConnected()) {
            Crashlytics.log("DMCode : " + dataMatrixCode);
            Crashlytics.log("PDFCode : " + pdfCode);
            beepManager.playBeepSoundAndVibrate();
            getActivity().startActivity(ResultActivity
                    .createFsrarIntent(getActivity(), dataMatrixCode, pdfCode));
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    snackbar.setText("Для дальнейшей работы, " +
                            "необходимо включить интернет!")
                            .show();
                }
            });
        }
    }
}

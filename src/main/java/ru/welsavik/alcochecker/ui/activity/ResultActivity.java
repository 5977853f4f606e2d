/*
 * Shows the result for one scanned code. The launching intent carries either a plain barcode (text
 * and format) or a pair of FSRAR codes, and onCreate turns it into a Scan that it hands to
 * loadResult. loadResult first looks for a cached History row keyed by the scan's code, and on a
 * hit it parses the stored text and adds a result fragment at once. On a miss it picks one of
 * three remote endpoints by format and FSRAR flag, then parses the reply in the async callback.
 * The progress dialog is shown at the start of loadResult and dismissed when a branch completes,
 * and failures show a toast and finish the activity. Viewed products are reported to Firebase
 * Analytics with a category derived from the name.
 */
package ru.welsavik.alcochecker.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.welsavik.alcochecker.R;
import ru.welsavik.alcochecker.api.ApiClient;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.data.model.barcode.Scan;
import ru.welsavik.alcochecker.data.model.database.History;
import ru.welsavik.alcochecker.data.model.product.Record;
import ru.welsavik.alcochecker.data.model.response.raw.RAWResponse;
import ru.welsavik.alcochecker.ui.fragment.BarResultFragment;
import ru.welsavik.alcochecker.ui.fragment.QrResultFragment;
import ru.welsavik.alcochecker.ui.fragment.ResultFragment;
import ru.welsavik.alcochecker.util.ScanParser;

public class ResultActivity extends AppCompatActivity {

    /**
     * Extra keys. onCreate tells the two launch modes apart by which of EXTRA_BARCODE_TEXT or
     * EXTRA_IS_FSRAR is present, so the two factory methods must keep writing distinct keys.
     */
    private static final String EXTRA_BARCODE_TEXT = "extra_barcode_text";
    private static final String EXTRA_BARCODE_FORMAT = "extra_barcode_format";

    private static final String EXTRA_DM_CODE = "extra_dm_code";
    private static final String EXTRA_PDF_CODE = "extra_pdf_code";
    private static final String EXTRA_IS_FSRAR = "extra_is_fsrar";

    private AppPreferences settings;

    private String barcodeText;
    private BarcodeFormat barcodeFormat;

    /**
     * Set only in FSRAR mode, while barcodeText is set only in the other mode.
     */
    private String dmCode;
    private String pdfCode;
    /**
     * Chooses the Scan constructor in onCreate and, for PDF_417 on a cache miss, whether the raw
     * endpoint or the alco endpoint is called.
     */
    private boolean isFsrar;

    /**
     * Built once in onCreate and shown at the start of loadResult, so it must exist before
     * loadResult runs.
     */
    private MaterialDialog progressDialog;
    private Scan request;

    /**
     * Intent for an ordinary scan. BarcodeFormat is an enum, so it travels as a Serializable extra
     * and onCreate reads it back with getSerializable.
     */
    public static Intent createBarcodeIntent(Context context, String barcodeText, BarcodeFormat barcodeFormat) {
        Intent intent = new Intent(context, ResultActivity.class);
        intent.putExtra(EXTRA_BARCODE_TEXT, barcodeText);
        intent.putExtra(EXTRA_BARCODE_FORMAT, barcodeFormat);
        return intent;
    }

    /**
     * Intent for an FSRAR scan. No format is stored, and onCreate fixes it to PDF_417 for this
     * mode.
     */
    public static Intent createFsrarIntent(Context context, String dmCode, String pdfCode) {
        Intent intent = new Intent(context, ResultActivity.class);
        intent.putExtra(EXTRA_DM_CODE, dmCode);
        intent.putExtra(EXTRA_PDF_CODE, pdfCode);
        // onCreate tests for this marker, so the two code extras alone would not select FSRAR
        // mode.
        intent.putExtra(EXTRA_IS_FSRAR, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = AppPreferences.getInstance(this);

        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.receiving)
                .progress(true, 0)
                .build();

        // Barcode text is checked first, so an intent carrying both key sets is treated as an
        // ordinary scan.
        if (getIntent().getExtras().containsKey(EXTRA_BARCODE_TEXT)) {
            isFsrar = false;
            barcodeText = getIntent().getExtras().getString(EXTRA_BARCODE_TEXT);
            barcodeFormat = (BarcodeFormat) getIntent().getExtras().getSerializable(EXTRA_BARCODE_FORMAT);
        } else if (getIntent().getExtras().containsKey(EXTRA_IS_FSRAR)) {
            isFsrar = true;
            dmCode = getIntent().getExtras().getString(EXTRA_DM_CODE);
            pdfCode = getIntent().getExtras().getString(EXTRA_PDF_CODE);
            // Fixed here because the FSRAR intent carries no format, and loadResult routes on
            // PDF_417.
            barcodeFormat = BarcodeFormat.PDF_417;
        } else {
            // Neither key is present, so the extras are logged to Crashlytics before the activity
            // finishes.
            Crashlytics.logException(new Exception("Failed OnCreate with ", new Throwable(getIntent().getExtras().toString())));
            finish();
            Toast.makeText(this, "Произошла ошибка. Попробуйте повторить попытку!", Toast.LENGTH_SHORT).show();
        }

        // The FSRAR constructor takes both codes, and the other takes only the text. Both receive
        // the format.
        if (isFsrar) {
            request = new Scan(dmCode, pdfCode, barcodeFormat);
        } else {
            request = new Scan(barcodeText, barcodeFormat);
        }

        loadResult(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadResult(Scan scan) {
        // Shown before the cache lookup so it also covers the network path.
        progressDialog.show();

        // Local cache lookup by the scan's code. A non-null row means the result was stored
        // before, and no request is made.
        History history = new Select().from(History.class).where("barcode = ?", scan.getCode()).executeSingle();
        if (history != null) {
            // For PDF_417, the stored row's own isFsrar flag, not this activity's, decides whether
            // history.result is parsed as RAW JSON or as a product card.
            if (scan.barcodeFormat == BarcodeFormat.PDF_417) {

                if (history.isFsrar) {

                    // The anonymous TypeToken subclass gives Gson the target type.
                    RAWResponse response = new Gson().fromJson(history.result, new TypeToken<RAWResponse>() {
                    }.getType());
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.container, ResultFragment.newInstance(response, scan, null))
                            .commitAllowingStateLoss();
                    // A RAW response keeps the producer as a plain string under result, while a
                    // product card's producer is an object, hence record.producer.name below.
                    logViewItem(response.result.name, response.result.producer, response.result.volume);

                } else {

                    Record record = ScanParser.parseProductCard(history.result);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.container, BarResultFragment.newInstance(record, scan))
                            .commitAllowingStateLoss();
                    logViewItem(record.name, record.producer.name, record.volume);

                }
            } else {

                // Every cached row that is not PDF_417 is parsed as an info page for the QR
                // fragment.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, QrResultFragment.newInstance(ScanParser.parseInfoPage(history.result), scan))
                        .commitAllowingStateLoss();

            }

            progressDialog.dismiss();
        } else {
            // Stays null for formats other than PDF_417 and QR_CODE, and then no request is sent.
            Call<ResponseBody> call = null;

            if (scan.barcodeFormat == BarcodeFormat.PDF_417) {
                if (isFsrar) {
                    // The raw endpoint gets the device id plus the scan's prefix and suffix as
                    // text/plain multipart parts.
                    call = ApiClient.getRawEndpoint().getData(
                            settings.getDeviceId(),
                            RequestBody.create(MediaType.parse("text/plain"), scan.prefix),
                            RequestBody.create(MediaType.parse("text/plain"), scan.suffix)
                    );
                } else {
                    call = ApiClient.getAlcoEndpoint().getData(scan.code);
                }
            } else if (scan.barcodeFormat == BarcodeFormat.QR_CODE) {
                // The code is lower-cased first, so the host prefix matches whatever its case. The
                // prefix is then cut off and HTML-escaped ampersands are restored, so a code
                // ending in "?a=1&amp;b=2" is sent as "?a=1&b=2".
                call = ApiClient.getQrEndpoint().getData(scan.code.toLowerCase()
                        .replace("http://check.egais.ru", "")
                        .replace("&amp;", "&"));
            } else {
                // Unsupported format, so there is nothing to request and the activity closes with
                // an error toast.
                progressDialog.dismiss();
                finish();
                Toast.makeText(this, "Произошла ошибка. Попробуйте повторить попытку!", Toast.LENGTH_SHORT).show();
            }

            if (call != null) {
                // On Android, Retrofit delivers this callback on the main thread, so fragments,
                // dialogs and toasts are touched directly.
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // For an unsuccessful HTTP status body() is null, so this throws and
                            // the outer catch handles it. The string is read once and reused,
                            // including as raw text for ResultFragment.
                            String responseString = response.body().string();

                            if (scan.barcodeFormat == BarcodeFormat.PDF_417) {

                                // The activity may have finished while the request ran, and then
                                // no fragment is added.
                                if (!isFinishing()) {
                                    if (isFsrar) {
                                        try {

                                            RAWResponse rawResponse = new Gson().fromJson(responseString, new TypeToken<RAWResponse>() {
                                            }.getType());

                                            // A false success flag is turned into an exception
                                            // that carries the body, so it takes the same log,
                                            // dismiss and finish path as a parse error.
                                            if (rawResponse.success) {
                                                logViewItem(rawResponse.result.name, rawResponse.result.producer, rawResponse.result.volume);
                                                getSupportFragmentManager()
                                                        .beginTransaction()
                                                        .add(R.id.container, ResultFragment.newInstance(rawResponse, scan, responseString))
                                                        .commitAllowingStateLoss();
                                            } else {
                                                throw new Exception("Failed loading fsrar with message", new Throwable(responseString));
                                            }
                                        } catch (final Exception e) {
                                            Crashlytics.logException(e);
                                            progressDialog.dismiss();
                                            finish();
                                            Toast.makeText(ResultActivity.this, "Произошла ошибка. Попробуйте повторить попытку!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // Non-FSRAR PDF_417 replies are parsed as a product card
                                        // into a Record, whose producer is an object.
                                        Record record = ScanParser.parseProductCard(responseString);
                                        logViewItem(record.name, record.producer.name, record.volume);
                                        getSupportFragmentManager()
                                                .beginTransaction()
                                                .add(R.id.container, BarResultFragment.newInstance(record, scan))
                                                .commitAllowingStateLoss();
                                    }
                                }
                            } else {
                                // QR replies are parsed as an info page, and the fragment is added
                                // only while the activity is still alive.
                                if (!isFinishing() && progressDialog != null) {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(R.id.container, QrResultFragment.newInstance(ScanParser.parseInfoPage(responseString), scan))
                                            .commitAllowingStateLoss();
                                }
                            }

                            // Closes the dialog for branches that did not throw, unless the
                            // activity is already finishing.
                            if (!isFinishing() && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            // Catches a null body, a read failure or a parse error from any
                            // branch.
                            Crashlytics.logException(e);
                            progressDialog.dismiss();
                            Toast.makeText(ResultActivity.this, "Произошла ошибка. Попробуйте повторить попытку!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Transport failure, where only the toast, dismissal and finish happen and
                        // nothing is logged to Crashlytics.
                        Toast.makeText(ResultActivity.this, "Произошла ошибка загрузки данных. Попробуйте повторить попытку!", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Sends a VIEW_ITEM event, with brand and volume under custom keys and the category computed
     * by categorize(name).
     */
    private void logViewItem(String name, String brand, String volume) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, categorize(name));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString("item_brand", brand);
        bundle.putString("item_volume", volume);
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Maps a product name to a category by substring, and the first match wins. A name containing
     * both "игристое" and "вино" gets the sparkling category. " винный " is only reached when
     * "вино" is absent, and its spaces keep it from matching at the very start or end of the name.
     * The short stem "ром" is matched only at a word's start, and last.
     */
    private String categorize(String name) {
        if (name.toLowerCase().contains("водка")) {
            return "Водка";
        } else if (name.toLowerCase().contains("коньяк")) {
            return "Коньяк";
        } else if (name.toLowerCase().contains("игристое") || name.toLowerCase().contains("шампанское")) {
            return "Игристые / Шампанское";
        } else if (name.toLowerCase().contains("вино")) {
            return "Вино";
        } else if (name.toLowerCase().contains("виски")) {
            return "Виски";
        } else if (name.toLowerCase().contains(" винный ")) {
            return "Винные напитки";
        } else if (name.toLowerCase().contains("бренди")) {
            return "Бренди";
        } else if (name.toLowerCase().contains("джин")) {
            return "Джин";
        } else if (name.toLowerCase().contains("вермут")) {
            return "Вермут";
        } else if (name.toLowerCase().contains("текила")) {
            return "Текила";
        } else if (name.toLowerCase().contains("бальзам") || name.toLowerCase().contains("настойка")) {
            return "Бальзам / Настойка";
        } else if (name.toLowerCase().contains("ликер")) {
            return "Ликер";
        } else if (name.toLowerCase().contains("абсент")) {
            return "Абсент";
        } else if (name.toLowerCase().matches("(?s)(.*\\P{L})?ром.*")) {
            return "Ром";
        } else {
            return "Другое";
        }
    }
}

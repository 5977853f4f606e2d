/*
 * Shared Robolectric setup for app-level tests. Before each test it clears cached singletons,
 * starts the stub HTTP server on a free port and points the app at it; after each test it stops
 * the server. The helpers drive the app as a user would: start from the manifest, hand codes to
 * the scanner callback, follow started activities, run the main looper until replies arrive, and
 * read the visible texts.
 */
package ru.welsavik.alcochecker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.welsavik.alcochecker.api.ApiClient;
import ru.welsavik.alcochecker.broadcast.NetworkMonitor;
import ru.welsavik.alcochecker.data.AppPreferences;
import ru.welsavik.alcochecker.data.model.database.History;
import ru.welsavik.alcochecker.ui.activity.ResultActivity;
import ru.welsavik.alcochecker.util.UserSession;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as a device starts the app: fresh singletons, the stub server behind ApiClient's
 * setting, camera permission granted, a media decoder for the beep, and Retrofit answering on the
 * main thread as on Android.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Sample 68-character marks, the length decodeAlcoCode expects; the stub data decides what the
     * app shows for each.
     */
    protected static final String VODKA = "22N000000000000007CLZI1217AA0K4Z0N8A9PL3F2G7H6J5D1Q0W8E7R6T5Y4U3I2O1";
    protected static final String WINE = "22N00000000000001G6QI91217BB0K4Z0N8A9PL3F2G7H6J5D1Q0W8E7R6T5Y4U3I2O1";
    protected static final String UNKNOWN = "22N00000000000000016V71217CC0K4Z0N8A9PL3F2G7H6J5D1Q0W8E7R6T5Y4U3I2O1";
    protected static final String MATRIX = "22N1100123456780000000000000000000000000000000000000000000000000000000000000ABC";
    protected static final String RECEIPT =
            "http://check.egais.ru?id=5f1e0c2a-0000-4000-8000-000000000001&dt=1612261830&cn=030000000100";
    /**
     * A test may replace this with a server restarted on the same port. stopServer stops whichever
     * instance is current.
     */
    protected HttpServer server;

    @Before
    public void startDevice() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        // Each listed class must have a static field named instance, or getDeclaredField throws.
        // Setting it to null makes the next getInstance build a fresh object, so no state leaks
        // between tests.
        for (Class<?> type : new Class<?>[]{AppPreferences.class, NetworkMonitor.class, ApiClient.class,
                UserSession.class, FirebaseDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Port 0 lets the system pick a free port. The data path is resolved against the working
        // directory.
        server = StubServer.start(0, Paths.get("stubs/server/data.txt"));
        // Set after the singletons are cleared, so the next ApiClient built in this test points at
        // the local port.
        System.setProperty("alcochecker.server", "http://127.0.0.1:" + server.getAddress().getPort());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A device decodes the beep's sound; here any data source plays for a short while.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected static AppPreferences settings() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Builds the activity that the given one started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so a second call for the same start returns
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An intent without a component cannot be built here, so it counts as no start.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, resume and making the activity visible; idle() then runs the
        // work those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The launcher activity from the manifest, then the activity it opens. */
    protected static <T extends Activity> T launch() throws ClassNotFoundException {
        // Starts from the manifest's launcher, so the test follows the app's own routing to the
        // welcome screen or the main screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        return next(splash);
    }

    /** A later launch, which opens the main screen. */
    protected static <T extends Activity> T launchMain() throws ClassNotFoundException {
        settings().markFirstLaunchDone();
        return launch();
    }

    /** The result screen that a scan in the given mode opens, once its content has arrived. */
    protected static ResultActivity scanToResult(boolean fsrarDb, Object... formatsAndCodes) throws Exception {
        // Set before launching, so the scans below run in the requested mode.
        settings().setInfoDb(fsrarDb);
        Activity main = launchMain();
        // Arguments come in pairs, format then text. For example, (DATA_MATRIX, MATRIX, PDF_417,
        // WINE) makes two scans; an odd count throws on the missing last element.
        for (int i = 0; i < formatsAndCodes.length; i += 2) {
            scan(main, (BarcodeFormat) formatsAndCodes[i], (String) formatsAndCodes[i + 1]);
        }
        ResultActivity result = next(main);
        // Done when the result screen finishes itself or a fragment has filled its container,
        // whichever happens first.
        waitFor(() -> result.isFinishing()
                || result.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return result;
    }

    protected static List<History> historyRows() {
        // Newest rows first, ordered by descending id.
        return new Select().from(History.class).orderBy("id DESC").execute();
    }

    /** Hands a decoded code to the scanner view's callback, as the camera's decoder does. */
    protected static void scan(Activity main, BarcodeFormat format, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) main.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // The callback is a private field of BarcodeView, so reflection is the only way to reach
        // it.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, format), null));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as replies arrive in real time. */
    protected static void waitFor(BooleanSupplier condition) {
        // Capped at ten seconds. Each round blocks up to 50 ms waiting for new messages, then runs
        // whatever is queued.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
            idle();
        }
        // Checked once more after the loop, so a condition that becomes true right at the deadline
        // still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The texts shown on the activity and on its latest open dialog, one per line. */
    protected static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        // Reads only the most recent dialog, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so each line is one non-empty text, in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

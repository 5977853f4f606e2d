/*
 * Replays a scripted session for inspection; it asserts nothing. It launches the app, passes the
 * welcome screen if it appears, then runs each step from the steps property against the top of its
 * own activity stack. After each step it runs the looper for two seconds, pushes any started
 * activity, pops finished ones, prints the screen's texts and saves a PNG.
 */
package ru.welsavik.alcochecker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app run as on a device: from the manifest's launcher activity, against the stub server.
 * Steps come from -Dsteps, separated by "|": "scan FORMAT text", "nav menu_id", "tap view_id",
 * "long view_id", "type view_id text", "rate view_id stars", "back", "menu item_id". Each screen is printed and saved to
 * target/screens. Not a test: README's start command runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun extends AppTestBase {
    /**
     * The top entry is the activity that steps act on; started activities are pushed and finished
     * ones popped.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        stack.push(launch());
        show("launch");
        // Gets past the welcome screen, so the scripted steps start on the main screen.
        if (stack.peek().getClass().getSimpleName().equals("FirstLaunchActivity")) {
            step("tap btn_start");
        }
        // A missing or empty property yields one empty step, which is skipped.
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
            }
        }
    }

    private void step(String step) throws Exception {
        // The step splits into at most three parts, so the text for scan or type may contain
        // spaces. For example, "type et_review Very good" gives id et_review and the text "Very
        // good".
        String[] words = step.split(" ", 3);
        Activity top = stack.peek();
        // An unknown verb changes nothing, but the step still waits and prints the screen.
        switch (words[0]) {
            case "scan":
                scan(top, BarcodeFormat.valueOf(words[1]), words[2]);
                break;
            case "nav":
                ((NavigationView) top.findViewById(R.id.navigation)).getMenu()
                        .performIdentifierAction(id(top, words[1]), 0);
                break;
            case "tap":
                find(top, words[1]).performClick();
                break;
            case "long":
                find(top, words[1]).performLongClick();
                break;
            case "type":
                ((EditText) find(top, words[1])).setText(words[2]);
                break;
            case "rate":
                ((android.widget.RatingBar) find(top, words[1])).setRating(Float.parseFloat(words[2]));
                break;
            case "menu":
                // Goes through onMenuItemSelected with a fake menu item that carries only the id.
                top.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(id(top, words[1])));
                break;
            case "back":
                top.onBackPressed();
                break;
        }
        // A fixed two-second wait, because the outcome of a step is not known in advance. A reply
        // that arrives later shows up only in a later step.
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
            idle();
            // An intent without a component targets something outside the app. It is printed and
            // consumed, since next could not build it.
            Intent outside = shadowOf(stack.peek()).peekNextStartedActivity();
            if (outside != null && outside.getComponent() == null) {
                System.out.println("started: " + shadowOf(stack.peek()).getNextStartedActivity() + " " + outside.getExtras());
            }
            // Runs every round, so a chain of starts within the window is followed one activity at
            // a time.
            Activity started = next(stack.peek());
            if (started != null) {
                stack.push(started);
            }
        }
        // The root is never popped, so the stack always keeps an activity to act on, even a
        // finishing one.
        while (stack.size() > 1 && stack.peek().isFinishing()) {
            stack.pop();
        }
        show(step);
    }

    private static int id(Activity activity, String name) {
        // Looks up the app's ids first, then the platform's; when neither has the name the result
        // is 0.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    /** The shown view with that id, in the latest open dialog first. */
    private static View find(Activity activity, String name) {
        // Looks in the showing dialog first, since its views overlay the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView().findViewById(id(activity, name)) : null;
        return view != null ? view : activity.getWindow().getDecorView().findViewById(id(activity, name));
    }

    private int shots;

    private void show(String step) throws Exception {
        Activity top = stack.peek();
        // Prefers the support action bar's title, which can differ from the window title.
        CharSequence title = top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null
                ? ((AppCompatActivity) top).getSupportActionBar().getTitle() : top.getTitle();
        System.out.println("=== " + step + " -> " + top.getClass().getSimpleName() + " [" + title + "]"
                + (top.isFinishing() ? " (finishing)" : ""));
        System.out.print(screen(top));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View decor = top.getWindow().getDecorView();
        // A window not yet laid out has zero size. Then no image is saved and the shot counter
        // does not advance.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Files are numbered from 1 in step order, and files from an earlier run are
            // overwritten.
            File file = new File("target/screens/" + (++shots) + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}

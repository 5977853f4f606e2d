/*
 * Checks what a launch does to stored preferences: which screen opens, and when the stored e-mail
 * and password are cleared. Each clearing is guarded by its own flag, so it happens at most once.
 */
package ru.welsavik.alcochecker;

import android.widget.Button;

import org.junit.Test;

import ru.welsavik.alcochecker.ui.activity.FirstLaunchActivity;
import ru.welsavik.alcochecker.ui.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstLaunchSetsBothFlagsAndOpensMainFromItsButton() throws Exception {
        // Fresh preferences count as a first launch, so the launcher leads to the welcome screen.
        FirstLaunchActivity first = launch();
        assertTrue(settings().isFsrar2Registered());
        assertTrue(settings().isProfileDotMigrated());

        ((Button) first.findViewById(R.id.btn_start)).performClick();
        assertFalse(settings().isFirstLaunch());
        assertTrue(first.isFinishing());
        assertEquals(MainActivity.class, next(first).getClass());
    }

    @Test
    public void laterLaunchWipesAStaleSessionOnceThenOpensMain() throws Exception {
        // With no flags set, the first pass clears both credentials even though the e-mail has no
        // dot, then sets the registration flag.
        settings().setFakeEmail("ivan@mail.ru");
        settings().setFakePassword("secret");
        assertEquals(MainActivity.class, launchMain().getClass());
        assertNull(settings().getFakeEmail());
        assertNull(settings().getFakePassword());
        assertTrue(settings().isFsrar2Registered());
    }

    @Test
    public void laterLaunchClearsAnAccountWithADotInTheEmailsLocalPartAndChecksOnlyOnce() throws Exception {
        // Registration is already marked done, so only the dot check is left to clear these.
        settings().setFsrar2Registered(true);
        settings().setFakeEmail("ivan.petrov@mail.ru");
        settings().setFakePassword("secret");
        launchMain();
        assertNull(settings().getFakeEmail());
        assertNull(settings().getFakePassword());
        assertTrue(settings().isProfileDotMigrated());

        // With the flag reset and a dotless e-mail, the check runs again but keeps the account.
        settings().setProfileDotMigrated(false);
        settings().setFakeEmail("ivan@mail.ru");
        launchMain();
        assertEquals("ivan@mail.ru", settings().getFakeEmail());
        assertTrue(settings().isProfileDotMigrated());
        // A dot in the password is ignored; only the e-mail's local part is checked, and the flag
        // is already set.
        settings().setFakePassword("new.secret");
        launchMain();
        assertEquals("new.secret", settings().getFakePassword());
    }
}

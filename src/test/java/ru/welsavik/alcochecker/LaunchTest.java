package ru.welsavik.alcochecker;

import android.widget.Button;

import org.junit.Test;

import ru.welsavik.alcochecker.ui.activity.FirstLaunchActivity;
import ru.welsavik.alcochecker.ui.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstLaunchSetsBothFlagsAndOpensMainFromItsButton() throws Exception {
        FirstLaunchActivity first = launch();
        assertTrue(settings().isFsrar2Registered());
        assertTrue(settings().isProfileDotMigrated());

        ((Button) first.findViewById(R.id.btn_start)).performClick();
        assertFalse(settings().isFirstLaunch());
        assertTrue(first.isFinishing());
        assertEquals(MainActivity.class, next(first).getClass());
    }
}

package ru.welsavik.alcochecker.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import ru.welsavik.alcochecker.data.AppPreferences;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences settings = AppPreferences.getInstance(this);

        Intent intent;

        // A fresh install marks both clean-ups as done, so they never run for it.
        if (settings.isFirstLaunch()) {
            settings.setFsrar2Registered(true);
            settings.setProfileDotMigrated(true);
            intent = new Intent(this, FirstLaunchActivity.class);
        } else {
            // The stale-session wipe runs first. If it clears the credentials, the next check
            // finds them empty and only sets its flag.
            clearStaleSession(settings);
            clearInvalidAccount(settings);
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);
        finish();
    }

    private void clearStaleSession(AppPreferences settings) {
        // Runs until the FSRAR2 flag is set. It wipes the stored credentials and session token
        // once, then sets the flag.
        if (!settings.isFirstLaunch() && !settings.isFsrar2Registered()) {
            settings.setFakeEmail(null);
            settings.setFakePassword(null);
            settings.setSessionToken(null);
            settings.setFsrar2Registered(true);
        }
    }

    /**
     * Only the part of the email before "@" is checked, while the password is checked whole, so
     * "a.b@host" is cleared. The flag is set after the first check, whether or not anything was
     * cleared, so the check runs once.
     */
    private void clearInvalidAccount(AppPreferences settings) {
        //clearing from any comma and stuff
        if (!settings.isProfileDotMigrated()
                && ((!TextUtils.isEmpty(settings.getFakePassword()) && (settings.getFakePassword().contains(",") ||
                    settings.getFakePassword().contains(".") ||
                    settings.getFakePassword().contains("$"))) ||
                (!TextUtils.isEmpty(settings.getFakeEmail()) && (settings.getFakeEmail().split("@")[0].contains(",") ||
                    settings.getFakeEmail().split("@")[0].contains(".") ||
                    settings.getFakeEmail().split("@")[0].contains("$"))))
        ) {
            settings.setFakeEmail(null);
            settings.setFakePassword(null);
            settings.setSessionToken(null);
        }
        settings.setProfileDotMigrated(true);
    }
}

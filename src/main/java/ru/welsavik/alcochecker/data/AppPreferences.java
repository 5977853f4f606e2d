/*
 * Keeps the app's user settings and one-time flags in the default SharedPreferences and mirrors
 * each one in a field. The constructor reads every persisted value once, with its default, and
 * creates and stores the device identifier on first run; getters then return the cached fields
 * without touching storage. Each setter or mark method updates its field first and then writes the
 * key with apply(), so a getter sees the new value at once while the disk write finishes in the
 * background. getInstance hands out one shared instance, but the constructor is public too, and
 * every instance caches its own copy of each value.
 */
package ru.welsavik.alcochecker.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import ru.welsavik.alcochecker.util.ApiUtils;

public class AppPreferences {
    private static AppPreferences instance = null;

    /**
     * The handle every setter writes through; it is opened once in the constructor.
     */
    private SharedPreferences preferences;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean autoFocusOn;
    private boolean bigVersion;
    private int historyCount;
    private boolean firstLaunch;
    private boolean infoDb;
    private boolean dialogSecondTime;
    private String fakeEmail;
    private String fakePassword;
    /**
     * Held only in memory: setSessionToken writes no key, so the constructor never restores it and
     * the value is gone when the process ends.
     */
    private String sessionToken;
    private boolean fsrar2Registered;
    /**
     * Also serves as the cache for getDeviceId. During the first-run branch of the constructor it
     * briefly holds the raw Android ID before the encoded value replaces it.
     */
    private String deviceId;
    private boolean profileDotMigrated;
    private boolean donated;
    private boolean ratedApp;
    private boolean dialogDonationShown;
    private Context context;

    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }
        return instance;
    }

    public AppPreferences(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults apply when a key was never written: autofocus, first launch and infoDb start
        // true, the history count starts at 30, the email and password start empty, and every
        // other flag starts false.
        soundOn = preferences.getBoolean("user_sound_on", false);
        vibrationOn = preferences.getBoolean("user_vibration_on", false);
        autoFocusOn = preferences.getBoolean("user_auto_focus_on", true);
        bigVersion = preferences.getBoolean("user_big_version", false);
        historyCount = preferences.getInt("user_history_count", 30);
        firstLaunch = preferences.getBoolean("user_first_launch", true);
        infoDb = preferences.getBoolean("user_info_db", true);
        fakeEmail = preferences.getString("user_fake_email", "");
        fakePassword = preferences.getString("user_fake_password", "");
        fsrar2Registered = preferences.getBoolean("user_profile_fsrar2_reg", false);
        donated = preferences.getBoolean("user_has_donated", false);
        ratedApp = preferences.getBoolean("user_has_rated_app", false);
        dialogDonationShown = preferences.getBoolean("user_has_dialog_donation", false);
        dialogSecondTime = preferences.getBoolean("user_has_dialog_second_time", false);
        profileDotMigrated = preferences.getBoolean("user_profile_dot_migrated", false);

        // Once "user_banana" exists the stored identifier is reused as it is, so it stays the same
        // across launches and only the first run computes it.
        if (preferences.contains("user_banana")) {
            deviceId = preferences.getString("user_banana", null);
        } else {
            // Persisted device identifier: encoded Android ID (or a random UUID) with a fixed suffix
            String androidId = getDeviceId();
            // A null or empty ID falls back to a random UUID, which the write below then keeps for
            // every later launch.
            if (TextUtils.isEmpty(androidId)) {
                androidId = UUID.randomUUID().toString();
            }
            deviceId = ApiUtils.encode(androidId + "v43o0");
            preferences.edit().putString("user_banana", deviceId).apply();
        }
    }

    /**
     * After construction the field already holds the encoded identifier, so this returns that
     * value; the Settings.Secure lookup runs only while the field is null.
     */
    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public int getHistoryCount() {
        return historyCount;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public boolean isAutoFocusOn() {
        return autoFocusOn;
    }

    public boolean isVibrationOn() {
        return vibrationOn;
    }

    public boolean isBigVersion() {
        return bigVersion;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public boolean isInfoDb() {
        return infoDb;
    }

    public String getFakeEmail() {
        return fakeEmail;
    }

    public String getFakePassword() {
        return fakePassword;
    }

    public boolean isFsrar2Registered() {
        return fsrar2Registered;
    }

    public boolean isProfileDotMigrated() {
        return profileDotMigrated;
    }

    public boolean isDonated() {
        return donated;
    }

    public boolean isDialogSecondTime() {
        return dialogSecondTime;
    }

    public boolean isRatedApp() {
        return ratedApp;
    }

    public boolean isDialogDonationShown() {
        return dialogDonationShown;
    }

    /**
     * One-way: no method here sets firstLaunch back to true.
     */
    public void markFirstLaunchDone() {
        this.firstLaunch = false;
        preferences.edit().putBoolean("user_first_launch", false).apply();
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        preferences.edit().putBoolean("user_sound_on", soundOn).apply();
    }

    public void setAutoFocusOn(boolean autoFocusOn) {
        this.autoFocusOn = autoFocusOn;
        preferences.edit().putBoolean("user_auto_focus_on", autoFocusOn).apply();
    }

    public void setVibrationOn(boolean vibrationOn) {
        this.vibrationOn = vibrationOn;
        preferences.edit().putBoolean("user_vibration_on", vibrationOn).apply();
    }

    public void setBigVersion(boolean bigVersion) {
        this.bigVersion = bigVersion;
        preferences.edit().putBoolean("user_big_version", bigVersion).apply();
    }

    public void setInfoDb(boolean infoDb) {
        this.infoDb = infoDb;
        preferences.edit().putBoolean("user_info_db", infoDb).apply();
    }

    /**
     * The value is stored as given; nothing here enforces a range.
     */
    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
        preferences.edit().putInt("user_history_count", historyCount).apply();
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setFakeEmail(String fakeEmail) {
        this.fakeEmail = fakeEmail;
        preferences.edit().putString("user_fake_email", fakeEmail).apply();
    }

    public void setFakePassword(String fakePassword) {
        this.fakePassword = fakePassword;
        preferences.edit().putString("user_fake_password", fakePassword).apply();
    }

    public void setDonated(boolean donated) {
        this.donated = donated;
        preferences.edit().putBoolean("user_has_donated", donated).apply();
    }

    /**
     * One-way like markFirstLaunchDone: no method here clears the rated flag.
     */
    public void markRatedApp() {
        this.ratedApp = true;
        preferences.edit().putBoolean("user_has_rated_app", true).apply();
    }

    public void setDialogDonationShown(boolean dialogDonationShown) {
        this.dialogDonationShown = dialogDonationShown;
        preferences.edit().putBoolean("user_has_dialog_donation", dialogDonationShown).apply();
    }

    /**
     * Has the same effect as setDialogDonationShown(true), on both the field and the stored key.
     */
    public void markDialogDonationShown() {
        this.dialogDonationShown = true;
        preferences.edit().putBoolean("user_has_dialog_donation", true).apply();
    }

    public void setFsrar2Registered(boolean fsrar2Registered) {
        this.fsrar2Registered = fsrar2Registered;
        preferences.edit().putBoolean("user_profile_fsrar2_reg", fsrar2Registered).apply();
    }

    public void setProfileDotMigrated(boolean profileDotMigrated) {
        this.profileDotMigrated = profileDotMigrated;
        preferences.edit().putBoolean("user_profile_dot_migrated", profileDotMigrated).apply();
    }

    public void setDialogSecondTime(boolean dialogSecondTime) {
        this.dialogSecondTime = dialogSecondTime;
        preferences.edit().putBoolean("user_has_dialog_second_time", dialogSecondTime).apply();
    }
}

package ru.welsavik.alcochecker.util;

import android.text.TextUtils;

import com.activeandroid.Cache;

import ru.welsavik.alcochecker.data.AppPreferences;

/**
 * The app's user, as far as the stored preferences know them.
 */
public class UserSession {
    private static UserSession instance = null;

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * The local part of the stored e-mail, or "" when none is stored.
     */
    public String getUserName() {
        String email = AppPreferences.getInstance(Cache.getContext()).getFakeEmail();
        return TextUtils.isEmpty(email) ? "" : email.split("@")[0];
    }
}

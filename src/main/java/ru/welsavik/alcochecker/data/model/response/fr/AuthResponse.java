/*
 * Login reply with a token, a success flag and a message. isEmpty looks only at the token, so a
 * reply with success true but no token still counts as empty.
 */
package ru.welsavik.alcochecker.data.model.response.fr;

import android.text.TextUtils;

import java.io.Serializable;

public class AuthResponse implements Serializable {
    public String token;
    public boolean success;
    public String msg;

    public boolean isEmpty() {
        return TextUtils.isEmpty(token);
    }
}

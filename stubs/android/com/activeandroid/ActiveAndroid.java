// Stand-in for ActiveAndroid (no registry serves it): a small ORM on android.database.sqlite with
// only the members this app calls.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Cache.initialize(context);
    }
}

/*
 * Clears the user dictionary when it receives a broadcast whose action is
 * IME_CLEAR_USER_DICTIONARY, deleting every word row and notifying observers of the words URI; any
 * other action is only logged.
 */
package com.android.inputmethod.latin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.UserDictionary;
import android.util.Log;

public class SettingsBroadcastReceiver extends BroadcastReceiver {

    static final String TAG = "SettingsBroadcastReceiver";

    public static final String IME_CLEAR_USER_DICTIONARY =
            "com.android.inputmethod.userdictionary.clear";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            Log.d(TAG, "action = " + action);

            if (action.equals(IME_CLEAR_USER_DICTIONARY)) {
                Log.d(TAG, "Clear User Dictionary.");

                if (context != null) {
                    try {
                        // A null selection deletes every row; notifyChange then lets observers of
                        // the words URI reload. An IllegalArgumentException is logged and nothing
                        // else happens.
                        context.getContentResolver().delete(UserDictionary.Words.CONTENT_URI, null, null);
                        Uri uri = UserDictionary.Words.CONTENT_URI;
                        context.getContentResolver().notifyChange(uri, null);
                    } catch(IllegalArgumentException ex) {
                        Log.e("LatinIME:SettingsBroadcastReceiver", "Illegal Argument of Words.CONTENT_URI or no such URI");
                    }
                }
            }
        }
    }
}

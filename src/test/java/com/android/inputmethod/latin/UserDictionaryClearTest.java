/*
 * Checks that the clear broadcast empties the user dictionary, going through the content provider
 * that ImeHost installs.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.provider.UserDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UserDictionaryClearTest {

    @Test
    public void theClearBroadcastLeavesNoWord() {
        ImeHost host = new ImeHost(null);
        UserDictionary.Words.addWord(host.app, "foo", 250, null, Locale.US);
        UserDictionary.Words.addWord(host.app, "bar", 250, null, Locale.US);
        assertEquals(2, count(host));
        // Two words are in place before the broadcast, so reaching zero shows both were removed.
        host.app.sendBroadcast(new Intent(SettingsBroadcastReceiver.IME_CLEAR_USER_DICTIONARY));
        // The receiver runs on the main looper, so idling lets it finish before counting.
        ImeHost.idle();
        assertEquals(0, count(host));
    }

    private static int count(ImeHost host) {
        // Counts every row with all columns; the cursor is closed by try-with-resources.
        try (Cursor words = host.app.getContentResolver().query(UserDictionary.Words.CONTENT_URI, null, null, null, null)) {
            return words.getCount();
        }
    }
}

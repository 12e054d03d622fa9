/*
 * Checks that starting input puts LatinIME's inflated view into the IME window's input area and
 * shows its mic.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LatinIMETest {

    @Test
    public void startsOnAnEditorWithItsInputViewAndMic() {
        ImeHost host = new ImeHost(null);
        host.start();
        // The window's input area holds the view that setInputView was given.
        FrameLayout inputArea = host.ime.getWindow().findViewById(android.R.id.inputArea);
        assertSame(host.inputView, inputArea.getChildAt(0));
        assertTrue(host.micShown());
    }
}

/*
 * Tests typing on the hardware keyboard through ImeHost, with the phone keyboard type set in
 * robolectric.properties so modifiers stick. Letters come out in the system language: Greek for el
 * and unmapped for en. Alt passes one key through unmapped, and a shifted comma reaches the editor
 * shifted.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareKeyboardTest {

    @Test
    public void typesGreekWithAStickyShiftForOneLetter() {
        ImeHost host = new ImeHost("el");
        host.start();
        host.type("SHIFT", "k", "a", "l", "i", "m", "e", "r", "a");
        // Only K is capital: the sticky shift applies to the next letter alone.
        assertEquals("Καλιμερα", host.text());
    }

    @Test
    public void englishKeysReachTheEditorShiftedOnceThenGreekAfterALanguageChange() {
        ImeHost host = new ImeHost("en");
        host.start();
        host.type("SHIFT", "k", "a", "l", "i", "m", "e", "r", "a");
        assertEquals("Kalimera", host.text());

        RuntimeEnvironment.setQualifiers("+el");
        // The configuration change gives the map the language switcher again, so the next a maps
        // to Greek.
        host.ime.onConfigurationChanged(host.app.getResources().getConfiguration());
        host.type("a");
        assertEquals("Kalimeraα", host.text());
    }

    @Test
    public void altPassesTheKeyOnUnmappedForOneKey() {
        ImeHost host = new ImeHost("el");
        host.start();
        host.type("ALT", "a", "a");
        // Alt applies to the first a only; the second maps to α.
        assertEquals("aα", host.text());
    }

    @Test
    public void aShiftedCommaHasNoMappingAndReachesTheEditorShifted() {
        ImeHost host = new ImeHost("el");
        host.start();
        host.type("SHIFT", ",", ",");
        // A shifted comma has no mapping, so the editor gets it shifted as < and then a plain
        // comma.
        assertEquals("<,", host.text());
    }
}

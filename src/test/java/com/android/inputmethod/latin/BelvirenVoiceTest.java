/*
 * Tests voice input with the BELVIREN engine, where host.belviren is told beforehand what to hear
 * or which error to return. Voice keyboard states are read as "message [button]". Done stops
 * listening and types the heard words, a second click cancels, an error shows a message for two
 * seconds, and with no service resolved the mic is hidden.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.belviren.client.asr.service.VLRecognitionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BelvirenVoiceTest {

    /**
     * A fresh host per test, with the system language left at Robolectric's default.
     */
    private final ImeHost host = new ImeHost(null);

    @Test
    public void typesTheWordsTheServiceHeard() {
        host.belviren.hear("meet at noon");
        listen();
        assertTrue(host.micShown());
        assertEquals("Listening... [Done]", host.voiceKeyboard());
        host.clickVoiceKeyboardButton();
        ImeHost.idle();
        assertEquals("meet at noon", host.text());
        assertNull(host.voiceKeyboard());
    }

    /**
     * start already showed the view once with the default engine, so the engine is set before
     * showInputView, whose onStartInputView reads the setting and switches managers.
     */
    private void listen() {
        host.start();
        host.setEngine(VoiceKeyboardManager.BELVIREN);
        host.showInputView();
        host.clickMic();
    }

    @Test
    public void doneStopsListeningAndCancelDropsTheSession() {
        host.belviren.hear("meet at noon");
        listen();
        // The first click is Done; the button then turns to Cancel, whose click drops the session
        // so nothing is typed.
        host.clickVoiceKeyboardButton();
        assertEquals("Listening... [Cancel]", host.voiceKeyboard());
        host.clickVoiceKeyboardButton();
        ImeHost.idle();
        assertNull(host.voiceKeyboard());
        assertEquals("", host.text());
    }

    @Test
    public void anErrorShowsItsMessageThenHides() {
        host.belviren.fail(VLRecognitionResult.AUDIO_TOO_SHORT);
        listen();
        host.clickVoiceKeyboardButton();
        ImeHost.idle();
        assertEquals("Speech too short [OK]", host.voiceKeyboard());
        // idle runs only what is due now; advancing the clock two seconds lets the delayed hide
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(host.voiceKeyboard());
    }

    @Test
    public void noServiceResolvedShowsItUnavailable() {
        host.start();
        host.setEngine(VoiceKeyboardManager.BELVIREN);
        // Removed after the engine is set but before the view shows, so onStartInputView finds the
        // engine unavailable and hides the mic.
        shadowOf(host.app.getPackageManager()).removeService(ImeHost.BELVIREN);
        host.showInputView();
        assertFalse(host.micShown());
        // performClick still fires on the hidden button, which shows the unavailable message.
        host.clickMic();
        assertEquals("Belviren service unavailable! [OK]", host.voiceKeyboard());
    }

    @Test
    public void aResultSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        VLRecognitionResult.newVLRecognitionResult("meet at noon").writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where the result was written.
        parcel.setDataPosition(0);
        assertEquals("meet at noon", VLRecognitionResult.CREATOR.createFromParcel(parcel).mText);
        parcel.recycle();
    }
}

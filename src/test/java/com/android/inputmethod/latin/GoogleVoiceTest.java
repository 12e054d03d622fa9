/*
 * Tests voice input with the GOOGLE engine, which is used while the setting is unset, by firing
 * Robolectric's speech recognizer callbacks. The voice keyboard is read as "message [button]".
 * speak leaves a session ready for speech, which each test then takes through results, an error, a
 * rotation, leaving the field or destroying the IME.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.style.SuggestionSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleVoiceTest {

    private static final String SETUP_WIZARD = "com.android.setupwizard";

    private final ImeHost host = new ImeHost(null);

    private ShadowSpeechRecognizer speak() {
        host.start();
        host.clickMic();
        // The recognizer created on the mic click; ready-for-speech is fired and the looper idled
        // so Speak now shows.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        ImeHost.idle();
        return recognizer;
    }

    @Test
    public void typesTheWordsHeardWithTheirAlternatives() {
        ShadowSpeechRecognizer recognizer = speak();
        assertEquals("Speak now [Cancel]", host.voiceKeyboard());
        recognizer.triggerOnEndOfSpeech();
        ImeHost.idle();
        assertEquals("Working [Cancel]", host.voiceKeyboard());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("call me later", "fall me later", "call be later")));
        recognizer.triggerOnResults(results);
        ImeHost.idle();

        assertEquals("call me later", host.text());
        // Offsets 0 to 4 cover call, the first word of the best candidate; the test expects fall
        // among its alternatives.
        SuggestionSpan[] spans = host.editor.getText().getSpans(0, 4, SuggestionSpan.class);
        assertEquals(1, spans.length);
        assertTrue(Arrays.asList(spans[0].getSuggestions()).contains("fall"));
        assertNull(host.voiceKeyboard());
    }

    @Test
    public void noMicForAFieldThatAsksNoneOrForTheSetupWizard() {
        host.start();
        // Private options nm hide the mic; each startInput also reshows the view so visibility is
        // worked out again.
        host.startInput(host.activity.getPackageName(), "nm");
        assertFalse(host.micShown());
        host.startInput(SETUP_WIZARD, null);
        assertFalse(host.micShown());
        host.startInput(host.activity.getPackageName(), null);
        assertTrue(host.micShown());
    }

    @Test
    public void anErrorShowsItsMessageThenHides() {
        speak().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        ImeHost.idle();
        assertEquals("No speech heard [OK]", host.voiceKeyboard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(host.voiceKeyboard());
    }

    @Test
    public void theInputLocaleReachesTheRecognizerAsALanguageTag() {
        // Set before speak so the locale holds when onStartInputView hands it to the manager.
        RuntimeEnvironment.setQualifiers("+en-rGB");
        Intent intent = speak().getLastRecognizerIntent();
        assertEquals("en-GB", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The field's bundle reaches the recognizer intent as an extra, with the editor's package
        // in it.
        assertEquals(host.activity.getPackageName(), intent.getBundleExtra(
                "android.speech.extras.RECOGNITION_CONTEXT").getString(FieldContext.PACKAGE_NAME));
    }

    @Test
    public void aSessionOutlivesARotationButNotLeavingTheField() {
        speak();
        RuntimeEnvironment.setQualifiers("+land");
        // A new orientation hides the voice keyboard, but the session stays active.
        host.ime.onConfigurationChanged(host.app.getResources().getConfiguration());
        assertNull(host.voiceKeyboard());
        // Showing the view again resumes the still active session, bringing back Speak now.
        host.showInputView();
        assertEquals("Speak now [Cancel]", host.voiceKeyboard());
        // Ending input cancels the session, so the voice keyboard goes.
        host.ime.onFinishInput();
        assertNull(host.voiceKeyboard());
    }

    @Test
    public void destroyingTheImeHidesAShowingVoiceKeyboard() {
        speak();
        host.ime.onDestroy();
        assertNull(host.voiceKeyboard());
    }
}

/*
 * Runs LatinIME inside Robolectric from the command line and prints, step by step, what it does to
 * an editor. main turns each --name value pair into an example.name system property and runs the
 * run test through JUnit, so the options reach the test as properties. run builds the host with
 * the language and sets the engine before input starts. It then types keys and drives one voice
 * session with the chosen engine. Last, it prints the editor text, each suggestion span and the
 * user dictionary before and after the clear broadcast. play and show print the voice keyboard
 * only when its text changes, tracked in mShown.
 */
package com.android.inputmethod.latin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.UserDictionary;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.style.SuggestionSpan;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The start: the Android system around LatinIME, played through Robolectric. It opens an editor,
 * starts input on it and prints what the editor holds. Options, each with its value:
 * --lang el (the system language), --keys "SHIFT k a l i m e r a" (hardware keys typed),
 * --engine google|belviren (voice input), --heard "call me later|fall me later" (what the
 * recognizer hears, best first), --error 6 (the google recognizer's error code instead),
 * --words "foo bar" (put in the user dictionary, then cleared by the broadcast).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Last voice keyboard text printed; null at first, so the first show always prints.
     */
    private String mShown;

    public static void main(String[] args) {
        // Stepping by two with i + 1 < args.length drops an unpaired last argument; --heard x
        // becomes example.heard=x.
        for (int i = 0; i + 1 < args.length; i += 2) {
            System.setProperty("example." + args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 1 when any test step failed, 0 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String option(String name) {
        return System.getProperty("example." + name);
    }

    @Test
    public void run() {
        ImeHost host = new ImeHost(option("lang"));
        String engine = option("engine");
        if (engine != null) {
            // Any value other than belviren selects GOOGLE, but the voice steps below run only for
            // exactly google or belviren.
            host.setEngine(engine.equals("belviren") ? VoiceKeyboardManager.BELVIREN : VoiceKeyboardManager.GOOGLE);
        }
        host.start();
        System.out.println("input started, system language " + host.app.getResources().getConfiguration().locale
                + ", mic " + (host.micShown() ? "shown" : "hidden"));
        if (option("keys") != null) {
            // Keys are split on runs of spaces, so "SHIFT  a" types two keys.
            host.type(option("keys").split(" +"));
            System.out.println("typed: " + option("keys"));
        }
        if ("google".equals(engine)) {
            google(host);
        } else if ("belviren".equals(engine)) {
            belviren(host);
        }
        System.out.println("editor: \"" + host.text() + "\"");
        Editable text = host.editor.getText();
        for (SuggestionSpan span : text.getSpans(0, text.length(), SuggestionSpan.class)) {
            System.out.println("  \"" + text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))
                    + "\" has alternatives " + Arrays.toString(span.getSuggestions()));
        }
        if (option("words") != null) {
            for (String word : option("words").split(" +")) {
                // Each word goes in with frequency 250 and no app id, under the default locale.
                UserDictionary.Words.addWord(host.app, word, 250, null, Locale.getDefault());
            }
            System.out.println("user dictionary: " + words(host));
            host.app.sendBroadcast(new Intent(SettingsBroadcastReceiver.IME_CLEAR_USER_DICTIONARY));
            ImeHost.idle();
            // The broadcast is delivered on the main looper, so it runs on idle before the
            // dictionary is read again.
            System.out.println("user dictionary after the clear broadcast: " + words(host));
        }
    }

    private void google(ImeHost host) {
        host.inputView.findViewById(R.id.mic_button).performClick();
        play(host, "mic clicked");
        // The recognizer LatinIME created on the mic click, whose callbacks are fired by hand
        // below.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        play(host, "recognizer ready");
        recognizer.triggerOnRmsChanged(25f);
        play(host, "volume 25 dB");
        if (option("error") != null) {
            recognizer.triggerOnError(Integer.parseInt(option("error")));
            play(host, "recognizer error " + option("error"));
        } else {
            recognizer.triggerOnEndOfSpeech();
            play(host, "end of speech");
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                    new ArrayList<>(Arrays.asList(Objects.toString(option("heard"), "").split("\\|"))));
            recognizer.triggerOnResults(results);
            play(host, "recognizer results");
        }
        // Moves the clock past the two seconds after which a shown message hides, as the tests
        // expect.
        looper().idleFor(Duration.ofSeconds(2));
        show(host, "2 seconds later");
    }

    private void belviren(ImeHost host) {
        // Set before the mic click so the session hears these words.
        host.belviren.hear(Objects.toString(option("heard"), ""));
        host.inputView.findViewById(R.id.mic_button).performClick();
        play(host, "mic clicked");
        // Done is clicked only while listening; a message such as an unavailable service is left
        // as it is.
        if (host.voiceKeyboard() != null && host.voiceKeyboard().endsWith("[Done]")) {
            host.clickVoiceKeyboardButton();
            play(host, "Done clicked");
        }
        looper().idleFor(Duration.ofSeconds(2));
        show(host, "2 seconds later");
    }

    /** Runs what is due on the main thread, printing the voice keyboard whenever it changes. */
    private void play(ImeHost host, String step) {
        show(host, step);
        // Runs one task at a time so each passing voice keyboard state is printed, not only the
        // last.
        while (!looper().isIdle()) {
            looper().runOneTask();
            show(host, step);
        }
    }

    private void show(ImeHost host, String step) {
        String shown = Objects.toString(host.voiceKeyboard(), "hidden");
        if (!shown.equals(mShown)) {
            mShown = shown;
            System.out.println(step + ": voice keyboard " + shown);
        }
    }

    private static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }

    private static List<String> words(ImeHost host) {
        List<String> words = new ArrayList<>();
        // The cursor is closed by try-with-resources once all words are read.
        try (Cursor cursor = host.app.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] {UserDictionary.Words.WORD}, null, null, null)) {
            while (cursor.moveToNext()) {
                words.add(cursor.getString(0));
            }
        }
        return words;
    }
}

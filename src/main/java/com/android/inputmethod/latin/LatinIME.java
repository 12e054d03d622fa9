/*
 * Turns hardware key presses into text in the input language and runs voice input into the current
 * editor. Each key event first goes through MetaKeyHandler, which tracks shift, alt and sym. A key
 * without alt or sym that HardwareQwertyMap maps is committed as the first character of its
 * mapping; any other key leaves as a rebuilt event or goes to the base service. The voice manager
 * is chosen in onStartInputView from a system setting, replaced when that setting changes and kept
 * while its session is active. A mic click uses the manager that onStartInputView last set, and
 * the manager calls back through onVoiceResults, which commits the heard text.
 */
package com.android.inputmethod.latin;

import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.SuggestionSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.List;
import java.util.Map;

/**
 * The input method: types the input language's letters from a hardware QWERTY keyboard, keeps
 * its shift, alt and sym keys, and takes voice input.
 */
public class LatinIME extends InputMethodService implements VoiceKeyboardManager.VoiceInputListener {

    /**
     * Built in onCreate and passed to HardwareQwertyMap, so the map reads the same configuration
     * locale.
     */
    private LanguageSwitcher mLanguageSwitcher;
    private HardwareQwertyMap mHardwareQwertyMap;
    private MetaKeyHandler mMetaKeyHandler;
    /**
     * Null until the first onStartInputView and again after onDestroy; replaced when the engine
     * setting changes.
     */
    private VoiceKeyboardManager mVoiceKeyboardManager;
    /**
     * Set by onCreateInputView; onStartInputView changes its visibility only once it exists.
     */
    private View mMicButton;
    /**
     * The last orientation seen, so onConfigurationChanged can tell a rotation from other
     * configuration changes.
     */
    private int mOrientation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the map because the map takes it in its constructor.
        mLanguageSwitcher = new LanguageSwitcher(this);
        mHardwareQwertyMap = new HardwareQwertyMap(this, this, mLanguageSwitcher);
        mMetaKeyHandler = new MetaKeyHandler();
        mOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateInputView() {
        View inputView = getLayoutInflater().inflate(R.layout.input_view, null);
        mMicButton = inputView.findViewById(R.id.mic_button);
        mMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field context is read from the current editor at click time, not when the
                // view was created.
                mVoiceKeyboardManager.startRecognition(new FieldContext(getCurrentInputEditorInfo()));
            }
        });
        return inputView;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Passes each new or restarted input to the meta handler.
        mMetaKeyHandler.startInput(this, attribute, restarting);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // Read every time the view starts, with GOOGLE when the setting is unset, so an engine
        // chosen elsewhere takes effect on the next field.
        int engineId = Settings.System.getInt(getContentResolver(),
                VoiceKeyboardManager.SYSTEM_SETTINGS_KEY, VoiceKeyboardManager.GOOGLE);
        // A manager for another engine is finished and dropped first, so only one manager is held
        // at a time.
        if (mVoiceKeyboardManager != null && mVoiceKeyboardManager.getEngineId() != engineId) {
            mVoiceKeyboardManager.onFinish();
            mVoiceKeyboardManager = null;
        }
        if (mVoiceKeyboardManager == null) {
            mVoiceKeyboardManager = VoiceKeyboardManager.getInstanceByEngineId(this, this, engineId);
        }
        // The locale goes in Locale.toString form, for example en_GB for British English.
        mVoiceKeyboardManager.updateLocale(mLanguageSwitcher.getInputLocale().toString());
        // The mic shows only when the field is eligible and the engine is available; in
        // GoogleVoiceTest, private options nm or the setup wizard package hide it.
        boolean voice = mVoiceKeyboardManager.eligibleForVoiceRecognition(new FieldContext(attribute), attribute)
                && mVoiceKeyboardManager.isRecognitionAvailable(this);
        if (mMicButton != null) {
            mMicButton.setVisibility(voice ? View.VISIBLE : View.GONE);
        }
        if (mVoiceKeyboardManager.isActive()) {
            // a voice session outlived the view, as after a rotation
            mVoiceKeyboardManager.onResume();
        }
    }

    @Override
    public void onFinishInput() {
        // A running session is cancelled before the base class finishes input, so leaving the
        // field drops it while a rotation keeps it.
        if (mVoiceKeyboardManager != null && mVoiceKeyboardManager.isActive()) {
            mVoiceKeyboardManager.onCancel();
        }
        super.onFinishInput();
    }

    @Override
    public void onDestroy() {
        // Finishing the manager here hides a voice keyboard it still shows, as GoogleVoiceTest
        // expects.
        if (mVoiceKeyboardManager != null) {
            mVoiceKeyboardManager.onFinish();
            mVoiceKeyboardManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        // Only a change of orientation notifies the manager; a language change alone skips this
        // step.
        if (conf.orientation != mOrientation) {
            mOrientation = conf.orientation;
            if (mVoiceKeyboardManager != null) {
                mVoiceKeyboardManager.onOrientationChanged();
            }
        }
        // the system language may have changed
        mHardwareQwertyMap.setLanguageSwitcher(mLanguageSwitcher);
        super.onConfigurationChanged(conf);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Null means the handler took the key as a meta key, so it is swallowed; otherwise
        // metaEvent is the event to act on, which may differ from the incoming one.
        KeyEvent metaEvent = mMetaKeyHandler.handleKeyDown(keyCode, event);
        if (metaEvent == null) {
            return true;
        }
        InputConnection ic = getCurrentInputConnection();
        boolean handled = false;
        if (ic != null) {
            boolean shift = metaEvent.isShiftPressed();
            // Alt or sym bypasses the map; otherwise a key mapped for this shift state is
            // committed as its first character, so with a Greek locale a gives α.
            if (!metaEvent.isAltPressed() && !metaEvent.isSymPressed()
                    && mHardwareQwertyMap.isValidKey(keyCode, shift)) {
                ic.commitText(mHardwareQwertyMap.getKeyMap(keyCode, shift)[0], 1);
                handled = true;
            } else if (metaEvent != event) {
                ic.sendKeyEvent(metaEvent);
                handled = true;
            }
        }
        // Runs after every non-meta key, told whether it was handled; HardwareKeyboardTest shows a
        // sticky shift lasting one letter.
        mMetaKeyHandler.adjustMetaStateAfterKeyPress(keyCode, metaEvent, handled);
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key ups that the meta handler takes are swallowed as well.
        if (mMetaKeyHandler.handleKeyUp(keyCode, event) == null) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onVoiceResults(List<String> candidates, Map<String, List<CharSequence>> alternatives) {
        InputConnection ic = getCurrentInputConnection();
        // Nothing is committed without a connection or when there are no candidates.
        if (ic == null || candidates.isEmpty()) {
            return;
        }
        String best = candidates.get(0);
        SpannableString text = new SpannableString(best);
        // Offset of the current word within best; in call me later, call spans 0 to 4, me 5 to 7
        // and later 8 to 13.
        int start = 0;
        // Splitting on a single space turns two spaces in a row into an empty word, which only
        // moves start on by one and keeps later offsets right.
        for (String word : best.split(" ")) {
            // Alternatives are keyed by the word's text, so a repeated word gets the same list at
            // each place, and a word with no list gets no span.
            List<CharSequence> words = alternatives.get(word);
            if (words != null && !words.isEmpty()) {
                String[] suggestions = new String[words.size()];
                for (int i = 0; i < suggestions.length; i++) {
                    suggestions[i] = words.get(i).toString();
                }
                // The span is exclusive at both ends, so text typed right next to a word does not
                // join it.
                text.setSpan(new SuggestionSpan(this, suggestions, 0), start, start + word.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start += word.length() + 1;
        }
        // The whole best candidate is committed once with its spans, and the cursor goes after it.
        ic.commitText(text, 1);
    }

    @Override
    public void onVoiceResults(String rawResults) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            // This form commits the text as given, with no alternatives.
            ic.commitText(rawResults, 1);
        }
    }
}

package com.android.inputmethod.latin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.provider.Settings;
import android.provider.UserDictionary;
import android.speech.RecognitionService;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;
import org.robolectric.shadows.ShadowPackageManager;

import standin.RecognitionServiceStandIn;
import standin.UserDictionaryStandIn;

/**
 * The Android system's part, played through Robolectric: it installs the outside parts (a speech
 * recognizer, the Belviren recognition service, the user dictionary), creates LatinIME, opens an
 * editor in an activity, starts input on it, shows the input view and hands the IME hardware keys,
 * passing on to the editor those that the IME leaves.
 */
class ImeHost {
    static final ComponentName RECOGNIZER =
            new ComponentName("com.android.speech", "com.android.speech.Recognizer");
    static final ComponentName BELVIREN =
            new ComponentName("com.belviren.client", "com.belviren.client.RecognitionService");

    final Application app = RuntimeEnvironment.getApplication();
    final RecognitionServiceStandIn belviren = new RecognitionServiceStandIn();
    ServiceController<LatinIME> controller;
    LatinIME ime;
    Activity activity;
    EditText editor;
    View inputView;

    /** The system language, when not null, is set first, as the user set it before. */
    ImeHost(String language) {
        if (language != null) {
            RuntimeEnvironment.setQualifiers("+" + language);
        }
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(RECOGNIZER);
        pm.addIntentFilterForService(RECOGNIZER, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        pm.addServiceIfNotPresent(BELVIREN);
        pm.addIntentFilterForService(BELVIREN, new IntentFilter(BelvirenVoiceManager.SERVICE_INTERFACE));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BelvirenVoiceManager.SERVICE_INTERFACE).setComponent(BELVIREN), BELVIREN, belviren);
        Robolectric.setupContentProvider(UserDictionaryStandIn.class, UserDictionary.AUTHORITY);
    }

    /** The voice engine, as a settings app sets it. */
    void setEngine(int engineId) {
        Settings.System.putInt(app.getContentResolver(), VoiceKeyboardManager.SYSTEM_SETTINGS_KEY, engineId);
    }

    /** Creates the IME and an editor, and starts input on it. */
    void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        editor = new EditText(activity);
        activity.setContentView(editor);
        editor.requestFocus();
        controller = Robolectric.buildService(LatinIME.class).create();
        ime = controller.get();
        startInput(activity.getPackageName(), null);
    }

    /** Starts input on the editor, as a field of the given package with the given private options. */
    void startInput(String packageName, String privateImeOptions) {
        EditorInfo info = new EditorInfo();
        InputMethodService.InputMethodImpl im = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
        im.startInput(editor.onCreateInputConnection(info), info);
        info.packageName = packageName;
        info.privateImeOptions = privateImeOptions;
        showInputView();
    }

    /** Shows the input view for the started input, as after it starts or the configuration changes. */
    void showInputView() {
        inputView = ime.onCreateInputView();
        ime.setInputView(inputView);
        ime.onStartInputView(ime.getCurrentInputEditorInfo(), false);
        idle();
    }

    /** Types keys: a letter, digit or comma, or SHIFT, ALT, SYM. */
    void type(String... keys) {
        for (String key : keys) {
            int code = keyCode(key);
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
            if (!ime.onKeyDown(code, down)) {
                editor.dispatchKeyEvent(down);
            }
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
            if (!ime.onKeyUp(code, up)) {
                editor.dispatchKeyEvent(up);
            }
            idle();
        }
    }

    private static int keyCode(String key) {
        switch (key) {
            case "SHIFT": return KeyEvent.KEYCODE_SHIFT_LEFT;
            case "ALT": return KeyEvent.KEYCODE_ALT_LEFT;
            case "SYM": return KeyEvent.KEYCODE_SYM;
            case ",": return KeyEvent.KEYCODE_COMMA;
        }
        char c = Character.toLowerCase(key.charAt(0));
        return Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + c - 'a';
    }

    boolean micShown() {
        return inputView.findViewById(R.id.mic_button).getVisibility() == View.VISIBLE;
    }

    void clickMic() {
        inputView.findViewById(R.id.mic_button).performClick();
        idle();
    }

    /** The voice keyboard's message and button, or null while it is hidden. */
    String voiceKeyboard() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            return null;
        }
        return voiceKeyboardView(R.id.text, R.id.progress_message).getText()
                + " [" + voiceKeyboardView(R.id.cancel, R.id.cancel_button).getText() + "]";
    }

    void clickVoiceKeyboardButton() {
        voiceKeyboardView(R.id.cancel, R.id.cancel_button).performClick();
    }

    /** The voice keyboard's view: the google engine's id, or else the Belviren engine's. */
    private TextView voiceKeyboardView(int googleId, int belvirenId) {
        View v = shadowOf(app).getLatestPopupWindow().getContentView();
        TextView view = v.findViewById(googleId);
        return view != null ? view : v.findViewById(belvirenId);
    }

    String text() {
        return editor.getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's built-in keyboard: an alphabetic one, whose modifiers are sticky (chorded or
     * toggled), where Robolectric's keyboard is a full PC one (chorded only). Set in
     * robolectric.properties.
     */
    @Implements(KeyCharacterMap.class)
    public static class PhoneKeyboard extends ShadowKeyCharacterMap {
        @Implementation
        protected static int nativeGetKeyboardType(long ptr) {
            return KeyCharacterMap.ALPHA;
        }
    }
}

/*
 * Shared base for voice input engines. It picks an engine by id, owns the popup window that shows
 * an engine's panel at the bottom of the input area, and keeps the recognition state, last error
 * code and locale that subclasses update. Subclasses supply the panel view, the availability
 * check, recognition start, error strings and error display, while the base shows and hides the
 * panel and records state changes. onFinish detaches the context and listener, so a new context
 * must be attached before the next show or start.
 */
package com.android.inputmethod.latin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.List;
import java.util.Map;

public abstract class VoiceKeyboardManager {

    static final boolean DEBUG = false;
    static final String TAG = "###### VoiceKeyboardManager ######";
    private static final String DEFAULT_LOCALE = "en_US";

    static final String SYSTEM_SETTINGS_KEY = "voice_to_text";
    /**
     * Engine ids: getInstanceByEngineId gives BELVIREN its own manager and maps any other value to
     * GoogleVoiceManager.
     */
    static final int BELVIREN = 0;
    static final int GOOGLE = 1;
    /**
     * Recognition states held in mCurrentStatus; isActive is true for any of them except IDLE.
     */
    static final int IDLE = 0;
    static final int INITIALIZING = 1;
    static final int LISTENING = 2;
    static final int ANALYZING = 3;
    static final int ERROR = 4;
    /**
     * privateImeOptions value by which an editor opts out of the microphone.
     */
    private static final String IME_OPTION_NO_MICROPHONE = "nm";
    private int mEngineId = -1;
    /**
     * Tied to the main looper, so work posted from other threads runs on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected View mVoiceKeyboardView;
    protected boolean mIsErrorMessageShown = false;
    /**
     * Posted with a delay by showErrorMessage; it hides the panel, clears the error flag and
     * returns to IDLE.
     */
    protected Runnable mHideErrorMessageRunnable = new Runnable() {
        @Override
        public void run() {
            hideVoiceKeyboard();
            mIsErrorMessageShown = false;
            mCurrentStatus = IDLE;
        }
    };
    protected LatinIME mContext;
    protected VoiceInputListener mVIListener = null;
    private PopupWindow mWindow = null;
    protected boolean mIsVoiceKeyboardShown = false;
    protected boolean mSpeechEnded = false;
    protected int mCurrentStatus = IDLE;
    /**
     * Last error code, kept so onResume can show the error again.
     */
    protected int mErrorNo = 0;
    private String mLocale = null;

    public interface VoiceInputListener {
        public void onVoiceResults(List<String> candidates, Map<String, List<CharSequence>> alternatives);
        public void onVoiceResults(String rawResults);
    }
    
    public static VoiceKeyboardManager getInstanceByEngineId(LatinIME context, 
            VoiceInputListener vil, int engineId) {
        if (engineId == BELVIREN) {
            return BelvirenVoiceManager.getInstance(context, vil);
        } 
        return GoogleVoiceManager.getInstance(context, vil);
    }
    
    public abstract boolean isRecognitionAvailable(Context context);
    
    /**
     * Only an exact match of "nm" disables voice; a null attribute, null options or any other
     * string, even one containing "nm", returns true.
     */
    public boolean eligibleForVoiceRecognition(FieldContext fieldContext, EditorInfo attribute) {
        if (attribute == null || attribute.privateImeOptions == null 
                || !attribute.privateImeOptions.equals(IME_OPTION_NO_MICROPHONE)) {
            return true;
        }
        return false;
    }
    
    protected VoiceKeyboardManager(LatinIME context, VoiceInputListener vil, int engineId) {
        mContext = context;
        mVIListener = vil;
        mEngineId = engineId;
        initPopupWindow(context);
    }
    
    /**
     * Builds a new window on every call: full width, content height, no background. It may extend
     * past the screen bounds and does not interact with the input method window.
     */
    protected void initPopupWindow(Context context) {
        mWindow = new PopupWindow(context);
        mWindow.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setClippingEnabled(false);
        mWindow.setBackgroundDrawable(null);
        mWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }
    
    protected abstract View createVoiceKeyboardView();
    
    public abstract void startRecognition(FieldContext fieldContext);
    
    public int getEngineId() {
        return mEngineId;
    }
    
    /**
     * A null locale falls back to en_US.
     */
    public void updateLocale(String locale) {
        if (locale != null) {
            mLocale = locale;
        } else {
            mLocale = DEFAULT_LOCALE;
        }
    }
    
    public String getLocale() {
        return mLocale;
    }
    
    public boolean isVoiceKeyboardShown() {
        return mIsVoiceKeyboardShown;
    }
    
    /**
     * The view is discarded so the next show rebuilds it with sizes for the new orientation.
     */
    public void onOrientationChanged() {
        hideVoiceKeyboard();
        mVoiceKeyboardView = null;
    }
    
    public boolean isActive() {
        return mCurrentStatus != IDLE;
    }
    
    public void onCancel() {
        hideVoiceKeyboard();
        mCurrentStatus = IDLE;
    }

    public void onError(int error) {
        // The message is shown before the state becomes ERROR; the code is kept for onResume.
        showErrorMessage(mContext.getString(getErrorStringId(error)));
        mCurrentStatus = ERROR;
        mErrorNo = error;
    }
    
    protected abstract int getErrorStringId(int error);
    
    protected abstract void showErrorMessage(String string);
    
    public void onFinish() {
        hideVoiceKeyboard();
        // Once this is null, showVoiceKeyboard does nothing until a context is attached again.
        mContext = null;
        mVoiceKeyboardView = null;
        mVIListener = null;
        mCurrentStatus = IDLE;
    }
    
    protected void onResume() {
        showVoiceKeyboard();
    }
    
    /**
     * Creates the view lazily and shows it only if a context exists and the panel is not yet
     * shown. The height comes from measuring with unspecified specs, and the width is the screen
     * width. It is synchronized with hideVoiceKeyboard on this object.
     */
    protected synchronized void showVoiceKeyboard() {
        if (mVoiceKeyboardView == null) {
            mVoiceKeyboardView = createVoiceKeyboardView();
        }
        View v = mVoiceKeyboardView;
        if (mContext != null && !mIsVoiceKeyboardShown && v != null) {
            FrameLayout ia = (FrameLayout) mContext.getWindow().findViewById(android.R.id.inputArea);
            mWindow.setContentView(v);
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mWindow.setHeight(v.getMeasuredHeight());
            
            mWindow.setWidth(mContext.getResources().getDisplayMetrics().widthPixels);
            mWindow.showAtLocation(ia, Gravity.BOTTOM, 0, 0);
            mIsVoiceKeyboardShown = true;
        }
    }

    protected synchronized void hideVoiceKeyboard() {
        // Acts only when all three conditions hold, so repeated calls do nothing.
        if (mIsVoiceKeyboardShown && mWindow.isShowing() && mVoiceKeyboardView != null) {
            mWindow.dismiss();
            mIsVoiceKeyboardShown = false;
        }
    }

    protected int getExpectedHeight() {
        int dimension = 0;
        FrameLayout ia = (FrameLayout) mContext.getWindow().findViewById(android.R.id.inputArea);
        // The input area's first child is treated as the keyboard; if it is hidden or not yet laid
        // out (height 0), the voice_keyboard_height resource is used instead.
        View keyboard = ia.getChildAt(0);
        // use the visible keyboard's height, or the default voice keyboard height otherwise
        if (keyboard != null 
                && keyboard.getVisibility() == View.VISIBLE 
                && keyboard.getHeight() > 0) {
            dimension = keyboard.getHeight();
        } else {
            dimension = mContext.getResources().getDimensionPixelSize(R.dimen.voice_keyboard_height);
        }
        return dimension;
    }
}

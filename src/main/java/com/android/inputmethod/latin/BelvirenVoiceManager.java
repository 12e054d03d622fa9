/*
 * Connects the input method to an external speech recognition service reached through an AIDL
 * binder, and drives the voice panel through its states. getInstance hands out one shared
 * instance. startRecognition first binds to the service that resolves for the action, and the
 * connection callback calls it again once the binder arrives; that second pass packs the field's
 * text, cursor and package into an intent and starts listening. Service callbacks update the panel
 * mostly by posting to the main-thread handler: ready leads to listening, end of speech to
 * thinking, results to text for the listener and a hidden panel, and errors to a caution message.
 * onFinish cancels, unbinds and drops views, and getInstance calls it before reuse if it was
 * skipped.
 */
package com.android.inputmethod.latin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belviren.client.asr.service.IVLRecognitionListener;
import com.belviren.client.asr.service.IVLRecognitionService;
import com.belviren.client.asr.service.VLRecognitionResult;

import java.util.List;

class BelvirenVoiceManager extends VoiceKeyboardManager {

    static final boolean DEBUG = false;
    static final String TAG = "###### BelvirenVoiceManager ######";
    
    static final String SERVICE_INTERFACE = 
            "com.belviren.client.actions.RECOGNIZE";
    
    /**
     * One shared instance kept across uses; later getInstance calls reattach a new context and
     * listener to it rather than constructing another.
     */
    private static BelvirenVoiceManager mInstance = null;
    
    /**
     * Null until onServiceConnected, and reset on disconnect and in onFinish; startRecognition
     * uses null to decide whether to bind first.
     */
    IVLRecognitionService mService = null;
    /**
     * Holds bindService's result so onFinish unbinds only after a bind succeeded, including while
     * the connection is still pending.
     */
    private boolean mIsBound = false;
    TextView mStatusMsgView;
    private ImageView mAnimationView;
    Button mButton = null;
    /**
     * Set by setListening only while the panel is shown, and cleared at end of speech, on stop,
     * and when an error shows; it decides whether the button stops listening or cancels.
     */
    boolean mIsListening = false;
    /**
     * Last status text sent by the service; cleared at each start and reapplied by onResume.
     */
    private String mStatusMsg = null;
    
    View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // if VLVR is listening to audio input, stop listening now
            // otherwise, cancel the VLVR.
            if (mIsListening) {
                try {
                    mService.stopListening();
                    setThinking();
                    mIsListening = false;
                } catch (RemoteException e) {
                    // If the stop request cannot reach the service, the press falls back to a full
                    // cancel.
                    mIsListening = false;
                    onCancel();
                }
            } else {
                onCancel();
            }
        }
    };

    
    /**
     * When the binder arrives, the proxy is stored and startRecognition is entered again, now
     * taking the listening branch; no field context is passed on that second call.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder localService) {
            mService = IVLRecognitionService.Stub.asInterface(localService);
            startRecognition(null);
        }
        
        public void onServiceDisconnected(ComponentName className) {
            // Only the proxy is dropped, so the next startRecognition goes down the bind branch
            // again.
            mService = null;
        }
    };
    
    /**
     * On reuse, a previous session that still holds a context or service is finished first so its
     * binding and views are released; initPopupWindow then builds a new popup for the new context.
     */
    public static BelvirenVoiceManager getInstance(LatinIME context, VoiceInputListener vil) {
        if (mInstance == null) {
            mInstance = new BelvirenVoiceManager(context, vil, BELVIREN);
        } else {
            if (mInstance.mContext != null || mInstance.mService != null) {
                Log.e(TAG, "Global instance is reused by onFinish() was not called in last usage!!");
                mInstance.onFinish();
            }
            mInstance.mContext = context;
            mInstance.mVIListener = vil;
            mInstance.initPopupWindow(context);
        }
        return mInstance;
    }
    
    private BelvirenVoiceManager(LatinIME context, VoiceInputListener vil, int engineId) {
        super (context, vil, engineId);
    }
    
    /**
     * True when at least one installed service answers the action; a null or empty query result
     * means no engine.
     */
    @Override
    public boolean isRecognitionAvailable(Context context) {
        Intent intent = new Intent(SERVICE_INTERFACE);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> match = pm.queryIntentServices(intent, 0);
        return match != null && match.size() != 0;
    }
    
    /**
     * Caches the views that the state setters use and sizes the progress area to the expected
     * keyboard height minus twice the button height. For example, a 600 px keyboard with a 120 px
     * button gives a 360 px progress area.
     */
    @Override
    public View createVoiceKeyboardView() {
        LinearLayout v = (LinearLayout) View.inflate(mContext, R.layout.belviren_voice_view, null);
        mStatusMsgView = (TextView) v.findViewById(R.id.progress_message);
        mAnimationView = (ImageView) v.findViewById(R.id.progress_animation);
        mButton = (Button) v.findViewById(R.id.cancel_button);
        mButton.setOnClickListener(mButtonOnClickListener);
        
        int voiceFieldHeight = getExpectedHeight();
        LinearLayout progressContainer = (LinearLayout) v.findViewById(R.id.progress_container);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.belviren_voice_button_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                voiceFieldHeight - padding * 2);
        progressContainer.setLayoutParams(params);
        return v;
    }

    @Override
    public void startRecognition(FieldContext fieldContext) {
        // After onFinish the context and listener are null, so calls before getInstance reattaches
        // them do nothing.
        if (mContext == null || mVIListener == null) {
            Log.e(TAG, "Error starting recognition, invalid context or listener!!!");
            return;
        }
        
        if (mService == null) {            
            // service is not started, start it.
            Intent i = new Intent(SERVICE_INTERFACE);
            // a service intent must be explicit: bind to the service that resolves for the action
            ResolveInfo service = mContext.getPackageManager().resolveService(i, 0);
            // mIsBound is assigned inside the condition; if nothing resolves, the short-circuit
            // skips bindService and mIsBound keeps its old value. The panel is shown first so the
            // error has somewhere to appear.
            if (service == null || !(mIsBound = mContext.bindService(i.setClassName(service.serviceInfo.packageName,
                    service.serviceInfo.name), mConnection, Context.BIND_AUTO_CREATE))) {
                // failed to start Belviren service, show error message
                showVoiceKeyboard();
                showErrorMessage("Belviren service unavailable!");
            }
        } else {
            // service is connected, start recognition
            showVoiceKeyboard();
            // Needs the views that showVoiceKeyboard has just created.
            setInitializing();
            
            // Cleared so onResume does not restore a message from an earlier session.
            mStatusMsg = null;
            Intent intent = new Intent(SERVICE_INTERFACE);
            
            // pack field context
            String packageName = mContext.getCurrentInputEditorInfo().packageName;
            InputConnection ic = mContext.getCurrentInputConnection();
            // A null result leaves the text empty and the cursor at 0.
            ExtractedText tex = ic.getExtractedText(new ExtractedTextRequest(), 0);
            String extra = "";
            int cursorPos = 0;
            if (tex != null) {
                if (tex.text != null) {
                    extra = tex.text.toString();
                }
                cursorPos = tex.selectionStart;
            }
            // Each extra key is the action name plus a suffix; the field id is fixed.
            intent.putExtra(SERVICE_INTERFACE + ".field_id", "vp_main");
            if (packageName != null) {
                intent.putExtra(SERVICE_INTERFACE + ".field_context", packageName);
            }
            if (extra != null) {
                intent.putExtra(SERVICE_INTERFACE + ".cur_text", extra);
            }
            intent.putExtra(SERVICE_INTERFACE + ".cursor_pos", cursorPos);
            
            // start Belviren voice recognition flow
            try {
                // Progress and results come back through m_recListener.
                mService.startListening(intent, m_recListener);
            } catch (RemoteException e) {
                showErrorMessage("Belviren service unavailable!");
            }
        }
    }
    
    @Override
    public void onCancel() {
        // The base hides the panel and sets IDLE first. If an error is showing, its pending
        // auto-hide is dropped because the panel is already gone; otherwise the service is told to
        // cancel, and a remote failure is ignored.
        super.onCancel();
        if (mIsErrorMessageShown) {
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
            mIsErrorMessageShown = false;
        } else if (mService != null) {
            // VoiceInput done being used, stop VLVR if it's active
            try {
                mService.cancel();
            } catch (RemoteException e1) {
                // NOP
            }
        }
    }
    
    @Override
    public void onFinish() {
        // Unbinding happens before super.onFinish because that call nulls mContext, which
        // unbindService needs.
        if (mService != null) {
            try {
                mService.cancel();
            } catch (RemoteException e) {
                // NOP
            }
            mService = null;
        }
        if (mIsBound) {
            // still bound while the connection is pending or lost
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
        mStatusMsgView = null;
        mAnimationView = null;
        mButton = null;
        super.onFinish();
    }

    /**
     * The base re-shows the panel, creating its view if needed; then the current state's look is
     * reapplied. The ERROR path calls onError again, which restarts the auto-hide timer. The
     * stored service message is set last so it replaces the state's default text.
     */
    @Override
    protected void onResume() {
        super.onResume();
        switch (mCurrentStatus) {
            case INITIALIZING:
                setInitializing();
                break;
            case LISTENING:
                setListening();
                break;
            case ANALYZING:
                setThinking();
                break;
            case ERROR:
                onError(mErrorNo);
                break;
            case IDLE:
            default:
                break;
        }
        if (mStatusMsg != null) {
            mStatusMsgView.setText(mStatusMsg);
        }
    }
    
    /**
     * Touches the views without checking whether the panel is shown, so the panel view must
     * already exist.
     */
    private void setInitializing() {
        mStatusMsgView.setText("Getting ready...");
        mButton.setEnabled(true);
        mButton.setText("Cancel");
        mAnimationView.setImageResource(R.drawable.getting_ready);
        mCurrentStatus = INITIALIZING;
    }
    
    /**
     * View changes happen only while the panel is shown, but the state is always recorded so
     * onResume can restore it.
     */
    private void setListening() {
        if (mIsVoiceKeyboardShown) {
            mAnimationView.setImageResource(R.drawable.listening_animation);
            // The cast needs the drawable resource to be an animation list.
            AnimationDrawable drawable = (AnimationDrawable) mAnimationView.getDrawable();
            drawable.start();
            mButton.setEnabled(true);
            mButton.setText("Done");
            mIsListening = true;
        }
        mCurrentStatus = LISTENING;
    }
    
    private void setThinking() {
        if (mIsVoiceKeyboardShown) {
            mAnimationView.setImageResource(R.drawable.thinking_animation);
            AnimationDrawable drawable = (AnimationDrawable) mAnimationView.getDrawable();
            drawable.start();
            mButton.setText("Cancel");
        }
        mCurrentStatus = ANALYZING;
    }
    
    /**
     * Binder callbacks from the service; view changes are posted to the main-thread handler,
     * except in onResults, which calls the listener directly.
     */
    IVLRecognitionListener m_recListener = new IVLRecognitionListener.Stub() {        
        @Override
        public void onBufferReceived(byte[] binput) throws RemoteException {
        }

        @Override
        public void onRmsChanged(float rmsdB) throws RemoteException {
        }

        @Override
        public void onResults(List<VLRecognitionResult> results, long duration) throws RemoteException {
            if (mIsVoiceKeyboardShown) {
                if (mVIListener != null) {
                    // Only the first result's text is delivered.
                    mVIListener.onVoiceResults(results.get(0).mText);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideVoiceKeyboard();
                    }
                });
            }
            // Set to IDLE even when the panel is not shown.
            mCurrentStatus = IDLE;
        }

        @Override
        public void onReadyForSpeech(Bundle reserved) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setListening();
                }
            });
        }

        @Override
        public void onStatusMessage(String message) throws RemoteException {
            // Stored before posting so the runnable and a later onResume both read the latest
            // text.
            mStatusMsg = message;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mStatusMsgView.setText(mStatusMsg);
                }
            });
        }

        @Override
        public void onError(int error) throws RemoteException {
            // Goes to the outer onError, which shows the message, sets ERROR and keeps the code
            // for onResume.
            BelvirenVoiceManager.this.onError(error);
        }

        @Override
        public void onEndOfSpeech() throws RemoteException {
            // getErrorStringId reads this to tell which case of network timeout it is handling.
            mSpeechEnded = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIsListening = false;
                    setThinking();
                }
            });
        }

        @Override
        public void onBeginningOfSpeech() throws RemoteException {
            // Reset, so a timeout while the user is still speaking maps to too_much_speech.
            mSpeechEnded = false;
        }
    };
    
    /**
     * Unknown codes keep the generic voice_error string. NETWORK_TIMEOUT depends on mSpeechEnded:
     * after end of speech it gives could_not_connect, and before it too_much_speech.
     */
    @Override
    public int getErrorStringId(int error) {
        int messageId = R.string.voice_error;
        switch (error) {
        case VLRecognitionResult.AUDIO_ERROR:
            messageId = R.string.audio_problem;
            break;
        case VLRecognitionResult.SERVER_ERROR:
            messageId = R.string.server_error;
            break;
        case VLRecognitionResult.NETWORK_TIMEOUT:
            messageId = mSpeechEnded ? R.string.could_not_connect : R.string.too_much_speech;
            break;
        case VLRecognitionResult.SPEECH_TIMEOUT:
            messageId = R.string.no_speech_heard;
            break;
        case VLRecognitionResult.NETWORK_ERROR:
            messageId = R.string.could_not_connect;
            break;
        case VLRecognitionResult.NO_MATCH:
            messageId = R.string.no_matches_found;
            break;
        case VLRecognitionResult.SERVICE_BUSY:
            messageId = R.string.service_busy;
            break;
        case VLRecognitionResult.CLIENT_ERROR:
            messageId = R.string.voice_not_installed;
            break;
        case VLRecognitionResult.AUDIO_TOO_SHORT:
            messageId = R.string.speech_too_short;
            break;
        default:
            break;
        }
        return messageId;
    }
    
    /**
     * While the panel is shown, any pending hide is cancelled and the caution view is posted.
     * mIsErrorMessageShown makes the next button press go through onCancel's dismiss branch. A
     * hide is always scheduled 2000 ms later, and that hide also sets IDLE.
     */
    @Override
    public void showErrorMessage(String msg) {
        if (mIsVoiceKeyboardShown) {
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAnimationView.setImageResource(R.drawable.caution);
                    mStatusMsgView.setText(msg);
                    mButton.setText("OK");
                    mIsErrorMessageShown = true;
                    mIsListening = false;
                }
            });
        }
        mHandler.postDelayed(mHideErrorMessageRunnable, 2000);
    }
}

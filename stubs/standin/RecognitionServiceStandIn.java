/*
 * Stand-in for the Belviren recognition service, an outside app that is not part of this project.
 * It records no audio: it is told the words it hears, and answers through the listener as the
 * service does, after the call returns (posted to the main looper): ready for speech, status
 * messages, beginning and end of speech, then the results; stopListening ends the speech, and a
 * session that heard no words answers NO_MATCH, and one told to fail answers its error.
 */
package standin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.belviren.client.asr.service.IVLRecognitionListener;
import com.belviren.client.asr.service.IVLRecognitionService;
import com.belviren.client.asr.service.VLRecognitionResult;

import java.util.Collections;

public class RecognitionServiceStandIn extends IVLRecognitionService.Stub {
    private static final String LISTENING = "Listening...";
    private static final String THINKING = "Thinking...";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mHeard = "";
    private int mError;
    private IVLRecognitionListener mListener;
    private long mSpeechStart;

    private interface Answer {
        void to(IVLRecognitionListener listener) throws RemoteException;
    }

    /** The words that the next session hears; empty for silence. */
    public void hear(String words) {
        mHeard = words;
    }

    /** The error that the next session ends with, as VLRecognitionResult's codes; 0 for none. */
    public void fail(int error) {
        mError = error;
    }

    @Override
    public void startListening(Intent intent, IVLRecognitionListener listener) {
        mListener = listener;
        answer(l -> {
            l.onReadyForSpeech(new Bundle());
            l.onStatusMessage(LISTENING);
            if (!mHeard.isEmpty()) {
                mSpeechStart = SystemClock.uptimeMillis();
                l.onBeginningOfSpeech();
            }
        });
    }

    @Override
    public void stopListening() {
        answer(l -> {
            mListener = null;
            l.onEndOfSpeech();
            if (mError != 0 || mHeard.isEmpty()) {
                l.onError(mError != 0 ? mError : VLRecognitionResult.NO_MATCH);
            } else {
                l.onStatusMessage(THINKING);
                l.onResults(Collections.singletonList(VLRecognitionResult.newVLRecognitionResult(mHeard)),
                        SystemClock.uptimeMillis() - mSpeechStart);
            }
        });
    }

    @Override
    public void cancel() {
        mListener = null;
    }

    /** Answers the session's listener later, unless the session is over by then. */
    private void answer(Answer answer) {
        final IVLRecognitionListener listener = mListener;
        mHandler.post(() -> {
            if (listener != null && listener == mListener) {
                try {
                    answer.to(listener);
                } catch (RemoteException e) {
                    mListener = null;
                }
            }
        });
    }
}

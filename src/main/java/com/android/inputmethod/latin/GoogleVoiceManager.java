/*
 * Runs voice input through the platform SpeechRecognizer and shows its progress in a voice
 * keyboard view. getInstance keeps one shared instance and rebinds its context, listener, popup
 * and recognizer on each later call. startRecognition empties the recorded audio and sends a
 * free-form recognition intent. The listener callbacks then append raw audio to mWaveBuffer, store
 * the RMS level under a lock for a 50 ms icon refresh, draw a waveform once speech ends, and pass
 * at most five hypotheses plus per-word alternatives to the listener. mCurrentStatus records the
 * phase so onResume can redraw the matching screen.
 */
package com.android.inputmethod.latin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GoogleVoiceManager extends VoiceKeyboardManager {

    private static final String TAG = "###### GoogleVoiceManager ######";

    /**
     * Shared instance: getInstance builds it on the first call and only rebinds it afterwards.
     */
    private static GoogleVoiceManager mInstance = null;

    private TextView mButton = null;

    private ImageView mImageView;
    private TextView mTitleView;
    // record wave buffer by google voice, the speech start index in buffer
    private ByteArrayOutputStream mWaveBuffer = null;
    /**
     * Byte offset in mWaveBuffer where onBeginningOfSpeech saw speech begin; startRecognition
     * resets it to 0.
     */
    private int mSpeechStart;

    // The google speech recognizer
    private SpeechRecognizer mSpeechRecognizer = null;
    // extra for speech recognition
    private static final String EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS =
            "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS";
    /**
     * Sent as the silence-length extra, asking for 1000 ms of silence to end input.
     */
    private static final long INPUT_COMPLETE_SILENCE_LENGTH_DEFAULT_VALUE_MILLIS = 1000;
    private static final String EXTRA_RECOGNITION_CONTEXT = "android.speech.extras.RECOGNITION_CONTEXT";
    private static final String EXTRA_CALLING_PACKAGE = "calling_package";

    // The blacklist to forbid voice input
    private Whitelist mBlacklist;

    // Resources for mic level images to draw
    private int[] mic_level_drawables = {
            R.drawable.speak_now_level0,
            R.drawable.speak_now_level1,
            R.drawable.speak_now_level2,
            R.drawable.speak_now_level3,
            R.drawable.speak_now_level4,
            R.drawable.speak_now_level5,
            R.drawable.speak_now_level6 };
    /**
     * Zero-length array used only as a lock, so the recognizer callback and updateVolumeLevel read
     * and write mVolume one at a time.
     */
    private Byte[] mVolumeSyncObj = new Byte[0];
    private float mVolume;

    // Callback to update the volume level image
    private Runnable mUpdateVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            updateVolumeLevel();
            // Reschedules itself every 50 ms until onCancel, onError, onEndOfSpeech or
            // showListening removes it.
            mHandler.postDelayed(mUpdateVolumeRunnable, 50);
        }
    };

    private GoogleVoiceManager(LatinIME context, VoiceInputListener listener, int engineId) {
        super(context, listener, engineId);
        initRecognizer(context);
        // Set up black list
        mBlacklist = new Whitelist();
        // Fields from the setup wizard app match the blacklist, so eligibleForVoiceRecognition
        // turns voice input off there.
        mBlacklist.addApp("com.android.setupwizard");
    }

    static public GoogleVoiceManager getInstance(LatinIME context, VoiceInputListener listener) {
        if (mInstance == null) {
            mInstance = new GoogleVoiceManager(context, listener, GOOGLE);
        } else {
            // We are using global instance, check whether we forgot onFinish()
            if (mInstance.mContext != null) {
                // mContext is still set, meaning the last session skipped onFinish, so onFinish
                // releases the recognizer and views before rebinding.
                Log.e(TAG,
                        "Global instance is reused by onFinish() was not called in last usage!!");
                mInstance.onFinish();
            }
            mInstance.mContext = context;
            mInstance.mVIListener = listener;
            mInstance.initPopupWindow(context);
            // A new recognizer is needed because the old one was bound to the previous context.
            mInstance.initRecognizer(context);
        }

        return mInstance;
    }

    /**
     * If the field does not allow voice input or is blacklisted, return false
     */
    @Override
    public boolean eligibleForVoiceRecognition(
            FieldContext fieldContext, EditorInfo attribute) {
        // Both the base class checks and the blacklist must pass.
        return super.eligibleForVoiceRecognition(fieldContext, attribute)
                && !isBlacklistedField(fieldContext);
    }

    @Override
    public boolean isRecognitionAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public boolean isBlacklistedField(FieldContext context) {
        return mBlacklist.matches(context);
    }

    private void initRecognizer(Context context) {
        if (mSpeechRecognizer != null) {
            // Any earlier recognizer is destroyed first so that only one stays live.
            mSpeechRecognizer.destroy();
        }
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);

        // All recognition callbacks go to mRecognitionListener.
        mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
    }

    @Override
    public View createVoiceKeyboardView() {
        // Inflate a google voice keyboard from xml
        View voiceKeyBoardView = View.inflate(mContext,
                R.layout.google_voice_view, null);
        // Process cancel button
        mButton = (TextView) voiceKeyBoardView.findViewById(R.id.cancel);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        mImageView = (ImageView) voiceKeyBoardView.findViewById(R.id.image);
        mTitleView = (TextView) voiceKeyBoardView.findViewById(R.id.text);

        // set the linear layout height
        int height = getExpectedHeight();
        LinearLayout statusContainer = (LinearLayout) voiceKeyBoardView.findViewById(R.id.status_container);
        int buttonHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.google_voice_button_height);
        // The status area gets the keyboard height minus the cancel button height, so both
        // together fill the keyboard; a 600 px keyboard with a 120 px button leaves 480 px.
        statusContainer.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height - buttonHeight));

        return voiceKeyBoardView;
    }

    @Override
    public void startRecognition(FieldContext fieldContext) {
        if (mContext == null || mVIListener == null) {
            Log.e(TAG, "Error starting recognition, invalid context or listener!!!");
            return;
        }

        if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
            // The keyboard is shown even here so the error message has a view to appear in.
            showVoiceKeyboard();
            showErrorMessage("Google voice unavailable!!");
        } else {
            showVoiceKeyboard();
            // Clean the buffer
            if (mWaveBuffer == null) {
                mWaveBuffer = new ByteArrayOutputStream();
            } else if (mWaveBuffer.size() > 0) {
                // The buffer is reused between sessions; reset drops the previous session's audio.
                mWaveBuffer.reset();
            }
            mSpeechStart = 0;

            showStartState();

            // Intent to start the recognition service
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Use the free form language model
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
            i.putExtra(EXTRA_RECOGNITION_CONTEXT, fieldContext.getBundle());
            i.putExtra(EXTRA_CALLING_PACKAGE, "LatinIME");
            i.putExtra(
                    EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
                    INPUT_COMPLETE_SILENCE_LENGTH_DEFAULT_VALUE_MILLIS);
            String locale = getLocale();
            if (locale != null) {
                // Only the first underscore is replaced, so "en_US" becomes "en-US".
                locale = locale.replaceFirst("_", "-");
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
            }
            // Progress and results arrive asynchronously through mRecognitionListener.
            mSpeechRecognizer.startListening(i);
        }
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // While an error is shown, cancel only dismisses it; otherwise it stops the icon refresh
        // and aborts recognition.
        if (mIsErrorMessageShown) {
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
            mIsErrorMessageShown = false;
        } else {
            // Stop updating the volume icon
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mSpeechRecognizer.cancel();
        }
    }

    @Override
    public void onFinish() {
        // The recognizer is released and view references dropped; an exception from closing the
        // buffer is logged and ignored.
        mSpeechRecognizer.destroy();
        mButton = null;
        mImageView = null;
        mTitleView = null;
        try {
            mWaveBuffer.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing the wave buffer!!!");
        }
        mWaveBuffer = null;
        super.onFinish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        switch(mCurrentStatus) {
            case ANALYZING:
                // Redraws the waveform from the speech start to the current end of the buffer.
                showWorking(mWaveBuffer, mSpeechStart, mWaveBuffer.size());
                break;
            case ERROR:
                onError(mErrorNo);
                break;
            case INITIALIZING:
                showStartState();
                break;
            case LISTENING:
                showListening();
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Stop updating mic icon
        mHandler.removeCallbacks(mUpdateVolumeRunnable);
        super.onError(error);
    }

    private void showStartState() {
        mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.mic_slash));
        mTitleView.setText(R.string.voice_initializing);
        if (mImageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        mCurrentStatus = INITIALIZING;
    }

    private void showListening() {
        if (mIsVoiceKeyboardShown) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSpeakNow();
                }
            });
            // Any pending refresh is removed before rescheduling, so only one 50 ms chain runs.
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mHandler.postDelayed(mUpdateVolumeRunnable, 50);
        }
        // Status is set even when the keyboard is hidden, so onResume can still show the listening
        // screen.
        mCurrentStatus = LISTENING;
    }

    private void showSpeakNow() {
        if (mIsVoiceKeyboardShown) {
            mImageView.setImageDrawable(mContext.getResources().getDrawable(mic_level_drawables[0]));
            mTitleView.setText("Speak now");
        }
    }

    /**
     * Maps the RMS dB value to one of the seven level images: below 15 gives 0, above 30 gives 6,
     * and values between scale linearly, so 22.5 gives round(7.5 / 15 * 6) = 3.
     */
    private void updateVolumeLevel() {
        int level;
        float MIN_MICPHONE_LEVEL=15.f;
        float MAX_MICPHONE_LEVEL=30.f;

        float volume;
        synchronized (mVolumeSyncObj) {
            volume=mVolume;
        }
        int maxLevel=mic_level_drawables.length - 1;
        if (volume<MIN_MICPHONE_LEVEL) {
            level=0;
        }else{
            if (volume>MAX_MICPHONE_LEVEL) {
                level=maxLevel;
            }else{
                level=Math.round((volume-MIN_MICPHONE_LEVEL)/(MAX_MICPHONE_LEVEL-MIN_MICPHONE_LEVEL)*maxLevel);
            }
        }
        mImageView.setImageDrawable(mContext.getResources().getDrawable(mic_level_drawables[level]));
    }

    private void showWorking(
            ByteArrayOutputStream waveBuf, int start, int end) {
        if (mIsVoiceKeyboardShown) {
            // The bitmap spans the full screen width; if the image view has not been laid out yet
            // its measured height is used and FIT_XY stretches the bitmap to fit.
            int w = mContext.getResources().getDisplayMetrics().widthPixels;
            int h = mImageView.getHeight();
            if (h <= 0) {
                mImageView
                        .measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                h = mImageView.getMeasuredHeight();
                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            if (w > 0 && h > 0) {
                // The bytes from adjust_start to end are read as native-order 16-bit samples for
                // drawWave.
                Bitmap wave_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(wave_bmp);

                // Move the start point back a little before the detected speech start
                int adjust_start;
                // Starts 3000 bytes before the speech start so the waveform includes the audio
                // just before it, clamped at the buffer start.
                if (start >= 3000) {
                    adjust_start = start - 3000;
                } else {
                    adjust_start = 0;
                }

                // Construct a ShortBuffer to be drawn
                drawWave(ByteBuffer.wrap(
                                waveBuf.toByteArray(),
                                adjust_start,
                                end - adjust_start)
                                .order(ByteOrder.nativeOrder()).asShortBuffer(),
                        canvas, w, h);

                mImageView.setImageBitmap(wave_bmp);
                mTitleView.setText("Working");
            }
        }
    }

    /**
     * Splits the samples into windows of 200, capped at one window per pixel of width, and draws
     * each window's average amplitude as a flat segment alternating above and below the centre
     * line. With 40000 samples and w = 1080 there are 200 windows, each 5.4 px wide. Fewer than
     * 200 samples give no windows, so only the start point is drawn.
     */
    private void drawWave(ShortBuffer waveBuf, Canvas canvas, int w, int h) {
        final int numPerWindow = 200;

        // Dividing the window with [numSample] bins
        int numSample = waveBuf.limit() / numPerWindow;
        if (numSample > w) {
            numSample = w;
        }

        int yMax = h / 2;
        // An average amplitude of 8192 reaches half height; with h = 200, yMax is 100 and scaleY
        // 81.92, so an average of 4096 draws 50 px from the centre.
        float scaleY = 8192.f / yMax;
        float deltaX = ((float) w) / numSample;
        int sign = 1;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Stroke is 3 px for segments wider than 3 px, otherwise just under the segment width but
        // never below 1 px.
        paint.setStrokeWidth((deltaX > 3F) ? 3F : Math.max(1F, deltaX - 0.05F));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setPathEffect(new CornerPathEffect(3));

        // Moves the origin to the vertical centre so positive and negative offsets draw below and
        // above it.
        canvas.translate(0, yMax);
        float startx = 0F;
        float starty = 0F;
        Path path = new Path();
        path.moveTo(startx, starty);
        for (int index = 0; index < numSample; index++) {
            int avabs = getAverageAbs(waveBuf, index, numPerWindow);
            // Clamped to yMax - 2 so loud windows stay inside the bitmap.
            starty = Math.min(avabs / scaleY, yMax - 2) * sign;
            path.lineTo(startx, starty);
            startx = startx + deltaX;
            path.lineTo(startx, starty);
            sign = -sign;
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Mean absolute value of npw samples starting at index * npw; the integer division truncates.
     */
    private int getAverageAbs(ShortBuffer sb, int index, int npw) {
        int base = index * npw;
        int sum = 0;
        for (int i = 0; i < npw; i++) {
            sum = sum + Math.abs((int) sb.get(i + base));
        }
        return sum / npw;
    }

    @Override
    public int getErrorStringId(int error) {
        int errId;
        switch (error) {
        case SpeechRecognizer.ERROR_AUDIO:
            errId = R.string.audio_problem;
            break;
        case SpeechRecognizer.ERROR_SERVER:
            errId = R.string.server_error;
            break;
        case SpeechRecognizer.ERROR_CLIENT:
            errId = R.string.voice_not_installed;
            break;
        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            // A network timeout counts as a connection failure only after speech ended; during
            // speech it is reported as too much speech.
            if (mSpeechEnded) {
                errId = R.string.could_not_connect;
            } else {
                errId = R.string.too_much_speech;
            }
            break;
        case SpeechRecognizer.ERROR_NETWORK:
            errId = R.string.could_not_connect;
            break;
        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            errId = R.string.no_speech_heard;
            break;
        case SpeechRecognizer.ERROR_NO_MATCH:
            errId = R.string.no_matches_found;
            break;
        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            errId = R.string.service_busy;
            break;
        default:
            errId = R.string.voice_error;
            break;
        }
        return errId;
    }

    @Override
    public void showErrorMessage(final String msg) {
        if (mIsVoiceKeyboardShown) {
            // Drops any pending hide before the new message is posted.
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageResource(R.drawable.caution);
                    if (mImageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    mTitleView.setText(msg);
                    // The cancel button reads OK while an error shows; onCancel sees
                    // mIsErrorMessageShown and only dismisses the message.
                    mButton.setText("OK");
                    mIsErrorMessageShown = true;
                }
            });
        }
        // The hide is scheduled 2000 ms out whether or not the keyboard is shown.
        mHandler.postDelayed(mHideErrorMessageRunnable, 2000);
    }

    // Records the wave buffer and marks the end of speech
    private RecognitionListener mRecognitionListener = new RecognitionListener() {
        @Override
        public void onBeginningOfSpeech() {
            mSpeechEnded = false;
            // The bytes buffered so far come before speech; showWorking starts its waveform from
            // here.
            mSpeechStart = mWaveBuffer.size();
        }

        /*
         * The sound level in the audio stream has changed.
         *
         * @param rmsdB the new RMS dB value
         */
        @Override
        public void onRmsChanged(float rmsdB) {

            // Written on the recognizer callback and read by updateVolumeLevel under the same
            // lock.
            synchronized (mVolumeSyncObj) {
                mVolume=rmsdB;
            }

        }

        @Override
        public void onResults(final Bundle resultsBundle) {
            if (mIsVoiceKeyboardShown) {
                List<String> results =
                        resultsBundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                Map<String, List<CharSequence>> suggestions =
                        new HashMap<String, List<CharSequence>>();

                // Per-word alternatives are built only when there are at least two hypotheses. For
                // word i of the top hypothesis, the same proportional slice of each other
                // hypothesis is added, up to 6 distinct words. With a 4-word top hypothesis and a
                // 6-word alternative, word 1 takes indexes 6 * 1 / 4 = 1 to 2 * 6 / 4 = 3, that is
                // words 1 and 2.
                if (results.size() >= 2) {
                    String[][] resultWords = new String[results.size()][];

                    for (int i = 0; i < resultWords.length; ++i) {
                        resultWords[i] = results.get(i).split(" ");
                    }

                    for (int i = 0; i < resultWords[0].length; ++i) {
                        // put replaces any list already stored, so a word repeated in the top
                        // hypothesis keeps only the alternatives from its last occurrence.
                        suggestions.put(resultWords[0][i], new ArrayList<CharSequence>());

                        for (int j = 1; j < resultWords.length; ++j) {
                            int begin = resultWords[j].length * i / resultWords[0].length;
                            int end = (i + 1) * resultWords[j].length / resultWords[0].length;

                            for (int k = begin; k < Math.min(resultWords[j].length, end); ++k) {
                                List<CharSequence> currentSuggestions = suggestions.get(resultWords[0][i]);

                                if (!currentSuggestions.contains(resultWords[j][k]) && currentSuggestions.size() < 6) {
                                    currentSuggestions.add(resultWords[j][k]);
                                }
                            }
                        }
                    }
                }

                // Suggestions are built from every hypothesis, but at most five are passed on.
                if (results.size() > 5) {
                    results = results.subList(0, 5);
                }
                if (mVIListener != null) {
                    mVIListener.onVoiceResults(results, suggestions);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideVoiceKeyboard();
                    }
                });
            }
            // Status returns to IDLE even when the keyboard is not shown.
            mCurrentStatus = IDLE;
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            showListening();
        }

        @Override
        public void onBufferReceived(byte[] buf) {
            // Chunks are appended in arrival order; mSpeechStart and the waveform offsets index
            // into this byte stream.
            mWaveBuffer.write(buf, 0, buf.length);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEndOfSpeech() {
            mSpeechEnded = true;
            // Stop updating mic icon
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            // ANALYZING lets onResume redraw the waveform after the view is recreated.
            mCurrentStatus = ANALYZING;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showWorking(
                            mWaveBuffer, mSpeechStart, mWaveBuffer.size());
                }
            });
        }

        @Override
        public void onError(int error) {
            // Routes to the outer onError so the volume refresh stops before the base class
            // handles the error.
            GoogleVoiceManager.this.onError(error);
        }
    };
}

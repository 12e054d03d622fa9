package com.belviren.client.asr.service;

import android.os.Bundle;
import com.belviren.client.asr.service.VLRecognitionResult;

interface IVLRecognitionListener {
    void onBufferReceived(in byte[] binput);
    void onRmsChanged(float rmsdB);
    void onResults(in List<VLRecognitionResult> results, long duration);
    void onReadyForSpeech(in Bundle reserved);
    void onStatusMessage(String message);
    void onError(int error);
    void onEndOfSpeech();
    void onBeginningOfSpeech();
}

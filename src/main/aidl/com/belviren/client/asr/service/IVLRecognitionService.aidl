package com.belviren.client.asr.service;

import android.content.Intent;
import com.belviren.client.asr.service.IVLRecognitionListener;

interface IVLRecognitionService {
    void startListening(in Intent intent, IVLRecognitionListener listener);
    void stopListening();
    void cancel();
}

package com.belviren.client.asr.service;

parcelable VLRecognitionResult;

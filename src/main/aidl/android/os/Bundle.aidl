package android.os;

// Declares the framework class for aidl, which has no SDK here.
parcelable Bundle;

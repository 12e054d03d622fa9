package android.content;

// Declares the framework class for aidl, which has no SDK here.
parcelable Intent;

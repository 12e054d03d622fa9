/*
 * Copies an editor's package name, field id, field name, input type and IME options into one
 * Bundle under these key strings. LatinIME hands it to the voice manager to check whether a field
 * is eligible and to start recognition, and Whitelist matches on its package name.
 */
package com.android.inputmethod.latin;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

/**
 * Describes the field that voice input is for, as the recognizer's context bundle.
 */
public class FieldContext {
    static final String PACKAGE_NAME = "packageName";
    static final String FIELD_ID = "fieldId";
    static final String FIELD_NAME = "fieldName";
    static final String INPUT_TYPE = "inputType";
    static final String IME_OPTIONS = "imeOptions";

    private final Bundle mFieldInfo = new Bundle();

    public FieldContext(EditorInfo info) {
        // With null info the bundle stays empty, so reading PACKAGE_NAME from it gives null.
        if (info != null) {
            mFieldInfo.putString(PACKAGE_NAME, info.packageName);
            mFieldInfo.putInt(FIELD_ID, info.fieldId);
            mFieldInfo.putString(FIELD_NAME, info.fieldName);
            mFieldInfo.putInt(INPUT_TYPE, info.inputType);
            mFieldInfo.putInt(IME_OPTIONS, info.imeOptions);
        }
    }

    /**
     * Returns the same Bundle on every call, not a copy, so a caller's changes show in later
     * reads.
     */
    public Bundle getBundle() {
        return mFieldInfo;
    }
}

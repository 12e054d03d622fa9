package com.android.inputmethod.latin;

import java.util.HashSet;
import java.util.Set;

/**
 * A list of applications, matched by the package of a field.
 */
public class Whitelist {
    private final Set<String> mApps = new HashSet<String>();

    public void addApp(String app) {
        mApps.add(app);
    }

    public boolean matches(FieldContext context) {
        return mApps.contains(context.getBundle().getString(FieldContext.PACKAGE_NAME));
    }
}

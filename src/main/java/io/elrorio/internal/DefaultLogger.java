/*
 * Maps each ILogger level to the matching android.util.Log priority: debug to d, verbose to v,
 * warn to w and error to e, all under the tag ElroRio.
 */
package io.elrorio.internal;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag.
 */
public class DefaultLogger implements ILogger {

    private static final String TAG = "ElroRio";

    @Override
    public void debug(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void verbose(String message) {
        Log.v(TAG, message);
    }

    @Override
    public void warn(String message) {
        Log.w(TAG, message);
    }

    @Override
    public void error(String message) {
        Log.e(TAG, message);
    }
}

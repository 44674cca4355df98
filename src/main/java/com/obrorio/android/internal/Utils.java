package com.obrorio.android.internal;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

    public static long getUnixTimestampSecs() {
        // Whole seconds, truncated: 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    /** Closes the given object, if any, and ignores an error on close. */
    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                // An error on close is dropped, since the caller has nothing left to do with the
                // object.
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}

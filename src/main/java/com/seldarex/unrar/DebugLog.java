package com.seldarex.unrar;

import android.util.Log;

/**
 * Static gate in front of Log.d, using the tag "Simple Unrar".
 */
public class DebugLog
{
    // a level above 7 keeps debug output switched off
    private static int logLevel = 8;

    public static void debug (String m)
    {
        if (logLevel <= 7)
            Log.d ("Simple Unrar", m);
    }
}

package com.quarotor.branded.model;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Appends messages to the log file shown by the debugger screen while debug mode is on.
 */
public final class DebugLog {

    public static void log(Context context, String message) {
        // The flag is read on every call, so turning debug mode on or off takes effect at once. A
        // null context logs nothing.
        if (context == null || !context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).getBoolean("debugMode", false)) {
            return;
        }

        File file = new File(context.getExternalFilesDir(null), "log.txt");
        // Opened in append mode, so the file grows across calls. A failed write is only printed.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new Date() + ": " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

// Stand-in for the Nimbus ads SDK: keeps the loggers, which it tells of its start; there is no Nimbus ad server here.
package com.adsbynimbus;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Nimbus {
    static final List<Logger> loggers = new ArrayList<>();

    /**
     * The context and API key are ignored here, unlike the Nimbus SDK, which initializes with
     * them.
     */
    public static void initialize(Context context, String publisherKey, String apiKey) {
        log(Log.INFO, "Nimbus initialized for publisher " + publisherKey);
    }

    public static void addLogger(Logger logger) {
        loggers.add(logger);
    }

    static void log(int priority, String message) {
        for (Logger logger : loggers) {
            logger.log(priority, message);
        }
    }

    public interface Logger {
        void log(int priority, String message);

        class Default implements Logger {
            private final int level;

            public Default(int level) {
                this.level = level;
            }

            @Override
            public void log(int priority, String message) {
                if (priority >= level) {
                    Log.println(priority, "Nimbus", message);
                }
            }
        }
    }
}

package com.soldetia.crm;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide register of the handlers that take the app's state messages.
 */
public class MessageCenter {
    private static MessageCenter instance;
    private final List<Handler> handlers = new ArrayList<>();

    public static synchronized MessageCenter getInstance() {
        if (instance == null) {
            instance = new MessageCenter();
        }
        return instance;
    }

    /**
     * A handler is kept once, however often it is added.
     */
    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }
}

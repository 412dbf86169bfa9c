/* Stand-in for the framework's FilterMessageList: messages the sign-in filter leaves for the next page. */
package com.quabelix.ui.core;

import java.util.ArrayList;
import java.util.List;

public class FilterMessageList {
    public static final String FILTER_MESSAGE_LIST_KEY = FilterMessageList.class.getName();

    private final List<String> messages = new ArrayList<String>();

    public synchronized void addMessage(String message) {
        messages.add(message);
    }

    /** The messages added since the last call, which are then gone. */
    public synchronized List<String> takeMessages() {
        List<String> taken = new ArrayList<String>(messages);
        messages.clear();
        return taken;
    }
}

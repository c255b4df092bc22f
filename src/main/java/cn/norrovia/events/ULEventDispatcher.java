/*
 * Process-wide event bus. Listeners are kept per event type in a list sorted by priority.
 * dispatchEventWith calls them in that order, passing one shared ULEvent, until a listener stops
 * it.
 */
package cn.norrovia.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ULEventDispatcher {

    private static final ULEventDispatcher instance = new ULEventDispatcher();

    private static class Listener {
        final int priority;
        final ULEvent.EventCallBack callback;

        Listener(int priority, ULEvent.EventCallBack callback) {
            this.priority = priority;
            this.callback = callback;
        }
    }

    private final Map<String, List<Listener>> listeners = new HashMap<>();

    public static ULEventDispatcher getInstance() {
        return instance;
    }

    // 优先级高的在前，同优先级按添加顺序
    public void addEventListener(String type, int priority, ULEvent.EventCallBack callback) {
        List<Listener> list = listeners.computeIfAbsent(type, k -> new ArrayList<>());
        int index = 0;
        // Skips every listener of equal or higher priority, so the new one goes after them: adding
        // priorities 0, 5, 0 yields the order 5, first 0, second 0.
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Listener(priority, callback));
    }

    public void dispatchEventWith(String type, Object data) {
        List<Listener> list = listeners.get(type);
        if (list == null)
            return;
        ULEvent event = new ULEvent(data);
        // Loops over a copy, so a listener added during a dispatch is first called on the next
        // dispatch.
        for (Listener listener : new ArrayList<>(list)) {
            listener.callback.callEvent(event);
            if (event.stopped)
                break;
        }
    }
}

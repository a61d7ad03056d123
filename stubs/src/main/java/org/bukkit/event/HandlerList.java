// Stand-in for the Bukkit API class org.bukkit.event.HandlerList: here one list holds every
// registered handler, in the order the priorities call them.
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<Object[]> HANDLERS = new CopyOnWriteArrayList<>();

    public static void register(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        HANDLERS.add(new Object[]{type, listener, priority, executor, plugin});
        HANDLERS.sort(Comparator.comparing(h -> (EventPriority) h[2]));
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(h -> h[1] == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(h -> h[4] == plugin);
    }

    /** Calls every handler whose event type the event is. */
    public static void call(Event event) {
        for (Object[] h : HANDLERS) {
            // Unlike Bukkit, there is no ignoreCancelled check: a cancelled event still reaches
            // every matching handler.
            if (((Class<?>) h[0]).isInstance(event)) {
                try {
                    ((EventExecutor) h[3]).execute((Listener) h[1], event);
                } catch (EventException e) {
                    ((Plugin) h[4]).getLogger().log(java.util.logging.Level.SEVERE, "Could not pass event " + event.getEventName(), e);
                }
            }
        }
    }
}

// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Registers listeners and calls their @EventHandler methods for each event of the parameter's
 * type (or a subtype), from LOWEST to MONITOR priority, in registration order within a priority;
 * ignoreCancelled handlers are skipped once the event is cancelled.
 */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
            EventPriority priority, boolean ignoreCancelled) {
    }

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    /** Server side. */
    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) methods.add(m);
        }
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler "
                        + "method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(),
                    eh.ignoreCancelled()));
        }
    }

    /** Server side: drops every listener of a plug-in. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** Delivers the event to every matching handler and returns it. */
    public <T extends Event> T callEvent(T event) {
        List<Handler> matching = new ArrayList<>();
        synchronized (this) {
            for (Handler h : handlers) {
                if (h.type.isInstance(event)) matching.add(h);
            }
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.reportError("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(),
                        e.getCause());
            } catch (IllegalAccessException e) {
                server.reportError("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e);
            }
        }
        return event;
    }
}

// Stand-in for the Bukkit API class org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

/**
 * Not Comparable here, unlike Bukkit, where providers sort by priority.
 */
public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final ServicePriority priority;
    private final Plugin plugin;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public Class<T> getService() { return service; }

    public T getProvider() { return provider; }

    public ServicePriority getPriority() { return priority; }

    public Plugin getPlugin() { return plugin; }
}

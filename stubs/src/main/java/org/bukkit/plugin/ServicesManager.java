// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Object provider);
    void unregister(Class<?> service, Object provider);
    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    /** The highest-priority provider, or null. */
    <T> T load(Class<T> service);
}

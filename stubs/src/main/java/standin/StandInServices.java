// Stand-in for the Paper server: the services registry (Vault's Economy is found through it).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Keeps service registrations in one list and hands back the highest-priority provider on lookup,
 * but unlike Bukkit's own services manager, registering and unregistering here fire no service
 * register or unregister events.
 */
final class StandInServices implements ServicesManager {

    private record Registration(Class<?> service, RegisteredServiceProvider<?> rsp, ServicePriority priority) {}

    private final List<Registration> registrations = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, new RegisteredServiceProvider<>(provider, plugin), priority));
    }

    @Override
    public synchronized void unregister(Object provider) {
        registrations.removeIf(r -> r.rsp().getProvider() == provider);
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        registrations.removeIf(r -> r.service() == service && r.rsp().getProvider() == provider);
    }

    synchronized void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.rsp().getPlugin() == plugin);
    }

    /** The highest priority wins; among equals, the first registered. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Registration best = null;
        for (Registration r : registrations) {
            if (r.service() == service && (best == null || r.priority().compareTo(best.priority()) > 0)) best = r;
        }
        return best == null ? null : (RegisteredServiceProvider<T>) best.rsp();
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> rsp = getRegistration(service);
        return rsp == null ? null : rsp.getProvider();
    }
}

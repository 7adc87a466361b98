/* SKELETON */
package md.cts.cryptography.providers;

public class SecurityOperationsProviderManager {
    public static void registerProvider(String id, SecurityOperationsProvider provider) { throw new UnsupportedOperationException("not written yet"); }
    public static void removeProvider(String id) { throw new UnsupportedOperationException("not written yet"); }
    public static SecurityOperationsProvider getProvider(String id) { throw new UnsupportedOperationException("not written yet"); }
    public static SecurityOperationsProvider getDefault() { throw new UnsupportedOperationException("not written yet"); }
}

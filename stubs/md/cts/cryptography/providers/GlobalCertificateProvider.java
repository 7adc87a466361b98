/*
 * Stand-in for the maker's crypto library: the registry of certificate sources (cards, the cache,
 * the trusted certificates), by provider id.
 */
package md.cts.cryptography.providers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalCertificateProvider {

    private static final GlobalCertificateProvider INSTANCE = new GlobalCertificateProvider();

    private final Map<String, CertificateProvider> providers = new ConcurrentHashMap<String, CertificateProvider>();
    private final Set<String> trusted = ConcurrentHashMap.newKeySet();
    private JKSCacheCertificateProvider cacheProvider;

    public static GlobalCertificateProvider get() {
        return INSTANCE;
    }

    public void registerProvider(CertificateProvider provider, boolean trusted) {
        providers.put(provider.getId(), provider);
        if (trusted) {
            this.trusted.add(provider.getId());
        }
    }

    public void removeProvider(String id) {
        providers.remove(id);
        trusted.remove(id);
    }

    public void setCacheProvider(JKSCacheCertificateProvider provider) {
        this.cacheProvider = provider;
    }
}

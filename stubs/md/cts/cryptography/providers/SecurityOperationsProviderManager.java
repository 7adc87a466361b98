/*
 * Stand-in for the maker's crypto library: the signing-key sources by id (a card reader's id, or
 * "MSCSP"). The default one serves work that needs no card key and has no key to give.
 */
package md.cts.cryptography.providers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class SecurityOperationsProviderManager {

    private static final Map<String, SecurityOperationsProvider> PROVIDERS =
        new ConcurrentHashMap<String, SecurityOperationsProvider>();
    private static final SecurityOperationsProvider DEFAULT = (certificate, pin) -> {
        throw new OperationFailedException("no_card_key");
    };

    public static void registerProvider(String id, SecurityOperationsProvider provider) {
        PROVIDERS.put(id, provider);
    }

    public static void removeProvider(String id) {
        PROVIDERS.remove(id);
    }

    public static SecurityOperationsProvider getProvider(String id) {
        return PROVIDERS.get(id);
    }

    public static SecurityOperationsProvider getDefault() {
        return DEFAULT;
    }
}

/*
 * Stand-in for the maker's PKCS#11 library: keeps the PIN a signing session was given, so that a
 * later request can name that session (use_pin_session) instead of asking for the PIN again.
 */
package md.cts.pkcs11.providers.pin_providers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PinDistributor {

    private static final PinDistributor instance = new PinDistributor();
    private final Map<String, SingleTimePinProvider> providers = new ConcurrentHashMap<>();

    public static PinDistributor get() {
        return instance;
    }

    public void setPinProviderForSession(String sessionId, SingleTimePinProvider provider) {
        providers.put(sessionId, provider);
    }

    public char[] getPinForSesssion(String sessionId) {
        SingleTimePinProvider provider = providers.get(sessionId);
        return provider == null ? null : provider.getPin();
    }

    public void clearPinSession(String sessionId) {
        providers.remove(sessionId);
    }
}

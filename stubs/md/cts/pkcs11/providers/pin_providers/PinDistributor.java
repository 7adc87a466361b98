/* SKELETON */
package md.cts.pkcs11.providers.pin_providers;

public class PinDistributor {
    public static PinDistributor get() { throw new UnsupportedOperationException("not written yet"); }
    public void setPinProviderForSession(String sessionId, SingleTimePinProvider provider) { throw new UnsupportedOperationException("not written yet"); }
    public char[] getPinForSesssion(String sessionId) { throw new UnsupportedOperationException("not written yet"); }
    public void clearPinSession(String sessionId) { throw new UnsupportedOperationException("not written yet"); }
}

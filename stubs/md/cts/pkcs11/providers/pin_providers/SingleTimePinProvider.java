/* SKELETON */
package md.cts.pkcs11.providers.pin_providers;

public class SingleTimePinProvider {
    public SingleTimePinProvider(String pin) { throw new UnsupportedOperationException("not written yet"); }
}

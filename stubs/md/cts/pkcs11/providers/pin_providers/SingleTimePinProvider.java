/*
 * Stand-in for the maker's PKCS#11 library: a PIN entered once and handed out again for its session.
 */
package md.cts.pkcs11.providers.pin_providers;

public class SingleTimePinProvider {

    private final String pin;

    public SingleTimePinProvider(String pin) {
        this.pin = pin;
    }

    public char[] getPin() {
        return pin == null ? null : pin.toCharArray();
    }
}

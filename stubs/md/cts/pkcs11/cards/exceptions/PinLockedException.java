/*
 * Stand-in for the card middleware's exception: the PIN or PUK has no tries left.
 */
package md.cts.pkcs11.cards.exceptions;

public class PinLockedException extends Exception {

    public PinLockedException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the card middleware's exception: a wrong PIN or PUK was given and one try was spent.
 */
package md.cts.pkcs11.cards.exceptions;

public class InvalidPinException extends Exception {

    public InvalidPinException(String message) {
        super(message);
    }
}

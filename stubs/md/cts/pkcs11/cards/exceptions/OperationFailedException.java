/*
 * Stand-in for the card middleware's exception (the maker's PKCS#11 library is not served by any registry).
 * The message is a key of the error_messages bundle, which the REST services look up.
 */
package md.cts.pkcs11.cards.exceptions;

public class OperationFailedException extends Exception {

    public OperationFailedException(String messageKey) {
        super(messageKey);
    }

    public OperationFailedException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}

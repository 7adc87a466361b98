/*
 * Stand-in for the maker's crypto library: a source of signing keys. A card provider hands out the
 * card's private key only after the PIN check, as a PKCS#11 session does after login.
 */
package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public interface SecurityOperationsProvider {

    PrivateKey getPrivateKey(X509Certificate certificate, char[] pin)
        throws OperationFailedException, InvalidPinException;
}

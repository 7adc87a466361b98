/*
 * Stand-in for the maker's crypto library: the signing keys of the card in one reader, handed out
 * after the card's PIN check, as a PKCS#11 session does after login.
 */
package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class PKCS11SecurityProvider implements SecurityOperationsProvider {

    private final CardReader reader;

    public PKCS11SecurityProvider(CardReader reader) {
        this.reader = reader;
    }

    @Override
    public PrivateKey getPrivateKey(X509Certificate certificate, char[] pin)
        throws OperationFailedException, InvalidPinException {
        Card card = reader.getCard();
        card.login(pin);
        return card.getPrivateKey(certificate);
    }
}

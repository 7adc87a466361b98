/* SKELETON */
package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import md.cts.pkcs11.cards.CardReader;

public class PKCS11SecurityProvider implements SecurityOperationsProvider {
    public PKCS11SecurityProvider(CardReader reader) { throw new UnsupportedOperationException("not written yet"); }
    public PrivateKey getPrivateKey(X509Certificate certificate, char[] pin) { throw new UnsupportedOperationException("not written yet"); }
}

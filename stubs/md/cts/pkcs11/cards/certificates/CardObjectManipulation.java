/* SKELETON */
package md.cts.pkcs11.cards.certificates;

import java.util.Collection;
import java.util.List;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class CardObjectManipulation implements CertificateProvider {
    public static CardObjectManipulation getInstance(CardReader reader) { throw new UnsupportedOperationException("not written yet"); }
    public static CardObjectManipulation getInstance(Card card) { throw new UnsupportedOperationException("not written yet"); }
    public String getId() { throw new UnsupportedOperationException("not written yet"); }
    public void refreshCertificates() throws OperationFailedException { throw new UnsupportedOperationException("not written yet"); }
    public Collection<CertificateFull> getPKCS11Certificates() { throw new UnsupportedOperationException("not written yet"); }
    public List<CertificateModel> getCertificates(boolean withPrivateKeyOnly) { throw new UnsupportedOperationException("not written yet"); }
    public void deleteCertificate(char[] pin, CertificateFull certificate, boolean deleteKey) throws OperationFailedException, InvalidPinException { throw new UnsupportedOperationException("not written yet"); }
}

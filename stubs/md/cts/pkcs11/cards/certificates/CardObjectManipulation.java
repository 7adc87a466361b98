/*
 * Stand-in for the card middleware's access to the objects on a card: the certificates of the
 * card's PKCS#12 key store. One instance per reader; it is also the reader's certificate provider.
 */
package md.cts.pkcs11.cards.certificates;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class CardObjectManipulation implements CertificateProvider {

    private static final Map<CardReader, CardObjectManipulation> INSTANCES =
        new HashMap<CardReader, CardObjectManipulation>();

    private final CardReader reader;
    private volatile List<CertificateFull> certificates = Collections.emptyList();

    private CardObjectManipulation(CardReader reader) {
        this.reader = reader;
    }

    public static synchronized CardObjectManipulation getInstance(CardReader reader) {
        return INSTANCES.computeIfAbsent(reader, CardObjectManipulation::new);
    }

    public static CardObjectManipulation getInstance(Card card) {
        return getInstance(card.getReader());
    }

    @Override
    public String getId() {
        return reader.getId();
    }

    public void refreshCertificates() throws OperationFailedException {
        KeyStore keyStore = reader.getCard().readKeyStore();
        List<CertificateFull> read = new ArrayList<CertificateFull>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                read.add(new CertificateFull((X509Certificate) keyStore.getCertificate(alias),
                    keyStore.isKeyEntry(alias)));
            }
        } catch (KeyStoreException ex) {
            throw new OperationFailedException("card_io_failed", ex);
        }
        certificates = read;
    }

    public Collection<CertificateFull> getPKCS11Certificates() {
        return certificates;
    }

    public List<CertificateModel> getCertificates(boolean withPrivateKeyOnly) {
        List<CertificateModel> models = new ArrayList<CertificateModel>();
        for (CertificateFull certificate : certificates) {
            if (!withPrivateKeyOnly || certificate.isPriveteKeyPresent()) {
                models.add(new CertificateModel(getId(), certificate.getCert()));
            }
        }
        return models;
    }

    /**
     * A PKCS#12 entry holds the key and its certificate together, so the whole entry goes,
     * whatever deleteKey says.
     */
    public void deleteCertificate(char[] pin, CertificateFull certificate, boolean deleteKey)
        throws OperationFailedException, InvalidPinException {
        Card card = reader.getCard();
        card.login(pin);
        KeyStore keyStore = card.readKeyStore();
        try {
            String alias = keyStore.getCertificateAlias(certificate.getCert());
            if (alias == null) {
                throw new OperationFailedException("card_object_not_found");
            }
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException ex) {
            throw new OperationFailedException("card_io_failed", ex);
        }
        card.writeKeyStore(keyStore);
        refreshCertificates();
    }
}

package md.cts.moldsign.clientcardmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.asn1.ObjectID;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CardRulesTest {

    private static final BlockingQueue<CardReader> INSERTED = new LinkedBlockingQueue<CardReader>();
    private static final char[] PIN = TestCards.PIN.toCharArray();
    private static final char[] PUK = TestCards.PUK.toCharArray();
    private static final char[] WRONG = "0000".toCharArray();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File cardFile;

    @BeforeClass
    public static void listen() {
        CardReaderManager.getInstance().registerCardActionObserver(event -> {
            if (event.getAction() == CardReaderEvent.Action.INSERTED) {
                INSERTED.add(event.getReader());
            }
        });
        CardReaderManager.getInstance().startListeners();
    }

    @AfterClass
    public static void stop() {
        CardReaderManager.getInstance().stopListening();
    }

    @Test
    public void pinAndPukTriesAreSpentRestoredAndKeptInTheCardFile() throws Exception {
        Card card = insert();
        assertThrows(InvalidPinException.class, () -> card.changePin(WRONG, WRONG));
        assertEquals("2", cardState().getProperty("pin_tries"));
        card.changePin(PIN, "4321".toCharArray());
        assertEquals("3", cardState().getProperty("pin_tries"));
        assertEquals("4321", cardState().getProperty("pin"));
        for (int i = 0; i < 3; i++) {
            assertThrows(InvalidPinException.class, () -> card.changePin(WRONG, WRONG));
        }
        assertTrue(card.isPinLocked());
        assertThrows(PinLockedException.class, () -> card.changePin("4321".toCharArray(), PIN));
        card.resetPin(PUK, PIN);
        assertFalse(card.isPinLocked());
        card.changePin(PIN, PIN);
        for (int i = 0; i < 3; i++) {
            assertThrows(InvalidPinException.class, () -> card.resetPin(WRONG, PIN));
        }
        assertTrue(card.isPukLocked());
        assertThrows(PinLockedException.class, () -> card.resetPin(PUK, PIN));
    }

    @Test
    public void deleteNeedsTheRightUnlockedPin() throws Exception {
        Card card = insert();
        CardObjectManipulation objects = CardObjectManipulation.getInstance(card);
        CertificateFull sign = certificate(objects, "sign");
        assertThrows(InvalidPinException.class, () -> objects.deleteCertificate(WRONG, sign, false));
        assertThrows(InvalidPinException.class, () -> objects.deleteCertificate(WRONG, sign, false));
        assertThrows(InvalidPinException.class, () -> objects.deleteCertificate(WRONG, sign, false));
        OperationFailedException locked = assertThrows(OperationFailedException.class,
            () -> objects.deleteCertificate(PIN, sign, false));
        assertNotNull(ClientCardManager.exceptionBundle.getString(locked.getMessage()));
        objects.refreshCertificates();
        assertEquals(2, objects.getPKCS11Certificates().size());

        card.resetPin(PUK, PIN);
        objects.deleteCertificate(PIN, sign, false);
        objects.refreshCertificates();
        assertEquals(1, objects.getPKCS11Certificates().size());
        assertTrue(certificate(objects, "auth").isPriveteKeyPresent());
    }

    @Test
    public void oidMatchesTheCertificatePolicy() throws Exception {
        CertificateFull sign = certificate(CardObjectManipulation.getInstance(insert()), "sign");
        assertTrue(sign.checkCertOidMatch(new ObjectID(TestCards.POLICY_OID)));
        assertFalse(sign.checkCertOidMatch(new ObjectID("1.3.6.1.4.1.99999.1.2")));
    }

    private Card insert() throws Exception {
        cardFile = TestCards.make(folder.getRoot(), "Rules Reader");
        CardReaderManager.getInstance().loadDriver(cardFile.getPath());
        CardReader reader = INSERTED.poll(10, TimeUnit.SECONDS);
        assertNotNull(reader);
        return reader.getCard();
    }

    private Properties cardState() throws Exception {
        Properties state = new Properties();
        try (InputStream in = new FileInputStream(cardFile)) {
            state.load(in);
        }
        return state;
    }

    private static CertificateFull certificate(CardObjectManipulation objects, String alias) throws Exception {
        objects.refreshCertificates();
        for (CertificateFull certificate : objects.getPKCS11Certificates()) {
            if (certificate.getCert().getSubjectX500Principal().getName().contains("CN=Test " + alias)) {
                return certificate;
            }
        }
        throw new AssertionError("no certificate " + alias);
    }
}

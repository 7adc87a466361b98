/*
 * Checks the path from a card file to ClientCardManager end to end. A card file is built and
 * loaded as a driver, and the listeners must report it. Its reader must then appear in
 * ClientCardManager.cardReaderList, with a security provider that returns the private key of its
 * first certificate under the test PIN. Deleting the file must then empty the list and remove the
 * provider. The list is static, so the test assumes no earlier test left readers in it.
 */
package md.cts.moldsign.clientcardmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CardInsertionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cardFileComingAndGoingReachesClientCardManager() throws Exception {
        File cardFile = TestCards.make(folder.getRoot(), "Reader One");
        CardReaderManager manager = CardReaderManager.getInstance();
        // Registered before startListeners, so that the first insertion is reported to this
        // observer.
        manager.registerCardActionObserver(new ClientCardManager());
        manager.loadDriver(cardFile.getPath());
        manager.startListeners();
        try {
            // Waits for the provider as well as the list entry, since the steps below use both.
            waitUntil(() -> ClientCardManager.cardReaderList.size() == 1 && SecurityOperationsProviderManager
                .getProvider(ClientCardManager.cardReaderList.get(0).getId()) != null);
            CardReader reader = ClientCardManager.cardReaderList.get(0);
            assertEquals("Reader One", reader.getName());
            // Only the first certificate is used; the provider must find its key with the PIN that
            // TestCards wrote into the card file.
            X509Certificate certificate = CardObjectManipulation.getInstance(reader).getCertificates(true).get(0).getCertificate();
            assertNotNull(SecurityOperationsProviderManager.getProvider(reader.getId())
                .getPrivateKey(certificate, TestCards.PIN.toCharArray()));

            // Removing the file is how the card is taken out of the reader here.
            assertTrue(cardFile.delete());
            waitUntil(() -> ClientCardManager.cardReaderList.isEmpty());
            assertNull(SecurityOperationsProviderManager.getProvider(reader.getId()));
        } finally {
            // Stops the listeners even when an assertion fails, so later tests get no events from
            // this one.
            manager.stopListening();
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then checks once more, so a timeout fails
     * with an assertion instead of passing silently.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}

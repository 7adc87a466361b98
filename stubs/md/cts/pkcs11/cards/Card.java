/*
 * Stand-in for the card middleware's smart card. The card's state lives in its card file
 * (reader, pin, puk, pin_tries, puk_tries, keystore, keystore_password); its key pairs and
 * certificates live in the PKCS#12 file named by keystore, beside the card file.
 * A wrong PIN or PUK spends a try, a right one restores the tries to 3, none left locks it.
 */
package md.cts.pkcs11.cards;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

public class Card {

    private static final int TRIES = 3;

    private final CardReader reader;
    private final File file;
    private Properties state = new Properties();

    Card(CardReader reader, File file) {
        this.reader = reader;
        this.file = file;
    }

    String get(String key) {
        return state.getProperty(key);
    }

    public CardReader getReader() {
        return reader;
    }

    public synchronized void changePin(char[] oldPin, char[] newPin)
        throws InvalidPinException, PinLockedException, OperationFailedException {
        verify("pin", "pin_tries", oldPin);
        state.setProperty("pin", new String(newPin));
        store();
    }

    public synchronized void resetPin(char[] puk, char[] newPin)
        throws InvalidPinException, PinLockedException, OperationFailedException {
        verify("puk", "puk_tries", puk);
        state.setProperty("pin", new String(newPin));
        state.setProperty("pin_tries", String.valueOf(TRIES));
        store();
    }

    /**
     * The PIN check that comes before any use of the card's keys, as a PKCS#11 login.
     */
    public synchronized void login(char[] pin) throws InvalidPinException, OperationFailedException {
        try {
            verify("pin", "pin_tries", pin);
        } catch (PinLockedException ex) {
            throw new OperationFailedException("pin_locked", ex);
        }
    }

    public synchronized void refreshCard() {
        try {
            load();
        } catch (IOException ex) {
            Logger.getLogger(Card.class.getName()).log(Level.WARNING, "Cannot read the card file " + file, ex);
        }
    }

    public synchronized boolean isPinLocked() {
        return tries("pin_tries") <= 0;
    }

    public synchronized boolean isPukLocked() {
        return tries("puk_tries") <= 0;
    }

    public synchronized KeyStore readKeyStore() throws OperationFailedException {
        try {
            return KeyStore.getInstance(keyStoreFile(), password());
        } catch (IOException | GeneralSecurityException ex) {
            throw new OperationFailedException("card_io_failed", ex);
        }
    }

    public synchronized void writeKeyStore(KeyStore keyStore) throws OperationFailedException {
        try (OutputStream out = new FileOutputStream(keyStoreFile())) {
            keyStore.store(out, password());
        } catch (IOException | GeneralSecurityException ex) {
            throw new OperationFailedException("card_io_failed", ex);
        }
    }

    /**
     * The key of the entry whose certificate equals the given one; callers log in first.
     */
    public synchronized PrivateKey getPrivateKey(X509Certificate certificate) throws OperationFailedException {
        KeyStore keyStore = readKeyStore();
        try {
            String alias = keyStore.getCertificateAlias(certificate);
            if (alias == null || !keyStore.isKeyEntry(alias)) {
                throw new OperationFailedException("card_object_not_found");
            }
            return (PrivateKey) keyStore.getKey(alias, password());
        } catch (GeneralSecurityException ex) {
            throw new OperationFailedException("card_io_failed", ex);
        }
    }

    private void verify(String secretKey, String triesKey, char[] given)
        throws InvalidPinException, PinLockedException, OperationFailedException {
        try {
            load();
        } catch (IOException ex) {
            throw new OperationFailedException("card_io_failed", ex);
        }
        int tries = tries(triesKey);
        if (tries <= 0) {
            throw new PinLockedException(secretKey + " locked");
        }
        boolean right = Arrays.equals(state.getProperty(secretKey, "").toCharArray(), given);
        state.setProperty(triesKey, String.valueOf(right ? TRIES : tries - 1));
        store();
        if (!right) {
            throw new InvalidPinException("wrong " + secretKey + ", " + (tries - 1) + " tries left");
        }
    }

    private void load() throws IOException {
        Properties read = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            read.load(in);
        }
        state = read;
    }

    private int tries(String triesKey) {
        return Integer.parseInt(state.getProperty(triesKey, "0"));
    }

    private char[] password() {
        return state.getProperty("keystore_password", "").toCharArray();
    }

    private File keyStoreFile() {
        return file.toPath().resolveSibling(state.getProperty("keystore", "")).toFile();
    }

    private void store() throws OperationFailedException {
        try (OutputStream out = new FileOutputStream(file)) {
            state.store(out, "stand-in card");
        } catch (IOException ex) {
            throw new OperationFailedException("card_io_failed", ex);
        }
    }
}

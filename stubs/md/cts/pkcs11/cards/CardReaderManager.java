/* SKELETON */
package md.cts.pkcs11.cards;

import md.cts.pkcs11.cards.observers.CardActionObserver;

public class CardReaderManager {
    public static CardReaderManager getInstance() { throw new UnsupportedOperationException("not written yet"); }
    public void loadDriver(String driverLib) { throw new UnsupportedOperationException("not written yet"); }
    public void registerCardActionObserver(CardActionObserver observer) { throw new UnsupportedOperationException("not written yet"); }
    public void startListeners() { throw new UnsupportedOperationException("not written yet"); }
    public void stopListening() { throw new UnsupportedOperationException("not written yet"); }
    public void reloadMissingDrivers() { throw new UnsupportedOperationException("not written yet"); }
}

/* SKELETON */
package md.cts.moldsign.clientcardmanager.models;

import md.cts.pkcs11.cards.CardReader;

public class CardManipulation {
    public CardManipulation(CardReader reader) { throw new UnsupportedOperationException("not written yet"); }
    public void addTray() { throw new UnsupportedOperationException("not written yet"); }
    public void closeTray() { throw new UnsupportedOperationException("not written yet"); }
}

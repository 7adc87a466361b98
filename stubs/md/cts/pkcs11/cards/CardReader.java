/* SKELETON */
package md.cts.pkcs11.cards;

public class CardReader {
    public String getId() { throw new UnsupportedOperationException("not written yet"); }
    public String getName() { throw new UnsupportedOperationException("not written yet"); }
    public Card getCard() { throw new UnsupportedOperationException("not written yet"); }
}

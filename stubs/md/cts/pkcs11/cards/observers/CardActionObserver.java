/*
 * Stand-in for the card middleware's observer of card insertion and removal.
 */
package md.cts.pkcs11.cards.observers;

public interface CardActionObserver {

    void onCardAction(CardReaderEvent event);
}

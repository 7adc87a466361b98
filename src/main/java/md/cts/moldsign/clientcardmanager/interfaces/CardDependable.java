package md.cts.moldsign.clientcardmanager.interfaces;

import md.cts.pkcs11.cards.Card;

/**
 * A screen that works on one card and is told which.
 */
public interface CardDependable {

    /**
     * Called with the card this screen should now show.
     */
    void refreshCardInfo(Card card);
}

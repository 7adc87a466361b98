/*
 * Stand-in for the card middleware's event: a card was inserted into or removed from a reader.
 */
package md.cts.pkcs11.cards.observers;

import md.cts.pkcs11.cards.CardReader;

public class CardReaderEvent {

    public enum Action {
        INSERTED, REMOVED
    }

    private final CardReader reader;
    private final Action action;

    public CardReaderEvent(CardReader reader, Action action) {
        this.reader = reader;
        this.action = action;
    }

    public CardReader getReader() {
        return reader;
    }

    public Action getAction() {
        return action;
    }
}

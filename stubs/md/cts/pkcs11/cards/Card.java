/* SKELETON */
package md.cts.pkcs11.cards;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

public class Card {
    public CardReader getReader() { throw new UnsupportedOperationException("not written yet"); }
    public void changePin(char[] oldPin, char[] newPin) throws InvalidPinException, PinLockedException, OperationFailedException { throw new UnsupportedOperationException("not written yet"); }
    public void resetPin(char[] puk, char[] newPin) throws InvalidPinException, PinLockedException, OperationFailedException { throw new UnsupportedOperationException("not written yet"); }
    public void refreshCard() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isPinLocked() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isPukLocked() { throw new UnsupportedOperationException("not written yet"); }
}

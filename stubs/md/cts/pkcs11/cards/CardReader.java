/*
 * Stand-in for the card middleware's card reader: one stand-in card file is one reader with its
 * card (the smart card itself is a device). The id is derived from the card file's path.
 */
package md.cts.pkcs11.cards;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CardReader {

    private final File file;
    private final Card card;

    CardReader(File file) {
        this.file = file;
        this.card = new Card(this, file);
    }

    File getFile() {
        return file;
    }

    public String getId() {
        return UUID.nameUUIDFromBytes(file.getPath().getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getName() {
        return card.get("reader");
    }

    public Card getCard() {
        return card;
    }
}

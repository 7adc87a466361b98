/*
 * Stand-in for the commercial IAIK provider's ASN.1 object identifier, checked by BouncyCastle.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID {

    private final String id;

    public ObjectID(String oid) {
        this.id = new ASN1ObjectIdentifier(oid).getId();
    }

    public String getID() {
        return id;
    }
}

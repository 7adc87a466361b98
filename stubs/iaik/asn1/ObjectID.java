/* SKELETON */
package iaik.asn1;

public class ObjectID {
    public ObjectID(String oid) { throw new UnsupportedOperationException("not written yet"); }
    public String getID() { throw new UnsupportedOperationException("not written yet"); }
}

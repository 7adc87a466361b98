/* SKELETON */
package iaik.security.provider;

public class IAIK {
    public static void addAsProvider() { throw new UnsupportedOperationException("not written yet"); }
}

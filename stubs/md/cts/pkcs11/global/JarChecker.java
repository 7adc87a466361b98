/* SKELETON */
package md.cts.pkcs11.global;

public class JarChecker {
    public static boolean verifySelf() { throw new UnsupportedOperationException("not written yet"); }
}

/*
 * Stand-in for the commercial IAIK JCE provider: BouncyCastle takes its place as the JCA provider.
 */
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK {

    public static void addAsProvider() {
        Security.addProvider(new BouncyCastleProvider());
    }
}

/*
 * Stand-in for the maker's crypto library: the source of trusted certificates. The program only
 * registers it under its id and reads no certificate from it, so it holds none.
 */
package md.cts.cryptography.providers;

public class JKSTrustedCertificateProvider implements CertificateProvider {

    @Override
    public String getId() {
        return "trusted";
    }
}

/*
 * Stand-in for the maker's crypto library: a named source of certificates.
 */
package md.cts.cryptography.providers;

public interface CertificateProvider {

    String getId();
}

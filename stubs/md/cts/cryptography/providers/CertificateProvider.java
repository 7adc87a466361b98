/*
 * Stand-in for the maker's crypto library: a named source of certificates.
 */
package md.cts.cryptography.providers;

import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;

public interface CertificateProvider {

    String getId();

    Collection<CertificateModel> getCertificates(boolean withPrivateKeyOnly);
}

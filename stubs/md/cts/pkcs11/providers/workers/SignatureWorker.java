/*
 * Stand-in for the maker's PKCS#11 library: signs data with the card's key as a detached CMS
 * signature (BouncyCastle), the signer's certificate included.
 */
package md.cts.pkcs11.providers.workers;

import java.io.InputStream;
import java.util.Base64;
import java.util.concurrent.Callable;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class SignatureWorker implements Callable<WorkerResult> {

    private final SecurityOperationsProvider provider;
    private final InputStream data;
    private final CertificateModel certificate;
    private final char[] pin;

    public SignatureWorker(SecurityOperationsProvider provider, InputStream data, CertificateModel certificate,
        char[] pin) {
        this.provider = provider;
        this.data = data;
        this.certificate = certificate;
        this.pin = pin;
    }

    @Override
    public WorkerResult call() throws Exception {
        byte[] signature = WorkerSupport.cms(data.readAllBytes(), certificate.getCertificate(),
            WorkerSupport.key(provider, certificate, pin));
        return new SignSimpleDataResponseModel(Base64.getEncoder().encodeToString(signature));
    }
}

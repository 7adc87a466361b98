/*
 * Exposes asynchronous CMS file encryption over REST in two forms: symmetric with a password, and
 * asymmetric with a recipient certificate. Each POST builds a worker from the input model and
 * hands it to a scheduler. It then answers 201 Created with a Location whose last segment is the
 * session id the scheduler returned. The client GETs that location, and the matching GET asks the
 * same scheduler for the result, cleans up the worker and returns the result model as the body.
 * Failures become status codes: 400 with an "error" header, 401 for a wrong PIN, and 409 when the
 * stored result has another type.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.EncryptCMSAsymmetricWorker;
import md.cts.pkcs11.providers.workers.EncryptCMSSymmetricWorker;

@Path("encrypt")
public class Encrypt {

    /**
     * Injected by JAX-RS for the current request, and read only to build the Location header of
     * the POST responses.
     */
    @Context
    UriInfo uriInfo;

    @POST
    @Path("symmetric")
    public Response scheduleEncryption(
        EncryptDecryptFileSymmetricInputModel input) {

        // Symmetric work always goes to the default provider, whatever card the caller uses; the
        // password is passed on as a char array.
        EncryptCMSSymmetricWorker worker = new EncryptCMSSymmetricWorker(
            SecurityOperationsProviderManager.getDefault(),
            input.getFilePath(),
            input.getSaveFileTo(),
            input.getAlgorithm(), input.getPassword().toCharArray());

        // The returned session id is the only handle the client gets; it must come back in the GET
        // path.
        String session = SchedulerManager.getDefault().scheduleWorker(worker);

        URI uri =
            uriInfo.getAbsolutePathBuilder()
                .replacePath("encrypt/symmetric").path(session).build();

        return Response.created(uri).build();

    }

    @GET
    @Path("symmetric/{sessionId}")
    public Response getEncryptedFile(
        @PathParam("sessionId") String sessionId) {
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            EncryptDecryptFileResponseModel result =
                (EncryptDecryptFileResponseModel) scheduler.getResult(
                    sessionId, EncryptDecryptFileResponseModel.class);

            // Cleanup runs only after a result was read; the catch branches return without calling
            // it.
            scheduler.cleanupWorker(sessionId);

            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {

            Logger.getLogger(Signature.class.getName()).log(Level.WARNING,
                "Operation failed", ex.getCause());
            // A non-empty localized message is used as a key into the error bundle to produce the
            // header text; otherwise the raw message is sent. A key missing from the bundle makes
            // getString throw MissingResourceException, which these catch blocks do not handle.
            String message = "";
            if (ex.getLocalizedMessage() != null
                && !ex.getLocalizedMessage().equals("")) {
                message =
                    ClientCardManager.exceptionBundle.getString(ex
                        .getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }

            return Response.status(Response.Status.BAD_REQUEST)
                .header("error", message).build();

        } catch (InvalidPinException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING,
                "Invalid pin", ex.getCause());
            // A rejected PIN yields a bare 401 with no error header.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            // The cast fails when the session holds a result of another model type, for example a
            // session id from a different operation; that case is answered with 409.
            return Response.status(Response.Status.CONFLICT).build();
        }

    }

    @POST
    @Path("asymmetric")
    public Response scheduleAsymmetricEncryption(
        EncryptFileAsymmetricInputModel input) {

        CertificateModel certificate = input.getCertificate();

        // The security provider is picked by the certificate's provider id, so encryption runs on
        // the provider that registered that certificate.
        EncryptCMSAsymmetricWorker worker = new EncryptCMSAsymmetricWorker(
            SecurityOperationsProviderManager.getProvider(certificate
                .getProviderId()),
            input.getFilePath(),
            input.getSaveFileTo(),
            input.getCertificate());

        // Asymmetric jobs go to the scheduler named "PKCS11", not the default one; the GET must
        // read from the same scheduler.
        String session =
            SchedulerManager.get("PKCS11").scheduleWorker(
                worker);

        // The literal "PKCS11" fills the providerId segment of the GET path, giving
        // encrypt/asymmetric/PKCS11/{session}.
        URI uri =
            uriInfo.getAbsolutePathBuilder()
                .replacePath("encrypt/asymmetric")
                .path("PKCS11").path(session).build();

        return Response.created(uri).build();

    }

    @GET
    @Path("asymmetric/{providerId}/{sessionId}")
    public Response getEncryptedFileAsymmetric(
        @PathParam("providerId") String providerId,
        @PathParam("sessionId") String sessionId) {
        // Must name the same scheduler the POST used, or the session id would not be found there.
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        try {
            EncryptDecryptFileResponseModel result =
                (EncryptDecryptFileResponseModel) scheduler.getResult(
                    sessionId, EncryptDecryptFileResponseModel.class);

            scheduler.cleanupWorker(sessionId);

            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {

            Logger.getLogger(Signature.class.getName()).log(Level.WARNING,
                "Operation failed", ex.getCause());
            String message = "";
            if (ex.getLocalizedMessage() != null
                && !ex.getLocalizedMessage().equals("")) {
                message =
                    ClientCardManager.exceptionBundle.getString(ex
                        .getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }

            return Response.status(Response.Status.BAD_REQUEST)
                .header("error", message).build();

        } catch (InvalidPinException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING,
                "Invalid pin", ex.getCause());
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }

    }
}

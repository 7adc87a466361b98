/*
 * Runs secure file deletion as a background job over REST. The POST turns the input into a worker
 * on the default scheduler and answers 201 with a Location under /delete. The GET on that location
 * reads the finished result and maps failures to status codes, as the encrypt endpoints do.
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

import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.SafeDeleteWorker;

@Path("delete")
public class SafeDelete {
    @Context
    UriInfo uriInfo;

    @POST
    public Response scheduleDelete(SafeDeleteInputModel input) {
        // The input's file, algorithm and retry count are passed to the worker unchanged; this
        // method does no checking.
        SafeDeleteWorker worker =
            new SafeDeleteWorker(input.getFile(), input.getAlgorithm(),
                input.getNrRetries());
        String session = SchedulerManager.getDefault().scheduleWorker(worker);

        // Only scheme, host and port survive replacePath, so the Location is always
        // /delete/{session}, the path that getDeleteResult serves.
        URI uri =
            uriInfo
                .getAbsolutePathBuilder().replacePath("delete").path(session)
                .build();

        return Response.created(uri).build();
    }

    @GET
    @Path("{sessionId}")
    public Response getDeleteResult(@PathParam("sessionId") String sessionId) {
        try {
            // The result is read from the default scheduler, the same one scheduleDelete used.
            SafeDeleteResponseModel result =
                (SafeDeleteResponseModel) SchedulerManager.getDefault()
                    .getResult(sessionId, SafeDeleteResponseModel.class);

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

            // The header text is an error-bundle lookup keyed by the exception's localized
            // message, or the raw message when that is empty.
            return Response.status(Response.Status.BAD_REQUEST)
                .header("error", message).build();

        } catch (InvalidPinException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING,
                "Invalid pin", ex.getCause());
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            // Returned when the session's stored result is not a SafeDeleteResponseModel.
            return Response.status(Response.Status.CONFLICT).build();
        }

    }
}

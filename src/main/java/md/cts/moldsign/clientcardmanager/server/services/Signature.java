/*
 * Turns HTTP calls under "sign" into signing, signature-info, verification and signature-removal
 * jobs, and answers browser CORS preflight requests. Each POST builds a worker and hands it to a
 * scheduler, either the one named "PKCS11" or the default one, which returns a session id; on
 * success it answers 201 Created with a Location built from that id. The matching GET reads the
 * finished result by that session id, calls cleanupWorker and maps the exceptions to status codes,
 * so a client must POST first and then GET the returned location. PIN sessions kept in
 * PinDistributor link calls: a POST can take a PIN stored under use_pin_session, and the
 * signed-result GETs clear the PIN held under their session id unless keep_pin_session is "1".
 */
package md.cts.moldsign.clientcardmanager.server.services;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.DatatypeConverter;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.DriversConfigurationPanel;
import md.cts.moldsign.clientcardmanager.ui.popups.PinBlockedDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.PukBlockedDialog;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignDataInputModel;
import md.cts.moldsign.transferobjects.models.SignDataResponseModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataInputModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;
import md.cts.pkcs11.providers.workers.DeleteSignatureWorker;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.providers.workers.SignatureWorker;
import md.cts.pkcs11.providers.workers.VerifyPDFWorker;
import md.cts.pkcs11.providers.workers.VerifySignedFileWorker;
import md.cts.pkcs11.providers.workers.XAdESSignatureInfoWorker;

/**
 * REST Web Service
 *
 */
@Path("sign")
public class Signature {

	/**
	 * Injected by JAX-RS for each request and used only to build Location URIs; because every
	 * builder calls replacePath, only the scheme, host and port of the incoming URI carry over
	 * into the returned location.
	 */
	@Context
	UriInfo uriInfo;

	/**
	 * Preflight answer for POST sign/data; it allows any origin with "*", and Max-Age 0 means the
	 * browser may not cache it and preflights again before each call.
	 */
	@OPTIONS
	@Path("data")
    public Response postDataOptions() {
        Response response = Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
        return response;
    }

	/**
	 * Signs base64 data sent by a web page whose Origin matches an allowed pattern. The decoded
	 * bytes go to a temporary file, the format picks a PDF or XAdES worker, the worker is
	 * scheduled, and the reply is 201 with a Location of the form
	 * sign/data/PKCS11/{sessionId}/{type} plus a sessionId header, to be read through
	 * getSignedData. A missing or unmatched Origin gives 401 "Web site not authorized"; any
	 * throwable during signing gives 400 with an error header.
	 */
	@POST
	@Path("data")
    public Response signDataString(@Context HttpHeaders headers,SignDataInputModel input, @DefaultValue("") @QueryParam("use_pin_session") String usePinSession) {
        // With no Origin header, matches stays false and the request is refused with 401, which is
        // stricter than getSignedData where a missing Origin is let through.
        String origin = headers.getRequestHeaders().getFirst("Origin");
        boolean matches = false;
        if (origin != null) {
            for (String pattern : ApiServer.getAllowedUrlList()) {
                // String.matches needs the pattern to match the whole origin; the first matching
                // pattern wins, and the origin is recorded on the input as the requester.
                if (origin.matches(pattern)) {
                    matches = true;
                    input.setRequester(origin);
                    break;
                }
            }
        }
        
        // Every branch below sets builder before the shared CORS headers are added at the end.
        Response.ResponseBuilder builder = null;
        if (matches) {
			Random r = new Random();
			String signFormat = input.getSignFormat();
			// input.getData() must be standard base64; the decoded bytes are the document to sign.
			byte[] data = DatatypeConverter.parseBase64Binary(input.getData());
			// Both names are a random int plus ".tmp" in java.io.tmpdir, for example
			// "-7315230.tmp", because nextInt can be negative; the destination path is only passed
			// on to the worker as a string.
			File sourceFile = new File(System.getProperty("java.io.tmpdir") + File.separator + Integer.toString(r.nextInt()) + ".tmp");
			String destinationFile = System.getProperty("java.io.tmpdir") + File.separator + Integer.toString(r.nextInt()) + ".tmp";
			FileOutputStream fop = null;
			// A write failure is only logged, and the method still goes on to schedule a worker on
			// the source path.
			try {
				fop = new FileOutputStream(sourceFile);
				fop.write(data);
				fop.flush();
			} catch (FileNotFoundException ex) {
				Logger.getLogger(Signature.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(Signature.class.getName()).log(Level.SEVERE, null, ex);
			} finally {

				// Closing in finally releases the stream whether or not the write succeeded.
				try {
					if (fop != null) {
						fop.close();
					}
				} catch (IOException ex) {
					Logger.getLogger(Signature.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			try {
				String type;
				String sessionId;
				// The check ignores case: "PAdES" and "PAdES-T" take the PDF path, and any other
				// format, "XAdES" included, takes the XAdES path; a null format throws and falls
				// into the final catch as "Invalid API usage".
				if (signFormat.equalsIgnoreCase("PAdES") || signFormat.equalsIgnoreCase("PAdES-T")) {
					type = "pdf";
					// The PDF model takes the request together with the temporary source and
					// destination paths.
					SignPdfInputModel fileInputModel = new SignPdfInputModel(input, sourceFile.getAbsolutePath(), destinationFile);
					// The card lock check below runs only when the use_mscsp property is exactly
					// the string "false".
					String mscspFlag = PropertiesLoader.getProperties("PKCS11").getProperty("use_mscsp");
					CardReader currentReader = null;
					if (mscspFlag.equals("false")) {
						// Scans every reader and all of its certificates, comparing serial numbers
						// with the requested certificate; the loop has no break, so if two readers
						// hold the same serial the later reader in the list is chosen.
						List<CardReader> cardList = ClientCardManager.cardReaderList;

						CertificateModel currentCertificate = fileInputModel.getCertificate();

						for (int i = 0; i < cardList.size(); i++) {
							Collection<CertificateModel> certList = CardObjectManipulation.getInstance(cardList.get(i)).getCertificates(true);
							for (CertificateModel cardCertificate : certList) {
								if (currentCertificate.getCertificate().getSerialNumber().equals(cardCertificate.getCertificate().getSerialNumber())) {
									currentReader = cardList.get(i);
								}
							}

						}

						// If no reader matched or getCard fails, currentCard is null, the lock
						// checks below throw, and the outer catch answers 400 "Invalid API usage".
						Card currentCard = null;
						try {
							currentCard = currentReader.getCard();
						} catch (Exception e) {
							System.out.println("Something went terribly wrong " + e);
						}
						boolean isPinLocked = currentCard.isPinLocked();
						boolean isPukLocked = currentCard.isPukLocked();

						// PUK is tested before PIN, so a card with both locked reports "Puk
						// Locked"; the dialog is shown on the local desktop, and the exception
						// message is what the outer catch maps.
						if (isPukLocked) {
							PukBlockedDialog puk = new PukBlockedDialog();
							puk.init();
							Logger.getLogger(Signature.class.getName()).log(Level.SEVERE, null, "Invalid Puk");
							throw new Exception("invalidpuk");
						}

						// A PIN-locked card shows the local dialog and ends the request as 400
						// "Pin Locked" through the message "invalidpin".
						if (isPinLocked) {
							PinBlockedDialog pin = new PinBlockedDialog();
							pin.init();
							Logger.getLogger(Signature.class.getName()).log(Level.SEVERE, null, "Invalid Pin");
							throw new Exception("invalidpin");
						}

					}

					// The pdfState and signature flags are read from the drivers configuration
					// panel and passed straight into the PDF worker.
					DriversConfigurationPanel drvpanel = new DriversConfigurationPanel();
					boolean pdfState = drvpanel.getPdfState();
					boolean signature = drvpanel.getSignature();

					// When a stored PIN exists for use_pin_session it replaces any PIN sent in the
					// request; when none exists the request's own PIN is kept, unlike signPdf
					// which answers 410.
					if (usePinSession != null && !"".equals(usePinSession)) {
						char[] oldPin = PinDistributor.get().getPinForSesssion(usePinSession);
						if (oldPin != null) {
							fileInputModel.setPin(new String(oldPin));
						}
					}
					SignPDFWorker pdfWorker = new SignPDFWorker(fileInputModel, pdfState, signature);
					// Location and reason come from the "PDFAttributes" properties and are set on
					// the worker before it is scheduled.
					pdfWorker.setLocation(PropertiesLoader.getProperties("PDFAttributes").getProperty("location"));
					pdfWorker.setReason(PropertiesLoader.getProperties("PDFAttributes").getProperty("reason"));

					// The returned session id is the key for the result, for the Location URI and
					// for the sessionId header.
					sessionId = SchedulerManager.get("PKCS11").scheduleWorker(pdfWorker);
				} else {
					// The type goes into the Location path; getSignedData treats any type other
					// than "pdf" as a XAdES result.
					type = "XAdES";

					SignFileInputModel fileInputModel = new SignFileInputModel(input, sourceFile.getAbsolutePath(), destinationFile);
					// For content type "XAdES" (any case), the uploaded file is also set as the
					// signature file of the model.
					if ("XAdES".equalsIgnoreCase(input.getContentType())) {
						fileInputModel.setSignatureFile(sourceFile.getAbsolutePath());
					}
					// Same PIN-session rule as on the PDF path: a stored PIN overwrites the
					// request's PIN, and a missing one is ignored.
					if (usePinSession != null && !"".equals(usePinSession)) {
						char[] oldPin = PinDistributor.get().getPinForSesssion(usePinSession);
						if (oldPin != null) {
							fileInputModel.setPin(new String(oldPin));
						}
					}
					SignXAdESWorker xAdESWorker = new SignXAdESWorker(fileInputModel);
					sessionId = SchedulerManager.get("PKCS11").scheduleWorker(xAdESWorker);
				}
				// The callback runs only when both the callback ID and the callback URL are set,
				// and in that case this request waits for the signature to finish before
				// answering.
				if (input.getHttpCallBackID() != null && input.getHttpCallBackURL() != null) {
					Client client = Client.create();
					try {
						// The one-argument getResult returns a Future, and get() blocks the
						// request thread until the worker is done or fails.
						Future futureRes = SchedulerManager.get("PKCS11").getResult(sessionId);
						WorkerResult res = (WorkerResult) futureRes.get();
						String destinationFilePath = null;
						// The signed file's path depends on the result type: a XAdES container
						// gives its file location, and a PDF response gives its save path.
						if (res instanceof XadesSignatureModelContainer) {
							XadesSignatureModelContainer xsmc = (XadesSignatureModelContainer) res;
							destinationFilePath = xsmc.getFileLocation();
						} else if (res instanceof SignPdfResponseModel) {
							SignPdfResponseModel sprm = (SignPdfResponseModel) res;
							destinationFilePath = sprm.getSaveToPath();
						}
						java.nio.file.Path path = Paths.get(destinationFilePath);
						byte[] fileBytes = Files.readAllBytes(path);
						// The whole signed file is base64-encoded and posted as a JSON body to the
						// callback URL, with the callback ID in the "HTTPCallBack" header;
						// asyncResource sends it without waiting for the callback's answer.
						String signature = DatatypeConverter.printBase64Binary(fileBytes);
						client.asyncResource(input.getHttpCallBackURL())
								.header("HTTPCallBack", input.getHttpCallBackID())
								.type(MediaType.APPLICATION_JSON)
								.post(ClientResponse.class, signature);

					} catch (InterruptedException ex) {
						// Interrupt, execution and read failures of the callback step are only
						// logged, and the 201 with its Location is still returned.
						Logger.getLogger(Signature.class.getName()).log(Level.SEVERE, null, ex);
					} catch (ExecutionException ex) {
						Logger.getLogger(Signature.class.getName()).log(Level.SEVERE, null, ex);
					} catch (IOException ex) {
						Logger.getLogger(Signature.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				UriBuilder ub = uriInfo.getAbsolutePathBuilder();
				// For example, session "abc" on the PDF path gives the path
				// sign/data/PKCS11/abc/pdf.
				URI uri = ub.replacePath("sign/data/").path("PKCS11").path(sessionId).path(type).build();
				builder = Response.created(uri).header("sessionId", sessionId);
			} catch (Throwable t) {

				// The check compares references; it works because the exceptions above are built
				// from the same string literals, which Java interns, so a message built at run
				// time would fall to the last branch.
				if (t.getMessage() == "invalidpin") {
					builder = Response.status(Status.BAD_REQUEST).header("error", "Pin Locked");
				} else if (t.getMessage() == "invalidpuk") {
					builder = Response.status(Status.BAD_REQUEST).header("error", "Puk Locked");

				} else {
					builder = Response.status(Status.BAD_REQUEST).header("error", "Invalid API usage");
				}

			}
		} else {
            builder = Response.status(Status.UNAUTHORIZED).header("error", "Web site not authorized");
        }
        // Unlike the preflight's "*", the reply echoes the caller's Origin, which on this path is
        // always a matched one or is refused.
        return builder.header("Access-Control-Allow-Origin", origin)
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

	/**
	 * Preflight for the result URL returned by signDataString; the path parameters are not read.
	 */
	@OPTIONS
	@Path("data/{providerId}/{sessionId}/{type}")
    public Response getDataOptions() {
        Response response = Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
        return response;
    }

	/**
	 * Returns the signed document as base64 inside a SignDataResponseModel and deletes the signed
	 * file from disk, so it can be read only once. A type of "pdf" reads a SignPdfResponseModel;
	 * any other type reads a XAdES container. Failures become 400 with an error header, and an
	 * unmatched Origin gives 401.
	 */
	@GET
	@Path("data/{providerId}/{sessionId}/{type}")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getSignedData(@Context HttpHeaders headers,@PathParam("providerId") String providerId,
                                  @PathParam("sessionId") String sessionId,
                                  @PathParam("type") String type, @DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {
        boolean matches = false;
        // The scheduler is always "PKCS11"; the providerId path parameter is not read.
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String destinationFilePath = null;
        Response.ResponseBuilder builder = null;
        String origin = headers.getRequestHeaders().getFirst("Origin");
 
        if (origin != null) {
            for (String pattern : ApiServer.getAllowedUrlList()) {
                if (origin.matches(pattern)) {
                    matches = true;
                    break;
                }
            }
        } else // Cross Origin requests come with Origin
        {
            // Calls without any Origin header are allowed through here.
            matches = true;
        }


        if (matches) {
            if (!type.equalsIgnoreCase("pdf")) {
                try {
                    // cleanupWorker runs only after a successful read, so a failed result leaves
                    // the worker in the scheduler.
                    XadesSignatureModelContainer result = (XadesSignatureModelContainer) scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
                    scheduler.cleanupWorker(sessionId);
                    destinationFilePath = result.getFileLocation();
                } catch (OperationFailedException ex) {
                    Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex.getCause());
                    String message;
                    // A non-empty localized message is used as a key into the exception bundle, so
                    // the error header carries the translated text; otherwise the raw message is
                    // sent.
                    if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
                        message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
                    } else {
                        message = ex.getMessage();
                    }
                    builder = Response.status(Status.BAD_REQUEST).header("error", message);
                } catch (InvalidPinException ex) {
                    Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
                    builder = Response.status(Status.BAD_REQUEST).header("error", ex.getMessage());
                } catch (ClassCastException ex) {
                    // A result of another type, for example from reading a PDF session with a
                    // non-"pdf" type, fails the cast and gives 400 with the cast message.
                    Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
                    builder = Response.status(Status.BAD_REQUEST).header("error", ex.getMessage());
                } finally {
                    // Because this is in finally, the PIN session is cleared even when the result
                    // failed; keepPinSession is not trimmed here, so " 1" still clears it.
                    if (!"1".equals(keepPinSession)) {
                        PinDistributor.get().clearPinSession(sessionId);
                    }
                }
            } else {
                try {
                    SignPdfResponseModel result = (SignPdfResponseModel) scheduler.getResult(sessionId, SignPdfResponseModel.class);
                    scheduler.cleanupWorker(sessionId);
                    destinationFilePath = result.getSaveToPath();
                } catch (OperationFailedException ex) {
                    Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex);
                    String message;
                    if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
                        message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
                    } else {
                        message = ex.getMessage();
                    }
                    builder = Response.status(Status.BAD_REQUEST).header("error", message);
                } catch (InvalidPinException ex) {
                    Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
                    builder = Response.status(Status.BAD_REQUEST).header("error", ex.getMessage());
                } catch (ClassCastException ex) {
                    Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
                    builder = Response.status(Status.BAD_REQUEST).header("error", ex.getMessage());
                } finally {
                    if (!"1".equals(keepPinSession)) {
                        PinDistributor.get().clearPinSession(sessionId);
                    }
                }
            }
            // A null path means one of the catches above has already set an error builder.
            if (destinationFilePath != null) {
                try {
                    java.nio.file.Path path = Paths.get(destinationFilePath);
                    byte[] fileBytes = Files.readAllBytes(path);
                    String encodedDataString = DatatypeConverter.printBase64Binary(fileBytes);
                    SignDataResponseModel sdrm = new SignDataResponseModel(encodedDataString);
                    File destFile = new File(destinationFilePath);
                    // The signed file is deleted only after its bytes have been read and encoded.
                    destFile.delete();
                    builder = Response.ok().entity(sdrm);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex);
                    builder = Response.status(Status.BAD_REQUEST).header("error", ex.getMessage());
                } catch (IOException ex) {
                    Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex);
                    builder = Response.status(Status.BAD_REQUEST).header("error", ex.getMessage());
                }
            }
        } else {
            builder = Response.status(Status.UNAUTHORIZED).header("error", "Web site not authorized");
        }

        return builder.header("Access-Control-Allow-Origin", origin)
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build(); 
    }

	/**
	 * Signs the request's text directly, with no Origin check and no CORS headers: the bytes come
	 * from getBytes in the platform default charset and are not base64-decoded, and the provider
	 * is chosen by the certificate's providerId. The answer is 201 with a Location of
	 * sign/PKCS11/{sessionId}, which getSignedDataBase64 serves.
	 */
	@POST
    public Response signData(SignSimpleDataInputModel input) {
        // A null PIN in the request stays null and is passed to the worker as null.
        char[] pin = null;
        if (input.getPin() != null) {
            pin = input.getPin().toCharArray();
        }
        CertificateModel certificate = input.getCertificate();

        SignatureWorker worker = new SignatureWorker(
                SecurityOperationsProviderManager.getProvider(certificate.getProviderId()),
                new ByteArrayInputStream(input.getData().getBytes()),
                certificate,
                pin);

        String sessionId = SchedulerManager.get("PKCS11").scheduleWorker(worker);
		// After scheduling, a single-use PIN provider built from the request's PIN is registered
		// under the new session id.
		PinDistributor.get().setPinProviderForSession(sessionId, new SingleTimePinProvider(input.getPin()));
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign").path("PKCS11").path(sessionId).build();
        return Response.created(uri).build();
    }

	/**
	 * Schedules a XAdES signing of a file described by the request and answers 201 with a Location
	 * of sign/file/PKCS11/{sessionId} and a sessionId header. If use_pin_session is given but no
	 * PIN is stored under it, the answer is 410 Gone and nothing is scheduled; a stored PIN fills
	 * in only a blank request PIN.
	 */
	@POST
	@Path("file")
	public Response signFile(SignFileInputModel input, @QueryParam("use_pin_session") String usePinSession) {
		System.out.println(input);
		SignXAdESWorker worker = new SignXAdESWorker(input);
		if (usePinSession != null && !"".equals(usePinSession)) {
			char[] oldPin = PinDistributor.get().getPinForSesssion(usePinSession);
			if (oldPin == null) {
				return Response.status(Status.GONE).build();
			}
			// A PIN that is non-blank after trimming is kept, so an explicit PIN takes priority
			// over the session's PIN.
			if (input.getPin() == null || "".equals(input.getPin().trim())) {
				input.setPin(new String(oldPin));
			}
		}

        String sessionId = SchedulerManager.get("PKCS11").scheduleWorker(worker);
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign/file").path("PKCS11").path(sessionId).build();
        Response resp = Response.created(uri).header("sessionId", sessionId).build();
        return resp;
    }

	/**
	 * Preflight for POST sign/file/info.
	 */
	@OPTIONS
	@Path("file/info")
    public Response getFileInfoOptions() {
        Response response = Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
        return response;
    }

	/**
	 * Reads the signature information of a signature file with the default provider and default
	 * scheduler, and answers 201 with a Location of sign/file/info/{sessionId}.
	 */
	@POST
	@Path("file/info")
	public Response getFileInfo(GetSignatureFileInputModel input) {
		XAdESSignatureInfoWorker worker = new XAdESSignatureInfoWorker(SecurityOperationsProviderManager.getDefault(), 
				input.getSignatureFile());


        String sessionId = SchedulerManager.getDefault().scheduleWorker(worker);
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign/file/info").path(sessionId).build();
        return Response.created(uri).build();
    }

	/**
	 * Preflight for the signature-info result URL.
	 */
	@OPTIONS
	@Path("file/info/{sessionId}")
    public Response getFileInfoResultOptions() {
        Response response = Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
        return response;
    }

	/**
	 * Returns the XAdES container for a signature-info session. An operation failure gives 400
	 * with a translated or raw message, a wrong PIN gives 401, and a result of another type gives
	 * 409 Conflict.
	 */
	@GET
	@Path("file/info/{sessionId}")
	public Response getFileInfoResult(@PathParam("sessionId") String sessionId) {
		Scheduler scheduler = SchedulerManager.getDefault();
		try {
			XadesSignatureModelContainer result = (XadesSignatureModelContainer) scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
			scheduler.cleanupWorker(sessionId);
			return Response.ok().entity(result).build();
		} catch (OperationFailedException ex) {
			Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex.getCause());
			String message = "";
			if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
				message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
			} else {
				message = ex.getMessage();
			}
			return Response.status(Status.BAD_REQUEST).header("error", message).build();
		} catch (InvalidPinException ex) {
			Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
			return Response.status(Status.UNAUTHORIZED).build();
		} catch (ClassCastException ex) {
			return Response.status(Status.CONFLICT).build();
		}
	}

	// Adds sign file signature verification
	@OPTIONS
	@Path("file/verify")
    public Response getFileVerifyOptions() {
        // Preflight for POST sign/file/verify, with the same CORS headers as the other preflight
        // handlers.
        Response response = Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
        return response;
    }

	@POST
	@Path("file/verify")
	public Response verifyFile(VerifySignedFileInputModel input) {
		// Verifies a signature against the signed files, optionally for one signature id, with the
		// default provider, and answers 201 with a Location of sign/file/verify/{sessionId}.
		VerifySignedFileWorker worker = new VerifySignedFileWorker(SecurityOperationsProviderManager.getDefault(),
				input.getSignature(), input.getSignedFiles(), input.getSignatureId());
        String sessionId = SchedulerManager.getDefault().scheduleWorker(worker);
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
		URI uri = ub.replacePath("sign/file/verify").path(sessionId).build();
        return Response.created(uri).build();
    }

	@OPTIONS
	@Path("file/verify/{sessionId}")
	public Response getFileVerificationResultOptions() {
        // Preflight for the verification result URL; the sessionId is not read.
        Response response = Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
        return response;
    }

	@GET
	@Path("file/verify/{sessionId}")
	public Response getSignedFileVerificationResult(@PathParam("sessionId") String sessionId) {
		// Uses the default scheduler, as verifyFile does, so the session id must come from that
		// call; the status mapping is the same as for the signature-info result.
		Scheduler scheduler = SchedulerManager.getDefault();
		try {
			VerifySignedFileResponseModel result = (VerifySignedFileResponseModel) scheduler.getResult(sessionId, VerifySignedFileResponseModel.class);
			scheduler.cleanupWorker(sessionId);
			return Response.ok().entity(result).build();
		} catch (OperationFailedException ex) {
			Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex.getCause());
			String message = "";
			if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
				message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
			} else {
				message = ex.getMessage();
			}
			return Response.status(Status.BAD_REQUEST).header("error", message).build();
		} catch (InvalidPinException ex) {
			Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
			return Response.status(Status.UNAUTHORIZED).build();
		} catch (ClassCastException ex) {
			return Response.status(Status.CONFLICT).build();
		}
	}

	// Add PDF signature verification
	@POST
	@Path("pdf/verify")
	public Response verifyPdf(VerifyPdfInputModel input) {
		// The whole input model goes to the worker, which runs on the default scheduler; the
		// Location is sign/pdf/verify/{sessionId}.
		VerifyPDFWorker worker = new VerifyPDFWorker(input);
        String sessionId = SchedulerManager.getDefault().scheduleWorker(worker);
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
		URI uri = ub.replacePath("sign/pdf/verify").path(sessionId).build();
        return Response.created(uri).build();
    }

	// Add PDF signature verification
	@GET
	@Path("pdf/verify/{sessionId}")
	public Response getPdfVerificationResult(@PathParam("sessionId") String sessionId) {
		// Reads a VerifyPdfResponseModel from the default scheduler; an operation failure gives
		// 400, a wrong PIN gives 401 and a result of another type gives 409.
		Scheduler scheduler = SchedulerManager.getDefault();
		try {
			VerifyPdfResponseModel result = (VerifyPdfResponseModel) scheduler.getResult(sessionId, VerifyPdfResponseModel.class);
			scheduler.cleanupWorker(sessionId);
			return Response.ok().entity(result).build();
		} catch (OperationFailedException ex) {
			Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex.getCause());
			String message = "";
			if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
				message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
			} else {
				message = ex.getMessage();
			}
			return Response.status(Status.BAD_REQUEST).header("error", message).build();
		} catch (InvalidPinException ex) {
			Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
			return Response.status(Status.UNAUTHORIZED).build();
		} catch (ClassCastException ex) {
			return Response.status(Status.CONFLICT).build();
		}
	}

	@POST
	@Path("file/delete")
	public Response deleteSignatureFromFile(DeleteSignatureInputModel input) {
		// Removes a signature with the default provider; the Location is
		// sign/file/delete/{sessionId}, read by getSignatureDeleteResult.
		DeleteSignatureWorker worker = new DeleteSignatureWorker(SecurityOperationsProviderManager.getDefault(), input);
        String sessionId = SchedulerManager.getDefault().scheduleWorker(worker);
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
		URI uri = ub.replacePath("sign/file/delete").path(sessionId).build();
        return Response.created(uri).build();
    }

	@GET
	@Path("file/delete/{sessionId}")
	public Response getSignatureDeleteResult(@PathParam("sessionId") String sessionId) {
		// The result of a removal is a XAdES container, returned as the body once the worker has
		// been cleaned up.
		Scheduler scheduler = SchedulerManager.getDefault();
		try {
			XadesSignatureModelContainer result = (XadesSignatureModelContainer) scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
			scheduler.cleanupWorker(sessionId);
			return Response.ok().entity(result).build();
		} catch (OperationFailedException ex) {
			Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex.getCause());
			String message = "";
			if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
				message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
			} else {
				message = ex.getMessage();
			}
			return Response.status(Status.BAD_REQUEST).header("error", message).build();
		} catch (InvalidPinException ex) {
			Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
			return Response.status(Status.UNAUTHORIZED).build();
		} catch (ClassCastException ex) {
			return Response.status(Status.CONFLICT).build();
		}
	}

	@GET
	@Path("file/{providerId}/{sessionId}")
    public Response getSignedFile(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId, 
			@DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {
        // Reads the result of signFile from the "PKCS11" scheduler; providerId is not read.
        Scheduler scheduler = SchedulerManager.get("PKCS11");
		try {
			XadesSignatureModelContainer result = (XadesSignatureModelContainer) scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
			scheduler.cleanupWorker(sessionId);
			Response.ResponseBuilder resp = Response.ok().entity(result);
			// keepPinSession is trimmed, so " 1" keeps the PIN session; it is cleared only on
			// success, because the catches below do not clear it.
			if (!"1".equals(keepPinSession.trim())) {
				PinDistributor.get().clearPinSession(sessionId);
			}
			return resp.build();
		} catch (OperationFailedException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex.getCause());
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            }
            else {
                message = ex.getMessage();
            }
            return Response.status(Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
            return Response.status(Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Status.CONFLICT).build();
        }
    }

	@GET
	@Path("{providerId}/{sessionId}")
    public Response getSignedDataBase64(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId) {
        // Serves the result of signData as a SignSimpleDataResponseModel; providerId is not read,
        // and the status mapping is 400 for an operation failure, 401 for a wrong PIN and 409 for
        // a result of another type.
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        try {
            SignSimpleDataResponseModel result = (SignSimpleDataResponseModel) scheduler.getResult(sessionId, SignSimpleDataResponseModel.class);
            scheduler.cleanupWorker(sessionId);
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex.getCause());
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            }
            else {
                message = ex.getMessage();
            }
            return Response.status(Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
            return Response.status(Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Status.CONFLICT).build();
        }
    }

	// Add PDF signature
	@OPTIONS
	@Path("pdf")
	public Response postPdfOptions() {
        // Preflight for POST sign/pdf.
        Response response = Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
        return response;
    }

	@POST
	@Path("pdf")
    public Response signPdf(SignPdfInputModel input, @QueryParam("use_pin_session") String usePinSession) {

            // Signs a PDF described by the request, using the drivers panel flags and the
            // "PDFAttributes" location and reason, and answers 201 with a Location of
            // sign/pdf/PKCS11/{sessionId} and a sessionId header. The panel and the properties are
            // read before the PIN session is checked.
            DriversConfigurationPanel drvpanel = new DriversConfigurationPanel();
            boolean pdfState = drvpanel.getPdfState();
            boolean signature = drvpanel.getSignature();
            SignPDFWorker worker = new SignPDFWorker(input, pdfState, signature);
            worker.setLocation(PropertiesLoader.getProperties("PDFAttributes").getProperty("location"));
            worker.setReason(PropertiesLoader.getProperties("PDFAttributes").getProperty("reason"));

            if (usePinSession != null && !"".equals(usePinSession)) {
                char[] oldPin = PinDistributor.get().getPinForSesssion(usePinSession);
                // A use_pin_session with no stored PIN gives 410 Gone before anything is
                // scheduled.
                if (oldPin == null) {
                    return Response.status(Status.GONE).build();
                }

                // The stored PIN fills in only a blank or missing request PIN.
                if (input.getPin() == null || "".equals(input.getPin().trim())) {
                    input.setPin(new String(oldPin));
                }
            }
            String sessionId = SchedulerManager.get("PKCS11").scheduleWorker(worker);
            UriBuilder ub = uriInfo.getAbsolutePathBuilder();
            URI uri = ub.replacePath("sign/pdf").path("PKCS11").path(sessionId).build();
            
            Response resp = Response.created(uri).header("sessionId", sessionId).build();
            
            return resp;           
        }

	@GET
	@Path("pdf/{providerId}/{sessionId}")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getSignedPdf(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId,
			@DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {

		// Returns the SignPdfResponseModel itself, not the file bytes that getSignedData sends;
		// providerId is not read.
		Scheduler scheduler = SchedulerManager.get("PKCS11");

		try {
            SignPdfResponseModel result = (SignPdfResponseModel) scheduler.getResult(sessionId, SignPdfResponseModel.class);
			scheduler.cleanupWorker(sessionId);
			// As in getSignedFile, the trimmed "1" keeps the PIN session, and it is cleared only
			// after a successful read.
			if (!"1".equals(keepPinSession.trim())) {
				PinDistributor.get().clearPinSession(sessionId);
			}
			return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Operation failed", ex.getCause());
            String message = "";
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals("")) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            }
            else {
                message = ex.getMessage();
            }
            return Response.status(Status.BAD_REQUEST).header("error", message).build();
        } catch (InvalidPinException ex) {
            Logger.getLogger(Signature.class.getName()).log(Level.WARNING, "Invalid pin", ex.getCause());
            return Response.status(Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Status.CONFLICT).build();
        }
    }
}

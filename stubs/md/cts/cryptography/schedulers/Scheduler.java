/*
 * Stand-in for the maker's crypto library: runs workers on a thread pool under session ids and
 * hands back their results.
 */
package md.cts.cryptography.schedulers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class Scheduler {

    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Future<? extends WorkerResult>> results = new ConcurrentHashMap<>();

    public String scheduleWorker(Callable<? extends WorkerResult> worker) {
        String sessionId = UUID.randomUUID().toString();
        results.put(sessionId, pool.submit(worker));
        return sessionId;
    }

    public Future<? extends WorkerResult> getResult(String sessionId) {
        return results.get(sessionId);
    }

    /**
     * Waits for the worker; its OperationFailedException or InvalidPinException is thrown again, a
     * result of another class gives ClassCastException.
     */
    public Object getResult(String sessionId, Class<? extends WorkerResult> resultClass)
        throws OperationFailedException, InvalidPinException {
        Future<? extends WorkerResult> future = results.get(sessionId);
        if (future == null) {
            throw new OperationFailedException("unknown_session");
        }
        try {
            return resultClass.cast(future.get());
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof OperationFailedException) {
                throw (OperationFailedException) ex.getCause();
            }
            if (ex.getCause() instanceof InvalidPinException) {
                throw (InvalidPinException) ex.getCause();
            }
            throw new OperationFailedException("operation_failed", ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new OperationFailedException("operation_failed", ex);
        }
    }

    public void cleanupWorker(String sessionId) {
        results.remove(sessionId);
    }
}

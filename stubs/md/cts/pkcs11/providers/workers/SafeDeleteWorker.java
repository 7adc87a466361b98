/*
 * Stand-in for the maker's card middleware worker: overwrites a file nrRetries passes, then deletes
 * it. Algorithms: "zeros" (0x00 each pass), "random" (random bytes each pass), "dod" (DoD
 * 5220.22-M: passes cycle 0x00, 0xFF, random).
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class SafeDeleteWorker implements Callable<WorkerResult> {

    private final String file;
    private final String algorithm;
    private final int nrRetries;

    public SafeDeleteWorker(String file, String algorithm, int nrRetries) {
        this.file = file;
        this.algorithm = algorithm;
        this.nrRetries = nrRetries;
    }

    @Override
    public WorkerResult call() throws Exception {
        if (!Arrays.asList("zeros", "random", "dod").contains(algorithm)) {
            throw new OperationFailedException("delete_unknown_algorithm");
        }
        File target = new File(file);
        if (!target.isFile()) {
            throw new OperationFailedException("delete_file_not_found");
        }
        SecureRandom random = new SecureRandom();
        byte[] buffer = new byte[65536];
        try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            long size = out.length();
            for (int pass = 0; pass < nrRetries; pass++) {
                int kind = "dod".equals(algorithm) ? pass % 3 : "zeros".equals(algorithm) ? 0 : 2;
                out.seek(0);
                for (long done = 0; done < size; done += buffer.length) {
                    if (kind == 2) {
                        random.nextBytes(buffer);
                    } else {
                        Arrays.fill(buffer, kind == 0 ? (byte) 0 : (byte) 0xFF);
                    }
                    out.write(buffer, 0, (int) Math.min(buffer.length, size - done));
                }
                out.getFD().sync();
            }
        }
        return new SafeDeleteResponseModel(file, target.delete());
    }
}

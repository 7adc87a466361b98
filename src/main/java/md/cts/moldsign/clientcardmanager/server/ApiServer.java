/* SKELETON */
package md.cts.moldsign.clientcardmanager.server;

import java.io.IOException;
import java.util.List;

public class ApiServer {
    public void start() throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public void stop() { throw new UnsupportedOperationException("not written yet"); }
    public static List<String> getAllowedUrlList() { throw new UnsupportedOperationException("not written yet"); }
}

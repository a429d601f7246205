package utils;

import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public final class MdsTestUtil {

    /** What the metadata server listens on; callers append ":" and a port. */
    public static final String DEFAULT_HTTP_HOST = "http://localhost";
    /** What clients call; callers append ":" and a port. */
    public static final String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";

    public static int lookupActualMdsPort(RbacClusters rbacClusters) {
        return rbacClusters.metadataServerPort();
    }

    /**
     * Returns once the port can be bound again on localhost, after the cluster that held it has
     * shut down. Fails when it is still held after ten seconds.
     */
    public static void releasePort(int port) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            try (ServerSocket socket = new ServerSocket()) {
                socket.bind(new InetSocketAddress("localhost", port));
                return;
            } catch (IOException e) {
                if (System.nanoTime() > deadline) {
                    throw new IllegalStateException("Port " + port + " is still in use", e);
                }
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
            }
        }
    }
}

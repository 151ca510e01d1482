/*
 * Stand-in for AWS IoT, start-up: a JUnit RunListener (surefire property "listener" in pom.xml) that starts the
 * broker stand-in once per test JVM, before any Robolectric test runs.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Runs in the system class loader before any Robolectric sandbox exists, so Moquette and Netty are never loaded
 * by a sandbox class loader, and before Robolectric puts Conscrypt first in the JVM-wide security providers, so
 * the broker's TLS is the JDK's. A run without the listener (an IDE) starts the broker lazily on the first
 * {@link CloudStandIn#start()} call (forwarded to the system loader from inside a sandbox).
 */
public class CloudStandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        // another test run on this machine may hold the broker's fixed port: wait until it is free
        long end = System.currentTimeMillis() + 30 * 60_000;
        while (true) {
            try (ServerSocket probe = new ServerSocket(CloudStandIn.TLS_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
                probe.close();
                CloudStandIn.start();
                return;
            } catch (IOException | RuntimeException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(1000);
            }
        }
    }
}

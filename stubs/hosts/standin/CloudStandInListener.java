/*
 * Stand-in for AWS IoT, start-up: a JUnit RunListener (surefire property "listener" in pom.xml) that starts the
 * broker stand-in once per test JVM, before any Robolectric test runs.
 */
package standin;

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
        CloudStandIn.start();
    }
}

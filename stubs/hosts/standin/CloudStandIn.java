/*
 * Stand-in for the AWS IoT message broker (the cloud end of the app's AWSIotMqttManager connections):
 * an embedded Moquette MQTT broker with only a TLS listener, on 127.0.0.1:8883.
 */
package standin;

import io.moquette.BrokerConstants;
import io.moquette.broker.ISslContextCreator;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * One broker per JVM, run in the SYSTEM class loader (started by {@link CloudStandInListener} before any
 * Robolectric sandbox exists, so Moquette/Netty never load in a sandbox and its TLS is the JDK's). Every public
 * method may be called from inside a Robolectric sandbox too: there this class is a second copy, and each call
 * is forwarded by reflection to the system loader's copy; only String, Long, Boolean, List and Map cross.
 *
 * The app's AWSIotMqttManager 2.15.2 always dials ssl://ENDPOINT:8883 and parses the region from the endpoint
 * (it throws for a plain "localhost"), so the endpoint is AWS-shaped under the reserved .localhost TLD and the test
 * JVM maps it to 127.0.0.1 with -Djdk.net.hosts.file (surefire argLine, src/test/resources/standin/hosts).
 *
 * TLS: key + self-signed certificate made at start ({@link StandInPki}); the JVM-wide javax.net.ssl.trustStore*
 * properties point at a trust store holding it (the SDK's SSLContext uses the default trust managers). A client
 * certificate is optional (the simulated modules have none) but one that is presented must have been registered
 * by the certificate service ({@link #registerCertificate}, called by the IotCertificateGenerator function), as
 * AWS IoT accepts only certificates it issued and activated.
 *
 * What the broker saw is kept for tests: CONNECTs, client certificates, every PUBLISH ("topic payload") and the
 * live subscriptions.
 */
public final class CloudStandIn {
    public static final int TLS_PORT = 8883;
    /**
     * The broker's endpoint, which the setting "eden.iot" (set at start) puts in place of the endpoint a module is
     * stored with (see src/test/resources/standin/hosts).
     */
    public static final String ENDPOINT = "eden-ats.iot.us-west-2.localhost";
    private static final char[] PASS = "stand-in-pass".toCharArray();
    private static final int MAX_RECORDS = 10_000;

    private static final Set<String> registered = ConcurrentHashMap.newKeySet();
    private static final List<String> presentedClientCerts = new CopyOnWriteArrayList<>();
    private static final List<String> connects = new CopyOnWriteArrayList<>();
    private static final List<String> published = new CopyOnWriteArrayList<>();
    /** live subscriptions: client id -> topic filters */
    private static final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private static Map<String, String> info;
    private static Server server;

    private CloudStandIn() {}

    /**
     * Starts the broker once per JVM (idempotent) and returns host, port, endpoint, trustStore,
     * trustStorePassword (for MQTT clients that are not the app, e.g. {@link SimulatedModule}).
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, String> start() throws Exception {
        if (inSandbox()) return (Map<String, String>) outside("start");
        if (info != null) return info;

        File dir = Files.createTempDirectory("iot-cloud").toFile();
        dir.deleteOnExit();
        StandInPki.Issued serverId = StandInPki.issueSelfSigned("stand-in-broker", ENDPOINT, "localhost");
        File trustStore = new File(dir, "trust.p12");
        StandInPki.writeTrustStore(serverId.certificate, "broker", trustStore.getPath(), PASS);
        trustStore.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("eden.iot", ENDPOINT);

        KeyStore serverKs = KeyStore.getInstance("PKCS12");
        serverKs.load(null, null);
        serverKs.setKeyEntry("broker", serverId.keyPair.getPrivate(), PASS, new Certificate[] {serverId.certificate});
        ISslContextCreator tls = () -> {
            try {
                // the JCA default provider: SunJSSE when started by the listener (before Robolectric puts
                // Conscrypt first in the JVM-wide provider list); do not pin SunJSSE (fails after Conscrypt)
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(serverKs, PASS);
                return SslContextBuilder.forServer(kmf)
                        .sslProvider(SslProvider.JDK)
                        .clientAuth(ClientAuth.OPTIONAL)
                        .trustManager(new RegisteredClientCerts())
                        .build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };

        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);   // no plain TCP
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.SSL_PORT_PROPERTY_NAME, String.valueOf(TLS_PORT));
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        p.setProperty("persistence_enabled", "false");           // 0.17 default: on, in ./data
        p.setProperty("data_path", dir.getAbsolutePath());
        p.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");   // default on: calls outside hosts

        Server s = new Server();
        List<InterceptHandler> handlers = List.of(new Recorder());
        s.startServer(new MemoryConfig(p), handlers, tls, null, null);
        server = s;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stopServer, "moquette-stop"));
        try (Socket probe = new Socket()) {         // fail fast if the listener is not up
            probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), TLS_PORT), 5000);
        }

        Map<String, String> m = new HashMap<>();
        m.put("host", "127.0.0.1");
        m.put("port", String.valueOf(TLS_PORT));
        m.put("endpoint", ENDPOINT);
        m.put("trustStore", trustStore.getAbsolutePath());
        m.put("trustStorePassword", new String(PASS));
        info = m;
        return m;
    }

    /** Makes the broker accept this client certificate (PEM), as AWS IoT does for one it issued and activated. */
    public static void registerCertificate(String certificatePem) throws Exception {
        if (inSandbox()) {
            outside("registerCertificate", certificatePem);
            return;
        }
        X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII)));
        registered.add(StandInPki.id(c));
    }

    /** "clientId user=... keepAlive=... clean=..." for every MQTT CONNECT. */
    @SuppressWarnings("unchecked")
    public static List<String> connects() throws Exception {
        if (inSandbox()) return (List<String>) outside("connects");
        return new ArrayList<>(connects);
    }

    /** "certId protocol cipher" for every client certificate presented in a TLS handshake. */
    @SuppressWarnings("unchecked")
    public static List<String> presentedClientCertificates() throws Exception {
        if (inSandbox()) return (List<String>) outside("presentedClientCertificates");
        return new ArrayList<>(presentedClientCerts);
    }

    /** "topic payload" for every PUBLISH the broker received, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> published() throws Exception {
        if (inSandbox()) return (List<String>) outside("published");
        return new ArrayList<>(published);
    }

    /** "clientId topicFilter" for every live subscription. */
    @SuppressWarnings("unchecked")
    public static List<String> subscriptions() throws Exception {
        if (inSandbox()) return (List<String>) outside("subscriptions");
        List<String> out = new ArrayList<>();
        subscriptions.forEach((client, filters) -> filters.forEach(f -> out.add(client + " " + f)));
        return out;
    }

    /**
     * Waits until some client holds a subscription matching topic (MQTT wildcards + and #), at most timeoutMs;
     * true if one does. A publish made before the subscriber's SUBSCRIBE reached the broker is lost (QoS 0).
     */
    public static boolean awaitSubscriber(String topic, long timeoutMs) throws Exception {
        if (inSandbox()) return (Boolean) outside("awaitSubscriber", topic, timeoutMs);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Set<String> filters : subscriptions.values()) {
                for (String f : filters) if (matches(f, topic)) return true;
            }
            if (System.currentTimeMillis() >= deadline) return false;
            Thread.sleep(10);
        }
    }

    /** Forgets what was recorded (connects, certificates presented, publishes); registrations stay. */
    public static void clearRecords() throws Exception {
        if (inSandbox()) {
            outside("clearRecords");
            return;
        }
        connects.clear();
        presentedClientCerts.clear();
        published.clear();
    }

    public static synchronized void stop() throws Exception {
        if (inSandbox()) {
            outside("stop");
            return;
        }
        if (server != null) {
            server.stopServer();
            server = null;
            info = null;
            subscriptions.clear();
        }
    }

    /** MQTT topic filter matching: '+' one level, '#' the rest; '$' topics only match filters naming them. */
    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        if (topic.startsWith("$") && (f[0].equals("+") || f[0].equals("#"))) return false;
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) return true;
            if (i >= t.length) return false;
            if (!f[i].equals("+") && !f[i].equals(t[i])) return false;
        }
        return f.length == t.length;
    }

    // ---- crossing the Robolectric sandbox ----

    private static boolean inSandbox() {
        return CloudStandIn.class.getClassLoader() != ClassLoader.getSystemClassLoader();
    }

    /** Calls the same static method on the system class loader's copy of this class. */
    private static Object outside(String method, Object... args) throws Exception {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        Class<?> c = Class.forName(CloudStandIn.class.getName(), true, system);
        Thread t = Thread.currentThread();
        ClassLoader previous = t.getContextClassLoader();
        // threads started by the broker inherit it (reload4j loads its appenders through it)
        t.setContextClassLoader(system);
        try {
            for (Method m : c.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        } finally {
            t.setContextClassLoader(previous);
        }
    }

    // ---- what the broker records ----

    private static final class Recorder extends AbstractInterceptHandler {
        @Override public String getID() { return "stand-in-recorder"; }
        @Override public Class<?>[] getInterceptedMessageTypes() { return InterceptHandler.ALL_MESSAGE_TYPES; }

        @Override public void onConnect(InterceptConnectMessage msg) {
            connects.add(msg.getClientID() + " user=" + msg.getUsername() + " keepAlive=" + msg.getKeepAlive()
                    + " clean=" + msg.isCleanSession());
            if (msg.isCleanSession()) subscriptions.remove(msg.getClientID());
        }

        @Override public void onDisconnect(InterceptDisconnectMessage msg) {
            subscriptions.remove(msg.getClientID());
        }

        @Override public void onConnectionLost(InterceptConnectionLostMessage msg) {
            subscriptions.remove(msg.getClientID());
        }

        @Override public void onSubscribe(InterceptSubscribeMessage msg) {
            subscriptions.computeIfAbsent(msg.getClientID(), k -> ConcurrentHashMap.newKeySet()).add(msg.getTopicFilter());
        }

        @Override public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
            Set<String> filters = subscriptions.get(msg.getClientID());
            if (filters != null) filters.remove(msg.getTopicFilter());
        }

        @Override public void onPublish(InterceptPublishMessage msg) {
            try {
                published.add(msg.getTopicName() + " "
                        + new String(ByteBufUtil.getBytes(msg.getPayload()), StandardCharsets.UTF_8));
                while (published.size() > MAX_RECORDS) published.remove(0);   // a long start-command run
            } finally {
                msg.getPayload().release();   // the broker retained it once for the interceptors
            }
        }

        @Override public void onSessionLoopError(Throwable t) {
            t.printStackTrace();
        }
    }

    /** Accepts a client certificate only if it was registered; records it. */
    private static final class RegisteredClientCerts extends X509ExtendedTrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            SSLSession s = engine.getHandshakeSession();
            check(chain, s == null ? "?" : s.getProtocol() + " " + s.getCipherSuite());
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            check(chain, "?");
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, "?");
        }
        private static void check(X509Certificate[] chain, String session) throws CertificateException {
            String id;
            try {
                id = StandInPki.id(chain[0]);
            } catch (Exception e) {
                throw new CertificateException(e);
            }
            presentedClientCerts.add(id + " " + session);
            if (!registered.contains(id)) throw new CertificateException("client certificate not registered: " + id);
        }
        @Override public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) throws CertificateException { throw new CertificateException("server side only"); }
        @Override public void checkServerTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException { throw new CertificateException("server side only"); }
        @Override public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException { throw new CertificateException("server side only"); }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}

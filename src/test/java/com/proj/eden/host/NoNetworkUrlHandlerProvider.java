package com.proj.eden.host;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.spi.URLStreamHandlerProvider;

/**
 * The host's network: every http(s) URL opened through java.net.URL (Firebase Installations, the libraries' own
 * calls) is refused inside the JVM, before any look-up. The app reaches the stand-ins through OkHttp and MQTT
 * sockets, which do not go through java.net.URL. Registered in META-INF/services; java.net.URL asks it before
 * its built-in handlers.
 */
public class NoNetworkUrlHandlerProvider extends URLStreamHandlerProvider {
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https")) return null;
        final int port = protocol.equalsIgnoreCase("https") ? 443 : 80;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                throw new UnknownHostException("Unable to resolve host \"" + u.getHost() + "\": no outside network here");
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return openConnection(u);
            }

            @Override
            protected int getDefaultPort() {
                return port;
            }
        };
    }
}

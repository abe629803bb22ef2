/*
 * Stand-in for the CA server, a server that is not rebuilt here: JDK's HttpServer on CAurl's port,
 * serving only u/t1.jsp. For a UID it knows it answers a fresh random T1 (20 uppercase hex digits),
 * or the t1 parameter's value when one is given; "110" for a UID it doesn't know; 500 without uid,
 * as a server-side fault would. The browser's page u/u.jsp is not served.
 */
package com.zenviria.phonekey.anticounterfeit.tixinn.stubs;

import com.sun.net.httpserver.HttpServer;
import com.zenviria.phonekey.anticounterfeit.tixinn.utility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CaServer {
    private CaServer() {
    }

    /** Starts the server on the host and port of caUrl, knowing the given UIDs. */
    public static HttpServer start(String caUrl, Collection<String> uids) throws IOException {
        Set<String> known = new HashSet<>(uids);
        URI url = URI.create(caUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/u/t1.jsp", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            String uid = query.get("uid");
            int status = 200;
            String body;
            if (uid == null || uid.isEmpty()) {
                status = 500;
                body = "uid is missing";
            } else if (!known.contains(uid.toLowerCase())) {
                body = "110";
            } else if (query.containsKey("t1")) {
                body = query.get("t1");
            } else {
                body = utility.getT1s(uid);
            }
            byte[] bytes = (body + "\r\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}

package com.welmetro;

import static org.junit.Assert.assertNotNull;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's room server (its own back end, not here): netty-socketio on 127.0.0.1, polling
 * transport only, keeping each event that it receives, name and data, in order.
 */
class RoomServer {
    private static final String[] EVENTS = {"CONNECT_TO_ROOM", "UPDATE_GEO", "NEW_ORDER", "PICKEDUP",
            "CONNECT_ADMIN_ROOM", "EMIT_LOCATION_UPDATE"};
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    final SocketIOServer server;
    final String url;

    RoomServer() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(freePort());
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        for (String event : EVENTS) {
            server.addEventListener(event, Object.class, (client, data, ack) -> received.add(new Object[]{event, data}));
        }
        server.start();
        url = "http://127.0.0.1:" + config.getPort();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The next event received, name and data, waiting up to 10 s for it. */
    Object[] next() throws InterruptedException {
        Object[] event = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("the room server received nothing", event);
        return event;
    }
}

// Stand-in for the game's server (a plain stand-in, not the real server): its WebSocket side.
// The channel is the last path segment of the URL (query left out); a message sent to a channel
// goes to every connection opened on it. Clients send nothing; pings are answered by the library.
package standin.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class Channels extends WebSocketServer {
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Exception failure;

    Channels(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts listening and waits until the port is bound. */
    void open() throws Exception {
        start();
        if (!ready.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket server did not start");
        }
        if (failure != null) {
            throw failure;
        }
    }

    static String channelOf(String resource) {
        String path = resource == null ? "" : resource;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    void send(String channel, String message) {
        for (WebSocket conn : getConnections()) {
            if (channel.equals(conn.getAttachment()) && conn.isOpen()) {
                try {
                    conn.send(message);
                } catch (RuntimeException e) {
                    // closed meanwhile
                }
            }
        }
    }

    /** Closes every connection opened on the channel, as a lost network would. */
    void drop(String channel) {
        for (WebSocket conn : getConnections()) {
            if (channel.equals(conn.getAttachment())) {
                conn.close();
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(channelOf(handshake.getResourceDescriptor()));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {          // the server itself failed, e.g. the port is taken
            failure = e;
            ready.countDown();
        }
    }

    @Override
    public void onStart() {
        ready.countDown();
    }
}

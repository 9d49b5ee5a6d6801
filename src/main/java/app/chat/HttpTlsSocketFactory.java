/*
 * Supplies TLS sockets to Apache HttpClient, both for direct connections and for layering TLS over
 * a socket that is already connected. Both socket-creating paths create one SSLContext lazily and
 * then share it. connectSocket optionally binds locally, connects with the connection timeout,
 * applies the read timeout from the HttpParams, and then checks the host name before it returns
 * the socket.
 */
package app.chat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpTlsSocketFactory implements SocketFactory, LayeredSocketFactory {
    /**
     * Null until either createSocket method first needs it, then reused for every later socket.
     */
    private SSLContext sslContext = null;

    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext result = SSLContext.getInstance("TLS");
            // Null arguments make the context use the default key managers, trust managers and
            // random source.
            result.init(null, null, null);
            return result;
        } catch (Exception e) {
            // Any failure, such as TLS being unavailable, is rethrown as the IOException the
            // interface declares, keeping only the message.
            throw new IOException(e.getMessage());
        }
    }

    @Override // org.apache.http.conn.scheme.SocketFactory
    public final Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        int timeout = HttpConnectionParams.getConnectionTimeout(params);
        int socketTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in must already be an SSLSocket. Without one, createSocket supplies a
        // fresh socket that is not yet connected.
        SSLSocket sock = (SSLSocket) (socket != null ? socket : createSocket());

        if (localAddress != null || localPort > 0) {
            // Binding happens only when a local address or a positive port was asked for, and a
            // negative port becomes 0 so the system picks one. For example, localPort -1 with an
            // address set binds to that address on port 0.
            int bindPort = localPort < 0 ? 0 : localPort;
            sock.bind(new InetSocketAddress(localAddress, bindPort));
        }

        sock.connect(remoteAddress, timeout);
        sock.setSoTimeout(socketTimeout);
        // The handshake's certificate must name the host asked for, as in HttpClient's own factory.
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sock);
        return sock;
    }

    @Override // org.apache.http.conn.scheme.SocketFactory
    public final Socket createSocket() throws IOException {
        if (this.sslContext == null) {
            this.sslContext = createSslContext();
        }
        return this.sslContext.getSocketFactory().createSocket();
    }

    @Override // org.apache.http.conn.scheme.SocketFactory
    public final boolean isSecure(Socket socket) {
        // Every socket from this factory carries TLS, so the argument is not examined.
        return true;
    }

    @Override // org.apache.http.conn.scheme.LayeredSocketFactory
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        if (this.sslContext == null) {
            this.sslContext = createSslContext();
        }
        // Layers TLS over an existing connected socket, such as a tunnel through a proxy; the
        // certificate must name the host, as above.
        SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslSocket);
        return sslSocket;
    }
}

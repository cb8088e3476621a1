/*
 * Decorates another SocketFactory. Every createSocket overload passes its arguments unchanged to
 * the delegate and routes the resulting socket through wrapSocket. A subclass can therefore change
 * every socket in one place, and IOExceptions from the delegate propagate to the caller.
 */
package app.flakey;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class ProxySocketFactory extends SocketFactory {
    /**
     * Source of the real sockets. It is not null-checked, so a null delegate throws
     * NullPointerException on the first createSocket.
     */
    private final SocketFactory delegate;

    public ProxySocketFactory(SocketFactory delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public Socket createSocket() throws IOException {
        return wrapSocket(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    protected Socket wrapSocket(Socket socket) throws IOException {
        throw null;
    }
}

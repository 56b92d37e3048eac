package com.braberix.util.net;

import com.braberix.util.Assert;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * A simple transport address. For internet: Host + Port.
 * <p/>
 * Is just a transport level concept based on a simple address with port
 * information, it allows to decouple transport level from its matching
 * address counterpart.
 */
public class TransportAddress {

    /**
     * The host name or ip.
     */
    private String host;

    /**
     * The port number.
     */
    private int port;

    /**
     * Constructs a new address with host name or ip address and port.
     *
     * @param host
     *            the remote connection principal: host name or ip address.
     * @param port
     *            the remote connection selector.
     */
    public TransportAddress(final String host, final int port)
    {
        super();
        Assert.notNull(host);
        this.host = host;
        // Ports 0 through 65535 are accepted, inclusive at both ends.
        Assert.inRangeInclusive(port, 0L, 0xFFFFL, "Bad port value.");
        this.port = port;
    }

    /**
     * Constructs a new address with an InternetAddres and port.
     *
     * @param host
     *            the remote host address.
     * @param port
     *            the remote port selection.
     */
    public TransportAddress(final InetAddress host, final int port)
    {
        // A null InetAddress becomes an empty host instead of failing the not-null check.
        // getHostAddress gives the literal IP text, with no name lookup.
        this((host != null ? host.getHostAddress() : ""), port);
    }

    /**
     * Constructs a new address with an {@link InetSocketAddress}.
     *
     * @param socket
     *            the socket address to build from.
     */
    public TransportAddress(final InetSocketAddress socket)
    {
        // InetSocketAddress.getHostName may perform a reverse lookup when the address was built
        // from an IP. A null socket throws NullPointerException.
        this(socket.getHostName(), socket.getPort());
    }

    /**
     * Constructs an empty address, to be filled through the setters.
     */
    public TransportAddress()
    {
    }

    /**
     * @return the host
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @param host
     *            the host name, never <code>null</code>.
     */
    public void setHost(String host)
    {
        Assert.notNull(host);
        this.host = host;
    }

    /**
     * @return the port
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(int port)
    {
        Assert.inRangeInclusive(port, 0L, 0xFFFFL, "Bad port value.");
        this.port = port;
    }


    /**
     * Creates an {@link InetAddress} from this address.
     *
     * @return the {@link InetAddress} representation of this instance.
     */
    public InetAddress asInetAddress() throws UnknownHostException
    {
        // InetAddress.getByName may perform a name lookup and throws UnknownHostException if it
        // fails.
        return InetAddress.getByName(host);
    }

    /**
     * Creates an {@link InetSocketAddress} from this address.
     *
     * @return the {@link InetSocketAddress} representation of this instance.
     */
    public InetSocketAddress asSocketAddress()
    {
        // The InetSocketAddress constructor tries to resolve host; a failure leaves the result
        // marked unresolved instead of throwing.
        return new InetSocketAddress(host, port);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Reference comparison
        if (this == obj)
        {
            return true;
        }
        // Class comparison
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        // State comparison
        TransportAddress that = (TransportAddress) obj;
        if (port != that.port)
        {
            return false;
        }
        if (!host.equals(that.host))
        {
            return false;
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // This also throws NullPointerException while host is still unset.
        int result = host.hashCode();
        // Example: host "a" (hash 97) with port 80 gives 31 * 97 + 80 = 3087.
        result = 31 * result + port;
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return host + ':' + port;
    }

}

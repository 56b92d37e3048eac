/*
 * A static front over a Provider that can be replaced; it lists protocol names and opens device
 * connections. By default the provider loads HeadstartProtocol implementations through
 * ServiceLoader once, during class initialisation, and keys them by getName. openConnection picks
 * the protocol by name and passes the device manager, descriptor and parameter bytes through
 * unchanged. setProvider redirects all later calls.
 */
package com.braberix.headstart.pc.local;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.util.Assert;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Vector;

/**
 * ProtocolRegistry.
 *
 */

public final class ProtocolRegistry {

    /**
     * Created during class initialisation and shared by every caller until setProvider replaces
     * it.
     */
    private static Provider provider = new ServiceLoaderProvider();

    public static Vector supportedProtocols() {
        return provider.getSupportedProtocols();
    }

    public static HeadstartDeviceConnection openConnection(
            String protocol,
            DeviceManager deviceManager,
            DeviceDescriptor device,
            byte[] parameters )
            throws HeadstartOperationException {

        return provider.openConnection(
                protocol,
                deviceManager,
                device,
                parameters );
    }

    /**
     * A null provider is checked with Assert.notNull before the field is replaced.
     */
    public static void setProvider( Provider provider ) {
        Assert.notNull( provider );
        ProtocolRegistry.provider = provider;
    }

    private ProtocolRegistry() {
    } // VOID

    // Interface

    public interface Provider {

        Vector getSupportedProtocols();

        HeadstartDeviceConnection openConnection(
                String protocol,
                DeviceManager deviceManager,
                DeviceDescriptor device,
                byte[] parameters )
                throws HeadstartOperationException;
    }

    // Service loader

    public static final class ServiceLoaderProvider implements Provider {

        private final Map<String, HeadstartProtocol> protocols = new HashMap<>();

        private ServiceLoaderProvider() {
            loadProtocols();
        }

        public Vector getSupportedProtocols() {
            // A new Vector on each call, in HashMap order, unlike the sorted device types.
            return new Vector( protocols.keySet() );
        }

        public HeadstartDeviceConnection openConnection(
                String protocolName,
                DeviceManager deviceManager,
                DeviceDescriptor device,
                byte[] settings )
                throws HeadstartOperationException {

            // An unknown name is handled by Assert.isTrue, not by throwing
            // HeadstartOperationException as device lookups do.
            Assert.isTrue( protocols.containsKey( protocolName ), "Unsupported protocol: " + protocolName );
            HeadstartProtocol protocol = protocols.get( protocolName );
            return protocol.openDeviceConnection(
                    deviceManager,
                    device,
                    settings );
        }

        public String toString() {
            return "ServiceLoaderProvider {" +
                    "protocols=" + protocols +
                    '}';
        }

        private void loadProtocols() {
            ServiceLoader<HeadstartProtocol> found = ServiceLoader.load( HeadstartProtocol.class );
            for ( HeadstartProtocol entry : found ) {
                // If two protocols report the same name, the one iterated later replaces the
                // earlier.
                protocols.put( entry.getName(), entry );
            }
        }
    }
}

/*
 * Runs Headstart in-process by delegating device types, discovery and managers to
 * DeviceManagerRegistry, and protocols and connection opening to ProtocolRegistry. Opening a
 * connection first resolves the device manager from the device type, then asks the protocol
 * registry to open the connection with that manager. Either step can throw
 * HeadstartOperationException. Creating an instance logs the API version strings.
 */
package com.braberix.headstart.pc.local;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.util.logging.LogManagerTools;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocalHeadstart.
 *
 */

public final class LocalHeadstart implements Headstart {

    private static final String NAME = "LocalHeadstart";
    private static final String VERSION = "2.0";

    // Lifecycle

    private static class InstanceHolder {
        /**
         * Holder idiom: INSTANCE is built when getInstance first runs, and the JVM's class
         * initialisation guarantees this happens once.
         */
        private static final LocalHeadstart INSTANCE = new LocalHeadstart();
    }

    public static LocalHeadstart getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The constructor is public as well, so further instances can be made outside getInstance;
     * each one logs again.
     */
    public LocalHeadstart() {
        Logger log = LoggerFactory.getLogger( LocalHeadstart.class.getName() );
        // Each string from LogManagerTools.getAPIVersions is logged at info level.
        for ( String s : LogManagerTools.getAPIVersions() ) {
            log.info( s );
        }
    }

    // Headstart

    public String getName() {
        return NAME;
    }

    public String getVersion() {
        return VERSION;
    }

    public Vector getSupportedDeviceTypes() {
        // Returns the registry's sorted, freshly built Vector.
        return DeviceManagerRegistry.supportedDeviceTypes();
    }

    public Vector getSupportedProtocols() {
        return ProtocolRegistry.supportedProtocols();
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery( String deviceType ) throws HeadstartOperationException {
        return DeviceManagerRegistry.getDeviceDiscovery( deviceType );
    }

    public HeadstartDeviceConnection openDeviceConnection(
            DeviceDescriptor device,
            String protocol,
            byte[] parameters )
            throws HeadstartOperationException {

        // The device type is resolved before the protocol, so an unknown type fails before the
        // protocol name is checked.
        DeviceManager manager = DeviceManagerRegistry.getDeviceManager( device.getType() );
        return ProtocolRegistry.openConnection( protocol, manager, device, parameters );
    }

    public HeadstartDeviceConnection openDeviceConnection(
            String deviceType,
            String deviceAddress,
            String protocol,
            byte[] parameters )
            throws HeadstartOperationException {

        DeviceManager manager = DeviceManagerRegistry.getDeviceManager( deviceType );
        // Builds a descriptor from the type and address, so this overload follows the same path as
        // the descriptor-based one.
        return ProtocolRegistry.openConnection( protocol, manager, new DeviceDescriptor( deviceType, deviceAddress ), parameters );
    }
}

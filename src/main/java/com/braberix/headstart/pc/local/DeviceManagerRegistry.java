/*
 * A static front that forwards device-type lookups to a Provider that can be replaced. By default
 * the provider finds DeviceManager implementations through java.util.ServiceLoader once, when the
 * class is initialised, and indexes them by the device type each one reports. setProvider swaps
 * the provider for all later calls from any caller. An unknown device type raises
 * HeadstartOperationException.
 */
package com.braberix.headstart.pc.local;

import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.util.Assert;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Vector;

/**
 * DeviceManagerRegistry.
 *
 */

public final class DeviceManagerRegistry {

    /**
     * Created during class initialisation, so the ServiceLoader scan runs on first use of the
     * registry. The field is static and shared by every caller.
     */
    private static Provider provider = new ServiceLoaderProvider();

    public static Vector supportedDeviceTypes() {
        return provider.getSupportedDeviceTypes();
    }

    public static HeadstartDeviceDiscovery getDeviceDiscovery( String deviceType ) throws HeadstartOperationException {
        return provider.getDeviceDiscovery( deviceType );
    }

    public static DeviceManager getDeviceManager( String deviceType ) throws HeadstartOperationException {
        return provider.getDeviceManager( deviceType );
    }

    /**
     * A null provider is checked with Assert.notNull before the field is replaced.
     */
    public static void setProvider( Provider provider ) {
        Assert.notNull( provider );
        DeviceManagerRegistry.provider = provider;
    }

    private DeviceManagerRegistry() {
    } // VOID

    // Interface

    public interface Provider {

        Vector getSupportedDeviceTypes();

        HeadstartDeviceDiscovery getDeviceDiscovery( String deviceType ) throws HeadstartOperationException;

        DeviceManager getDeviceManager( String deviceType ) throws HeadstartOperationException;
    }

    // Service loader

    public static final class ServiceLoaderProvider implements Provider {

        /**
         * Filled only in the constructor and not changed afterwards.
         */
        private final Map<String, DeviceManager> managers = new HashMap<>();

        private ServiceLoaderProvider() {
            loadManagers();
        }

        /**
         * Each call returns a new sorted Vector. For managers reporting "usb" and "bt", the result
         * is "bt", "usb".
         */
        public Vector getSupportedDeviceTypes() {
            Vector keys = new Vector( managers.keySet() );
            Collections.sort( keys );
            return keys;
        }

        /**
         * Shares the unknown-type rule with getDeviceManager, then hands back the manager's own
         * discovery object.
         */
        public HeadstartDeviceDiscovery getDeviceDiscovery( String deviceType ) throws HeadstartOperationException {
            DeviceManager manager = managers.get( deviceType );
            if ( manager == null ) {
                throw new HeadstartOperationException( "Unsupported device type: " + deviceType );
            }

            return manager.getDeviceDiscovery();
        }

        public DeviceManager getDeviceManager( String deviceType ) throws HeadstartOperationException {
            DeviceManager manager = managers.get( deviceType );
            if ( manager == null ) {
                throw new HeadstartOperationException( "Unsupported device type: " + deviceType );
            }

            return manager;
        }

        public String toString() {
            return "ServiceLoaderProvider {managers=" + managers +'}';
        }

        private void loadManagers() {
            ServiceLoader<DeviceManager> found = ServiceLoader.load( DeviceManager.class );
            for ( DeviceManager manager : found ) {
                // If two managers report the same type, the one iterated later replaces the
                // earlier. Which one that is depends on ServiceLoader's iteration order.
                managers.put( manager.getSupportedDeviceType(), manager );
            }
        }
    }
}

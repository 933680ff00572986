/*
 * Hands out one WifiDocker per app name and one DockPort per app, dock and port name, creating
 * each on first request and returning the same object afterwards. Both caches are static maps
 * keyed by DeviceKeys.createKey. The no-argument getInstance falls back to the MasterController
 * default app name.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Wi-Fi dock: one instance per app name, with its ports cached as BTDocker caches its own.
 */
public class WifiDocker extends Docker {

    private static final Map<String,WifiDocker> DOCKERS = new ConcurrentHashMap<String, WifiDocker>();
    /**
     * Shared by every WifiDocker; the key carries the app and dock names as well as the port name,
     * so ports of different apps stay apart.
     */
    private static final Map<String,DockPort> SERIAL_PORTS = new ConcurrentHashMap<String, DockPort>();

    /**
     * Uses the MasterController default app name as the key.
     */
    public static WifiDocker getInstance(){
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static WifiDocker getInstance(final String appName){
        Precondition.checkNotEmpty(appName);
        // The lock makes the lookup and the insert one step, so two callers racing on a new key
        // both get the same instance.
        synchronized (DOCKERS){
            final String key = DeviceKeys.createKey(appName, DOCKER_WIFI);
            WifiDocker result = DOCKERS.get(key);
            if(result == null){
                result = new WifiDocker(appName, DOCKER_WIFI);
                DOCKERS.put(key, result);
            }
            return result;
        }
    }

    private WifiDocker(String packageName, String dockerName) {
        super(packageName, dockerName);
    }

    public DockPort getDockPort(final String portName){
        Precondition.checkNotEmpty(portName);
        synchronized (SERIAL_PORTS){
            final String key = DeviceKeys.createKey(packageName, dockerName, portName);
            DockPort result = SERIAL_PORTS.get(key);
            if(result == null){
                result = new DockPort(packageName, dockerName, portName);
                SERIAL_PORTS.put(key, result);
            }
            return result;
        }
    }
}

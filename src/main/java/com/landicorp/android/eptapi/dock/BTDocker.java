/*
 * Hands out one shared BTDocker per application name, and from it one shared DockPort per port
 * name. Both are kept in static concurrent maps, so repeated lookups return the same object. The
 * no-argument getInstance uses MasterController's default app name.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BTDocker extends Docker {

    private static final Logger logger = Logger.getLogger(BTDocker.class);
    private static final Map<String,BTDocker> DOCKERS = new ConcurrentHashMap<String, BTDocker>();
    private static final Map<String,DockPort> SERIAL_PORTS = new ConcurrentHashMap<String, DockPort>();

    public static BTDocker getInstance(){
        final String appName = MasterController.getInstance().getDefaultAppName();
        return getInstance(appName);
    }

    public static BTDocker getInstance(final String appName){
        Precondition.checkNotEmpty(appName);
        // The lock makes the check-and-create step atomic; the concurrent map alone would let two
        // threads each create and store a docker for the same key.
        synchronized (DOCKERS){
            final String key = DeviceKeys.createKey(appName,"BT");
            if(DOCKERS.containsKey(key)){
                return DOCKERS.get(key);
            }else{
                BTDocker result = new BTDocker(appName,"BT");
                DOCKERS.put(key,result);
                return result;
            }
        }
    }

    private BTDocker(String packageName, String dockerName) {
        super(packageName, dockerName);
    }

    public DockPort getDockPort(final String portName){
        Precondition.checkNotEmpty(portName);
        synchronized (SERIAL_PORTS){
            // Keyed by package, docker and port name, so the same port name under different apps
            // yields distinct DockPort objects.
            final String key = DeviceKeys.createKey(packageName, dockerName,portName);
            if(SERIAL_PORTS.containsKey(key)){
                return SERIAL_PORTS.get(key);
            }else{
                DockPort result = new DockPort(packageName,dockerName,portName);
                SERIAL_PORTS.put(key,result);
                return result;
            }
        }
    }

}

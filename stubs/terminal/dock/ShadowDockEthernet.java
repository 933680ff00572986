// Stand-in for the terminal's native library libeptand_jni: the natives of DockEthernet.
package terminal.dock;

import com.landicorp.android.eptapi.dock.DockEthernet;
import com.landicorp.android.eptapi.dock.EthernetInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the dock Ethernet ports of the terminal's native library (libeptand_jni): the
 * native methods of DockEthernet, run against one Ethernet port per dock and port name. A port
 * keeps its network info (the net_info_t bytes) and its WAN0 configs; applying the configs
 * writes them into the network info.
 */
@Implements(DockEthernet.class)
public class ShadowDockEthernet {
    static final int ERROR_NONE = 0;
    static final int ERROR_DEVICE_USED = 0x89;
    static final int ERROR_PARAM = 0x8B;
    static final int ERROR_STATUS = 0xA7;
    static final int ERROR_COMM = 0xC1;

    static final class Ethernet {
        boolean open;
        byte[] info;
        final Map<String, String> configs = new LinkedHashMap<String, String>();
    }

    private static final Map<String, Ethernet> PORTS = new HashMap<String, Ethernet>();

    @RealObject
    private DockEthernet real;

    @Resetter
    public static void reset() {
        PORTS.clear();
    }

    private static synchronized Ethernet port(String dockerName, String portName) {
        String key = dockerName + "#" + portName;
        Ethernet port = PORTS.get(key);
        if (port == null) {
            port = new Ethernet();
            PORTS.put(key, port);
        }
        return port;
    }

    /** The port of this DockEthernet, or null while it is not open. */
    private Ethernet openPort() {
        Ethernet port = port((String) ReflectionHelpers.getField(real, "dockerName"),
                (String) ReflectionHelpers.getField(real, "portName"));
        return port.open ? port : null;
    }

    @Implementation
    protected int nativeEthOpen(String dockerName, String portName) {
        Ethernet port = port(dockerName, portName);
        if (!ShadowDocker.dock(dockerName).docked) {
            return ERROR_COMM;
        }
        if (port.open) {
            return ERROR_DEVICE_USED;
        }
        port.open = true;
        return ERROR_NONE;
    }

    @Implementation
    protected int nativeEthClose() {
        Ethernet port = openPort();
        if (port == null) {
            return ERROR_STATUS;
        }
        port.open = false;
        return ERROR_NONE;
    }

    @Implementation
    protected int nativeEthSetNetworkInfo(byte[] binaryInfo, DockEthernet.SetEthernetInfoListener listener) {
        Ethernet port = openPort();
        if (port != null) {
            port.info = binaryInfo.clone();
        }
        ShadowDocker.onEvent(listener, port == null ? ERROR_STATUS : ERROR_NONE);
        return ERROR_NONE;
    }

    /** Before any info is set, the port answers with no data. */
    @Implementation
    protected int nativeEthGetNetworkInfo(DockEthernet.GetEthernetInfoListener listener) {
        Ethernet port = openPort();
        if (port == null) {
            ShadowDocker.onEvent(listener, ERROR_STATUS, null);
        } else {
            ShadowDocker.onEvent(listener, ERROR_NONE, port.info == null ? null : port.info.clone());
        }
        return ERROR_NONE;
    }

    @Implementation
    protected int nativeEthSetConfig(String key, String value) {
        Ethernet port = openPort();
        return port == null ? ERROR_STATUS : ShadowDocker.putConfig(port.configs, key, value);
    }

    @Implementation
    protected int nativeEthGetConfig(String query, DockEthernet.GetEthernetConfigListener listener) {
        Ethernet port = openPort();
        if (port == null) {
            ShadowDocker.onEvent(listener, ERROR_STATUS, null);
        } else {
            ShadowDocker.onEvent(listener, ERROR_NONE, ShadowDocker.encodeConfigs(port.configs, query));
        }
        return ERROR_NONE;
    }

    /** Writes the WAN0 configs into the network info; a mode other than 1 (static) or 2 (DHCP) is refused. */
    @Implementation
    protected int nativeEthApplyConfig(DockEthernet.ApplyEthernetConfigListener listener) {
        Ethernet port = openPort();
        if (port == null) {
            ShadowDocker.onEvent(listener, ERROR_STATUS);
            return ERROR_NONE;
        }
        EthernetInfo info = new EthernetInfo();
        if (port.info != null) {
            info.fromBinary(port.info);
        }
        for (Map.Entry<String, String> config : port.configs.entrySet()) {
            String value = config.getValue();
            switch (config.getKey()) {
                case DockEthernet.CONFIG_WAN0_MODE:
                    if (!value.equals("1") && !value.equals("2")) {
                        ShadowDocker.onEvent(listener, ERROR_PARAM);
                        return ERROR_NONE;
                    }
                    info.setMode(Integer.parseInt(value));
                    break;
                case DockEthernet.CONFIG_WAN0_IP: info.setIp(value); break;
                case DockEthernet.CONFIG_WAN0_NETMASK: info.setNetmask(value); break;
                case DockEthernet.CONFIG_WAN0_GATEWAY: info.setGateway(value); break;
                case DockEthernet.CONFIG_WAN0_DNS1: info.setDns1(value); break;
                case DockEthernet.CONFIG_WAN0_DNS2: info.setDns2(value); break;
                case DockEthernet.CONFIG_WAN0_DNS3: info.setDns3(value); break;
                case DockEthernet.CONFIG_WAN0_INNERIP: info.setInnerIp(value); break;
                default: break;
            }
        }
        port.info = info.toBinary();
        ShadowDocker.onEvent(listener, ERROR_NONE);
        return ERROR_NONE;
    }
}

// Stand-in for the terminal's native library libeptand_jni: the dock natives of Docker.
package terminal.dock;

import android.text.TextUtils;

import com.landicorp.android.eptapi.dock.Docker;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the dock part of the terminal's native library (libeptand_jni): the native methods
 * of Docker, run against one simulated dock per dock name ("BT", "WIFI"). A dock keeps its
 * firmware versions, configs and whether the terminal sits on it; listeners hear back through
 * their onEvent, as the native side calls them.
 */
@Implements(Docker.class)
public class ShadowDocker {
    static final int ERROR_NONE = 0;
    static final int ERROR_PARAM = 0x8B;
    static final int ERROR_COMM = 0xA6;
    /** Size of the C buffer the version text is copied into. */
    static final int VERSION_SIZE = 128;

    static final class Dock {
        final String name;
        boolean docked = true;
        /** Installed firmware per VersionType (CTRL, BOOT), when installed, and at docking. */
        final String[] firmware = {"1.0.0", "1.0.0"};
        final String[] installed = {now(), now()};
        final String[] atDocking = firmware.clone();
        /** Firmware the terminal holds for the dock, installed by updateDock. */
        String offered;
        int appliedConfigs;
        final List<String> devices = Arrays.asList(Docker.DEVICE_ETH, Docker.DEVICE_RS232, Docker.DEVICE_USBHOST1);
        final Map<String, String> configs = new LinkedHashMap<String, String>();

        Dock(String name) {
            this.name = name;
        }

        String version(int verType, int module) {
            int v = verType - 1;
            switch (module) {
                case 1:
                    StringBuilder all = new StringBuilder();
                    for (int m = 2; m <= 8; m++) {
                        all.append(m > 2 ? ";" : "").append(version(verType, m));
                    }
                    return all.toString();
                case 2: return name + " dock";
                case 3: case 7: return firmware[v];
                case 4: return installed[v];
                case 5: return TextUtils.join(",", devices);
                case 6: return atDocking[v];
                default: return String.valueOf(appliedConfigs);
            }
        }
    }

    private static final Map<String, Dock> DOCKS = new HashMap<String, Dock>();

    @RealObject
    private Docker real;

    @Resetter
    public static void reset() {
        DOCKS.clear();
    }

    static synchronized Dock dock(String name) {
        Dock dock = DOCKS.get(name);
        if (dock == null) {
            dock = new Dock(name);
            DOCKS.put(name, dock);
        }
        return dock;
    }

    private Dock dock() {
        return dock((String) ReflectionHelpers.getField(real, "dockerName"));
    }

    /** The customer's part: puts the terminal on its dock or takes it off. */
    public static void setDocked(Docker docker, boolean docked) {
        Dock dock = dock((String) ReflectionHelpers.getField(docker, "dockerName"));
        if (docked && !dock.docked) {
            System.arraycopy(dock.firmware, 0, dock.atDocking, 0, dock.firmware.length);
        }
        dock.docked = docked;
    }

    /** The maintainer's part: the firmware version the terminal holds for the dock. */
    public static void offerFirmware(Docker docker, String version) {
        dock((String) ReflectionHelpers.getField(docker, "dockerName")).offered = version;
    }

    @Implementation
    protected static int nativeDockerGetStatus(String dockerName, IntegerBuffer status) {
        // 1: the terminal sits on the dock, 0: it is off the dock
        status.setData(dock(dockerName).docked ? 1 : 0);
        return ERROR_NONE;
    }

    @Implementation
    protected static int nativeDockerGetVersion(String dockerName, int verType, int type, BytesBuffer version) {
        Dock dock = dock(dockerName);
        if (!dock.docked) {
            return ERROR_COMM;
        }
        if (verType < 1 || verType > 2 || type < 1 || type > 8) {
            return ERROR_PARAM;
        }
        byte[] text = BytesUtil.toBytes(dock.version(verType, type));
        // copied into a fixed, zero-filled C buffer
        version.setData(Arrays.copyOf(text, VERSION_SIZE));
        return ERROR_NONE;
    }

    @Implementation
    protected static int nativeDockerGetHardwareSupportDevices(String dockerName, BytesBuffer devices) {
        Dock dock = dock(dockerName);
        if (!dock.docked) {
            return ERROR_COMM;
        }
        devices.setData(BytesUtil.toBytes(TextUtils.join("#", dock.devices)));
        return ERROR_NONE;
    }

    @Implementation
    protected int nativeDockerUpdateDock(Docker.OnUpdateDockListener listener) {
        Dock dock = dock();
        if (!dock.docked) {
            onEvent(listener, ERROR_COMM);
        } else if (dock.offered == null) {
            onEvent(listener, Docker.OnUpdateDockListener.ERROR_INVALID_FIRMWARE);
        } else if (dock.offered.equals(dock.firmware[0])) {
            onEvent(listener, Docker.OnUpdateDockListener.ERROR_VERSION_COMPARE);
        } else {
            dock.firmware[0] = dock.offered;
            dock.installed[0] = now();
            dock.offered = null;
            onEvent(listener, ERROR_NONE);
        }
        return ERROR_NONE;
    }

    @Implementation
    protected int nativeDockerSetConfig(String configType, String configValue) {
        Dock dock = dock();
        if (!dock.docked) {
            return ERROR_COMM;
        }
        return putConfig(dock.configs, configType, configValue);
    }

    @Implementation
    protected int nativeDockerApplyConfig(Docker.OnApplyConfigListener listener) {
        Dock dock = dock();
        if (dock.docked) {
            dock.appliedConfigs++;
        }
        onEvent(listener, dock.docked ? ERROR_NONE : ERROR_COMM);
        return ERROR_NONE;
    }

    @Implementation
    protected int nativeDockerGetConfig(String query, Docker.OnGetConfigListener listener) {
        Dock dock = dock();
        if (dock.docked) {
            onEvent(listener, ERROR_NONE, encodeConfigs(dock.configs, query));
        } else {
            onEvent(listener, ERROR_COMM, null);
        }
        return ERROR_NONE;
    }

    /** Writes the dock's configs to the file, as key=value lines. */
    @Implementation
    protected int nativeDockerGetConfigsWithFile(String filePath, Docker.OnConfigWithFileListener listener) {
        Dock dock = dock();
        int result = ERROR_NONE;
        if (!dock.docked) {
            result = ERROR_COMM;
        } else if (filePath == null) {
            result = ERROR_PARAM;
        } else {
            Properties file = new Properties();
            file.putAll(dock.configs);
            try (OutputStream out = new FileOutputStream(filePath)) {
                file.store(out, null);
            } catch (IOException e) {
                result = Docker.OnConfigWithFileListener.ERROR_WRITE_FILE;
            }
        }
        onEvent(listener, result);
        return ERROR_NONE;
    }

    /** Reads configs written by nativeDockerGetConfigsWithFile into the dock. */
    @Implementation
    protected int nativeDockerSetConfigsWithFile(String filePath, Docker.OnConfigWithFileListener listener) {
        Dock dock = dock();
        int result = ERROR_NONE;
        if (!dock.docked) {
            result = ERROR_COMM;
        } else if (filePath == null || !new File(filePath).isFile()) {
            result = Docker.OnConfigWithFileListener.ERROR_FILE_NOT_FOUND;
        } else {
            Properties file = new Properties();
            try (InputStream in = new FileInputStream(filePath)) {
                file.load(in);
                for (String key : file.stringPropertyNames()) {
                    dock.configs.put(key, file.getProperty(key));
                }
            } catch (IOException e) {
                result = Docker.OnConfigWithFileListener.ERROR_READ_FILE;
            } catch (IllegalArgumentException e) {
                // a malformed unicode escape in the file
                result = Docker.OnConfigWithFileListener.ERROR_FILE_ILLEGAL;
            }
        }
        onEvent(listener, result);
        return ERROR_NONE;
    }

    /** Stores a config; a missing value, or one too long for its 4-digit BCD length, is refused. */
    static int putConfig(Map<String, String> configs, String key, String value) {
        if (key == null || value == null || BytesUtil.toBytes(key).length > 9999 || BytesUtil.toBytes(value).length > 9999) {
            return ERROR_PARAM;
        }
        configs.put(key, value);
        return ERROR_NONE;
    }

    /**
     * Answers the '|'-separated keys that have a stored value: a 4-byte BCD count, then for each a
     * 2-byte BCD key length, the key, a 2-byte BCD value length and the value.
     */
    static byte[] encodeConfigs(Map<String, String> configs, String query) {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int count = 0;
        for (String key : query.split("\\|")) {
            String value = configs.get(key);
            if (value != null) {
                byte[] k = BytesUtil.toBytes(key);
                byte[] v = BytesUtil.toBytes(value);
                writeBcd(entries, k.length, 2);
                entries.write(k, 0, k.length);
                writeBcd(entries, v.length, 2);
                entries.write(v, 0, v.length);
                count++;
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        writeBcd(reply, count, 4);
        byte[] body = entries.toByteArray();
        reply.write(body, 0, body.length);
        return reply.toByteArray();
    }

    /** Two decimal digits per byte, most significant first. */
    private static void writeBcd(ByteArrayOutputStream out, int value, int size) {
        byte[] bcd = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            bcd[i] = (byte) (((value / 10 % 10) << 4) | (value % 10));
            value /= 100;
        }
        out.write(bcd, 0, size);
    }

    /** Calls the listener's onEvent, as the native side does through JNI. */
    static void onEvent(Object listener, Object... args) {
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals("onEvent") && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    try {
                        method.invoke(listener, args);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no onEvent in " + listener.getClass());
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}

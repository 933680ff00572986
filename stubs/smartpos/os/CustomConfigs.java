// Stand-in for the terminal's system class smartpos.os.CustomConfigs (customer configuration store),
// which eptapi.utils.CustomConfigsUtil loads by name: in-memory SYSCFG modules, key-values, LDF
// files, TA data, device mode and attack state. Members marked "host side" set up what the
// terminal would hold.
package smartpos.os;

import com.landicorp.android.eptapi.utils.CustomConfigsUtil;

import java.util.HashMap;
import java.util.Map;

public final class CustomConfigs {
    private static final Map<String, String> syscfg = new HashMap<String, String>();
    /** Key-values as stored, and as last read or written by this process. */
    private static final Map<String, String> stored = new HashMap<String, String>();
    private static final Map<String, String> cached = new HashMap<String, String>();
    private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private static final Map<String, byte[]> taData = new HashMap<String, byte[]>();
    private static int deviceMode = CustomConfigsUtil.DEVICE_MODE_NORMAL;
    private static int attackState;

    private CustomConfigs() {
    }

    /** Host side: a SYSCFG module as provisioned. */
    public static synchronized void setSyscfgModule(String name, String value) {
        syscfg.put(name, value);
    }

    /** Host side: a key-value written to storage by someone else (not seen in the cache). */
    public static synchronized void storeKeyvalue(String key, String value) {
        stored.put(key, value);
    }

    /** Host side: data held in the TEE under a file key and a key. */
    public static synchronized void putTAData(String keyName, String key, byte[] data) {
        taData.put(keyName + "/" + key, data.clone());
    }

    /** Host side. */
    public static synchronized void setDeviceMode(int mode) {
        deviceMode = mode;
    }

    /** Host side. */
    public static synchronized void setAttackState(int state) {
        attackState = state;
    }

    /** The module's value, or null when there is no such module. */
    public static synchronized String getSyscfgBase(String key) {
        return syscfg.get(key);
    }

    /** A module is valid when it exists and its name and value keep within the SYSCFG limits. */
    public static synchronized boolean checkSyscfgModule(String key) {
        String value = syscfg.get(key);
        return value != null && !key.isEmpty()
                && key.length() <= CustomConfigsUtil.SYSCFG_MAX_NAME_LEN
                && value.length() <= CustomConfigsUtil.SYSCFG_MAX_VALUE_LEN;
    }

    /** The cached value; a key not yet cached is loaded from storage. */
    public static synchronized String getKeyvalue(String key) {
        return cached.containsKey(key) ? cached.get(key) : loadKeyvalue(key);
    }

    /** Reads storage and refreshes the cache. */
    public static synchronized String loadKeyvalue(String key) {
        String value = stored.get(key);
        cached.put(key, value);
        return value;
    }

    public static synchronized void setKeyvalue(String key, String newValue) {
        stored.put(key, newValue);
        cached.put(key, newValue);
    }

    /** The file's bytes, or null when there is no such file. */
    public static synchronized byte[] loadFile(String key) {
        byte[] data = files.get(key);
        return data == null ? null : data.clone();
    }

    public static synchronized void writeFile(String key, byte[] data) {
        files.put(key, data.clone());
    }

    public static synchronized byte[] getTAData(String keyName, String key) {
        byte[] data = taData.get(keyName + "/" + key);
        return data == null ? null : data.clone();
    }

    public static synchronized int getDeviceModeFromTA() {
        return deviceMode;
    }

    public static synchronized int getAttackStateFromTA() {
        return attackState;
    }
}

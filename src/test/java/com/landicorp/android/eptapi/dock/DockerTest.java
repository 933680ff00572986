/*
 * Tests the BT and WiFi dock singletons through their status, version, device list and
 * configuration calls, and through the listener types that carry asynchronous results. Synchronous
 * calls return an error code. applyConfig, getConfig, updateDock and the file calls report through
 * listeners that add to one list, which result() drains after idling the main looper.
 * ShadowDocker's static helpers let a test undock a dock or offer it firmware. The last test feeds
 * raw bytes straight to both config listeners' onEvent to check how the byte layout becomes a map.
 */
package com.landicorp.android.eptapi.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import terminal.dock.ShadowDocker;

@RunWith(RobolectricTestRunner.class)
public class DockerTest {
    static final String APP = "com.example.dockapp";

    /**
     * Gives each test a fresh directory for config files, which JUnit removes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the outcomes: "ok", a config map, or the boxed error code.
     */
    private final List<Object> heard = new ArrayList<Object>();

    @Test
    public void statusVersionAndDevices() {
        BTDocker dock = BTDocker.getInstance(APP);
        IntegerBuffer status = new IntegerBuffer();
        assertEquals(Docker.ERROR_NONE, dock.getDockStatus(status));
        assertEquals(1, status.getData());
        // The "old" text is replaced, not appended to: a successful call leaves only the version.
        StringBuffer version = new StringBuffer("old");
        assertEquals(Docker.ERROR_NONE, dock.getVersion(Docker.VersionType.CTRL, Docker.ModuleType.DEVICE_TYPE, version));
        assertEquals("BT dock", version.toString());
        List<String> devices = new ArrayList<String>();
        assertEquals(Docker.ERROR_NONE, dock.getHardwareSupportDevices(devices));
        // The list is compared in order, so the dock must report ETH, RS232 and USBHOST1 in that
        // sequence.
        assertEquals(Arrays.asList(Docker.DEVICE_ETH, Docker.DEVICE_RS232, Docker.DEVICE_USBHOST1), devices);
    }

    /** The fixed C buffer's NUL padding is trimmed; a failed call leaves the caller's text alone. */
    @Test
    public void versionIsTrimmedAndKeptOnFailure() {
        WifiDocker dock = WifiDocker.getInstance(APP);
        StringBuffer version = new StringBuffer();
        // VERSION_INFO gives the bare version, and ALL gives ';'-joined fields that start with the
        // device type and then the version.
        dock.getVersion(Docker.VersionType.BOOT, Docker.ModuleType.VERSION_INFO, version);
        assertEquals("1.0.0", version.toString());
        dock.getVersion(Docker.VersionType.BOOT, Docker.ModuleType.ALL, version);
        assertTrue(version.toString(), version.toString().startsWith("WIFI dock;1.0.0;"));

        // Undocked, getVersion fails with ERROR_COMM_ERROR, and the buffer still holds the text
        // from the ALL call.
        ShadowDocker.setDocked(dock, false);
        IntegerBuffer status = new IntegerBuffer();
        dock.getDockStatus(status);
        assertEquals(0, status.getData());
        assertEquals(Docker.ERROR_COMM_ERROR, dock.getVersion(Docker.VersionType.CTRL, Docker.ModuleType.VERSION_INFO, version));
        assertTrue(version.toString().startsWith("WIFI dock;"));
    }

    @Test
    public void setApplyAndGetConfig() {
        WifiDocker dock = WifiDocker.getInstance(APP);
        assertEquals(Docker.ERROR_NONE, dock.setConfig(Docker.Config.SSID_2G, "shop"));
        assertEquals(Docker.ERROR_NONE, dock.setConfig(Docker.Config.WLAN_2G_PSK, "s3cret"));
        assertEquals(Docker.ERROR_PARAM, dock.setConfig(Docker.Config.LAN_IP, null));

        // The return code comes at once, but the listener runs only on the looper, which is why
        // heard is still empty on the next line.
        assertEquals(Docker.ERROR_NONE, dock.applyConfig(applyListener()));
        assertTrue(heard.isEmpty());
        assertEquals("ok", result());
        StringBuffer configVersion = new StringBuffer();
        // After this apply the POS config version reads "1".
        dock.getVersion(Docker.VersionType.CTRL, Docker.ModuleType.POS_CONFIG_VERSION, configVersion);
        assertEquals("1", configVersion.toString());

        // Query.of(...).join(...) asks for three keys. The map uses the dock's own key names
        // ("2G_SSID", "2G_PSK"), and it leaves out LAN_IP, which was never set.
        dock.getConfig(Docker.Query.of(Docker.Config.SSID_2G).join(Docker.Config.WLAN_2G_PSK).join(Docker.Config.LAN_IP),
                getListener());
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("2G_SSID", "shop");
        expected.put("2G_PSK", "s3cret");
        assertEquals(expected, result());
    }

    @Test
    public void configsWithFile() {
        BTDocker dock = BTDocker.getInstance(APP);
        String path = new File(folder.getRoot(), "dock.cfg").getPath();
        dock.setConfig(Docker.Config.WAN_IP, "10.1.2.3");
        dock.getConfigsWithFile(path, fileListener());
        assertEquals("ok", result());
        dock.setConfig(Docker.Config.WAN_IP, "10.9.9.9");
        dock.setConfigsWithFile(path, fileListener());
        assertEquals("ok", result());
        dock.getConfig(Docker.Query.of(Docker.Config.WAN_IP), getListener());
        assertEquals(Collections.singletonMap("wanIp", "10.1.2.3"), result());

        // Loading a file that does not exist reports ERROR_FILE_NOT_FOUND through the listener.
        dock.setConfigsWithFile(new File(folder.getRoot(), "none.cfg").getPath(), fileListener());
        assertEquals(Docker.OnConfigWithFileListener.ERROR_FILE_NOT_FOUND, result());
    }

    @Test
    public void updateDock() {
        BTDocker dock = BTDocker.getInstance(APP);
        // With firmware 2.1.0 offered, the update succeeds. The dock version becomes 2.1.0 and the
        // POS version stays 1.0.0.
        ShadowDocker.offerFirmware(dock, "2.1.0");
        assertEquals(Docker.ERROR_NONE, dock.updateDock(updateListener()));
        assertEquals("ok", result());
        StringBuffer version = new StringBuffer();
        dock.getVersion(Docker.VersionType.CTRL, Docker.ModuleType.DOCK_VERSION_INFO, version);
        assertEquals("2.1.0", version.toString());
        dock.getVersion(Docker.VersionType.CTRL, Docker.ModuleType.POS_VERSION_INFO, version);
        assertEquals("1.0.0", version.toString());
    }

    @Test
    public void listenersReportErrors() {
        BTDocker dock = BTDocker.getInstance(APP);
        // With no firmware offered, the update reports ERROR_INVALID_FIRMWARE. Offering 1.0.0 then
        // fails the version compare.
        dock.updateDock(updateListener());
        assertEquals(Docker.OnUpdateDockListener.ERROR_INVALID_FIRMWARE, result());
        ShadowDocker.offerFirmware(dock, "1.0.0");
        dock.updateDock(updateListener());
        assertEquals(Docker.OnUpdateDockListener.ERROR_VERSION_COMPARE, result());

        // Once undocked, all four listener calls report ERROR_COMM_ERROR on the looper, and
        // getConfigsWithFile creates no file.
        ShadowDocker.setDocked(dock, false);
        dock.updateDock(updateListener());
        dock.applyConfig(applyListener());
        dock.getConfig(Docker.Query.all(), getListener());
        dock.getConfigsWithFile(new File(folder.getRoot(), "x.cfg").getPath(), fileListener());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.nCopies(4, (Object) Docker.ERROR_COMM_ERROR), heard);
        assertFalse(new File(folder.getRoot(), "x.cfg").exists());
    }

    /** Both config layouts: BCD count and lengths, the count bounds the entries, the data ends early. */
    @Test
    public void parseConfigsLayouts() {
        // count 3: "dhcpRsvNum" (BCD length 10) = "1", the same key again = "2", then nothing more
        byte[] data = concat(new byte[] {0, 0, 0, 3, 0, 0x10}, "dhcpRsvNum".getBytes(), new byte[] {0, 1, '1', 0, 0x10},
                "dhcpRsvNum".getBytes(), new byte[] {0, 1, '2'});
        // A 4-byte big-endian count is followed by entries of a 2-byte length, the key, a 2-byte
        // length and the value. A repeated key keeps the later value. Count 3 promises a third
        // entry that the data lacks, and the two entries already read are still returned.
        Map<String, String> later = Collections.singletonMap("dhcpRsvNum", "2");
        Map<String, String> first = Collections.singletonMap("dhcpRsvNum", "1");
        // Byte 3 is the low byte of the count; setting it to 1 reads only the first entry ("1")
        // even though more bytes follow.
        byte[] countOne = data.clone();
        countOne[3] = 1;
        // Layout 0 is Docker's OnGetConfigListener and layout 1 is DockEthernet's
        // GetEthernetConfigListener; both must give the same maps.
        for (int layout = 0; layout < 2; layout++) {
            assertEquals(later, parse(layout, data));
            assertEquals(first, parse(layout, countOne));
            // Three bytes cannot hold the 4-byte count, so the result is an empty map rather than
            // an error.
            assertEquals(Collections.emptyMap(), parse(layout, new byte[] {0, 0, 1}));
        }
    }

    private Object parse(int layout, byte[] data) {
        if (layout == 0) {
            // onEvent is called directly with ERROR_NONE and the raw bytes; result() then idles
            // the looper and takes the single map.
            getListener().onEvent(Docker.ERROR_NONE, data);
        } else {
            new DockEthernet.GetEthernetConfigListener() {
                @Override public void onSuccess(Map<String, String> configs) { heard.add(configs); }
                @Override public void onError(int errorCode) { heard.add(errorCode); }
            }.onEvent(DockEthernet.ERROR_NONE, data);
        }
        return result();
    }

    /**
     * Grows the array part by part and copies each part in order; for example {1} and {2,3} give
     * {1,2,3}.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    /** Runs the posted callbacks and gives the one result they reported. */
    private Object result() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Fails when nothing or more than one result was reported, and removes the taken one so
        // heard starts empty for the next check.
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    private Docker.OnApplyConfigListener applyListener() {
        return new Docker.OnApplyConfigListener() {
            @Override public void onSuccess() { heard.add("ok"); }
            @Override public void onError(int error) { heard.add(error); }
        };
    }

    private Docker.OnUpdateDockListener updateListener() {
        return new Docker.OnUpdateDockListener() {
            @Override public void onSuccess() { heard.add("ok"); }
            @Override public void onError(int error) { heard.add(error); }
        };
    }

    private Docker.OnConfigWithFileListener fileListener() {
        return new Docker.OnConfigWithFileListener() {
            @Override public void onSuccess() { heard.add("ok"); }
            @Override public void onError(int error) { heard.add(error); }
        };
    }

    private Docker.OnGetConfigListener getListener() {
        return new Docker.OnGetConfigListener() {
            @Override public void onSuccess(Map<String, String> configs) { heard.add(configs); }
            @Override public void onError(int error) { heard.add(error); }
        };
    }
}

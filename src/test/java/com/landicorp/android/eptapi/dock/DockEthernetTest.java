/*
 * Tests the WiFi dock's Ethernet port under Robolectric by opening it, writing and reading its
 * info, and staging and applying config values. Each listener adds its outcome to one shared list.
 * The asynchronous results arrive only when the main looper is idled, which result() does before
 * it takes the single entry. Every test ends with the port closed by tearDown, so the next test
 * starts from a closed port. The second test shows that on a closed port the info listeners fail
 * at once and the config calls return ERROR_FAIL.
 */
package com.landicorp.android.eptapi.dock;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DockEthernetTest {
    private final DockEthernet ethernet = WifiDocker.getInstance("com.example.dockapp").getDockEthernet(Docker.ETH);
    /**
     * Collects every listener outcome in arrival order: "ok" for a plain success, the EthernetInfo
     * or map for a data success, and the boxed int code for an error.
     */
    private final List<Object> heard = new ArrayList<Object>();

    @After
    public void tearDown() {
        ethernet.close();
    }

    @Test
    public void networkInfoAndConfig() {
        assertEquals(DockEthernet.ERROR_NONE, ethernet.open());
        EthernetInfo info = new EthernetInfo();
        info.setMode(1);
        info.setIp("192.168.5.20");
        info.setGateway("192.168.5.1");
        // The "ok" is not in heard yet; it shows up only after result() idles the main looper.
        ethernet.setEthernetInfo(info, setInfoListener());
        assertEquals("ok", result());
        ethernet.getEthernetInfo(getInfoListener());
        EthernetInfo got = (EthernetInfo) result();
        assertEquals(1, got.getMode());
        assertEquals("192.168.5.20", got.getIp());
        assertEquals("192.168.5.1", got.getGateway());

        assertEquals(DockEthernet.ERROR_NONE, ethernet.setConfig(DockEthernet.CONFIG_WAN0_MODE, "2"));
        assertEquals(DockEthernet.ERROR_NONE, ethernet.setConfig(DockEthernet.CONFIG_WAN0_IP, "192.168.5.77"));
        ethernet.getConfig(DockEthernet.Query.create(DockEthernet.CONFIG_WAN0_IP), getConfigListener());
        // The returned map holds only the queried key, named "WAN0_IP" rather than by the
        // constant's Java name.
        assertEquals(Collections.singletonMap("WAN0_IP", "192.168.5.77"), result());
        // applyConfig both returns ERROR_NONE directly and reports "ok" later through its
        // listener.
        assertEquals(DockEthernet.ERROR_NONE, ethernet.applyConfig(applyListener()));
        assertEquals("ok", result());
        ethernet.getEthernetInfo(getInfoListener());
        got = (EthernetInfo) result();
        assertEquals(2, got.getMode());
        assertEquals("192.168.5.77", got.getIp());
        // The gateway set through setEthernetInfo survives the apply, because no config value
        // touched it.
        assertEquals("192.168.5.1", got.getGateway());
        assertEquals(DockEthernet.ERROR_NONE, ethernet.close());
    }

    /** On a closed port the listeners hear ERROR_FAIL at once, without the main looper. */
    @Test
    public void closedEthernetFails() {
        ethernet.setEthernetInfo(new EthernetInfo(), setInfoListener());
        ethernet.getEthernetInfo(getInfoListener());
        // Both codes are already in heard before any looper idle, so these two listeners were
        // called directly on the test thread.
        assertEquals(Collections.nCopies(2, (Object) DockEthernet.ERROR_FAIL), heard);
        assertEquals(DockEthernet.ERROR_FAIL, ethernet.setConfig(DockEthernet.CONFIG_WAN0_IP, "10.0.0.1"));
        // Unlike the info calls, getConfig and applyConfig report the failure through their return
        // value.
        assertEquals(DockEthernet.ERROR_FAIL, ethernet.getConfig(DockEthernet.Query.create(), getConfigListener()));
        assertEquals(DockEthernet.ERROR_FAIL, ethernet.applyConfig(applyListener()));
        assertEquals(DockEthernet.ERROR_NONE, ethernet.close());
        // Idling after close leaves the size at 2, which shows that the getConfig and applyConfig
        // listeners were never called and the first two were not posted again.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }

    private Object result() {
        // Fails unless exactly one outcome was reported, and removes it so the next check starts
        // from an empty list.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    private DockEthernet.SetEthernetInfoListener setInfoListener() {
        return new DockEthernet.SetEthernetInfoListener() {
            @Override public void onSuccess() { heard.add("ok"); }
            @Override public void onError(int errorCode) { heard.add(errorCode); }
        };
    }

    private DockEthernet.GetEthernetInfoListener getInfoListener() {
        return new DockEthernet.GetEthernetInfoListener() {
            @Override public void onSuccess(EthernetInfo info) { heard.add(info); }
            @Override public void onError(int errorCode) { heard.add(errorCode); }
        };
    }

    private DockEthernet.GetEthernetConfigListener getConfigListener() {
        return new DockEthernet.GetEthernetConfigListener() {
            @Override public void onSuccess(Map<String, String> configs) { heard.add(configs); }
            @Override public void onError(int errorCode) { heard.add(errorCode); }
        };
    }

    private DockEthernet.ApplyEthernetConfigListener applyListener() {
        return new DockEthernet.ApplyEthernetConfigListener() {
            @Override public void onSuccess() { heard.add("ok"); }
            @Override public void onError(int errorCode) { heard.add(errorCode); }
        };
    }
}

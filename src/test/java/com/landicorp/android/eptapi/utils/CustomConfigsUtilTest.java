/*
 * Tests CustomConfigsUtil against smartpos.os.CustomConfigs. Values set through CustomConfigs'
 * static setters are read back through the util. Key-values are cached by getKeyvalue and
 * refreshed only by loadKeyvalue. A second test defines a fresh copy of the util in a class loader
 * where smartpos.os.CustomConfigs resolves to OlderCustomConfigs, and checks that a method missing
 * there is reported as unsupported.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import smartpos.os.CustomConfigs;

public class CustomConfigsUtilTest {

    @Test
    public void readsAndWritesTheCustomerConfigs() {
        CustomConfigs.setSyscfgModule("SN", "SN0012345678");
        CustomConfigs.setSyscfgModule("MODEL", "012345678901234567890123456789012345"); // 36 chars
        CustomConfigs.putTAData("cert", "pub", new byte[] {1, 2, 3});
        CustomConfigs.setDeviceMode(CustomConfigsUtil.DEVICE_MODE_REPAIR);
        CustomConfigs.setAttackState(3);
        CustomConfigsUtil util = new CustomConfigsUtil();

        assertEquals("SN0012345678", util.getSyscfgBase("SN"));
        assertTrue(util.checkSyscfgModule("SN"));
        assertFalse(util.checkSyscfgModule("MODEL"));

        util.setKeyvalue("merchant", "M001");
        assertEquals("M001", util.getKeyvalue("merchant"));
        assertEquals("M001", util.loadKeyvalue("merchant"));
        CustomConfigs.storeKeyvalue("merchant", "M002"); // written to storage by another process
        // getKeyvalue keeps answering from the value cached by setKeyvalue. Only loadKeyvalue
        // rereads storage, and it also updates that cache, as the next assert shows.
        assertEquals("M001", util.getKeyvalue("merchant"));
        assertEquals("M002", util.loadKeyvalue("merchant"));
        assertEquals("M002", util.getKeyvalue("merchant"));

        util.writeFile("param.ldf", new byte[] {9, 8, 7});
        assertArrayEquals(new byte[] {9, 8, 7}, util.loadFile("param.ldf"));
        // A file that was never written gives null rather than an exception.
        assertNull(util.loadFile("none.ldf"));
        assertArrayEquals(new byte[] {1, 2, 3}, util.getTAData("cert", "pub"));
        assertEquals(CustomConfigsUtil.DEVICE_MODE_REPAIR, util.getDeviceModeFromTA());
        assertEquals(3, util.getAttackStateFromTA());
    }

    /** A system of an older release: its CustomConfigs has the key-value reader only. */
    public static final class OlderCustomConfigs {
        public static String getKeyvalue(String key) {
            // Upper-casing the key shows the answer came from this class and not from the full
            // CustomConfigs.
            return key.toUpperCase();
        }
    }

    @Test
    public void aMethodTheSystemLacksIsReportedAsUnsupported() throws Exception {
        // The util finds the system class through its own loader: load it in one that has the older.
        final String utilName = CustomConfigsUtil.class.getName();
        // Only the util is defined by this loader; every other name is passed to the parent. The
        // fresh util class therefore resolves its CustomConfigs reference through this loader and
        // gets OlderCustomConfigs.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("smartpos.os.CustomConfigs")) {
                    return OlderCustomConfigs.class;
                }
                if (!name.equals(utilName)) {
                    return super.loadClass(name, resolve);
                }
                // Holds the loading lock and checks findLoadedClass first, because defining the
                // same name twice in one loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> cls = findLoadedClass(name);
                    if (cls == null) {
                        byte[] bytes = bytesOf(name);
                        cls = defineClass(name, bytes, 0, bytes.length);
                    }
                    return cls;
                }
            }
        };
        Class<?> cls = loader.loadClass(utilName);
        Object util = cls.getConstructor().newInstance();

        // Reflection is needed because cls is a different Class from the CustomConfigsUtil
        // imported here, so a cast to that type would fail.
        assertEquals("MERCHANT", cls.getMethod("getKeyvalue", String.class).invoke(util, "merchant"));
        try {
            cls.getMethod("loadFile", String.class).invoke(util, "param.ldf");
            fail();
        } catch (InvocationTargetException e) {
            assertEquals("The system does not support this function", e.getCause().getMessage());
            // The unsupported-function exception carries no cause, so the underlying lookup
            // failure is not wrapped in it.
            assertNull(e.getCause().getCause());
        }
    }

    /**
     * Reads the raw class file of the named class from the classpath, one byte at a time until
     * read returns -1.
     */
    private static byte[] bytesOf(String className) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = CustomConfigsUtilTest.class.getResourceAsStream(
                "/" + className.replace('.', '/') + ".class")) {
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
        } catch (Exception e) {
            // Any read failure, including a missing resource, becomes an unchecked exception that
            // fails the test.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

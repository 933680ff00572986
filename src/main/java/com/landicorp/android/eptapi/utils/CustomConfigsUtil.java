/*
 * Each public method forwards its arguments to a static method of the same name and parameter
 * types on a class loaded by name through this object's class loader. It returns that method's
 * result cast to the declared type. Every call repeats the lookup, and no state is kept between
 * calls, so calls need no order. A missing method gives a RuntimeException with a fixed message;
 * any other failure is wrapped in a RuntimeException. The constants give length limits and the
 * values that getDeviceModeFromTA can be compared with.
 */
package com.landicorp.android.eptapi.utils;

import java.lang.reflect.Method;

/**
 * 客户配置参数工具类
 *
 */
public class CustomConfigsUtil {

    /**
     * 获取SYSCFG基础数据。
     *
     * @param key 模块名
     * @return 基础数据
     */
    public String getSyscfgBase(String key) {
        try {
            // The class is resolved anew on each call. If it is absent, the ClassNotFoundException
            // goes to the generic catch below, not to the "does not support" message.
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            // These types must match the target's parameter list exactly, or getMethod throws
            // NoSuchMethodException.
            final Class<?>[] PARAM_TYPES =
                    new Class<?>[]{String.class};
            Method method = cls.getMethod("getSyscfgBase", PARAM_TYPES);
            method.setAccessible(true);
            // A null receiver means the target must be static. A null result is returned to the
            // caller as null.
            return (String) method.invoke(null, key);
        } catch (NoSuchMethodException e) {
            // Only a missing method is reported with this fixed text, and the original exception
            // is dropped.
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            // Anything else is wrapped here, keeping its cause: a missing class, a bad cast, or an
            // InvocationTargetException carrying what the target threw.
            throw new RuntimeException(e);
        }
    }


    /**
     * 校验SYSCFG模块数据的合法性。
     *
     * @param key 模块名
     * @return true校验合法，false校验非法
     */
    public boolean checkSyscfgModule(String key) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            final Class<?>[] PARAM_TYPES =
                    new Class<?>[]{String.class};
            Method method = cls.getMethod("checkSyscfgModule", PARAM_TYPES);
            method.setAccessible(true);
            // The cast unboxes the result. A null result throws NullPointerException, which the
            // generic catch then wraps.
            return (boolean) method.invoke(null, key);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取KEY VALUE数据
     *
     * @param key 字符串key
     * @return key对应的值
     */
    public String getKeyvalue(String key) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            final Class<?>[] PARAM_TYPES =
                    new Class<?>[]{String.class};
            // This matches loadKeyvalue below except for the target's name, so each reaches a
            // separate method.
            Method method = cls.getMethod("getKeyvalue", PARAM_TYPES);
            method.setAccessible(true);
            return (String) method.invoke(null, key);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 加载KEY VALUE数据
     *
     * @param key 字符串key
     * @return key对应的值
     */
    public String loadKeyvalue(String key) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            final Class<?>[] PARAM_TYPES =
                    new Class<?>[]{String.class};
            Method method = cls.getMethod("loadKeyvalue", PARAM_TYPES);
            method.setAccessible(true);
            return (String) method.invoke(null, key);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 存储KEY VALUE数据
     *
     * @param key      字符串key
     * @param newValue 新的值
     */
    public void setKeyvalue(String key, String newValue) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            final Class<?>[] PARAM_TYPES =
                    new Class<?>[]{String.class, String.class};
            // The two String parameters are passed in the order key, newValue.
            Method method = cls.getMethod("setKeyvalue", PARAM_TYPES);
            method.setAccessible(true);
            // Any value the target returns is discarded.
            method.invoke(null, key, newValue);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * LDF 文件读取接口。
     *
     * @param key 文件名
     * @return LDF文件数据内容
     */
    public byte[] loadFile(String key) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            final Class<?>[] PARAM_TYPES =
                    new Class<?>[]{String.class};
            Method method = cls.getMethod("loadFile", PARAM_TYPES);
            method.setAccessible(true);
            // The array is passed back as received, or null if the target returns null.
            return (byte[]) method.invoke(null, key);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * LDF 文件创建写入接口。
     *
     * @param key  文件名
     * @param data LDF文件数据内容
     */
    public void writeFile(String key, byte[] data) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            final Class<?>[] PARAM_TYPES =
                    new Class<?>[]{String.class, byte[].class};
            Method method = cls.getMethod("writeFile", PARAM_TYPES);
            method.setAccessible(true);
            method.invoke(null, key, data);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * TEE 读取数据接口。
     *
     * @param keyName 文件的Key
     * @param key     存放在文件中的key
     * @return key对应的数据
     */
    public byte[] getTAData(String keyName, String key) {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            final Class<?>[] PARAM_TYPES =
                    new Class<?>[]{String.class, String.class};
            Method method = cls.getMethod("getTAData", PARAM_TYPES);
            method.setAccessible(true);
            // The arguments are passed in the order keyName, key.
            return (byte[]) method.invoke(null, keyName, key);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取设备模式。
     *
     * @return 见DEVICE_MODE_XX
     */
    public int getDeviceModeFromTA() {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            // An empty type array selects the no-argument overload.
            final Class<?>[] PARAM_TYPES = new Class<?>[]{};
            Method method = cls.getMethod("getDeviceModeFromTA", PARAM_TYPES);
            method.setAccessible(true);
            // The result is unboxed, so a null result fails with a wrapped NullPointerException.
            // Compare it with the DEVICE_MODE_* constants.
            return (int) method.invoke(null);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 读取攻击状态信息。
     *
     * @return 攻击状态
     */
    public int getAttackStateFromTA() {
        try {
            Class<?> cls = getClass().getClassLoader().loadClass("smartpos.os.CustomConfigs");
            final Class<?>[] PARAM_TYPES = new Class<?>[]{};
            Method method = cls.getMethod("getAttackStateFromTA", PARAM_TYPES);
            method.setAccessible(true);
            // This follows the same lookup and unboxing path as getDeviceModeFromTA, with only the
            // target name changed.
            return (int) method.invoke(null);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The system does not support this function");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * SYSCFG 单模块数据读取最大值
     */
    public static final int SYSCFG_MAX_VALUE_LEN = 35;
    /**
     * SYSCFG 模块名最大值
     */
    public static final int SYSCFG_MAX_NAME_LEN = 20;
    /**
     * KEY VALUE 键允许最大值
     */
    public static final int CC_MAX_KEY_LEN = 127;
    /**
     * KEY VALUE 值允许最大值
     */
    public static final int CC_MAX_VALUE_LEN = (64 * 1024 - 2);
    /**
     * 设备正常模式，对应函数 #getDeviceModeFromTA 返回值
     */
    public static final int DEVICE_MODE_NORMAL = 1;
    /**
     * 设备维修模式，对应函数 #getDeviceModeFromTA 返回值
     */
    public static final int DEVICE_MODE_REPAIR = 2;
    /**
     * 设备手工模式，对应函数 #getDeviceModeFromTA 返回值
     */
    public static final int DEVICE_MODE_MANU = 0;
    /**
     * 设备mockup模式，对应函数 #getDeviceModeFromTA 返回值
     */
    public static final int DEVICE_MODE_MOCKUP = 3;
}

package com.landicorp.android.eptapi.utils;

import java.util.Locale;

/**
 * 前置条件检查工具类
 *
 */
public final class Precondition {
    private Precondition() {
    }

    /**
     * 查看表达式对象是否为真，如果为假，抛出 IllegalArgumentException 异常
     *
     * @param cond 校验表达式
     */
    public static void checkArgument(boolean cond) {
        if (!cond) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 查看表达式对象是否为真，如果为假，抛出 IllegalArgumentException 异常
     *
     * @param cond 校验表达式
     * @param msg  错误信息
     */
    public static void checkArgument(boolean cond, String msg) {
        if (!cond) {
            // format(msg) turns a null message into "", so the exception message is empty rather
            // than null.
            throw new IllegalArgumentException(format(msg));
        }
    }

    /**
     * 查看表达式对象是否为真，如果为假，抛出 IllegalStateException 异常
     *
     * @param cond 校验表达式
     */
    public static void checkTrue(boolean cond) {
        if (!cond) {
            throw new IllegalStateException();
        }
    }

    /**
     * 查看表达式对象是否为真，如果为假，抛出 IllegalStateException 异常
     *
     * @param cond 校验表达式
     * @param msg  错误信息
     */
    public static void checkTrue(boolean cond, String msg) {
        if (!cond) {
            throw new IllegalStateException(format(msg));
        }
    }

    /**
     * 查看表达式对象是否为假，如果为真，抛出 IllegalStateException 异常
     *
     * @param cond 校验表达式
     */
    public static void checkFalse(boolean cond) {
        // Delegates to checkTrue, so a failure is IllegalStateException, not
        // IllegalArgumentException.
        checkTrue(!cond);
    }

    /**
     * 查看表达式对象是否为假，如果为真，抛出 IllegalStateException 异常
     *
     * @param cond 校验表达式
     * @param msg  错误信息
     */
    public static void checkFalse(boolean cond, String msg) {
        checkTrue(!cond, msg);
    }


    /**
     * 检测对象非空，若为空，抛出 NullPointerException 异常
     *
     * @param args 校验对象
     * @param      <T>  泛型入参
     */
    public static <T> void checkNotNull(T args) {
        if (args == null) {
            throw new NullPointerException();
        }
    }

    /**
     * 检测对象非空，若为空，抛出 NullPointerException 异常
     *
     * @param args 校验对象
     * @param msg  错误信息
     * @param     <T> 泛型入参
     */
    public static <T> void checkNotNull(T args, String msg) {
        if (args == null) {
            throw new NullPointerException(format(msg));
        }
    }

    /**
     * 检测数组为非空，非0 数组，否则抛出 IllegalArgumentException 异常
     *
     * @param args 校验数组
     * @param     <T> 泛型入参
     */
    public static <T> void checkNotNullEmpty(T[] args) {
        // Both a null array and an empty array give IllegalArgumentException, not
        // NullPointerException.
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 检测数组为非空，非0 数组，否则抛出 IllegalArgumentException 异常
     *
     * @param args 校验数组
     * @param msg  错误信息
     * @param     <T> 泛型入参
     */
    public static <T> void checkNotNullEmpty(T[] args, String msg) {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException(format(msg));
        }
    }

    /**
     * 检测数组对象length为 size
     *
     * @param values 校验数组
     * @param size   校验结果
     */
    public static void checkArraySize(byte[] values, int size) {
        checkArraySize(values, size, null);
    }

    /**
     * 检测数组对象length为 size
     *
     * @param values 校验数组
     * @param size   校验结果
     * @param msg    错误信息
     */
    public static void checkArraySize(byte[] values, int size, String msg) {
        // A null array gives NullPointerException, while a wrong length gives
        // IllegalArgumentException. Callers can tell the two cases apart.
        if (values == null) {
            throw new NullPointerException(format(msg));
        }
        if (values.length != size) {
            throw new IllegalArgumentException(format(values, size, msg));
        }
    }

    private static String format(byte[] values, int size, String msg) {
        StringBuilder sb = new StringBuilder("");
        if (msg != null) {
            sb.append(msg);
        }

        // No separator follows msg. Example: msg "key", size 16, length 8 gives "keyexpected
        // size:<16> but real size:<8>".
        sb.append("expected size:<").append(size).append(">").append(" but real size:<")
                .append(values.length).append(">");

        return sb.toString();
    }

    /**
     * 检测数组为非空，非0 数组，否则抛出 IllegalArgumentException 异常
     * @param values 校验数组
     */
    public static void checkNotEmpty(byte[] values) {
        checkNotEmpty(values, null);
    }

    /**
     * 检测数组为非空，非0 数组，否则抛出 IllegalArgumentException 异常
     * @param values 校验数组
     * @param msg 错误信息
     */
    public static void checkNotEmpty(byte[] values, String msg) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException(format(msg));
        }
    }

    /**
     * 检测字符串非空且长度不为0，否则抛出 IllegalArgumentException 异常
     * @param str 校验字符串
     */
    public static void checkNotEmpty(String str) {
        checkNotEmpty(str, null);
    }

    /**
     * 检测字符串非空且长度不为0，否则抛出 IllegalArgumentException 异常
     * @param str 校验字符串
     * @param msg 错误信息
     */
    public static void checkNotEmpty(String str, String msg) {
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException(format(msg));
        }
    }
    
    private static String format(String msg) {
        return (msg == null) ? "" : msg;
    }

    /**
     * 检测 actual 是否在区间内 [lower, upper]
     * @param actual 校验对象
     * @param lower 校验下边界
     * @param upper 校验上边界
     * @return actual 在 [lower, upper] 区间
     */
    public static boolean checkInRange(long actual, long lower, long upper) {
        // Both bounds are inclusive, so (5, 1, 5) is true. If lower > upper, no value is in range.
        return (actual >= lower) && (actual <= upper);
    }

    /**
     * 检测 actual 不在区间内 [lower, upper]
     *
     * @param actual 校验对象
     * @param lower 校验下边界
     * @param upper 校验上边界
     * @return actual 是否不在 [lower, upper] 区间
     */
    public static boolean checkNotInRange(long actual, long lower, long upper) {
        return (actual < lower) || (actual > upper);
    }

    /**
     * Throws on failure, where checkInRange only returns a boolean.
     */
    public static void checkRange(long actual, long lower, long upper) {
        if (!checkInRange(actual, lower, upper)) {
            throw new IllegalArgumentException(format(actual, lower, upper, null));
        }
    }

    public static void checkRange(long actual, long lower, long upper, String msg) {
        if (!checkInRange(actual, lower, upper)) {
            throw new IllegalArgumentException(format(actual, lower, upper, msg));
        }
    }

    /**
     * 生成区间校验的错误信息
     * @param actual 校验对象
     * @param lower 校验下边界
     * @param upper 校验上边界
     * @param msg 错误信息
     * @return 格式化后的错误信息
     */
    static String format(long actual, long lower, long upper, String msg) {
        StringBuilder sb = new StringBuilder("");

        if (msg != null) {
            sb.append(msg).append(" ");
        }

        // Example: (10, 0, 5, "len") gives "len actual:<10> but range:[0, 5]".
        sb.append("actual:<").append(actual).append(">").append(" but range:[")
                .append(lower).append(", ").append(upper).append("]");

        return sb.toString();
    }

    /**
     * 校验对象下标
     * @param index 对象下标
     * @param size 上限
     */
    public static void checkElementIndex(int index, int size ) {
        checkElementIndex(index, size, null);
    }

    /**
     * 检测 index 是否在区间内，否则抛出对应异常
     * @param index 对象下标
     * @param size 上限
     * @param msg 错误信息
     */
    public static void checkElementIndex(int index, int size, String msg) {
        // Valid indexes run from 0 to size - 1. A size of 0 or less rejects every index.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(badElementIndex(index, size, msg));
        }
    }

    private static String badElementIndex(int index, int size, String msg) {
        msg = msg == null ? "" : msg;
        // A negative index is reported first, even when size is also negative. The size branch is
        // reached only when index >= 0 and size < 0.
        if (index < 0) {
            // Locale.US keeps the digits ASCII whatever the device locale. With a null msg the
            // text starts with a space, e.g. " (-1) must not be negative.".
            return String.format(Locale.US, "%s (%d) must not be negative.", msg, index);
        }

        if (size < 0) {
            return String.format(Locale.US, "%s negative size: %d.", msg, size);
        }

        return String.format(Locale.US, "%s (%d) must be less than size: %d.", msg, index, size);
    }
}

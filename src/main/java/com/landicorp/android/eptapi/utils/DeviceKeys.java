/*
 * Builds keys by joining parts with '#', and reads back the first part to compare it with a
 * package name. matchPackageName relies on the layout that createKey produces.
 */
package com.landicorp.android.eptapi.utils;

public final class DeviceKeys {
    private DeviceKeys() {
    }

    /**
     * 用 "#" 连接各部分构造Key，空的部分记为 "null"。
     * @param keys Key的各部分
     * @return 构造的Key
     */
    public static String createKey(String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // Null or empty parts are written as "null" so the positions of the parts stay fixed.
            // For example, createKey("a", null, "b") gives "a#null#b".
            if (isEmpty(key)) {
                key = "null";
            }
            sb.append(key).append("#");
        }
        // This removes the trailing '#'. With no parts the builder is empty, so the step is
        // skipped and "" is returned.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 判断包名是否一致。
     * @param key 由 createKey 构造的Key
     * @param pkgName 包名
     * @return Key的第一部分与包名一致时为true
     */
    public static boolean matchPackageName(String key, String pkgName) {
        if (!isEmpty(key) && !isEmpty(pkgName)) {
            // Only the first '#' counts. A one-part key has none, so
            // matchPackageName(createKey("pkg"), "pkg") is false.
            int index = key.indexOf("#");
            if (index != -1) {
                String cmpName = key.substring(0, index);
                return cmpName.equals(pkgName);
            }
        }

        return false;
    }


    private static boolean isEmpty(CharSequence str) {
        if (str == null || str.length() == 0) {
            return true;
        } else {
            return false;
        }
    }
}

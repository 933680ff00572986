/*
 * Holds a key index, creation time and key attribute as strings, and logs them through dump.
 */
package com.landicorp.pinpad;

import android.util.Log;

public class CmbcAsyncKeyInfo {
    public String mKeyIndex;
    public String mCreateTime;
    public String mKeyAttribute;

    public CmbcAsyncKeyInfo() {
        this.mKeyIndex = null;
        this.mCreateTime = null;
        this.mKeyAttribute = null;
    }

    public CmbcAsyncKeyInfo(String keyIndex, String createTime, String keyAttribute) {
        this.mKeyIndex = keyIndex;
        this.mCreateTime = createTime;
        this.mKeyAttribute = keyAttribute;
    }

    /**
     * Logs each field at debug level with the indent from Utils.getIndentStr; a null field prints
     * as "null" through string concatenation.
     */
    public void dump(String tag, int indentNum) {
        String indent = Utils.getIndentStr(indentNum);
        Log.d(tag, indent + "mKeyIndex : " + mKeyIndex);
        Log.d(tag, indent + "mCreateTime : " + mCreateTime);
        Log.d(tag, indent + "mKeyAttribute : " + mKeyAttribute);
    }
}

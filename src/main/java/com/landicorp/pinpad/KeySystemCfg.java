/*
 * Holds a key system's number, algorithm and maximum key count, all zero by default, and can log
 * each field on its own debug line.
 */
package com.landicorp.pinpad;

import android.util.Log;

/**
 * <pre>
 *     描述 : 密钥体系的基本配置
 * </pre>
 */
public class KeySystemCfg {
    public byte mKeySystem;
    public byte mKeyAlg;
    public short mMaxKeyNum;

    /**
     * 构造函数
     */
    public KeySystemCfg() {
        mKeySystem = 0;
        mKeyAlg = 0;
        mMaxKeyNum = 0;
    }

    public void dump(String tag, int indentNum) {
        // Each logged line is prefixed by indentNum tabs.
        String indent = Utils.getIndentStr(indentNum);
        Log.d(tag, indent + "mKeySystem : " + mKeySystem);
        Log.d(tag, indent + "mKeyAlg : " + mKeyAlg);
        Log.d(tag, indent + "mMaxKeyNum : " + mMaxKeyNum);
    }
}

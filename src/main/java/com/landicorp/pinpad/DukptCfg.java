/*
 * Wraps a KeySystemCfg created at construction and logs it through dump.
 */
package com.landicorp.pinpad;

import android.util.Log;

public class DukptCfg {
    public KeySystemCfg mBase;

    /**
     * 构造函数
     */
    public DukptCfg() {
        mBase = new KeySystemCfg();
    }

    /**
     * Prints a null marker if mBase was cleared; otherwise it delegates to mBase one indent level
     * deeper.
     */
    public void dump(String tag, int indentNum){
        String indent = Utils.getIndentStr(indentNum);

        Log.d(tag, indent+"mBase : ");
        if(mBase == null) {
            Log.d(tag, indent+"\tnull");
        } else {
            mBase.dump(tag, indentNum+1);
        }
    }
}

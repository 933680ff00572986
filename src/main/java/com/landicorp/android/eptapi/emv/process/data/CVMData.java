package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The cardholder verification method the kernel chose.
 */
public class CVMData extends CStruct {

    private byte cCVM; // One of EMVKernel.EMV_CVMFLAG_*
    private byte cPINTryCounter; // PIN try counter (tag 9F17) for an offline PIN, else 0

    public byte getCVM() {
        return cCVM;
    }

    public void setCVM(byte cvm) {
        cCVM = cvm;
    }

    public byte getPINTryCounter() {
        return cPINTryCounter;
    }

    public void setPINTryCounter(byte pinTryCounter) {
        cPINTryCounter = pinTryCounter;
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"cCVM", "cPINTryCounter"};
    }
}

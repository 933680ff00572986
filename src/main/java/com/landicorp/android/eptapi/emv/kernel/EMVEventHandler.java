package com.landicorp.android.eptapi.emv.kernel;

import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;

import java.util.List;

/**
 * Steps of an EMV transaction started by {@link EMVKernel#startEMV}. The calls come on the service's
 * IPC thread. A step that waits for the application ends when it calls
 * {@link EMVKernel#signalInDriver}, {@link EMVKernel#signalInNext} or {@link EMVKernel#signalInTLV}.
 */
public interface EMVEventHandler {

    /**
     * The kernel waits for a card; answer with signalInDriver once one is present.
     *
     * @param flag one of the EMVKernel.EMV_FLAG_* values
     */
    void onWaitCard(int flag);

    /**
     * @param needSelect true when the cardholder has to choose among several candidates
     * @param candidates the terminal's applications that the card holds
     * @param selectedAid the AID the kernel takes if the application chooses none
     */
    void onAppSelection(boolean needSelect, List<CandidateAIDInfo> candidates, byte[] selectedAid);

    void onFinalSelect(FinalSelectData finalSelectData);

    void onReadRecord(RecordData recordData);

    void onCardHolderVerify(CVMData cvmData);

    /**
     * The card asks for online authorisation; the application answers with the host's response
     * code in tag 8A.
     */
    void onOnlineProcess(TransactionData transactionData);

    /**
     * @param result EMVKernel.EMV_RESULT_NORMAL or one of the other EMV_RESULT_* values
     * @param transactionData the transaction as it ended; an AAC with no cryptogram when it ended
     *        before the card generated one
     */
    void onEndProcess(int result, TransactionData transactionData);

    void onSendOut(int ins, byte[] data);

    void onObtain(int ins, byte[] data);

    /**
     * @param type EMVKernel.EMV_CVMFLAG_OFFLINEPIN for a plaintext PIN, or 4 for a PIN enciphered
     *        with the card's key
     * @param random the card's challenge for an enciphered PIN, else null
     * @param capKey the CA public key that certifies the card's key, else null
     * @return the outcome; never null
     */
    VerifyOfflinePinResult onVerifyOfflinePin(int type, byte[] random, CAPKey capKey);
}

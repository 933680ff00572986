/*
 * Drives a serial port on a dock through JNI calls, with an isOpen flag tracking whether the
 * native port is open. write, read, updateConfig and clearBuffer give ERROR_FAIL while closed and
 * otherwise pass straight to native code; isBufferEmpty reports true while closed. Every public
 * method is synchronized on the instance, so calls on one port run one at a time. Port settings
 * take the BPS_, PAR_ and DBS_ constants.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

public class DockPort {

    final static Logger logger = Logger.getLogger(DockPort.class);

    static {
        System.loadLibrary("eptand_jni");
    }

    private String packageName;
    private String dockerName;
    private String portName;
    private int devHandle;
    private boolean isOpen;

    DockPort(final String packageName, final String dockerName, final String portName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    /**
     * Reopens rather than failing: an open port is closed first with its result ignored, and
     * isOpen is then set from the new native open alone.
     */
    public synchronized int open(int bps, int par, int dbs) {
        if (isOpen) {
            close();
        }
        int result = nativePortOpen(dockerName, portName, bps, par, dbs);
        isOpen = (result == ERROR_NONE);
        return result;
    }

    public synchronized int close() {
        if (!isOpen) {
            return ERROR_NONE;
        } else {
            int result = nativePortClose();
            // A failed native close keeps isOpen true so the port can be closed again.
            isOpen = (result != ERROR_NONE);
            return result;
        }
    }

    public synchronized int updateConfig(int bps, int par, int dbs) {
        // Only changes settings on an open port; a closed one returns ERROR_FAIL without calling
        // native code.
        if (!isOpen) {
            return ERROR_FAIL;
        }
        return nativePortUpdateConfig(bps, par, dbs);
    }

    /**
     * 向串口发送数据
     * int write(final byte[] sendData,int timeout)
     *
     * @param sendData 要发送的数据
     * @param timeout  超时时间
     */
    public synchronized int write(final byte[] sendData, final int timeout) {
        Precondition.checkNotNull(sendData);
        // Arguments are checked before the open state, so a bad timeout is rejected even on a
        // closed port.
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (isOpen) {
            return nativePortWrite(sendData, timeout);
        } else {
            return ERROR_FAIL;
        }
    }

    /**
     * 从串口接收数据
     *
     * @param expectedLen 期望读取的数据长度
     * @param buffer      用来接受返回的数据
     * @param timeout     超时时间
     * @return 操作结果
     */
    public synchronized int read(final int expectedLen, final BytesBuffer buffer, final int timeout) {
        Precondition.checkNotNull(buffer);
        // A zero expectedLen and zero timeout pass the checks; only negatives are rejected.
        Precondition.checkArgument(expectedLen >= 0, "expectedLen can't be negative!");
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (isOpen) {
            return nativePortRead(expectedLen, buffer, timeout);
        } else {
            return ERROR_FAIL;
        }
    }

    public synchronized boolean isBufferEmpty() {
        if (!isOpen) {
            return true;
        } else {
            // Receives the native status flag alongside the result code.
            IntegerBuffer integerBuffer = new IntegerBuffer();
            // For example, result ERROR_NONE with status 0 returns false; a non-zero status, or
            // any failed native call, returns true.
            int result = nativePortIsBufferEmpty(integerBuffer);
            // 状态值为 0 表示缓冲区非空
            return !(result == ERROR_NONE && integerBuffer.getData() == 0);
        }
    }

    public synchronized int clearBuffer() {
        if (!isOpen) {
            return ERROR_FAIL;
        } else {
            return nativePortClearBuffer();
        }
    }

    /**
     * bps, par and dbs are passed through unchanged, so callers pass the BPS_, PAR_ and DBS_
     * constants. BPS_ values are codes, not rates: BPS_9600 is 4.
     */
    private native int nativePortOpen(String dockerName, String portName
            , int baudRate, int parity, int dataLength);

    private native int nativePortClose();

    private native int nativePortUpdateConfig(int baudRate, int parity, int dataLength);

    private native int nativePortWrite(byte[] sendData, int timeout);

    private native int nativePortRead(int expectedLen, BytesBuffer buffer, int timeout);

    private native int nativePortIsBufferEmpty(IntegerBuffer empty);

    private native int nativePortClearBuffer();

    //波特率
    public static final int BPS_1200 = 0x01;
    /**
     * Codes are not in rate order: BPS_38400 is 0x0A, after BPS_115200.
     */
    public static final int BPS_2400 = 0x02;
    public static final int BPS_4800 = 0x03;
    public static final int BPS_9600 = 0x04;
    public static final int BPS_19200 = 0x07;
    public static final int BPS_57600 = 0x08;
    public static final int BPS_115200 = 0x09;
    public static final int BPS_38400 = 0x0A;

    //校验位
    public static final int PAR_NONE = 'N';
    /**
     * Parity values are the character codes of 'N', 'O' and 'E', so PAR_NONE is 78.
     */
    public static final int PAR_ODD = 'O';
    public static final int PAR_EVEN = 'E';

    //数据位
    public static final int DBS_8 = 0x08;
    public static final int DBS_7 = 0x07;

    //错误码
    public static final int ERROR_NONE = 0x00;
    /**
     * Native results come back as these codes; ERROR_FAIL is also returned locally for a closed
     * port.
     */
    public static final int ERROR_FAIL = 0x01;

    public static final int ERROR_DEVICE_USED = 0x89;
    public static final int ERROR_DEVICE_DISABLE = 0x8D;
    public static final int ERROR_TIMEOUT = 0x8A;
    public static final int ERROR_PARAM = 0x8B;
    public static final int ERROR_COMM = 0xB1;
    public static final int ERROR_SERVER_NOT_EXIST = 0xA5;
    public static final int ERROR_STATUS_ERROR = 0xA7;
    public static final int ERROR_INIT = 0xB0;


}

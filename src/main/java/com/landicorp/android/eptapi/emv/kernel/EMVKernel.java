/*
 * Exposes a remote EMV kernel service as one object per package name, caching instances in a
 * static map. Each public call builds an anonymous RemoteInvoker: it writes the request code, lets
 * onRequest append the arguments, sends the parcel through MasterController.request, and lets
 * onResponse read what follows the error code. Events travel the other way. The service raises
 * them, EMVProcessListener decodes each one and forwards it to the EMVEventHandler given to
 * startEMV or updateCallback. Both directions share the signalId, cardDriver and eventHandler
 * fields, so startEMV must run before signalInTLV or signalInNext will send anything.
 */
package com.landicorp.android.eptapi.emv.kernel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.card.CpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.emv.EmvRequestExecutor;
import com.landicorp.android.eptapi.emv.data.EMVConfig;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMVKernel
{
  private static final Logger logger = Logger.getLogger(EMVKernel.class);

  /**
   * Compared against invoke results by clearCardDriver and transferEMV. RemoteInvoker declares its
   * own copies with the same values, 0 and 1.
   */
  private static final int ERROR_NONE = 0;
  private static final int ERROR_FAIL = 1;
  /**
   * Request codes, written as the first int of every request parcel. toCodeName maps them back to
   * names for the debug log, and numbers outside this set are logged in decimal.
   */
  private static final int REQ_INITIAL = 1;
  private static final int REQ_SETPARAMBASE = 2;
  private static final int REQ_SETPARAMPBOC = 3;
  private static final int REQ_SETPARAMVISA = 4;
  private static final int REQ_MANAGEAID = 5;
  private static final int REQ_UPDATECAINDEXLIST = 6;
  private static final int REQ_SETCAPUBKEY = 7;
  private static final int REQ_SETCAPUBKEY_SM = 8;
  private static final int REQ_MANAGERECCERT = 9;
  private static final int REQ_MANAGEDOL = 10;
  private static final int REQ_SIGNALIN = 11;
  private static final int REQ_GETTRANSDATA = 12;
  private static final int REQ_GETBALANCE = 13;
  private static final int REQ_GETDATAAPDU = 14;
  private static final int REQ_GETICCLOG = 15;
  private static final int REQ_GETECCLOG = 16;
  private static final int REQ_KERNELVERSION = 17;
  private static final int REQ_SETTLV = 18;
  private static final int REQ_SETTLVLIST = 19;
  private static final int REQ_GETTLV = 20;
  private static final int REQ_GETLOG = 21;
  private static final int REQ_SETCARDDRIVER = 22;
  private static final int REQ_SETVERIFYOFFLINEPINRESULT = 23;
  private static final int REQ_SIGNALINTLV = 24;
  private static final int REQ_CLEARCARDDRIVER = 25;
  private static final int REQ_SWITCHDEBUG = 26;
  private static final int REQ_TRANSFER = 101;
  private static final int REQ_SETEMVOPTIMIZATION = 102;
  private static final int REQ_MANAGECAPUBKEY = 103;
  private static final int REQ_MANAGESMCAPUBKEY = 104;
  private static final int REQ_PREPROCESS = 105;
  private static final int REQ_MANAGEAIDEX = 106;
  private static final int REQ_GETCHECKSUM = 107;
  private static final int REQ_SETEMVOPTION = 108;

  public static final int EMV_FLOWTYPE_EMV = 0x01;
  public static final int EMV_FLOWTYPE_ECASH = 0x03;
  public static final int EMV_FLOWTYPE_MSD = 0x13;
  public static final int EMV_FLOWTYPE_MSD_LEGACY = 0x14;
  public static final int EMV_FLOWTYPE_QPBOC = 0x11;
  public static final int EMV_FLOWTYPE_QVSDC = 0x21;
  public static final int EMV_FLOWTYPE_PBOC_CTLESS = 0x12;
  public static final int EMV_FLOWTYPE_WAVE2 = 0x22;
  public static final int EMV_FLOWTYPE_M_CHIP = 0x31;
  public static final int EMV_FLOWTYPE_M_STRIPE = 0x32;
  public static final int EMV_FLOWTYPE_J_EMV = 0x33;
  public static final int EMV_FLOWTYPE_J_MAG = 0x34;
  public static final int EMV_FLOWTYPE_J_LEGACY = 0x35;
  public static final int EMV_FLOWTYPE_R_LEGACY = 0x61;
  public static final int EMV_FLOWTYPE_R_NONLEGACY = 0x62;
  public static final int EMV_FLOWTYPE_D_DPAS_MS = 0x51;
  public static final int EMV_FLOWTYPE_D_DPAS_EMV = 0x52;
  public static final int EMV_FLOWTYPE_D_ZIP = 0x53;
  public static final int EMV_FLOWTYPE_A_XP2_MS = 0x41;
  public static final int EMV_FLOWTYPE_A_XP2_EMV = 0x42;
  public static final int EMV_FLOWTYPE_A_XPM_MS = 0x43;
  public static final int EMV_FLOWTYPE_A_XPM_EMV = 0x44;
  public static final int EMV_FLOWTYPE_PAGO = 0x91;
  /**
   * Of the public constant groups, the signal values are the ones this class reads itself.
   * EMV_SIGNAL_ACT is sent by startEMV, EMV_SIGNAL_NEXT by signalInNext and EMV_SIGNAL_STOP by
   * stopEMV. ACT is also the only action that makes sendSignal add a card driver description.
   */
  public static final int EMV_SIGNAL_ACT = 0x01;
  public static final int EMV_SIGNAL_ACT_GPO = 0x11;
  public static final int EMV_SIGNAL_NEXT = 0x02;
  public static final int EMV_SIGNAL_STOP = 0xF0;
  public static final int EMV_SIGNAL_CLEAN = 0xC0;

  public static final int EMV_FLAG_NORMAL = 0;
  public static final int EMV_FLAG_SHOW_CARD_AGAIN = 1;
  public static final int EMV_FLAG_ISS_SCRIPT_UPDATE = 2;
  public static final int EMV_FLAG_EXECUTE_CDCVM = 3;

  public static final int CERT_TYPE_IDENTITY_CARD = 0;
  public static final int CERT_TYPE_MILITARY_CARD = 1;
  public static final int CERT_TYPE_PASSPORT = 2;
  public static final int CERT_TYPE_ENTRY_PERMIT = 3;
  public static final int CERT_TYPE_TEMPORARY_IDCARD = 4;
  public static final int CERT_TYPE_OTHERS = 5;

  public static final int EMV_KERNELID_EMV = 0;// kernel just in contact card
  public static final int EMV_KERNELID_PBOC = 7;
  public static final int EMV_KERNELID_MASTER = 2;
  public static final int EMV_KERNELID_VISA = 3;
  public static final int EMV_KERNELID_AMEX = 4;
  public static final int EMV_KERNELID_DISCOVER = 6;
  public static final int EMV_KERNELID_JCB = 5;
  public static final int EMV_KERNELID_PURE = 11;
  public static final int EMV_KERNELID_RUPAY = 13;
  public static final int EMV_KERNELID_MIR = 12;
  public static final int EMV_KERNELID_MB = 15;
  public static final int EMV_KERNELID_PAGO = 14;
  public static final int EMV_KERNELID_EMVCTLess = 1;
  /**
   * EMV_KERNELID_UNIVERSAL and EMV_KERNELID_EMV are both 0, so the service cannot tell them apart.
   */
  public static final int EMV_KERNELID_UNIVERSAL = 0;
  public static final int EMV_KERNELID_NSICC = 0xda;
  public static final int EMV_KERNELID_DEFINE = 0xde;// kernel of user define

  public static final int EMV_INS_SET_TORN = 0xA1;
  public static final int EMV_INS_APPSELECT_DATA = 0xC1;
  public static final int EMV_INS_DISPLAY = 0xA2;
  public static final int EMV_INS_TLVDATA = 0xA3;
  public static final int EMV_INS_CLOSERF = 0xA4;
  public static final int EMV_INS_SET_FAIL_WATER = 0xA5;
  public static final int EMV_INS_DEL_FAIL_WATER = 0xA6;
  public static final int EMV_INS_GET_TORN = 0xB1;
  public static final int EMV_INS_DBLOG = 0xDB;
  public static final int EMV_INS_DEL_TORN = 0xD1;

  public static final int EMV_MSGID_READCARD_OK = 0x17;
  public static final int EMV_MSGID_APPROVED = 0x03;
  public static final int EMV_MSGID_DECLINED = 0x07;
  public static final int EMV_MSGID_APPROVED_SIGN = 0x1A;
  public static final int EMV_MSGID_AUTH_WAIT = 0x1B;
  public static final int EMV_MSGID_ERR_OTH_CARD = 0x1C;
  public static final int EMV_MSGID_INSERT_CARD = 0x1D;
  public static final int EMV_MSGID_CLEAR_DISPLAY = 0x1E;
  public static final int EMV_MSGID_ICC_ACCOUNT = 0x1F;
  public static final int EMV_MSGID_SEE_PHONE = 0x20;
  public static final int EMV_MSGID_TRY_AGAIN = 0x21;
  public static final int EMV_MSGID_PCII = 0xF1;
  public static final int EMV_MSGID_UNMATCH_PAN = 0xF2;
  public static final int EMV_MSGID_READ_CARD_FAIL = 0xF3;
  public static final int EMV_MSGID_ONLINE_ODA_RESULT = 0xF4;

  public static final int EMV_L2_ERR_ICC_DATA_MISS = 1;
  public static final int EMV_L2_ERR_CAM_FAILED = 2;
  public static final int EMV_L2_ERR_ICC_STATUS = 3;
  public static final int EMV_L2_ERR_PARSING = 4;
  public static final int EMV_L2_ERR_MAX_EXCEEDED = 5;
  public static final int EMV_L2_ERR_ICC_DATA = 6;
  public static final int EMV_L2_ERR_MAG_NOT_SUP = 7;
  // 终端未放FFI指定参数文件
  public static final int EMV_L2_ERR_NO_PPSE = 8;
  // 选择PPSE错
  public static final int EMV_L2_ERR_PPSE_FAULT = 9;
  // 终端没有候选应用
  public static final int EMV_L2_ERR_NO_CAND_AID = 10;
  // TERMDATA错误 某种标签不在TERMDATA中
  public static final int EMV_L2_ERR_TERM_DATA = 15;

  public static final int EMV_L3_ERR_TIMEOUT = 1;// 超时
  public static final int EMV_L3_ERR_STOP = 2;// 终止
  public static final int EMV_L3_ERR_AMOOUNT = 3;// 金额错误

  public static final int EMV_L1_ERR_TIMEOUT = 1;
  public static final int EMV_L1_ERR_TRANSMISSION = 2;
  public static final int EMV_L1_ERR_PROTOCOL = 3;

  public static final int EMV_CVMFLAG_NOCVM = 0x00;
  public static final int EMV_CVMFLAG_OFFLINEPIN = 0x01;
  public static final int EMV_CVMFLAG_ONLINEPIN = 0x02;
  public static final int EMV_CVMFLAG_SIGNATURE = 0x03;
  public static final int EMV_CVMFLAG_CDV = 0x05;
  public static final int EMV_CVMFLAG_OLPIN_SIGN = 0x04;
  public static final int EMV_CVMFLAG_CCV = 0x06;
  public static final int EMV_CVMFLAG_CERTIFICATE = 0x11;
  public static final int EMV_CVMFLAG_ECASHPIN = 0x21;

  public static final int DOL_TYPE_DDOL = 0x01;
  public static final int DOL_TYPE_TDOL = 0x02;
  public static final int DOL_TYPE_UDOL = 0x03;

  public static final int EMV_SERVETYPE_GOOD = 0x00;
  public static final int EMV_SERVETYPE_CASH = 0x01;
  public static final int EMV_SERVETYPE_CASHBACK = 0x09;
  public static final int EMV_SERVETYPE_REFUND = 0x20;
  /**
   * EMV_SERVETYPE_SERVICE shares the value 0x00 with EMV_SERVETYPE_GOOD.
   */
  public static final int EMV_SERVETYPE_SERVICE = 0x00;

  public static final int EMV_RESULT_BUSY = 0xEE01;// 重入
  public static final int EMV_RESULT_NOAPP = 0xEE02;// 终端未放EMV应用参数
  public static final int EMV_RESULT_NOPUBKEY = 0xEE03;// 未放对应的公钥
  public static final int EMV_RESULT_EXPIRY = 0xEE04;// 公钥过期
  public static final int EMV_RESULT_FLASHCARD = 0xEE06;// 快速读卡时未快速完成读卡再刷卡进入快速读卡流程
  public static final int EMV_RESULT_STOP = 0xEE07;// 终止处理
  public static final int EMV_RESULT_REPOWERICC = 0xEE08;// 需要对ICC复位
  public static final int EMV_RESULT_REFUSESERVICE = 0xEE09;// 大多数情况，内核调用的回调函数处理失败亦返回此错误
  public static final int EMV_RESULT_CARDLOCK = 0xEE0A;// 卡锁定
  public static final int EMV_RESULT_APPLOCK = 0xEE0B;// 应用锁定
  public static final int EMV_RESULT_EXCEED_CTLMT = 0xEE0C;// 非接交易超限
  public static final int EMV_RESULT_APDU_STATUS_ERROR = 0xEE0E;// IC卡反馈状态字出错
  public static final int EMV_RESULT_APDU_ERROR = 0xEE0D;// 发送APDU出错
  public static final int EMV_RESULT_NORMAL = 0x00;// 正常
  public static final int EMV_RESULT_ALL_FLASH_CARD = 0xEE0F;// 所有应用都不能进行快速读卡

  /***
   * 选择适机算法
   */
  public static final int EMV_ACTION_AAC = 0x00;
  public static final int EMV_ACTION_TC = 0x01;
  public static final int EMV_ACTION_ARQC = 0x02;

  /**
   * Action values that the javadoc of manageAIDEx names for its action argument: add, delete or
   * clear.
   */
  public static final int EMV_FLAG_ADD = 0x01;
  public static final int EMV_FLAG_DELETE = 0x02;
  public static final int EMV_FLAG_CLEAR = 0x03;

  /**
   * Enable the value of beeper on PBOC constant. <br/>
   * terminaldata[0]: the number of successful beeps[0s~1s] (0 indicate no
   * beeps)<br/>
   * terminaldata[1]: the number of read card error beeps[0s~1s] (0 indicate no
   * beeps)<br/>
   * terminaldata[2]: the number of add or delete AID beeps[0s~1s] (0 indicate
   * no beeps)<br/>
   */
  public static final int OPTION_ENABLE_BEEPER = 17;

  /**
   * Modify the frequency of beeper on PBOC.<br/>
   * terminaldata[0]: the frequency of the successfully indicate<br/>
   * terminaldata[1]: the frequency of other indicate<br/>
   */
  public static final int OPTION_BEEPER_FREQUENCY = 18;

  /**
   * Passed to initEMV and switchDebug. The no-argument initEMV sends DEBUG_MODE_CLOSE.
   */
  public static final int DEBUG_MODE_AFTERTRANS = 1;
  public static final int DEBUG_MODE_REALTIME = 2;
  public static final int DEBUG_MODE_CLOSE = 3;

  public final static int EMV_CONFIG_C0 = 0xC0;
  public final static int EMV_CONFIG_C1 = 0xC1;
  public final static int EMV_CONFIG_C2 = 0xC2;
  public final static int EMV_CONFIG_C3 = 0xC3;
  public final static int EMV_CONFIG_C4 = 0xC4;
  public final static int EMV_CONFIG_C5 = 0xC5;
  public final static int EMV_CONFIG_C6 = 0xC6;

  /**
   * Card type codes written ahead of the device name by sendSignal and signalInDriver.
   * CARD_TYPE_UNKNOWN covers any driver that is neither an InsertDriver nor an RFDriver, including
   * a null driver.
   */
  private static final int CARD_TYPE_INSERT = 0x00;
  private static final int CARD_TYPE_RF = 0x01;
  private static final int CARD_TYPE_UNKNOWN = 0x09;

  /**
   * Holds one kernel per package name. getInstance does its check and insert inside a synchronized
   * block, so two threads cannot both construct a kernel for the same name.
   */
  private static final Map<String, EMVKernel> EMV_KERNELS = new ConcurrentHashMap<String, EMVKernel>();

  private MasterController mMCtl;
  private String packageName;
  /**
   * Set by startEMV and signalInDriver. It is cleared only when clearCardDriver gets ERROR_NONE,
   * and it is read each time an EMV_SIGNAL_ACT signal is built.
   */
  private CpuCardDriver<?> cardDriver;
  private EMVProcessListener processListener;
  private EMVEventHandler eventHandler;
  /**
   * Starts at -1. It is written by startEMV, by the reply to initEMV and by transfer events, and
   * it is read by signalInTLV and signalInDriver to decide what they may send.
   */
  private int signalId = -1;

  private EMVKernel(String packageName)
  {
    this.mMCtl = MasterController.getInstance();
    this.packageName = packageName;
    this.processListener = new EMVProcessListener();
    this.processListener.setPackageName(packageName);
    // Removes listeners registered under this package and event id before installing the new one.
    // startEMV repeats the same pair of calls.
    this.mMCtl.uninstallListeners(packageName, this.processListener.getEventId());
    this.mMCtl.installListener(packageName, this.processListener);
  }

  public static EMVKernel getInstance()
  {
    // Uses the default app name reported by MasterController as the cache key.
    return getInstance(MasterController.getInstance().getDefaultAppName());
  }

  public static EMVKernel getInstance(String packageName)
  {
    // Rejects an empty name before it can become a map key.
    Precondition.checkNotEmpty(packageName);
    synchronized (EMV_KERNELS) {
      EMVKernel kernel;
      if (EMV_KERNELS.containsKey(packageName)) {
        kernel = EMV_KERNELS.get(packageName);
      } else {
        kernel = new EMVKernel(packageName);
        EMV_KERNELS.put(packageName, kernel);
      }
      return kernel;
    }
  }

  private static void removeInstance(String packageName) {
    synchronized (EMV_KERNELS) {
      if (EMV_KERNELS.containsKey(packageName)) {
        EMV_KERNELS.remove(packageName);
      }
    }
  }

  public int initEMV()
  {
    // No configuration is sent.
    return initEMV(null, DEBUG_MODE_CLOSE);
  }

  public int initEMV(EMVConfig emvConfig, final int debugMode)
  {
    // The request body is debugMode, then the config bytes only when a config is given. A null
    // config therefore leaves nothing after the mode.
    RemoteInvoker executor = new RemoteInvoker(this.packageName) {
      protected void onRequest(Parcel data) {
        data.writeInt(debugMode);
        if (emvConfig != null)
          data.writeByteArray(emvConfig.toBinary());
      }

      protected void onResponse(Parcel resp)
      {
        // Reads signalId only when the reply holds an int after the error code. If that value is
        // not REQ_SIGNALINTLV, signalInTLV throws until startEMV resets it.
        if (resp.dataAvail() > 0)
          EMVKernel.this.signalId = resp.readInt();
      }
    };
    return executor.invoke(REQ_INITIAL);
  }

  public int startEMV(String option, CpuCardDriver<?> driver, EMVEventHandler handler)
  {
    // Only the handler is required. A null driver is allowed and is then described to the service
    // as CARD_TYPE_UNKNOWN with an empty name.
    Precondition.checkNotNull(handler);
    this.cardDriver = driver;
    this.eventHandler = handler;

    // Installs the listener again so that events reach this instance after release or a successful
    // transferEMV has removed it.
    if (this.processListener != null) {
      this.mMCtl.uninstallListeners(this.packageName, this.processListener.getEventId());
      this.mMCtl.installListener(this.packageName, this.processListener);
    }
    // This must be set before sendSignal and must equal REQ_SIGNALINTLV. signalInTLV refuses to
    // run unless signalId still holds it, and both initEMV and onTransferEMV can overwrite it with
    // a value from the service.
    this.signalId = REQ_SIGNALINTLV;
    // EMV_SIGNAL_ACT makes sendSignal add the card driver description. An empty or null option
    // sends a null parameter.
    return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_ACT, TextUtils.isEmpty(option) ? null : BytesUtil.hexString2Bytes(option));
  }

  /**
   * Unlike signalInTLV, this does not check signalId, so it can be sent in any state. It carries
   * only the action and a null parameter, with no driver description.
   */
  public int stopEMV()
  {
    // Sent on the same request code that startEMV uses.
    return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_STOP, null);
  }

  /**
   * The instance stays in EMV_KERNELS and keeps its cardDriver. A later startEMV or updateCallback
   * installs the listener again, and until then any event that still arrives skips the null
   * handler.
   */
  public void release()
  {
    this.eventHandler = null;
    if (this.processListener != null) {
      this.mMCtl.uninstallListener(this.packageName, this.processListener);
    }
  }

  /**
   * The argument order on the wire is action, AID bytes, partSelect, kernelId. kernelId is written
   * last although it is the second parameter, and a null aid is written as a null array.
   */
  public int manageAID(final int action, final int kernelId, final String aid, final int partSelect)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName) {
      protected void onRequest(Parcel data) {
        data.writeInt(action);
        data.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
        data.writeInt(partSelect);
        data.writeInt(kernelId);
      }
    };
    return executor.invoke(REQ_MANAGEAID);
  }

  public int manageRecCert(final int action, final RecCert recCert)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data)
      {
        data.writeInt(action);
        data.writeByteArray(recCert == null ? null : recCert.toBinary());
      }
    };
    return executor.invoke(REQ_MANAGERECCERT);
  }

  /**
   * The wire order is type, then the sub-operation, then the DOL bytes. A null dol is written as a
   * null array.
   */
  public int setDOL(final int type, final String dol)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data)
      {
        data.writeInt(type);
        // Sub-operation 1 stores the DOL. getDOL sends REQ_MANAGEDOL too, with sub-operation 2.
        data.writeInt(1);
        data.writeByteArray(dol == null ? null : BytesUtil.hexString2Bytes(dol));
      }
    };
    return executor.invoke(REQ_MANAGEDOL);
  }

  /**
   * Reads the DOL with sub-operation 2 on the same request code that setDOL uses.
   */
  public int getDOL(final int type, final BytesBuffer dol)
  {
    Precondition.checkNotNull(dol);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data)
      {
        data.writeInt(type);
        data.writeInt(2);
      }

      protected void onResponse(Parcel resp)
      {
        // The buffer changes only when bytes follow the error code. An empty reply leaves it as
        // the caller passed it.
        if ((resp.dataAvail() > 0) && (dol != null))
          dol.setData(resp.createByteArray());
      }
    };
    return executor.invoke(REQ_MANAGEDOL);
  }

  /**
   * A null key is sent as a null byte array.
   */
  public int setCAPubKey(final CAPKey capKey)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName) {
      protected void onRequest(Parcel data) {
        data.writeByteArray(capKey == null ? null : capKey.toBinary());
      }
    };
    return executor.invoke(REQ_SETCAPUBKEY);
  }

  public int setCAPubKeySM(final SMCAPKey smCapKey)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName) {
      protected void onRequest(Parcel data) {
        data.writeByteArray(smCapKey == null ? null : smCapKey.toBinary());
      }
    };
    return executor.invoke(REQ_SETCAPUBKEY_SM);
  }

  public int updateCAIndexList(final String rid, final int[] indexList)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data)
      {
        // The RID is written with no null check, before the index list.
        data.writeByteArray(BytesUtil.hexString2Bytes(rid));

        // A null list is sent as a null array, while an empty list is sent as a zero-length array.
        if (indexList != null) {
          byte[] indexs = new byte[indexList.length];
          for (int i = 0; i < indexList.length; i++)
          {
            // The narrowing cast keeps only the low 8 bits. For example, an index of 0x1F5 (501)
            // is sent as 0xF5, and 0x05 stays 5.
            indexs[i] = ((byte)indexList[i]);
          }
          data.writeByteArray(indexs);
        } else {
          data.writeByteArray(null);
        }
      }
    };
    return executor.invoke(REQ_UPDATECAINDEXLIST);
  }

  /**
   * Stores the driver before sending, so it is kept even if the request fails. A non-null driver
   * is required here, unlike in startEMV.
   */
  public int signalInDriver(CpuCardDriver<?> driver) {
    Precondition.checkNotNull(driver);
    this.cardDriver = driver;
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data)
      {
        String deviceName;
        int type;
        if ((driver instanceof InsertDriver))
        {
          type = CARD_TYPE_INSERT;
          deviceName = ((InsertDriver)driver).getDeviceName();
        }
        else if ((driver instanceof RFDriver))
        {
          type = CARD_TYPE_RF;
          deviceName = ((RFDriver)driver).getDeviceName();
        }
        else
        {
          // An unrecognised driver is named "USERCARD" and encoded with StringUtil.getGBK.
          // sendSignal names the same case with an empty string instead.
          type = CARD_TYPE_UNKNOWN;
          deviceName = "USERCARD";
        }
        data.writeInt(type);
        data.writeByteArray(StringUtil.getGBK(deviceName));

        // The value is EMV_SIGNAL_ACT unless the current mode is REQ_SIGNALIN, in which case 0 is
        // sent.
        data.writeInt(EMVKernel.this.signalId != REQ_SIGNALIN ? EMV_SIGNAL_ACT : 0);
      }

    };
    return executor.invoke(REQ_SETCARDDRIVER);
  }

  public int signalInNext(String option) {
    // Goes through signalInTLV, so it throws under the same signalId condition.
    return signalInTLV(EMV_SIGNAL_NEXT, option);
  }

  public int signalInTLV(int signal, String option) {
    // signalId starts at -1, so this throws until startEMV has run or the service has reported
    // REQ_SIGNALINTLV through initEMV or a transfer event.
    if (this.signalId != REQ_SIGNALINTLV) {
      throw new IllegalStateException("doesn't match the start mode!");
    }
    // A null option becomes a null parameter. Any signal other than EMV_SIGNAL_ACT is sent without
    // a driver description.
    return sendSignal(REQ_SIGNALINTLV, signal, option == null ? null : BytesUtil.hexString2Bytes(option));
  }

  public int clearCardDriver()
  {
    // The body is empty, so only the request code is sent.
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
    };
    int ret = executor.invoke(REQ_CLEARCARDDRIVER);
    // The driver reference is kept unless the service confirms the clear with ERROR_NONE.
    if (ret == ERROR_NONE)
      this.cardDriver = null;
    return ret;
  }

  public int setTLV(final int kernelId, final String tag, final String value)
  {
    // The tag must be non-empty, but the value may be null and is then sent as a null array.
    Precondition.checkNotEmpty(tag);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel request)
      {
        request.writeInt(kernelId);
        request.writeByteArray(tag == null ? null : BytesUtil.hexString2Bytes(tag));
        request.writeByteArray(value == null ? null : BytesUtil.hexString2Bytes(value));
      }
    };
    return executor.invoke(REQ_SETTLV);
  }

  public int setTLVList(final int kernelId, final String tlvList)
  {
    Precondition.checkNotNull(tlvList);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data)
      {
        // kernelId goes first, then the whole TLV list as one byte array.
        data.writeInt(kernelId);
        byte[] byteTlv = tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList);
        data.writeByteArray(byteTlv);
      }
    };
    return executor.invoke(REQ_SETTLVLIST);
  }

  public int getTLV(final String tag, final BytesBuffer value)
  {
    // Both arguments are checked, so the null guards inside the invoker never take their null
    // branch.
    Precondition.checkNotNull(tag);
    Precondition.checkNotNull(value);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data)
      {
        data.writeByteArray(tag == null ? null : BytesUtil.hexString2Bytes(tag));
      }

      protected void onResponse(Parcel resp)
      {
        // onResponse also runs when the service reports an error code, so the buffer is
        // overwritten with whatever array follows it.
        if (value != null)
          value.setData(resp.createByteArray());
      }
    };
    return executor.invoke(REQ_GETTLV);
  }

  public int getBalance(final BytesBuffer balance) {
    Precondition.checkNotNull(balance);
    // No arguments are sent. The balance is the byte array that follows the error code.
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onResponse(Parcel resp)
      {
        if (balance != null)
          balance.setData(resp.createByteArray());
      }
    };
    return executor.invoke(REQ_GETBALANCE);
  }

  public int getDataAPDU(final int p1, final int p2, final BytesBuffer data)
  {
    Precondition.checkNotNull(data);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel request)
      {
        // P1 and P2 are written as full ints rather than single bytes.
        request.writeInt(p1);
        request.writeInt(p2);
      }

      protected void onResponse(Parcel resp)
      {
        if (data != null)
          data.setData(resp.createByteArray());
      }
    };
    return executor.invoke(REQ_GETDATAAPDU);
  }

  public int getICCLog(final String aid, final List<ICCLog> logs) {
    Precondition.checkNotNull(aid);
    Precondition.checkNotNull(logs);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel request)
      {
        request.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
      }

      protected void onResponse(Parcel resp)
      {
        // The entries that follow the error code are read into the caller's list by
        // EmvRequestExecutor.getList.
        if (logs != null)
          EmvRequestExecutor.getList(resp, ICCLog.class, logs);
      }
    };
    return executor.invoke(REQ_GETICCLOG);
  }

  public int getECCLog(final String aid, final List<ECCLog> logs) {
    Precondition.checkNotNull(aid);
    Precondition.checkNotNull(logs);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel request)
      {
        request.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
      }

      protected void onResponse(Parcel resp)
      {
        // Reads the same way as getICCLog, with ECCLog as the element type.
        if (logs != null)
          EmvRequestExecutor.getList(resp, ECCLog.class, logs);
      }
    };
    return executor.invoke(REQ_GETECCLOG);
  }

  public int getKernelVersion(final StringBuilder version)
  {
    Precondition.checkNotNull(version);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onResponse(Parcel resp)
      {
        if (version != null) {
          byte[] gbkVersion = resp.createByteArray();
          // Clears the builder first so that repeated calls do not accumulate text. The reply
          // bytes are decoded as GBK.
          version.setLength(0);
          version.append(StringUtil.fromGBK(gbkVersion));
        }
      }
    };
    return executor.invoke(REQ_KERNELVERSION);
  }

  /**
   * Enable or disable the debug model on PBOC.
   * 
   * @param debugMode one of the DEBUG_MODE_* values
   */
  public void switchDebug(final int debugMode)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data)
      {
        data.writeInt(debugMode);
      }
    };
    // The error code is dropped, so the caller cannot see whether the mode changed.
    executor.invoke(REQ_SWITCHDEBUG);
  }

  /**
   * Transfer the controller of EMV service to the application.
   * 
   * @param appName package name of the target application
   * @return error code of the request
   * @throws PackageManager.NameNotFoundException if the application is not installed
   */
  public int transferEMV(final String appName) throws PackageManager.NameNotFoundException
  {
    // Before anything is sent, the target must be a non-empty name that PackageManager can find.
    // Otherwise NameNotFoundException is thrown.
    Precondition.checkNotEmpty(appName);
    if (!isApplicationExist(appName)) {
      throw new PackageManager.NameNotFoundException("Not found application:" + appName);
    }
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        // The target name is sent as GBK bytes, not as a Parcel string.
        data.writeByteArray(StringUtil.getGBK(appName));
      }
    };
    int errorCode = executor.invoke(REQ_TRANSFER);
    // After a successful hand-over, this instance stops receiving events until startEMV or
    // updateCallback installs the listener again. An empty reply makes invoke return ERROR_FAIL for
    // this request, so no uninstall happens in that case.
    if ((errorCode == ERROR_NONE) && (this.processListener != null))
      this.mMCtl.uninstallListener(this.packageName, this.processListener);
    return errorCode;
  }

  public void updateCallback(EMVEventHandler eventHandler)
  {
    Precondition.checkNotNull(eventHandler);
    this.eventHandler = eventHandler;
    // Installs the listener without uninstalling first, unlike startEMV and the constructor.
    if (this.processListener != null)
      this.mMCtl.installListener(this.packageName, this.processListener);
  }

  public void setEMVOptimization(final boolean optimization, final BooleanBuffer isSupported)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        data.writeInt(optimization ? 1 : 0);
      }

      protected void onResponse(Parcel resp)
      {
        // isSupported becomes true only when the int after the error code is 1. A reply with
        // nothing after the code counts as false, and the error code itself is dropped.
        if (isSupported != null)
          if (resp.dataAvail() == 0)
            isSupported.setData(false);
          else
            isSupported.setData(resp.readInt() == 1);
      }
    };
    executor.invoke(REQ_SETEMVOPTIMIZATION);
  }

  public int manageCAPubKey(final int action, final CAPKey capKey)
  {
    // action goes first, then the serialized key, or a null array when the key is null.
    RemoteInvoker invoker = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        data.writeInt(action);
        data.writeByteArray(capKey == null ? null : capKey.toBinary());
      }
    };
    return invoker.invoke(REQ_MANAGECAPUBKEY);
  }

  public int manageSMCAPubKey(final int action, final SMCAPKey smcapKey, final GroupParameter groupParameter)
  {
    RemoteInvoker invoker = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        data.writeInt(action);
        data.writeByteArray(smcapKey == null ? null : smcapKey.toBinary());

        // When groupParameter is null nothing follows the key bytes, so the service reaches the
        // end of the parcel there.
        if (groupParameter != null)
          groupParameter.writeToParcel(data);
      }
    };
    return invoker.invoke(REQ_MANAGESMCAPUBKEY);
  }

  public int preProcess(final String tlvList, final BytesBuffer result)
  {
    RemoteInvoker invoker = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        // The TLV list is sent as one byte array. The service's output comes back in result.
        data.writeByteArray(tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList));
      }

      protected void onResponse(Parcel resp)
      {
        if (result != null)
          result.setData(resp.createByteArray());
      }
    };
    return invoker.invoke(REQ_PREPROCESS);
  }

  /**
   * 管理AID信息
   * 
   * @param action one of the EMV_FLAG_ADD / EMV_FLAG_DELETE / EMV_FLAG_CLEAR values
   * @param aid AID as hex string
   * @param kid kernel id as hex string
   * @param tlvList TLV list as hex string
   * @return error code of the request
   */
  public int manageAIDEx(final int action, final String aid, final String kid, final String tlvList)
  {
    RemoteInvoker invoker = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        // Wire order: action, AID bytes, kernel id bytes, TLV bytes. Each of the three strings may
        // be null and is then written as a null array.
        data.writeInt(action);
        data.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
        data.writeByteArray(kid == null ? null : BytesUtil.hexString2Bytes(kid));
        byte[] byteTlv = tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList);
        data.writeByteArray(byteTlv);
      }
    };
    return invoker.invoke(REQ_MANAGEAIDEX);
  }

  public int getCheckSum(final int flag, final StringBuilder checkSum)
  {
    RemoteInvoker invoker = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        data.writeInt(flag);
      }

      protected void onResponse(Parcel resp)
      {
        if (checkSum != null) {
          checkSum.setLength(0);
          // The checksum is read as a Parcel string, whereas getKernelVersion reads its text as
          // GBK bytes.
          checkSum.append(resp.readString());
        }
      }
    };
    return invoker.invoke(REQ_GETCHECKSUM);
  }

  public int setEMVOption(final int key, final String value)
  {
    RemoteInvoker invoker = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        data.writeInt(key);
        // The value is encoded as GBK text, not parsed as hex as setTLV does.
        data.writeByteArray(value == null ? null : StringUtil.getGBK(value));
      }
    };
    return invoker.invoke(REQ_SETEMVOPTION);
  }

  /**
   * Request layout: action, then for EMV_SIGNAL_ACT only the card type and GBK device name, then
   * param. param may be null and is written as a null array.
   */
  private int sendSignal(final int requestCode, final int action, final byte[] param)
  {
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        data.writeInt(action);
        // the start signal also carries the card driver description
        if (action == EMV_SIGNAL_ACT) {
          String deviceName;
          int type;
          if ((EMVKernel.this.cardDriver instanceof InsertDriver))
          {
            type = CARD_TYPE_INSERT;
            deviceName = ((InsertDriver)EMVKernel.this.cardDriver).getDeviceName();
          }
          else if ((EMVKernel.this.cardDriver instanceof RFDriver))
          {
            type = CARD_TYPE_RF;
            deviceName = ((RFDriver)EMVKernel.this.cardDriver).getDeviceName();
          }
          else
          {
            type = CARD_TYPE_UNKNOWN;
            deviceName = "";
          }
          data.writeInt(type);
          data.writeByteArray(BytesUtil.toGBK(deviceName));
        }
        data.writeByteArray(param);
      }
    };
    return executor.invoke(requestCode);
  }

  private void setVerifyOfflinePinResult(final VerifyOfflinePinResult result) {
    // Called only from onVerifyOfflinePin, after the handler has produced a result.
    Precondition.checkNotNull(result);
    RemoteInvoker executor = new RemoteInvoker(this.packageName)
    {
      protected void onRequest(Parcel data) {
        if (result != null)
          result.writeToParcel(data);
      }
    };
    executor.invoke(REQ_SETVERIFYOFFLINEPINRESULT);
  }

  private boolean isApplicationExist(String packageName)
  {
    boolean isExisted = false;
    Context context = MasterController.getInstance().getMasterControlContext();
    // Returns false at once when MasterController has no context or the name is empty. transferEMV
    // then throws NameNotFoundException.
    if ((context == null) || (TextUtils.isEmpty(packageName))) {
      return isExisted;
    }
    try {
      // MATCH_UNINSTALLED_PACKAGES also finds apps that were uninstalled but kept their data. A
      // lookup failure is printed and counts as not found.
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
      isExisted = packageName.equals(ai.packageName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return isExisted;
  }

  /**
   * Turns event parcels from the service into calls on the outer eventHandler. Every forwarding
   * method reads its whole payload before checking the handler, so events are still logged when no
   * handler is set.
   */
  private class EMVProcessListener extends RemoteListener
  {
    /**
     * Event type codes read as the first int of each event parcel.
     */
    private static final int EVENT_WAIT_CARD = 1;
    private static final int EVENT_APP_SELECTION = 2;
    private static final int EVENT_FINAL_SELECT = 3;
    private static final int EVENT_READ_RECORD = 4;
    private static final int EVENT_CARD_HOLDER_VERIFY = 5;
    private static final int EVENT_ONLINE_PROCESS = 6;
    private static final int EVENT_END_PROCESS = 8;
    private static final int EVENT_SEND_OUT = 9;
    private static final int EVENT_OBTAIN = 10;
    private static final int EVENT_VERIFY_OFFLINE_PIN = 11;
    private static final int EVENT_TRANSFER_EMV = 12;

    public EMVProcessListener()
    {
      setRunOnIPCThread();
    }

    /**
     * The value that the constructor and startEMV pass to uninstallListeners for this listener.
     */
    public int getEventId()
    {
      return 1538;
    }

    protected void onListened(Parcel data)
    {
      // Every event starts with its type. Type 7 has no case, so it is logged as unknown.
      int eventType = data.readInt();

      EMVKernel.logger.debug("## [EMVKernel] event  ->  " + getEventDescription(eventType) + " ##");
      // Each case reads the rest of the parcel in its own fixed order. A payload read out of order
      // would shift every later field.
      switch (eventType) {
      case EVENT_WAIT_CARD:
        onWaitCard(data);
        break;
      case EVENT_APP_SELECTION:
        onAppSelection(data);
        break;
      case EVENT_FINAL_SELECT:
        onFinalSelect(data);
        break;
      case EVENT_READ_RECORD:
        onReadRecord(data);
        break;
      case EVENT_CARD_HOLDER_VERIFY:
        onCardHolderVerify(data);
        break;
      case EVENT_ONLINE_PROCESS:
        onOnlineProcess(data);
        break;
      case EVENT_END_PROCESS:
        onEndProcess(data);
        break;
      case EVENT_SEND_OUT:
        onSendOut(data);
        break;
      case EVENT_OBTAIN:
        onObtain(data);
        break;
      case EVENT_VERIFY_OFFLINE_PIN:
        onVerifyOfflinePin(data);
        break;
      case EVENT_TRANSFER_EMV:
        onTransferEMV(data);
        break;
      default:
        EMVKernel.logger.error("unknown EMV event!");
      }
    }

    private String getEventDescription(int eventType)
    {
      String name;
      switch (eventType) {
      case EVENT_WAIT_CARD:
        name = "EVENT_WAIT_CARD";
        break;
      case EVENT_APP_SELECTION:
        name = "EVENT_APP_SELECTION";
        break;
      case EVENT_FINAL_SELECT:
        name = "EVENT_FINAL_SELECT";
        break;
      case EVENT_READ_RECORD:
        name = "EVENT_READ_RECORD";
        break;
      case EVENT_CARD_HOLDER_VERIFY:
        name = "EVENT_CARD_HOLDER_VERIFY";
        break;
      case EVENT_ONLINE_PROCESS:
        name = "EVENT_ONLINE_PROCESS";
        break;
      case EVENT_END_PROCESS:
        name = "EVENT_END_PROCESS";
        break;
      case EVENT_SEND_OUT:
        name = "EVENT_SEND_OUT";
        break;
      case EVENT_OBTAIN:
        name = "EVENT_OBTAIN";
        break;
      case EVENT_VERIFY_OFFLINE_PIN:
        name = "EVENT_VERIFY_OFFLINE_PIN";
        break;
      case EVENT_TRANSFER_EMV:
        name = "EVENT_TRANSFER_EMV";
        break;
      default:
        // Unknown types are logged in hex, while toCodeName logs unknown request codes in decimal.
        name = Integer.toHexString(eventType);
      }
      return name;
    }

    private void onWaitCard(Parcel data) {
      int flag = data.readInt();
      EMVKernel.logger.debug("------------[onWaitCard(flag: %d)]------------", flag);
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onWaitCard(flag);
    }

    private void onAppSelection(Parcel data) {
      // Payload order: a flag int where any nonzero value means true, the candidate list, then the
      // selected AID bytes.
      boolean selectionFlag = data.readInt() != 0;
      List<CandidateAIDInfo> appCandidates = EmvRequestExecutor.getList(data, CandidateAIDInfo.class);
      byte[] selectedAid = data.createByteArray();
      EMVKernel.logger.debug("------------[onAppSelection]------------");
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onAppSelection(selectionFlag, appCandidates, selectedAid);
    }

    private void onFinalSelect(Parcel data) {
      // load returns null when an empty array arrives, and the handler gets that null.
      FinalSelectData finalSelectData = load(data, new FinalSelectData());
      EMVKernel.logger.debug("------------[onFinalSelect(kernelID: %d, AID: %s)]------------", finalSelectData == null ? null : finalSelectData.getKernelID(), finalSelectData == null ? "null" : BytesUtil.bytes2HexString(finalSelectData.getAID()));
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onFinalSelect(finalSelectData);
    }

    private void onReadRecord(Parcel data) {
      // Passes null to the handler when the record payload is empty.
      RecordData recordData = load(data, new RecordData());
      EMVKernel.logger.debug("------------[onReadRecord]------------");
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onReadRecord(recordData);
    }

    private void onCardHolderVerify(Parcel data) {
      // An empty payload gives a null cvmData, which is logged as null and passed on.
      CVMData cvmData = load(data, new CVMData());
      EMVKernel.logger.debug("------------[onCardHolderVerify(CVM: %d)]------------", cvmData == null ? null : cvmData.getCVM());
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onCardHolderVerify(cvmData);
    }

    private void onOnlineProcess(Parcel data) {
      // An empty payload gives a null transactionData, which is logged as null and passed on.
      TransactionData transactionData = load(data, new TransactionData());
      EMVKernel.logger.debug("------------[onOnlineProcess(ACType: %d)]------------", transactionData == null ? null : transactionData.getACType());
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onOnlineProcess(transactionData);
    }

    private void onEndProcess(Parcel data) {
      // The result int comes before the transaction data and is forwarded exactly as received.
      int result = data.readInt();
      TransactionData transactionData = load(data, new TransactionData());
      EMVKernel.logger.debug("------------[onOnlineProcess(Result: %d, ACType: %d)]------------", result, transactionData == null ? null : transactionData.getACType());
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onEndProcess(result, transactionData);
    }

    private void onSendOut(Parcel data) {
      // The instruction int and the raw bytes are handed over without being converted. The bytes
      // may be null.
      int ins = data.readInt();
      byte[] outData = data.createByteArray();
      EMVKernel.logger.debug("------------[onSendOut(ins: %d)]------------", ins);
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onSendOut(ins, outData);
    }

    private void onObtain(Parcel data) {
      // Same layout as onSendOut: an instruction int, then raw bytes handed to the handler.
      int ins = data.readInt();
      byte[] inData = data.createByteArray();
      EMVKernel.logger.debug("------------[onObtain(ins: %d)]------------", ins);
      if (EMVKernel.this.eventHandler != null)
        EMVKernel.this.eventHandler.onObtain(ins, inData);
    }

    private void onVerifyOfflinePin(Parcel data) {
      // Payload order: key int, random bytes, then the CA public key, which becomes null when its
      // array is empty.
      int key = data.readInt();
      byte[] random = data.createByteArray();
      CAPKey capKey = load(data, new CAPKey());
      EMVKernel.logger.debug("------------[onVerifyOfflinePin(flag: %d, random: %s)]------------", key, random == null ? "null" : BytesUtil.bytes2HexString(random));
      if (EMVKernel.this.eventHandler != null) {
        EMVKernel.logger.debug("# begin verify offline PIN #");
        // A missing or empty random array is passed to the handler as null. A handler that is set must
        // return a non-null result, because the result is read right away.
        VerifyOfflinePinResult result = EMVKernel.this.eventHandler.onVerifyOfflinePin(key, random == null || random.length == 0 ? null : random, capKey);
        EMVKernel.logger.debug("# end verify offline PIN, result: " + result.getResult() + ", sw12: " + result.getSw1Sw2());
        // results 0xE6 and 0xE7 are passed back to the kernel as 0
        int ret = result.getResult() & 0xFF;
        // The low byte decides. For example, getResult() of 0x1E6 masks to 0xE6 = 230 and is
        // replaced by 0, while 0x63 stays 0x63.
        if ((ret == 230) || (ret == 231))
          result.setResult(0);
        // The result goes back as REQ_SETVERIFYOFFLINEPINRESULT after the handler returns. With no
        // handler set, nothing is sent back.
        EMVKernel.this.setVerifyOfflinePinResult(result);
      }
    }

    private void onTransferEMV(Parcel data) {
      // Reads signalId only when the event carries an int. Any value other than REQ_SIGNALINTLV
      // makes signalInTLV throw until startEMV sets it again.
      if (data.dataAvail() > 0) {
        EMVKernel.this.signalId = data.readInt();
        EMVKernel.logger.debug("# onTransferEMV | signalId = " + EMVKernel.this.signalId);
      }
    }

    public void onCrash()
    {
      // Only logs. The handler is not told, and no state is reset.
      EMVKernel.logger.error("MC service is down!!!");
    }

    // a missing or empty array in the parcel yields null instead of the given object
    private <T extends BinaryData> T load(Parcel data, T t) {
      // Always consumes one array from the parcel, empty or not, so the fields after it stay
      // aligned.
      byte[] bytes = data.createByteArray();
      if (bytes == null || bytes.length == 0)
      {
        t = null;
      }
      else t.fromBinary(bytes);
      return t;
    }
  }

  /**
   * Base class for every request. The default onRequest and onResponse do nothing, so an invoker
   * that overrides neither sends only the request code.
   */
  private static abstract class RemoteInvoker
  {
    static final int ERROR_NONE = 0;
    static final int ERROR_FAIL = 1;
    private String packageName;

    public RemoteInvoker(String packageName)
    {
      this.packageName = packageName;
    }

    /**
     * Worked case: a reply of [0, bytes] returns 0, and onResponse sees only the bytes. An empty
     * reply returns 0, or 1 for REQ_TRANSFER, and onResponse sees no data. onResponse must copy
     * what it needs, because both parcels are recycled in finally.
     */
    public final int invoke(int requestCode) {
      int ret = ERROR_NONE;
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
        data.writeInt(requestCode);
        onRequest(data);
        MasterController controller = MasterController.getInstance();
        // Every request goes through the same fixed command number. The EMV request code inside
        // the parcel selects the operation.
        controller.request(this.packageName, 16711683, data, reply);
        // an empty reply counts as success, except for a transfer request
        if (reply.dataAvail() == 0) {
          onResponse(reply);
          if (requestCode == REQ_TRANSFER)
            ret = ERROR_FAIL;
        }
        else {
          // The error code is consumed first, so each onResponse reads only the fields that follow
          // it.
          ret = reply.readInt();
          EMVKernel.logger.debug("# execute[" + toCodeName(requestCode) + "] | errorCode = " + ret);

          onResponse(reply);
        }
      } catch (RequestException e) {
        e.printStackTrace();
        // A local request failure returns ERROR_FAIL. Callers cannot tell it apart from a failure
        // reported by the service.
        ret = ERROR_FAIL;
      } finally {
        reply.recycle();
        data.recycle();
      }
      return ret;
    }

    protected void onRequest(Parcel data)
    {
    }

    protected void onResponse(Parcel resp)
    {
    }

    /**
     * Used only for the debug log line in invoke.
     */
    private static String toCodeName(int requestCode) {
      String name;
      switch (requestCode) {
      case REQ_INITIAL:
        name = "REQ_INITIAL";
        break;
      case REQ_SETPARAMBASE:
        name = "REQ_SETPARAMBASE";
        break;
      case REQ_SETPARAMPBOC:
        name = "REQ_SETPARAMPBOC";
        break;
      case REQ_SETPARAMVISA:
        name = "REQ_SETPARAMVISA";
        break;
      case REQ_MANAGEAID:
        name = "REQ_MANAGEAID";
        break;
      case REQ_UPDATECAINDEXLIST:
        name = "REQ_UPDATECAINDEXLIST";
        break;
      case REQ_SETCAPUBKEY:
        name = "REQ_SETCAPUBKEY";
        break;
      case REQ_SETCAPUBKEY_SM:
        name = "REQ_SETCAPUBKEY_SM";
        break;
      case REQ_MANAGERECCERT:
        name = "REQ_MANAGERECCERT";
        break;
      case REQ_MANAGEDOL:
        name = "REQ_MANAGEDOL";
        break;
      case REQ_SIGNALIN:
        name = "REQ_SIGNALIN";
        break;
      case REQ_GETTRANSDATA:
        name = "REQ_GETTRANSDATA";
        break;
      case REQ_GETBALANCE:
        name = "REQ_GETBALANCE";
        break;
      case REQ_GETDATAAPDU:
        name = "REQ_GETDATAAPDU";
        break;
      case REQ_GETICCLOG:
        name = "REQ_GETICCLOG";
        break;
      case REQ_GETECCLOG:
        name = "REQ_GETECCLOG";
        break;
      case REQ_KERNELVERSION:
        name = "REQ_KERNELVERSION";
        break;
      case REQ_SETTLV:
        name = "REQ_SETTLV";
        break;
      case REQ_SETTLVLIST:
        name = "REQ_SETTLVLIST";
        break;
      case REQ_GETTLV:
        name = "REQ_GETTLV";
        break;
      case REQ_GETLOG:
        name = "REQ_GETLOG";
        break;
      case REQ_SETCARDDRIVER:
        name = "REQ_SETCARDDRIVER";
        break;
      case REQ_SETVERIFYOFFLINEPINRESULT:
        name = "REQ_SETVERIFYOFFLINEPINRESULT";
        break;
      case REQ_SIGNALINTLV:
        name = "REQ_SIGNALINTLV";
        break;
      case REQ_CLEARCARDDRIVER:
        name = "REQ_CLEARCARDDRIVER";
        break;
      case REQ_SWITCHDEBUG:
        name = "REQ_SWITCHDEBUG";
        break;
      case REQ_TRANSFER:
        name = "REQ_TRANSFER";
        break;
      case REQ_SETEMVOPTIMIZATION:
        name = "REQ_SETEMVOPTIMIZATION";
        break;
      case REQ_MANAGECAPUBKEY:
        name = "REQ_MANAGECAPUBKEY";
        break;
      case REQ_MANAGESMCAPUBKEY:
        name = "REQ_MANAGESMCAPUBKEY";
        break;
      case REQ_PREPROCESS:
        name = "REQ_PREPROCESS";
        break;
      case REQ_MANAGEAIDEX:
        name = "REQ_MANAGEAIDEX";
        break;
      case REQ_GETCHECKSUM:
        name = "REQ_GETCHECKSUM";
        break;
      case REQ_SETEMVOPTION:
        name = "REQ_SETEMVOPTION";
        break;
      default:
        name = Integer.toString(requestCode);
      }
      return name;
    }
  }
}

/*
 * Controls a signature pad that is reached through a remote service. Each operation puts the GBK
 * bytes of the device name and its arguments into a Parcel, sends it with a fixed message code
 * through MasterController, and reads an error code and an optional payload from the reply.
 * Instances are cached per package and device key. startSign is asynchronous: it saves an
 * OnSignListener in ServiceVariable, keeps its id in mOnSignListenerID and sends a callback
 * request, and the listener's onListened unregisters itself before it calls onSigned, onCancel,
 * onTimeout or onFail. While that id is still registered, startSign refuses a new session and
 * endSign does nothing, so a session must call back, or be ended through closeDevice or stopSign,
 * before endSign.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @brief 签名板控制类，可进行签名数据的采集，支持多种签名指令的设置
 * @see OnSignListener
 */
public class SignPanel {
	
	static final Logger logger = Logger.getLogger(SignPanel.class);
	
	/** 操作成功 */
	public static final int EM_SUCCESS = 0;
	/** 一般错误 */
	public static final int EM_ERROR = 1;
	/** 放弃签名 */
	public static final int EM_ABOLISH = 27;
	/** 用户取消 */
	public static final int EM_CANCEL = 50;
	/** 通讯错误 */
	public static final int EM_SIGN_COMMERR = 51;
	/** 中断错误 */
	public static final int EM_RECONNECT = 64961;
	/** 连接断开 */
	public static final int EM_DISCONNECT = 64962;
	/** 设备已被占用 */
	public static final int EM_DEVICE_USED = 137;
	/** 执行超时，签名充时 */
	public static final int EM_TIMEOUT = 138;
	/** 调用参数错误 */
	public static final int EM_ERRPARAM = 139;
	/** 执行异常错误 */
	public static final int EM_ERRHANDLE = 140;
	/** 签名硬件设备故障 */
	public static final int EM_DEVICE_DISABLE = 141;
	/** 内存分配错误 */
	public static final int EM_ALLOCERR = 142;
	
	/** 数据类型：数据为BMP格式 */
	public static final int DATA_TYPE_BMP = 0;
	/** 数据类型：数据为PBM格式 */
	public static final int DATA_TYPE_PBM = 1;
	
	// 服务请求码
	private static final int MSG_SIGN_OPEN = 4097;
	private static final int MSG_SIGN_CLOSE = 4098;
	private static final int MSG_SIGN_START = 4099;
	private static final int MSG_SIGN_END = 4100;
	private static final int MSG_SIGN_SET_PARAM = 4101;
	private static final int MSG_SIGN_GET_PARAM = 4102;
	private static final int MSG_SIGN_GET_DATA = 4103;
	private static final int MSG_SIGN_JBIG_COMPRESS = 4104;
	private static final int MSG_SIGN_JBIG_DECOMPRESS = 4105;
	private static final int MSG_SIGN_TRANS_TO_PRINTER = 4106;
	private static final int MSG_SIGN_STOP = 4108;
	
	// 签名事件指令：签名写入完成
	private static final int CMDNOTIFY_WRITEDONE = 1;
	
	
	/**
	 * Order matters here: setSignParam and getSignParam send ordinal()+1 as the command number, so
	 * CHECKSIGNED goes out as 1 and SETPENTHICK as 7; inserting or reordering constants changes
	 * what the service receives.
	 */
	public enum SignCmd {
		/** 校验盒是否签过名*/
		CHECKSIGNED,
		/** 设定签名板屏显显示语言*/
		LANGUAGE,	
		/** 设定签名数据存储格式*/
		DATAFORMAT,
		/** 设定解压后数据格式*/
		DEJBIGDATAFMT,
		/** 设定是否需要显示签名板校准动画*/
		CALLBRATE,
		/** 设定签名数据（原始数据）是否需要存储*/
		STORAGE,
		/**签名板笔迹粗细*/
		SETPENTHICK
	}
	public enum ESP_RES_CMD{
     	START,         
    	HANDSHAKE,        
	    NUMS
	}

	//保存所有相关的对象：key：包名与设备名组合的键，value：SignPanel
	private static Map<String, SignPanel> idInstances = new ConcurrentHashMap<String, SignPanel>();
	
	private String deviceName;
	/**
	 * Uses the controller's default application name as the package, so every caller of this
	 * overload shares one instance per device name.
	 */
	public static SignPanel getInstance(String deviceName) {
		String packageName = MasterController.getInstance().getDefaultAppName();
		return SignPanel.getInstance(packageName, deviceName);
	}
	/**
	 * @brief 获得对应设备的单例对象
	 * @param deviceName 设备名称
	 * @return 设备单例对象
	 */
	public static SignPanel getInstance(String packageName, String deviceName) {
		Precondition.checkNotEmpty(packageName);
		Precondition.checkNotEmpty(deviceName);
		// Lookup and insertion happen under one lock, so two threads asking for the same key at
		// the same time get the same object; because the key combines package and device name, two
		// packages using one device get separate instances.
		synchronized(idInstances) {
			String key = DeviceKeys.createKey(packageName, deviceName);
			SignPanel obj;
			if (idInstances.containsKey(key)) {
				obj = idInstances.get(key);
			}else {
				obj = new SignPanel(deviceName);
				// packageName is set before the object is put in the map, because requests and
				// listener bookkeeping all pass it to the controller.
				obj.packageName = packageName;
				idInstances.put(key, obj);
			}
			return obj;
		}
	}
	
	//disconnect all devices belonged to this app
	private static void removeInstance(String packageName){
		// Drops every cached instance whose key matches the package, and uninstalls any sign
		// listener still registered for it, so a pending startSign callback is detached.
		synchronized(idInstances) {
			// Removing entries while walking the key set is permitted because the map is a
			// ConcurrentHashMap, whose iterators tolerate concurrent changes.
			for(String key: idInstances.keySet()){
				if(DeviceKeys.matchPackageName(key, packageName)){
					SignPanel device = idInstances.remove(key);
					if(device != null) {
						Integer mListenerKey = ServiceVariable.removeListener(device.packageName, device.mOnSignListenerID);
						if(mListenerKey != null) {
							MasterController.getInstance().uninstallListener(packageName, mListenerKey);		
						}
					}
				}
			}			
		}
	}
	
	//保存签名监听的id
	private int mOnSignListenerID = 0;
	private String packageName;
	private MasterController mMCtl = MasterController.getInstance();
	private SignPanel(String deviceName) {
		this.deviceName = deviceName;
	}
	
	
	/**
	 * @brief 开启指定装置的签名强关条件
	 * @return 是否成功开启
	 */
	public boolean openDevice() {
		class OpenOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				// The request holds only the device name; the boolean result is true only when the
				// reply's leading error code is EM_SUCCESS, as checked in RemoteInvoker.invoke.
				request.writeByteArray(StringUtil.getGBK(deviceName));
			}
		}
		return new OpenOperation().invoke(MSG_SIGN_OPEN);
	}
	
	/**
	 * @brief 关闭指定装置的签名强关条件
	 * @return 是否成功关闭
	 */
	public boolean closeDevice() {
		// The pending sign listener is unregistered first, so no signature callback arrives for a
		// device being closed; this happens even if the close request then fails.
		stopSignLocal();
		class CloseOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(StringUtil.getGBK(deviceName));	
			}
		}
		return new CloseOperation().invoke(MSG_SIGN_CLOSE);
	}

	private void stopSignLocal() {
		// The listener is found by the id saved in RemoteInvoker.invoke, and it is uninstalled
		// from the controller only when removeListener returns a key for it.
		Integer mListenerKey = ServiceVariable.removeListener(packageName, mOnSignListenerID);
		if(mListenerKey != null) {
			mMCtl.uninstallListener(packageName, mListenerKey);		
		}
	}
	
	/**
	 * @brief 通知服务，启动签名事件监听
	 * @param specialCode
	 * @param timeout
	 * @param listener
	 * @throws RequestException
	 */
	public void startSign(final String specialCode, final int timeout, OnSignListener listener) throws RequestException {
		class SignOperation extends RemoteInvoker{
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(StringUtil.getGBK(deviceName));
				// Request layout is device name, special code, then timeout; a negative timeout is
				// sent as 0, so -5 goes out as 0 and 30 as 30.
				request.writeByteArray(StringUtil.getGBK(specialCode));
				if(timeout < 0) {
					request.writeInt(0);
				}else {
					request.writeInt(timeout);
				}
			}		
		}
		Precondition.checkNotNull(listener);
		Precondition.checkNotNull(specialCode);
		// A listener still registered means an earlier session has not called back yet; the new
		// listener gets onFail(EM_ERROR) and no request is sent.
		if(ServiceVariable.getListener(packageName, mOnSignListenerID) != null){
			logger.error("### startSign has not finished! ###");
			listener.onFail(EM_ERROR);
			return;
		}
		// Locking on the listener keeps its started flag and panel binding consistent with its own
		// stopSignLocal and onDetached; a started listener bound to another panel is rejected,
		// while reusing it on this panel is allowed.
		synchronized(listener) {
			if(listener.isStarted() && listener.getSignPanel() != this) {
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			}else{
				listener.setSignPanel(this);		
				listener.setStarted(true);	
				listener.setPackageName(packageName);
			}
		}	
		// The result arrives later through the listener's onListened; if sending fails, invoke
		// reports it to the listener as onFail(EM_ERROR) instead of throwing.
		new SignOperation().invoke(MSG_SIGN_START, listener);
	}
	
	/**
	 * @brief 停止签名事件监听
	 * @return 是否成功停止
	 */	
	@Deprecated
	public boolean stopSign() {
		// Like closeDevice, this clears the local registration before the service is told to stop.
		stopSignLocal();
		class StopSignOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(StringUtil.getGBK(deviceName));
			}
		}
		return new StopSignOperation().invoke(MSG_SIGN_STOP);	
	}
	
	/**
	 * @brief 退出签名处理
	 */
	public void endSign(){
		// While a sign listener is still registered, this only logs and returns, so the signed,
		// cancel or timeout callback must come first, or the session must be stopped.
		if(ServiceVariable.getListener(packageName, mOnSignListenerID) != null) {
			logger.error("### sign panel should be confirmed or canelled before end sign! ###");
			return;
		}
		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(deviceName));
		
		// This bypasses RemoteInvoker: no reply is read, a failure is only printed, and the Parcel
		// is recycled on every path.
		try {
			mMCtl.request(packageName, MSG_SIGN_END, data);
		}catch(RequestException e) {
			e.printStackTrace();
		}finally {
			data.recycle();
		}
	}
	
		
	/**
	 * @brief 设置签名参数
	 * @param cmd 签名指令
	 * @param param 签名参数
	 * @return 是否设置成功
	 */
	public boolean setSignParam(final SignCmd cmd, final int param){
		// A param that Precondition.checkNotInRange flags against the bounds 0 and 10 is refused
		// with false and is never sent.
		if(Precondition.checkNotInRange(param, 0L, 10L)){
			return false;
		}
		class SetSignParamOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(StringUtil.getGBK(deviceName));
				// For example STORAGE, ordinal 5, is sent as command 6.
				request.writeInt(cmd.ordinal()+1);
				request.writeInt(param);
			}
		}
		return new SetSignParamOperation().invoke(MSG_SIGN_SET_PARAM);
	}
	
	/**
	 * @brief 获取签名参数
	 * @param param
	 * @return 是否获取成功  
	 */
	public boolean getSignParam(final SignCmd cmd, final IntegerBuffer param){
		Precondition.checkNotNull(cmd);
		Precondition.checkNotNull(param);
		class GetSignParamOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(StringUtil.getGBK(deviceName));
				request.writeInt(cmd.ordinal()+1);
			}

			@Override
			protected void onResponse(Parcel reply) {
				// This runs only when bytes remain after the error code; it reads exactly one int
				// as the parameter value.
				if(param != null){
					param.setData(reply.readInt());
				}
			}	
		}
		return new GetSignParamOperation().invoke(MSG_SIGN_GET_PARAM);
	}
	
	/**
	 * @brief 后台原始签名数据截取
	 * @param signData 签名数据缓存
	 * @param seqNum 签名序号
	 * @return 是否截取成功
	 */
	public boolean getSignData(final BytesBuffer signData, final IntegerBuffer seqNum){
		Precondition.checkNotNull(signData);
		Precondition.checkNotNull(seqNum);
		class GetSignDataOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(StringUtil.getGBK(deviceName));
			}

			@Override
			protected void onResponse(Parcel reply) {
				// The reply order after the error code is the sequence number, then the byte
				// array, and the reads must follow that order.
				if(seqNum != null){
					seqNum.setData(reply.readInt());
				}
				if(signData != null){
					signData.setData(reply.createByteArray());
				}							
			}	
		}
		return new GetSignDataOperation().invoke(MSG_SIGN_GET_DATA);
	}

	/**
	 * @brief JBIG图像压缩
	 * @param rawData 用于压缩的RAWDATA
	 * @param compData 压缩数据
	 * @param dataType 用于记录返回数据的类型
	 * @return 是否成功
	 */
	public final boolean jbigCompression(final byte[] rawData, final BytesBuffer compData,
			final IntegerBuffer dataType){
		Precondition.checkNotNull(rawData);
		Precondition.checkNotNull(compData);
		Precondition.checkNotNull(dataType);
		class JBIGCompressOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				// The compression and decompression requests and the printer conversion send no
				// device name, only their data.
				request.writeByteArray(rawData);
			}

			@Override
			protected void onResponse(Parcel reply) {
				// The type int is always read, so that the byte array after it is read at the
				// right position; a type other than BMP or PBM leaves dataType unchanged.
				int dtype = reply.readInt();
				if(dataType != null) {
					switch(dtype) {
					case DATA_TYPE_BMP:
						dataType.setData(DATA_TYPE_BMP);
						break;
					case DATA_TYPE_PBM:
						dataType.setData(DATA_TYPE_PBM);
						break;
					default:
						break;
					}
				}
				if(compData != null) {
					compData.setData(reply.createByteArray());
				}
			}
		}
		
		return new JBIGCompressOperation().invoke(MSG_SIGN_JBIG_COMPRESS);
	}

	/**
	 * @brief JBIG图像解压
	 * @param compData 用于解压的数据
	 * @param dataType 用于指示要解压出的数据类型
	 * @param decompData 解压数据
	 * @return 是否成功
	 */
	public final boolean jbigDecompression(final byte[] compData, final int dataType, final BytesBuffer decompData) {
		Precondition.checkNotNull(compData);
		Precondition.checkNotNull(decompData);
		// Only the two DATA_TYPE constants are accepted; any other value throws before a request
		// is built.
		if(dataType != DATA_TYPE_BMP && dataType != DATA_TYPE_PBM) {
			throw new IllegalArgumentException("dataType illegal");
		}
		class JBIGDecompressOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(compData);
				request.writeInt(dataType);
			}

			@Override
			protected void onResponse(Parcel reply) {
				if(decompData != null) {
					decompData.setData(reply.createByteArray());
				}
			}
		}
		return new JBIGDecompressOperation().invoke(MSG_SIGN_JBIG_DECOMPRESS);
	}
	
	/**
	 * @brief 将BITMAP对象数据转换为打印设备支持的格式
	 * @param signData 签名原始数据
	 * @param printData 打印所用数据
	 * @return 是否成功
	 */
	public boolean transBitmapToPrinter(final byte[] signData, final BytesBuffer printData) {
		Precondition.checkNotNull(signData);
		Precondition.checkNotNull(printData);
		class TransOperation extends RemoteInvoker {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(signData);
			}

			@Override
			protected void onResponse(Parcel reply) {
				if(printData != null) {
					printData.setData(reply.createByteArray());
				}
			}
		}
		return new TransOperation().invoke(MSG_SIGN_TRANS_TO_PRINTER);		
	}
	
	/**
	 * Each operation subclasses this, overrides onRequest to fill the request and optionally
	 * onResponse to parse the payload, and invoke supplies the Parcels, the transport and the
	 * error-code check; as an inner class it reads the enclosing panel's packageName and mMCtl.
	 */
	private abstract class RemoteInvoker {
		/**
		 * @brief 设置请求数据
		 * @param request 请求数据包
		 */
		protected void onRequest(Parcel request) {			
		}
		
		/**
		 * @brief 解释回包数据
		 * @param reply 回包数据包
		 */
		protected void onResponse(Parcel reply) {			
		}
		
		/**
		 * The listener's id is saved before the request is sent. This lets the callback and the
		 * busy check in startSign find it. A failed request detaches the listener again.
		 */
		final void invoke(int msgID, OnSignListener listener){
			Parcel request = Parcel.obtain();
			try {
				onRequest(request);
				mOnSignListenerID = ServiceVariable.saveListener(packageName, listener);
				mMCtl.requestCallback(packageName, msgID, request, listener);
			}catch(RequestException e){
				// listener.stopSignLocal clears the started flag and, through the panel set by
				// startSign, removes the id that was just saved.
				listener.stopSignLocal();
				listener.onFail(EM_ERROR);
				e.printStackTrace();
			}finally {
				request.recycle();
			}
		}
		
		/**
		 * Returns true only when the reply has data and its first int is EM_SUCCESS; an empty
		 * reply, a non-zero code or a RequestException all give false. onResponse runs only when
		 * bytes remain after the code, so a success reply without payload leaves the output
		 * buffers untouched, and both Parcels are recycled even on the early returns.
		 */
		final boolean invoke(int msgID){
			boolean ret = false;
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				onRequest(request);
				mMCtl.request(packageName, msgID, request, reply);
				if(reply.dataAvail() == 0){
					return false;
				}
				int errcode = reply.readInt();
				if(errcode != SignPanel.EM_SUCCESS){
					return false;
				}
				if(reply.dataAvail() > 0){
					onResponse(reply);
				}
				ret = errcode == EM_SUCCESS;
			}catch(RequestException e) {
				e.printStackTrace();
			}finally {
				request.recycle();
				reply.recycle();
			}
			return ret;
		}
	}
	
	
	/**
	 * @brief 签名监听
	 * 当客户端进行电子签名后，触发事件
	 */
	public static abstract class OnSignListener extends RemoteListener {
		public static final int ID = 2305;
		/**
		 * @brief 签名完成事件回调方法，客户端确认签名
		 */
		public abstract void onSigned();
		
		/**
		 * @brief 取消签名事件回调方法，客户端取消签名
		 */
		public abstract void onCancel();
		
		/**
		 * @brief 签名超时事件回调方法
		 */
		public abstract void onTimeout();
		
		/**
		 * @brief 发生某种错误的事件回调方法
		 * @param code 错误代码
		 */
		public abstract void onFail(int code);
		
		static final int RECONNECT = EM_RECONNECT;
		/**
		 * True from startSign until the callback, a failed request or onDetached; every write to
		 * it happens while holding the listener's own lock.
		 */
		private boolean isStarted;
		public void setStarted(boolean isStarted) {
			this.isStarted = isStarted;
		}
		public boolean isStarted() {
			return isStarted;
		}
		
		public OnSignListener() {
			
		}
		public OnSignListener(PausableHandler enabler) {
			super(enabler);
		}
		private SignPanel device;
		@Override
		protected final void onListened(Parcel data) {
			stopSignLocal();
			if(data.dataAvail() == 0){
				 logger.error("# OnSignListener | onListened | reply data error!"); //$NON-NLS-1$
		         onFail(EM_ERROR); 
		         return;
			}
			int ret = data.readInt();		
			String devNameTemp = data.readString();
			// device is the panel bound by startSign; an event naming any other device is reported
			// as onFail(EM_ERROR).
			if(!device.deviceName.equals(devNameTemp)){
		         logger.error("# OnSignListener | onListened | device name error: " + devNameTemp); //$NON-NLS-1$
			     onFail(EM_ERROR); 
			}else{
				if(ret != EM_SUCCESS){
					onFail(ret);		
				}else {
					int eventCmd = data.readInt();
					int eventState = data.readInt();
					switch (eventCmd) {
					case CMDNOTIFY_WRITEDONE:
						// Only the write-done command is handled: a success state calls onSigned,
						// EM_CANCEL calls onCancel and EM_TIMEOUT calls onTimeout, while any other
						// state calls nothing.
						if(EM_SUCCESS == eventState)
						{
							onSigned();
						}
						else if (EM_CANCEL == eventState)
						{	
							onCancel();
						
						}
						else if (EM_TIMEOUT == eventState)
						{
							onTimeout();
						}								
						break;
				default:
		             // An unknown event command becomes onFail(EM_ERROR) after it is logged.
		             logger.error("# OnSignListener | onListened | cmd error: " + eventCmd); //$NON-NLS-1$
		             onFail(EM_ERROR);   
					}			
				}
			}	
		}
		private void stopSignLocal() {
			// The started flag is cleared under the listener lock, then the bound panel removes
			// and uninstalls its registered listener.
			SignPanel pad = device;
			synchronized(this) {
				this.setStarted(false);
			}
			pad.stopSignLocal();
		}
		@Override
		public final int getEventId() {
			return ID;
		}
		
		public SignPanel getSignPanel() {
			return device;
		}
		void setSignPanel(SignPanel device) {
			this.device = device;
		}
		
		@Override
		public void onDetached() {
			synchronized(this) {
				setStarted(false);
			}
		}
		
	}
}

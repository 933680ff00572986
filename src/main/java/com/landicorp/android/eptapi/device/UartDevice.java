/*
 * Presents one serial-port API over three transports: a wired SerialPort, or the serial port of a
 * Bluetooth or Wi-Fi dock. Instances are cached per package and device key, each new one starts on
 * the wired channel, and init(Channel) swaps in a different IOChannel implementation. open, read,
 * write and the receive-buffer calls all go to whichever channel is current, with the enum
 * settings turned into the integer codes that open expects. init replaces the channel without
 * closing the previous one, so callers switch channels before open or close the old one
 * themselves.
 */
package com.landicorp.android.eptapi.device;

import android.text.TextUtils;

import com.landicorp.android.eptapi.dock.BTDocker;
import com.landicorp.android.eptapi.dock.DockPort;
import com.landicorp.android.eptapi.dock.WifiDocker;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief RS232通讯类，支持通过蓝牙/WIFI转RS232进行通讯。对连接的RS232设备进行各种操作
 */
public class UartDevice {
	/** 设备名称常量：USB CDC-ACM设备 */
	public static final String DEVICE_NAME = "USB_CDC_ACM";
	/** 返回值：未发生错误 */
	public static final int ERROR_NONE = 0;
	/** RS232端口的波特率 */
	public enum BaudRate {
		/**
		 * value is the code passed to open, not the speed, and the codes do not follow speed
		 * order: BPS_38400 is 10 while BPS_57600 is 8.
		 */
		BPS_1200(1), BPS_2400(2), BPS_4800(3),
		BPS_9600(4), BPS_19200(7), BPS_57600(8), BPS_115200(9),BPS_38400(10);
		private int value;
		private BaudRate(int value) {this.value = value;}
	}
	/** RS232端口的奇偶检验 */
	public enum Parity {
		/**
		 * The character is widened to int when it is passed to open, so NONE reaches the channel
		 * as 78.
		 */
		EVEN('E'), ODD('O'), NONE('N');
		private char value;
		private Parity(char value) {this.value = value;}		
	}
	/** RS232端口的数据位数 */
	public enum DataBit {
		DBS_7(7), DBS_8(8);
		private int value;
		private DataBit(int value) {this.value = value;}
	}
	/** RS232通道：有线串口，或经蓝牙/WIFI底座的串口 */
	public enum Channel {
		WIRED, BT, WIFI
	}
	private UartDevice(String packageName, String deviceName) {
		this.packageName = packageName;
		this.deviceName = TextUtils.isEmpty(deviceName) ? DEVICE_NAME : deviceName;
		// A new instance is always wired; init must be called to use a dock.
		init(Channel.WIRED);
	}
	private static final Map<String, UartDevice> INSTANCES = new HashMap<String, UartDevice>();
	/**
	 * @brief 获取操作指定uart设备实例对象的方法
	 * @param deviceName IO设备的名称
	 * @return 操作该指定IO设备实例对象
	 */	
	public static UartDevice getInstance(String deviceName) {
		String packageName = MasterController.getInstance().getDefaultAppName();
		return UartDevice.getInstance(packageName, deviceName);
	}
	
	/**
	 * @brief 获取操作指定uart设备实例对象的方法
	 */	
	public static UartDevice getInstance(String packageName, String deviceName) {
		Precondition.checkNotEmpty(packageName);
		Precondition.checkNotEmpty(deviceName);
		// HashMap is not thread safe, so the check and the insert share one lock on the map.
		synchronized(INSTANCES) {
			UartDevice obj;
			String key = DeviceKeys.createKey(packageName, deviceName);
			if (INSTANCES.containsKey(key))
				obj = INSTANCES.get(key);
			else {
				obj = new UartDevice(packageName, deviceName);
				INSTANCES.put(key, obj);
			}
			return obj;
		}
	}
	
	private interface IOChannel {
		public int open(int bps, int par, int dbs);
		public int close();
		public int read(byte[] buffer, int timeout);
		public int read(byte[] buf, int offset, int len, int timeout);
		public int write(byte[] buffer, int timeout);
		public boolean isRxEmpty();
		public boolean clearRxBuffer();
	}
	
	private static class WirelessChannel implements IOChannel {
		
		private DockPort dockPort;
		static WirelessChannel newChannel(Channel type, String packageName, String deviceName) {
			DockPort dockPort;
			// Any type other than WIFI selects the Bluetooth dock; init only calls this with BT or
			// WIFI.
			if(type == Channel.WIFI) {
				dockPort = WifiDocker.getInstance(packageName).getDockPort(deviceName);
			}else {
				dockPort = BTDocker.getInstance(packageName).getDockPort(deviceName);
			}
			return new WirelessChannel(dockPort);
			
		}
		private WirelessChannel(DockPort dockPort) {
			this.dockPort = dockPort;
		}
		@Override
		public int open(int bps, int par, int dbs) {
			return dockPort.open(bps, par, dbs);
		}

		@Override
		public int close() {
			return dockPort.close();
		}

		@Override
		public int read(byte[] buffer, int timeout) {
			// Asks the dock for buffer.length bytes and copies them to the start of buffer,
			// returning the number copied; a successful read with no data returns 0, and a null
			// buffer or dock error returns -1.
			if(buffer != null) {
				int require = buffer.length;
				BytesBuffer out = new BytesBuffer();
				int code = dockPort.read(require, out, timeout);
				if(code == DockPort.ERROR_NONE){
					if(out.getData() == null) {
						return 0;
					}else {
						// For example, an 8-byte buffer and 5 returned bytes copy 5 and return 5.
						int len = Math.min(out.getData().length, buffer.length);
						System.arraycopy(out.getData(), 0, buffer, 0, len);
						return len;
					}
				}
			}	
			return -1;
		}
		@Override
		public int read(byte[] buf, int offset, int len, int timeout) {
			if(buf != null) {
				BytesBuffer out = new BytesBuffer();
				int code = dockPort.read(len, out, timeout);
				if(code == DockPort.ERROR_NONE){
					if(out.getData() == null) {
						return 0;
					}else {
						int shortestLen = Math.min(out.getData().length, len);
						// offset plus the copied length is not checked here; System.arraycopy
						// throws if it runs past the end of buf.
						System.arraycopy(out.getData(), 0, buf, offset, shortestLen);
						return shortestLen;
					}
				}
			}	
			return -1;
		}
		
		@Override
		public int write(byte[] buffer, int timeout) {
			int code =  dockPort.write(buffer, timeout);
			if(code == DockPort.ERROR_NONE){
				// The dock reports only a status, so success counts the whole buffer as written.
				return buffer.length;
			}else {
				return -1;
			}
		}

		@Override
		public boolean isRxEmpty() {
			return dockPort.isBufferEmpty();
		}

		@Override
		public boolean clearRxBuffer() {
			return dockPort.clearBuffer() == DockPort.ERROR_NONE;
		}
		
	}
	
	private static class WiredChannel implements IOChannel {
		private SerialPort serialPort;
		static WiredChannel newChannel(String deviceName) {
			return new WiredChannel(deviceName);
		}
		private WiredChannel(String deviceName) {
			serialPort = new SerialPort(deviceName);
		}
		@Override
		public int open(int bps, int par, int dbs) {
			// The port is configured only after it opens; the first non-zero code is returned.
			int ret = serialPort.open();
			if(ret == ERROR_NONE) {
				ret = serialPort.init(bps, par, dbs);
			}
			return ret;
		}
		@Override
		public int close() {
			return serialPort.close();
		}
		@Override
		public int read(byte[] buffer, int timeout) {
			return serialPort.read(buffer, timeout);
		}
		@Override
		public int read(byte[] buf, int offset, int len, int timeout) {
			return serialPort.read(buf, offset, len, timeout);
		}
		@Override
		public int write(byte[] buffer, int timeout) {
			return serialPort.write(buffer, timeout);
		}
		@Override
		public boolean isRxEmpty() {
			return serialPort.isBufferEmpty(true);
		}
		@Override
		public boolean clearRxBuffer() {
			return serialPort.clearInputBuffer() == ERROR_NONE;
		}
		
	}
	private IOChannel ioChannel;

	private String deviceName;
	private String packageName;
	/**
	 * BT and WIFI get a dock-backed channel, and WIRED falls to the default branch and gets a
	 * SerialPort on the same device name.
	 */
	public void init(Channel channel) {
		Precondition.checkNotNull(channel);
		switch (channel) {
		case BT:
		case WIFI:
			ioChannel = WirelessChannel.newChannel(channel, packageName, deviceName);
			break;
		default:
			ioChannel = WiredChannel.newChannel(deviceName);
			break;
		}
	}
	
	/**
	 * @brief 打开RS232通道
	 * @param bps 指定波特率
	 * @param par 指定奇偶检验
	 * @param dbs 指定数据位数
	 * @return 是否成功：当成功时数值为0
	 */
	public int open(BaudRate bps, Parity par, DataBit dbs){
		Precondition.checkNotNull(bps);
		Precondition.checkNotNull(par);
		Precondition.checkNotNull(dbs);
		// The enum codes are passed as they are, so BPS_9600, NONE and DBS_8 arrive as 4, 78 and
		// 8.
		return ioChannel.open(bps.value, par.value, dbs.value);
	}
	
	/**
	 * @brief 关闭RS232通道
	 * @return 是否成功关闭：当成功时数值为0
	 */
	public int close() {
		return ioChannel.close();
	}
	
	/**
	 * @brief 读取RS232通道数据
	 * @param buffer 读取返回的数据
	 * @param timeout 超时时间
	 * @return 读到的数据个数
	 */
	public int read(byte[] buffer, int timeout){
		Precondition.checkNotNull(buffer);
		Precondition.checkArgument(timeout >= 0);
		return ioChannel.read(buffer, timeout);
	}
	
	/**
	 * @brief 读取RS232通道数据
	 * @param buf 读取返回的数据
	 * @param offset 偏移量
	 * @param len 长度
	 * @param timeout 超时时间
	 * @return 读到的数据个数
	 */
	public int read(byte[] buf, int offset, int len, int timeout) {
		Precondition.checkNotNull(buf);
		// Only non-negative offset and length are checked here, not whether they fit inside buf.
		Precondition.checkArgument(offset >= 0 && len >= 0);
		Precondition.checkArgument(timeout >= 0);
		return ioChannel.read(buf, offset, len, timeout);
	}
	
	/**
	 * @brief 写入数据
	 * @param buffer 写入的数据
	 * @param timeout 超时时间
	 * @return 写入的数据个数
	 */
	public int write(byte[] buffer, int timeout){
		Precondition.checkNotNull(buffer);
		Precondition.checkArgument(timeout >= 0);
		return ioChannel.write(buffer, timeout);
	}
	
	/**
	 * @brief 判断接收数据缓冲区是否为空
	 * @return 返回RS232端口接收数据缓冲区状态: true-空; false-不为空
	 */
	public boolean isRxEmpty() {
		return ioChannel.isRxEmpty();
	}
	
	/**
	 * @brief 清除RS232硬件接收缓冲区
	 * @return TRUE 成功
	 *         FALSE 失败
	 */
	public boolean clearRxBuffer() {
		return ioChannel.clearRxBuffer();
	}
}

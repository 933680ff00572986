/*
 * Gives Java access to a dock through a native library loaded when the class initializes, with
 * dockerName naming the dock in each static query. The status, version and supported-device
 * queries return an error code at once; the version and device queries copy into the caller's
 * StringBuffer or list only on ERROR_NONE. Firmware update, applying config, reading config and
 * file-based config take a listener. Its onEvent receives the result code, plus raw bytes when
 * reading config, and BaseListener either posts onSuccess or onError to the main thread or runs it
 * inline. Config keys travel as the string values of the Config enum, and Query joins several of
 * them with '|'. getDockEthernet hands out one DockEthernet per package, dock and port from a
 * static map shared by all instances.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 底座基类API
 */
public abstract class Docker {

    // ====================error code===================================
    public static final int ERROR_NONE                       = 0  ;    //成功
    /** 失败 */
    public static final int ERROR_FAIL                       = 1  ;    //失败
    /** 版本号错误 */
    public static final int ERROR_UNSUPPORTED_VERSION        = 37 ;    //版本号错误
    /** 应用功能限制 */
    public static final int ERROR_FUNCTION_LIMITED           = 38 ;    //应用功能限制

    /** 设备已被使用 */
    public static final int ERROR_DEVICE_USED                =0x89;
    /** 无效参数 */
    public static final int ERROR_PARAM                      =0x8B;
    /** 超时 */
    public static final int ERROR_TIMEOUT                    =0x8A;
    /** 设备被禁用 */
    public static final int ERROR_DEVICE_DISABLE             =0x8D;
    /** 服务端未启动*/
    public static final int ERROR_SERVER_NOT_EXIST           =0xA5;
    /** 通讯错误*/
    public static final int ERROR_COMM_ERROR                 =0xA6;
    /**状态错误*/
    public static final int ERROR_STATUS_ERROR               =0xA7;
    /** 配对成功，但内部网络连接失败*/
    public static final int ERROR_PAIR_SUCC_CONNECT_FAIL     =0xA8;
    /** 获取可更新版本失败*/
    public static final int ERROR_GET_AVAILABLE_VERSION_FAIL =0xA9;
    /** 设置配置成功，但内部网络连接失败*/
    public static final int ERROR_APPLY_CONFIG_SUCC_CONNECT_FAIL =0xAA;

    // ====================device===================================
    public static final String DEVICE_ETH        = "ETH";
    public static final String DEVICE_RS232      = "RS232";

    public final static String DEVICE_USBDEVICE    = "USBDEVICE";
    public final static String DEVICE_USBHOST1     = "USBHOST1";
    public final static String DEVICE_USBHOST2    = "USBHOST2";

    public final static  String BASEUSBD = "BASEUSBD";
    public final static String BASEUSBCOM2= "BASEUSBCOM2";
    public final static String BASECOM0= "BASECOM0";
    public final static String BASEUSBCOM1= "BASEUSBCOM1";


    public static final String ETH = "ETH";

    static {
        // Every native method below depends on this library, so if it cannot be loaded, class
        // initialization fails before any call is made.
        System.loadLibrary("eptand_jni");
    }

    /**
     * Starting value of devHandle, meaning no handle has been assigned yet.
     */
    private static final int INVALID_HANDLE    = -1;
    private static final Logger logger = Logger.getLogger(Docker.class);

    /**
     * dockerName is the dock selector passed to the static native queries; together with
     * packageName it also forms the prefix of each ETHERNETS key.
     */
    protected String dockerName;
    protected String packageName;
    protected int devHandle   = INVALID_HANDLE;

    /**
     * Package-private, so only classes in this package can call it as a superclass constructor.
     */
    Docker(String packageName, String dockerName){
        this.packageName = packageName;
        this.dockerName  = dockerName;
    }

    /**
     * Static, so it is shared by every Docker instance: two dockers with the same package and dock
     * name get the same DockEthernet for a given port.
     */
    private static final Map<String,DockEthernet> ETHERNETS = new ConcurrentHashMap<String, DockEthernet>();

    /**
     * One DockEthernet per package, docker and port name, cached as the docks cache their ports.
     */
    public DockEthernet getDockEthernet(final String portName){
        Precondition.checkNotEmpty(portName);
        // Holding the lock around the get and the put makes the lookup and the insert one step, so
        // two threads asking for the same key at once end up with a single instance.
        synchronized (ETHERNETS){
            final String key = DeviceKeys.createKey(packageName, dockerName, portName);
            DockEthernet result = ETHERNETS.get(key);
            if(result == null){
                result = new DockEthernet(packageName, dockerName, portName);
                ETHERNETS.put(key, result);
            }
            return result;
        }
    }


    /**
     * The returned value is the error code, and the status itself is written into the caller's
     * IntegerBuffer, so check the code before reading the buffer.
     */
    public int getDockStatus(IntegerBuffer status) {
        Precondition.checkNotNull(status);
        return nativeDockerGetStatus(dockerName, status);
    }

    public int getVersion(Docker.VersionType versionType, Docker.ModuleType moduleType, StringBuffer version) {
        Precondition.checkNotNull(versionType);
        Precondition.checkNotNull(moduleType);
        Precondition.checkNotNull(version);
        BytesBuffer retVersion = new BytesBuffer();
        // Both selectors go to native code as ints; for example, CTRL with VERSION_INFO passes 1
        // and 3. On success the buffer is cleared and then filled with the decoded, trimmed text,
        // so it ends up holding only the new version. On failure it keeps its old content.
        int ret = nativeDockerGetVersion(dockerName, versionType.typeValue(), moduleType.typeValue(), retVersion);
        if(ret == ERROR_NONE) {
            version.setLength(0);
            version.append(BytesUtil.fromBytes(retVersion.getData()).trim());
        }
        return ret;
    }

    /**
     * does the hardware support device, see Docker.DEVICE_xxxx
     * @return error code
     */
    public int getHardwareSupportDevices(List<String> supportDevices) {
        Precondition.checkNotNull(supportDevices);
        BytesBuffer devices = new BytesBuffer();

        // On success the names are appended, not replacing what the list holds, so pass an empty
        // list to get only this dock's devices.
        int ret = nativeDockerGetHardwareSupportDevices(dockerName, devices);
        if(ret == ERROR_NONE){
            parseDevices(devices, supportDevices);
        }
        return ret;
    }

    private static void parseDevices(BytesBuffer devices, List<String> supportDevices) {
        // trim() strips leading and trailing characters up to and including space, so "ETH#RS232 "
        // splits into ["ETH", "RS232"]. Empty text still yields one element, the empty string,
        // because "".split("#") returns [""]. Trailing empty fields are dropped, so "ETH#" gives
        // ["ETH"].
        String[] deviceList = BytesUtil.fromBytes(devices.getData()).trim().split("#");
        for(String device : deviceList) {
            if(supportDevices != null) {
                supportDevices.add(device);
            }
        }
    }


    /**
     * The return value is the immediate code from the native call. The update's outcome reaches
     * the listener separately, through its onEvent.
     */
    public int updateDock(Docker.OnUpdateDockListener listener) {
        Precondition.checkNotNull(listener);
        return nativeDockerUpdateDock(listener);
    }


    /**
     * Only the key's wire string is sent, not the enum name; for example, Config.WAN_IP is sent as
     * "wanIp". The value is passed through without any check.
     */
    public int setConfig(Docker.Config key, String value) {
        Precondition.checkNotNull(key);
        return nativeDockerSetConfig(key.value, value);
    }

    /**
     * Takes only a listener, so it carries no configuration data of its own; the result arrives
     * through the listener's onEvent.
     */
    public int applyConfig(Docker.OnApplyConfigListener listener) {
        Precondition.checkNotNull(listener);
        return nativeDockerApplyConfig(listener);
    }

    public int getConfig(Docker.Query query, Docker.OnGetConfigListener listener) {
        Precondition.checkNotNull(query);
        Precondition.checkNotNull(listener);
        // The Query becomes one string before crossing to native code; for example,
        // Query.of(Config.LAN_IP, Config.LAN_DHCP) becomes "lanIp|dhcp".
        return nativeDockerGetConfig(query.toString(), listener);
    }

    /**
     * Its typeValue is the first int selector passed to nativeDockerGetVersion: 1 for CTRL and 2
     * for BOOT.
     */
    public enum VersionType{
        /**
         * 控制板
         */
        CTRL(1),

        /**
         * 引导程序
         */
        BOOT(2);

        private final int typeValue;

        VersionType(int value){
            this.typeValue = value;
        }

        public int typeValue(){
            return typeValue;
        }

    }

    /**
     * Its typeValue, from 1 for ALL up to 8 for POS_CONFIG_VERSION, is the second int selector
     * passed to nativeDockerGetVersion.
     */
    public enum ModuleType{
        /**
         * 全部信息
         */
        ALL(1),

        /**
         * 设备类型
         */
        DEVICE_TYPE(2),

        /**
         * 版本号
         */
        VERSION_INFO(3),

        /**
         * 时间信息
         */
        TIME(4),

        /**
         * 硬件配置信息
         */
        HARDWARE_CONFIG(5),

        /**
         * pos连接dock时的版本
         */
        POS_VERSION_INFO(6),

        /**
         * 内部dock返回的版本
         */
        DOCK_VERSION_INFO(7),

        /**
         * 内部dock返回pos配置的版本
         */
        POS_CONFIG_VERSION(8);

        private final int typeValue;

        ModuleType(int value){
            this.typeValue = value;
        }

        public int typeValue(){
            return typeValue;
        }
    }

    private static native int nativeDockerGetStatus(String dockerName, IntegerBuffer status);
    private static native int nativeDockerGetVersion(String dockerName, int verType, int type, BytesBuffer version);
    private static native int nativeDockerGetHardwareSupportDevices(String dockerName, BytesBuffer devices);
    /**
     * Unlike the three static queries above, this is an instance method and receives no dock name,
     * only the listener.
     */
    private native int nativeDockerUpdateDock(Docker.OnUpdateDockListener listener);

    private static final int DOCKER_GET_ALL_DOCKER_INFOS  = 1;
    private static final int DOCKER_GET_DOCKER_STATUS     = 2;


    // =====================vsp==================================
    private static final int DOCKER_VSP_OFFSET          = 0x100;
    /**
     * Package-visible action codes, each formed as the group base plus an index; for example,
     * DOCKER_VSP_READ is 0x100 + 3 = 0x103.
     */
    static final int DOCKER_VSP_OPEN            = (DOCKER_VSP_OFFSET + 0);
    static final int DOCKER_VSP_CLOSE           = (DOCKER_VSP_OFFSET + 1);
    static final int DOCKER_VSP_WRITE           = (DOCKER_VSP_OFFSET + 2);
    static final int DOCKER_VSP_READ            = (DOCKER_VSP_OFFSET + 3);
    static final int DOCKER_VSP_IS_BUFFER_EMPTY = (DOCKER_VSP_OFFSET + 4);
    static final int DOCKER_VSP_CLEAR_BUFFER    = (DOCKER_VSP_OFFSET + 5);
    static final int DOCKER_VSP_UPDATE_CONFIG   = (DOCKER_VSP_OFFSET + 6);

    // =====================eth==================================
    private static final int DOCKER_ETH_OFFSET = 0x200;
    /**
     * The Ethernet group starts at base 0x200 and skips indexes 2 and 3, so SET_NETWORK_INFO is
     * 0x204 and APPLY_CONFIG is 0x208.
     */
    static final int DOCKER_ETH_OPEN                = (DOCKER_ETH_OFFSET + 0);
    static final int DOCKER_ETH_CLOSE               = (DOCKER_ETH_OFFSET + 1);
    static final int DOCKER_ETH_SET_NETWORK_INFO    = (DOCKER_ETH_OFFSET + 4);
    static final int DOCKER_ETH_GET_NETWORK_INFO    = (DOCKER_ETH_OFFSET + 5);
    static final int DOCKER_ETH_GET_CONFIG          = (DOCKER_ETH_OFFSET + 6);
    static final int DOCKER_ETH_SET_CONFIG          = (DOCKER_ETH_OFFSET + 7);
    static final int DOCKER_ETH_APPLY_CONFIG        = (DOCKER_ETH_OFFSET + 8);


    static final String DOCKER_WIFI      = "WIFI";//WIFI连接类型常量
    static final String DOCKER_BT        = "BT";//蓝牙连接类型常量




    /**
     * Holds an ordered list of key strings that toString joins for getConfig. Duplicates are kept,
     * so joining the same Config twice sends its key twice.
     */
    public static class Query{
        /**
         * 64 is only the starting capacity; the list grows past it if more keys are added.
         */
        private final List<String> items = new ArrayList<>(64);

        public Query(){

        }

        /**
         * Used by of() and all(). The public no-argument constructor instead starts empty, ready
         * for join() calls.
         */
        private Query(Config ...configs){
            for(Config config : configs){
                items.add(config.value);
            }

        }

        public static Query of(Config... configs){
            return new Query(configs);
        }

        public static Query all(){
            // Takes every Config constant in declaration order, so the joined string begins
            // "accessIP|accessMAC|dmzEnabled".
            return new Query(Config.values());
        }

        /**
         * Changes this Query in place and returns it, so calls can chain: new
         * Query().join(Config.WAN_IP).join(Config.WAN_MODE) gives "wanIp|wanMode".
         */
        public Query join(Config config){
            items.add(config.value);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for(String item : items){
                sb.append(item).append('|');
            }
            // Drops the separator added after the last item, turning "a|b|" into "a|b". With no
            // items the builder is empty, and the result is "".
            if(sb.length() > 0){
               sb.deleteCharAt(sb.length()-1);
            }
            return sb.toString();
        }
    }



    //for docker Config
    public enum Config{
        /**
         * Each constant carries the key string the dock uses, which can differ from the Java name;
         * SSID_2G sends "2G_SSID". Use getValue(), not name(), for the key.
         */
        ACCESS_IP("accessIP"),//接入端地址用户名
        ACCESS_MAC("accessMAC"),//接入端mac地址
        DMZ_ENABLED("dmzEnabled"),//dmz ip 1-开启 0-关闭
        DMZ_HOST("dmzHost"),//dmz主机ip
        DHCP_RSV("dhcpRsv"),//dhcp保留分配 1-开启 0-关闭
        DHCP_RSV_NUM("dhcpRsvNum"),//dhcp保留IP数量
        DHCP_RSV_IP1("dhcpRsvIP1"),//dhcp保留分配的ip信息
        DHCP_RSV_MAC1("dhcpRsvMAC1"),//dhcp保留分配的mac信息
        DHCP_RSV_NAME1("dhcpRsvName1"),//dhcp保留分配主机名
        DHCP_RSV_IP2("dhcpRsvIP2"),
        DHCP_RSV_MAC2("dhcpRsvMAC2"),
        DHCP_RSV_NAME2("dhcpRsvName2"),
        DHCP_RSV_IP3("dhcpRsvIP3"),
        DHCP_RSV_MAC3("dhcpRsvMAC3"),
        DHCP_RSV_NAME3("dhcpRsvName3"),
        DHCP_RSV_IP4("dhcpRsvIP4"),
        DHCP_RSV_MAC4("dhcpRsvMAC4"),
        DHCP_RSV_NAME4("dhcpRsvName4"),
        DHCP_RSV_IP5("dhcpRsvIP5"),
        DHCP_RSV_MAC5("dhcpRsvMAC5"),
        DHCP_RSV_NAME5("dhcpRsvName5"),
        WAN_MODE("wanMode"),//广域网连接方式0-静态 1-DHCP 2-PPPoE
        WAN_IP("wanIp"),//广域网ip
        WAN_NET_MASK("wanNetmask"),//广域网掩码
        WAN_GATE_WAY("wanGateway"),//广域网网关
        WAN_DNS1("dns1"),
        WAN_DNS2("dns2"),
        WAN_DNS3("dns3"),
        WAN_PPP_USER_NAME("pppUserName"),//pppoe用户名
        WAN_PPP_PASSWORD("pppPassword"),//pppoe用户密码
        LAN_IP("lanIp"),//局域网ip
        LAN_NET_MASK("lanNetmask"),//（LAN）局域网掩码
        LAN_DHCP("dhcp"), //是否开启DHCP服务 1开启 0关闭
        LAN_DHCP_START("dhcpStart"),//开启DHCP服务起始ip
        LAN_DHCP_END("dhcpEnd"),//开启DHCP服务结束ip
        LAN_DHCP_LEASE("dhcpLease"),//DHCP租约
        OP_MODE("opMode"), //无线模式 0-改中继模式 1-AP模式
        OP_REPEATRE_SSID("repeaterSSID"),//中继模式的SSID名称
        OP_REPEATER_PSK("repeaterPsk"),//中继模式的加密密码
        WLAN_2G_ENCRYPT("2G_ENCRYPT"), //2.4g wifi认证加密方式 0-不加密 1-WEP 2-WPA/WPA2-PSK
        WLAN_2G_PSK("2G_PSK"),//2.4g wifi的认证密码
        WLAN_2G_RSIP("2G_RSIP"),//2.4g wifi远程登录ip
        WLAN_2G_RSPASS("2G_RSPASS"),//2.4g wifi远程登录密码
        WLAN_2G_RSPORT("2G_RSPORT"),//2.4g wifi远程接入端口
        WLAN_5G_ENCRYPT("5G_ENCRYPT"), //5g wifi认证加密方式
        WLAN_5G_PSK("5G_PSK"),//5g wifi的认证密码
        WLAN_5G_RSIP("5G_RSIP"),//5g wifi远程接入ip
        WLAN_5G_RSPASS("5G_RSPASS"),//5g wifi远程接入密码
        WLAN_5G_RSPORT("5G_RSPORT"),//5g wifi远程接入端口
        ACCESS_SN("accessSN"),//接入端Sn
        WEB_LANG("webLang"),//web语言 双语切换
        REG_CODE("REG_CODE"),//注册码()
        SSID_2G("2G_SSID"), //2.4g wifi的名称
        CHANNEL_2G("2G_CHANNEL"), //2.4g wifi通道
        BANDWIDTH_2G("2G_BANDWIDTH"), //2.4g wifi的带宽 0-自动 1-20MHz 2-40MHz
        HIDDEN_SSID_2G("2G_HIDDEN_SSID"), //2.4g wifi是否隐藏SSID信号
        RFPOWER_2G("2G_RFPOWER"), //2.4g wifi射频功率 0-25% 1-50% 2-75% 3-100%
        SSID_5G("5G_SSID"),//5g wifi的名称
        CHANNEL_5G("5G_CHANNEL"), //5g wifi通道
        BANDWIDTH_5G("5G_BANDWIDTH"), //5g wifi的带宽 0自动 1-20MHz 2-40MHz 3-80MHz 4-160MHz
        HIDDEN_SSID_5G("5G_HIDDEN_SSID"), //5g wifi是否隐藏SSID信号
        RFPOWER_5G("5G_RFPOWER"), //5g wifi射频功率 0-25% 1-50% 2-75% 3-100%
        ACTION("action"),//操作 0-scan 1-reboot 3-reset
        STATIC_DHCP_LIST_NUM("staticDhcpListNum"),//静态DHCP列表中的数量
        STATIC_DHCP_LIST_IP0("staticDhcpListIP0"),//静态DHCP列表IP信息
        STATIC_DHCP_LIST_MAC0("staticDhcpListMAC0"),//静态DHCP列表MAC信息
        STATIC_DHCP_LIST_NAME0("staticDhcpListName0"),//静态DHCP列表主机名信息
        REG_DOMAIN("REG_DOMAIN"),//国家码
        WLAN_CLIENTS_NUM("wlanClientsNum"), //连接到该AP的wifi客户端个数
        WLAN_CLIENTS_MAC0("wlanClientsMAC0"), //连接到该AP的wifi客户端mac地址
        WLAN_CLIENTS_BAND0("wlanClientsBand0"),// 连接到A该AP的wifi客户端 所在的频段
        WLAN_CLIENTS_MODE0("wlanClientsMode0"), //连接到A该AP的wifi客户端协议
        WLAN_CLIENTS_RSSI0("wlanClientsRssi0"), //连接到A该AP的wifi客户端信号强度
        WLAN_CLIENTS_TX0("wlanClientsTx0"),   // 连接到A该AP的wifi客户端发送包
        WLAN_CLIENTS_RX0("wlanClientsRx0"), //连接到A该AP的wifi客户端接收包
        WLAN_CLIENTS_EXPIRE0("wlanClientsExpire0"),  //连接到MAC0A该AP的wifi客户端信号强度等级
        WLAN_CLIENTS_LINK_TIME0("wlanClientsLinkTime0"),//连接到MAC0A该AP的wifi客户端链接时间
        DHCP_CLIENTS_NUM("dhcpClientsNum"),                             //获取正常状态的DHCP客户端个数
        DHCP_CLIENTS_NAME0("dhcpClientsName0"), //正常状态的DHCP客户端名称
        DHCP_CLIENTS_IP0("dhcpClientsIP0"),              //正常状态的DHCP客户端ip地址信息
        DHCP_CLIENTS_MAC0("dhcpClientsMAC0"), //正常状态的DHCP客户端mac信息
        DHCP_CLIENTS_EXPIRES0("dhcpClientsExpires0"), //正常状态的DHCP客户端租约时间
        VERSION("version"),//系统可以做到的版本信息
        HW_VERSION("hw_version"),//系统可以做到的硬件版本信息
        PRODUCT_NAME("product_name"),//产品名称
        SERIAL_NUM("serial_num");//产品序列号

        private final String value;
        Config(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    /**
     * Adds update-specific codes 0x70 to 0x74. ERROR_COMM_WITH_DOCK has the same value, 0xA6, as
     * Docker.ERROR_COMM_ERROR.
     */
    public abstract static class OnUpdateDockListener extends BaseListener{


        public static final int ERROR_CONNECT_DOCK_WIFI_FAIL = 0x70;
        public static final int ERROR_INVALID_FIRMWARE       = 0x71;
        public static final int ERROR_VERSION_COMPARE        = 0x72;
        public static final int ERROR_PARAM_COMPARE          = 0x73;
        public static final int ERROR_VERSION_PARAM_COMPARE  = 0x74;
        public static final int ERROR_COMM_WITH_DOCK         = 0xA6;


        @SuppressWarnings("unused")
        protected final void onEvent(final int error){
            invokeCallback(new Runnable() {
                @Override
                public void run() {
                    if(error == ERROR_NONE){
                        onSuccess();
                    }else{
                        onError(error);
                    }
                }
            });
        }

        public abstract void onSuccess();
        public abstract void onError(int error);
    }

    /**
     * Its codes repeat the values of Docker's top-level ERROR_COMM_ERROR, ERROR_PARAM and
     * ERROR_APPLY_CONFIG_SUCC_CONNECT_FAIL, so either set can be compared against.
     */
    public abstract static class OnApplyConfigListener extends BaseListener{

        /**
         * 通讯错误
         */
        public static final int ERROR_COMM_ERROR = 0xA6;

        /**
         * 参数错误
         */
        public static final int ERROR_PARAM = 0x8B;

        /**
         * 应用配置成功但是连接dock网络失败
         */
        public static final int ERROR_APPLY_CONFIG_SUCC_CONNECT_FAIL = 0xAA;

        protected final void onEvent(final int error){
            invokeCallback(new Runnable() {
                @Override
                public void run() {
                    if(error == ERROR_NONE){
                        onSuccess();
                    }else{
                        onError(error);
                    }
                }
            });
        }
        public abstract void onSuccess();
        public abstract void onError(int error);
    }

    public abstract static class OnGetConfigListener extends BaseListener{

        public static final int ERROR_COMM_ERROR = 0xA6;
        public static final int ERROR_PARAM      = 0x8B;

        /**
         * Parsing happens on the calling thread before the callback is queued, so the map is
         * already filled when onSuccess sees it. If there is an error or no bytes, the map stays
         * empty and onError is chosen instead.
         */
        protected final void onEvent(final int error, final byte[] bs){
            final Map<String, String> configs = new HashMap<String, String>();
            if((error == ERROR_NONE) && (bs != null)){
                parseConfigs(bs, configs);
            }
            invokeCallback(new Runnable() {
                @Override
                public void run() {
                    if(error == ERROR_NONE){
                        onSuccess(configs);
                    }else{
                        onError(error);
                    }
                }
            });
        }

        /**
         * Reads a four-byte BCD entry count, then, for each entry, a two-byte BCD key length, the
         * key bytes, a two-byte BCD value length and the value bytes. Under BCD, the length bytes
         * 00 12 mean 12, not 18.
         */
        private static void parseConfigs(byte[] bs, Map<String, String> configs) {
            // Fewer than four bytes cannot hold the count, so the map is left empty.
            if ((bs == null) || (configs == null) || (bs.length < 4)) return;
            int dataLen = 0;
            // 配置个数
            int configCount = BytesUtil.bcd2Int(Arrays.copyOfRange(bs, 0, 4));
            dataLen += 4;
            // Stops after configCount entries or once the offset reaches the end of the bytes,
            // whichever comes first. A repeated key overwrites the earlier value in the HashMap.
            for(int index=0; (index<configCount) && (dataLen < bs.length); index++){

                // key
                int keyLen = BytesUtil.bcd2Int(Arrays.copyOfRange(bs, dataLen, dataLen + 2));
                dataLen += 2;
                byte[] key = Arrays.copyOfRange(bs, dataLen, dataLen + keyLen);
                dataLen += keyLen;

                // value
                int valueLen = BytesUtil.bcd2Int(Arrays.copyOfRange(bs, dataLen, dataLen + 2));
                dataLen += 2;
                byte[] value = Arrays.copyOfRange(bs, dataLen, dataLen + valueLen);
                dataLen += valueLen;
                configs.put(BytesUtil.fromBytes(key), BytesUtil.fromBytes(value));
            }
        }

        public abstract void onSuccess(Map<String, String> configs);
        public abstract void onError(int error);
    }

    /**
     * Reports file-specific codes 0xE1 to 0xE5 plus the shared communication code 0xA6 for
     * setConfigsWithFile and getConfigsWithFile.
     */
    public abstract static class OnConfigWithFileListener extends BaseListener{

        /**
         * 重连失败
         */
        public static final int ERROR_RECONNECT_FAIL = 0xE1;
        /**
         *文件没找到
         */
        public static final int ERROR_FILE_NOT_FOUND = 0xE2;
        /**
         * 文件非法
         */
        public static final int ERROR_FILE_ILLEGAL   = 0xE3;

        /**
         * 读取文件错误
         */
        public static final int ERROR_READ_FILE      = 0xE4;

        /**
         * 写文件错误
         */
        public static final int ERROR_WRITE_FILE     = 0xE5;
        /**
         * 通讯错误
         */
        public static final int ERROR_COMM_ERROR     = 0xA6;

        protected final void onEvent(final int error){
            invokeCallback(new Runnable() {
                @Override
                public void run() {
                    if (error == ERROR_NONE) {
                        onSuccess();
                    } else {
                        onError(error);
                    }
                }
            });
        }
        public abstract void onSuccess();
        public abstract void onError(int error);
    }

    /**
     * Base class for the four listener types. The Handler is bound to the main looper when the
     * listener is built, so a listener can be created on any thread and still deliver on the main
     * thread.
     */
    private static class BaseListener {
        public static final int ERROR_NONE = 0;
        private boolean runOnUiThread = true;
        private final Handler uiHandler = new Handler(Looper.getMainLooper());

        @SuppressWarnings("unused")
        protected void setRunOnUiThread(boolean runOnUiThread){
            this.runOnUiThread = runOnUiThread;
        }

        protected void invokeCallback(Runnable callback){
            if(callback != null){
                // Posting queues the callback, so onEvent returns before onSuccess or onError
                // runs. After setRunOnUiThread(false), the callback runs on the thread that called
                // onEvent, before onEvent returns.
                if(runOnUiThread){
                    uiHandler.post(callback);
                }else{
                    callback.run();
                }
            }
        }
    }



    private native int nativeDockerSetConfig(String configType, String configValue);

    private native int nativeDockerApplyConfig(Docker.OnApplyConfigListener listener);

    private native int nativeDockerGetConfig(String query, Docker.OnGetConfigListener listener);

    private native int nativeDockerSetConfigsWithFile(String filePath, Docker.OnConfigWithFileListener listener);

    private native int nativeDockerGetConfigsWithFile(String filePath, Docker.OnConfigWithFileListener listener);


    /**
     * filePath goes to native code unchecked; problems with the file come back through the
     * listener as codes such as ERROR_FILE_NOT_FOUND.
     */
    public int setConfigsWithFile(String filePath, Docker.OnConfigWithFileListener listener) {
        Precondition.checkNotNull(listener);
        return nativeDockerSetConfigsWithFile(filePath, listener);

    }

    public int getConfigsWithFile(String filePath, Docker.OnConfigWithFileListener listener) {
        Precondition.checkNotNull(listener);
        return nativeDockerGetConfigsWithFile(filePath, listener);

    }


    // ====================================================
    // native funs
    // ====================================================
    protected native int nativeDockerOpen(String PackageName);
    /**
     * Protected instance methods that only subclasses can call. nativeDockerOpen is passed a
     * package name, while close takes no arguments.
     */
    protected native int nativeDockerClose();
}

/*
 * Controls a dock's Ethernet interface through JNI calls. open and close track an isOpen flag, and
 * every settings call checks it first: when closed it gives ERROR_FAIL, otherwise it forwards to a
 * native method. Results of the listener-based calls arrive through each listener's onEvent, which
 * decodes any payload on the calling thread and posts onSuccess or onError to the main looper.
 * Query builds the '|'-joined string that getConfig sends, and the CONFIG_ constants name the keys
 * it can ask for.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DockEthernet {
    final static Logger logger = Logger.getLogger(DockEthernet.class);

    static {
        // Loaded when the class initializes, which must succeed before any native method here can
        // be called.
        System.loadLibrary("eptand_jni");
    }

    private String packageName;
    private String dockerName;
    private String portName;
    private int devHandle;
    private boolean isOpen;

    DockEthernet(final String packageName, final String dockerName, final String portName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    /**
     * Idempotent: an open device returns ERROR_NONE without calling native code again.
     */
    public synchronized int open() {
        if (isOpen) {
            return ERROR_NONE;
        } else {
            int result = nativeEthOpen(dockerName, portName);
            isOpen = result == ERROR_NONE;
            return result;
        }
    }

    public synchronized int close() {
        if (!isOpen) {
            return ERROR_NONE;
        } else {
            int result = nativeEthClose();
            // A failed native close leaves isOpen true, so a later close tries again.
            isOpen = result != ERROR_NONE;
            return result;
        }
    }

    public synchronized void setEthernetInfo(final EthernetInfo info
            , final SetEthernetInfoListener listener) {
        Precondition.checkNotNull(info);
        Precondition.checkNotNull(listener);
        // When closed, onError runs at once on the caller's thread rather than being posted to the
        // main looper like native results.
        if (!isOpen) {
            listener.onError(ERROR_FAIL);
        } else {
            // The native return value is not passed on; the outcome reaches the caller only
            // through the listener.
            nativeEthSetNetworkInfo(info.toBinary(), listener);
        }
    }

    public synchronized void getEthernetInfo(final GetEthernetInfoListener listener) {
        Precondition.checkNotNull(listener);
        if (!isOpen) {
            listener.onError(ERROR_FAIL);
        } else {
            nativeEthGetNetworkInfo(listener);
        }
    }

    public synchronized int setConfig(String key, String value) {
        Precondition.checkNotNull(key);
        Precondition.checkNotNull(value);
        if (!isOpen) {
            return ERROR_FAIL;
        }
        return nativeEthSetConfig(key, value);

    }

    public synchronized int getConfig(Query query, final GetEthernetConfigListener listener) {
        Precondition.checkNotNull(query);
        Precondition.checkNotNull(listener);
        // Unlike getEthernetInfo, a closed device returns ERROR_FAIL and the listener is never
        // called.
        if (!isOpen) {
            return ERROR_FAIL;
        }
        // For example, Query.create(CONFIG_WAN0_IP).join(CONFIG_WAN0_MAC) is sent as
        // "WAN0_IP|WAN0_MAC".
        return nativeEthGetConfig(query.toString(), listener);
    }

    /**
     * Like getConfig, returns ERROR_FAIL without calling the listener when closed.
     */
    public synchronized int applyConfig(ApplyEthernetConfigListener listener) {
        Precondition.checkNotNull(listener);
        if (!isOpen) {
            return ERROR_FAIL;
        }
        return nativeEthApplyConfig(listener);
    }

    private native int nativeEthOpen(final String dockerName, final String portName);

    private native int nativeEthClose();

    private native int nativeEthSetNetworkInfo(final byte[] binaryInfo
            , SetEthernetInfoListener listener);

    private native int nativeEthGetNetworkInfo(GetEthernetInfoListener listener);

    private native int nativeEthSetConfig(String key, String value);

    private native int nativeEthGetConfig(String query, GetEthernetConfigListener listener);

    private native int nativeEthApplyConfig(ApplyEthernetConfigListener listener);


    //错误码
    public static final int ERROR_NONE = 0x00;
    /**
     * Codes come from the native calls and reach callers as return values or onError arguments;
     * ERROR_FAIL is also produced here when the device is not open.
     */
    public static final int ERROR_FAIL = 0x01;

    public static final int ERROR_DRIVER_UNSUPPORTED = 0xFE;
    public static final int ERROR_DEVICE_USED = 0x89;
    public static final int ERROR_DEVICE_DISABLE = 0x8D;
    public static final int ERROR_TIMEOUT = 0x8A;
    public static final int ERROR_PARAM = 0x8B;
    public static final int ERROR_COMM = 0xC1;
    public static final int ERROR_SERVER_NOT_EXIST = 0xA5;
    public static final int ERROR_STATUS_ERROR = 0xA7;
    public static final int ERROR_UNSUPPORTED_FUNC = 0x25;
    public static final int ERROR_MC_UNSUPPORTED = 0xFFFF;
    public static final int ERROR_RECONNECT_TIMEOUT = 0xC2;

    public abstract static class GetEthernetInfoListener {
        /**
         * Bound to the main looper, so a listener built on any thread still delivers onSuccess and
         * onError on the main thread.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper());

        protected final void onEvent(final int errorCode, final byte[] datas) {
            // Always created, so a success with a null payload hands onSuccess a freshly
            // constructed EthernetInfo.
            final EthernetInfo info = new EthernetInfo();
            if (errorCode == ERROR_NONE && datas != null) {
                info.fromBinary(datas);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorCode == ERROR_NONE) {
                        onSuccess(info);
                    } else {
                        onError(errorCode);
                    }
                }
            });
        }

        public abstract void onSuccess(final EthernetInfo info);

        public abstract void onError(int errorCode);
    }

    public abstract static class SetEthernetInfoListener {
        private Handler uiHandler = new Handler(Looper.getMainLooper());

        protected final void onEvent(final int errorCode) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorCode == ERROR_NONE) {
                        onSuccess();
                    } else {
                        onError(errorCode);
                    }
                }
            });
        }

        public abstract void onSuccess();

        public abstract void onError(int errorCode);
    }

    public abstract static class GetEthernetConfigListener {
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        protected final void onEvent(final int errorCode,final byte[] datas){
            // An error or a null payload still yields an empty map, which onSuccess receives when
            // the code is ERROR_NONE.
            final Map<String,String> configs = new HashMap<>();
            if(errorCode==ERROR_NONE && datas!=null){
                parseConfigs(datas,configs);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorCode == ERROR_NONE) {
                        onSuccess(configs);
                    } else {
                        onError(errorCode);
                    }
                }
            });
        }

        /**
         * Payload layout: a 4-byte item count, then for each item a 2-byte key length, the key
         * bytes, a 2-byte value length and the value bytes. Each count and length is decoded with
         * BytesUtil.bcd2Int. Input shorter than 4 bytes leaves the map unchanged.
         */
        private static void parseConfigs(final byte[] source,Map<String,String> configs){
            if(source!=null && configs!=null && source.length>=4){
                int index=0;
                // Java evaluates index before index+=4, so the call copies bytes 0 to 3 and leaves
                // index at 4; each later field is read and skipped the same way.
                final int itemCount = BytesUtil.bcd2Int(Arrays.copyOfRange(source,index,index+=4));
                // Stops after itemCount items or when index reaches the end, whichever comes
                // first.
                for(int i=0;i<itemCount && index<source.length;i++){
                    //解析key
                    final int keyLen = BytesUtil.bcd2Int(Arrays.copyOfRange(source,index,index+=2));
                    final byte[] key = Arrays.copyOfRange(source,index,index+=keyLen);
                    //解析value
                    final int valLen = BytesUtil.bcd2Int(Arrays.copyOfRange(source,index,index+=2));
                    final byte[] val = Arrays.copyOfRange(source,index,index+=valLen);
                    // A repeated key overwrites the earlier value.
                    configs.put(BytesUtil.fromBytes(key),BytesUtil.fromBytes(val));
                }
            }
        }

        public abstract void onSuccess(Map<String,String> configs);
        public abstract void onError(int errorCode);
    }

    public abstract static class ApplyEthernetConfigListener{
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        protected final void onEvent(final int errorCode){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(errorCode==ERROR_NONE){
                        onSuccess();
                    }else{
                        onError(errorCode);
                    }
                }
            });
        }
        public abstract void onSuccess();
        public abstract void onError(int errorCode);
    }

    /**
     * 配置查询项，toString() 以 '|' 连接各项
     */
    public static class Query{
        private Query(){}
        private List<String> queryItems=new ArrayList<>();
        private Query(String... item){
            for(String s:item){
                queryItems.add(s);
            }
        }
        /**
         * Items are kept in the given order; create() with no arguments starts an empty query for
         * join.
         */
        public static Query create(String... items){
            return new Query(items);
        }
        public static Query create(){
            return new Query();
        }
        public Query join(String item){
            queryItems.add(item);
            return this;
        }

        @Override
        public String toString() {
            final StringBuilder sb=new StringBuilder();
            for(String item:queryItems){
                sb.append(item);
                sb.append('|');
            }
            // Drops the trailing '|', so items a and b give "a|b" and an empty query gives an
            // empty string.
            if(sb.length()>0){
                sb.deleteCharAt(sb.length()-1);
            }
            return sb.toString();
        }
    }
    /**
     * Key names for setConfig and for Query items in getConfig.
     */
    public static final String CONFIG_WAN0_MODE="WAN0_MODE";
    public static final String CONFIG_WAN0_DNS1="WAN0_DNS1";
    public static final String CONFIG_WAN0_DNS2="WAN0_DNS2";
    public static final String CONFIG_WAN0_DNS3="WAN0_DNS3";
    public static final String CONFIG_WAN0_IP="WAN0_IP";
    public static final String CONFIG_WAN0_NETMASK="WAN0_NETMASK";
    public static final String CONFIG_WAN0_GATEWAY="WAN0_GATEWAY";
    public static final String CONFIG_WAN0_MAC="WAN0_MAC";
    public static final String CONFIG_WAN0_INNERIP="INNER_IP";



}

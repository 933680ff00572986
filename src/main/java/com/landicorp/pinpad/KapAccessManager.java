/*
 * Mediates access checks against the binder service registered as "kap_access". A lazily created
 * shared instance looks up that service once through reflection on android.os.ServiceManager and
 * keeps the proxy. Both public methods depend on that proxy: without it, the list query returns
 * null and access checks deny. checkKapAccess grants a few cases locally and forwards the rest to
 * the service.
 */
package com.landicorp.pinpad;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <pre>
 *     描述 : 服务访问控制管理类
 * </pre>
 */
public class KapAccessManager {
    /**
     * Gates both the debug and the error logging helpers.
     */
    static final boolean DEBUG = true; // 允许打印调试信息
    private static final String TAG = "KapAccessManager";
    private static final int PERM_GRANT = 0;
    private static final int PERM_DENY  = PERM_GRANT + 1;
    public static final String SERVICE_NAME = "kap_access";


    /**
     * 输出Debug信息
     * @param msg 要输出的信息
     */
    private static void D(String msg){
        if(DEBUG){ Log.d(TAG, msg); }
    }

    /**
     * 输出错误信息
     * @param msg 要输出的信息
     */
    private static void E(String msg){
        if(DEBUG){ Log.e(TAG, msg); }
    }

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static KapAccessManager sSelf = null;
    /**
     * 获取kap接口管理类单例
     * @return 单例
     */
    public static KapAccessManager getInstance(){
        if(sSelf == null) {
            sSelf = new KapAccessManager();
        }
        return sSelf;
    }

    /**
     * 授权控制代理
     */
    private IKapAccessController mService ;
    /**
     * On any reflection failure or a missing binder, mService stays null and the public methods
     * fall back as described.
     */
    KapAccessManager(){
        try{
            Object obj = new Object();
            Method method = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            // getService is static, so the receiver object passed to invoke is ignored.
            obj = method.invoke(obj, new String(SERVICE_NAME)); /* 通过服务名字找到对应服务 */

            IBinder binder = (IBinder)obj;
            if( binder==null ){
                E("fail to get proxy of 'KapAccessController'. ");
                return ;
            }

            mService = IKapAccessController.Stub.asInterface(binder);
        }catch(NoSuchMethodException e){
            e.printStackTrace();
        }catch(ClassNotFoundException e){
            e.printStackTrace();
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }catch(IllegalAccessException e){
            e.printStackTrace();
        }catch(InvocationTargetException e){
            e.printStackTrace();
        }
    }

    /**
     * 获取可访问的私有KAP列表
     * @return 可访问的私有KAP列表，未获取到服务代理时为null
     * @throws RemoteException 远程调用异常
     */
    public KapId[] getAccessiblePrivateKapIds() throws RemoteException {
        if( mService==null ){
            E("getAccessiblePrivateKapIds() : haven't got proxy of 'KapAccessController'.");
            return null;
        }
        return mService.getAccessiblePrivateKapIds();
    }

    /**
     * 检查uid是否有权限访问指定的KAP
     * @param kapRegionId kap region id
     * @param kapNum kap number
     * @param callingUid 需要检测是否有权限的uid
     * @return 0 : 允许
     * @return 1 : 禁止
     * @throws RemoteException 远程调用异常
     */
    public int checkKapAccess(int kapRegionId, int kapNum, int callingUid) throws RemoteException {
        int result = 0 ; // 0表示允许
        
        // The proxy check comes first, so even root and system callers are denied when the service
        // was not found.
        if(mService==null){
            E("checkKapAccess() : haven't got proxy of 'KapAccessController'.");
            result = PERM_DENY;
        }else if( (callingUid==0) || (android.os.Process.SYSTEM_UID==callingUid) ){
            result = PERM_GRANT; // 允许root与system用户访问
        }else if( (kapRegionId==0) && (kapNum==0) ){
            D("target KAP is GSK, allow the access.");
            result = PERM_GRANT; //GSK 一直允许访问
        }else if( kapRegionId==0 && (kapNum>0 && kapNum<=15) ){
            D("target KAP is an EGSK, allow the access.");
            result = PERM_GRANT; // kap_number 1~15 的 EGSK 也一直允许访问
        } else{
            // The service's answer is returned as is, expected to be 0 (grant) or 1 (deny).
            result = mService.checkKapAccess(kapRegionId, kapNum, callingUid);
        }
        return result;
    }
}

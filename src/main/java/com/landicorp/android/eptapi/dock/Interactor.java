/*
 * Sends one request to the shared MasterController and reads back one reply, with subclasses
 * adding payload in onRequest and reading results in onResponse. interact writes the action code
 * and the GBK bytes of the dock name before the subclass payload, then sends the request under the
 * package name. It reads an int status from the reply, and only a zero status reaches onResponse,
 * positioned just after that int. A RequestException or an empty reply gives ERROR_FAIL, and both
 * parcels are recycled on every path.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

abstract class Interactor {
    static final int ERROR_NONE                              = 0  ;    //成功
    static final int ERROR_FAIL                              = 1  ;    //失败

    static final Logger logger = Logger.getLogger(Interactor.class);
    private MasterController mMCtrl;
    private String packageName;
    private String dockerName;

    public Interactor(String packageName, String dockerName) {
        mMCtrl = MasterController.getInstance();
        this.packageName = packageName;
        this.dockerName = dockerName;
    }


    public final int interact(int actionCode){
        int ret;
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try{
            request.writeInt(actionCode);
            request.writeByteArray(StringUtil.getGBK(dockerName));
            onRequest(request);
            // 5120: dock module request code
            mMCtrl.request(packageName, 5120, request, reply);
            // An empty reply has no status int to read, so it ends as ERROR_FAIL without calling
            // onResponse.
            if(reply.dataAvail() == 0){
                logger.error("# interact | reply data size error!");
                return ERROR_FAIL;
            }
            if((ret = reply.readInt()) == ERROR_NONE){
                onResponse(reply);
            }
        }catch (RequestException e) {
            e.printStackTrace();
            return ERROR_FAIL;
        }finally {
            request.recycle();
            reply.recycle();
        }
        return ret;
    }

    void onRequest(Parcel request){}

    void onResponse(Parcel reply){}

}

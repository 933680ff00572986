// Stand-in for the terminal's master-control service, which MasterController looks up by name.
package terminal;

import android.os.Parcel;
import android.os.RemoteException;

import com.landicorp.android.eptapi.service.IMasterController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's master-control service: each request goes to the module that owns
 * its code, which reads the request as the library writes it and answers from its own state.
 * Events go back to the library through the callback it registered.
 */
public class TerminalService extends IMasterController.Stub {

    /** One device of the terminal, answering the request codes it owns. */
    public interface Module {
        /**
         * @return false when the code is not this module's
         */
        boolean handle(String packageName, int code, Parcel data, Parcel reply);
    }

    private final List<Module> modules = new CopyOnWriteArrayList<Module>();
    private volatile EventCallback callback;

    public void add(Module module) {
        modules.add(module);
    }

    public <T extends Module> T module(Class<T> type) {
        for (Module module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new IllegalArgumentException("no module " + type.getName());
    }

    @Override
    public byte[] request(String packageName, int code, byte[] data) throws RemoteException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.unmarshall(data, 0, data.length);
            for (Module module : modules) {
                in.setDataPosition(0);
                if (module.handle(packageName, code, in, out)) {
                    return out.marshall();
                }
            }
            throw new RemoteException("unknown request code " + code);
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    @Override
    public void registerCallback(EventCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends an event to the library on the calling thread.
     */
    public void sendEvent(String packageName, int eventId, Parcel payload) {
        EventCallback current = callback;
        if (current != null) {
            current.onEvent(packageName, eventId, payload.marshall());
        }
    }
}

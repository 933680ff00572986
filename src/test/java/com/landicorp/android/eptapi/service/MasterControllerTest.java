/*
 * Tests MasterController's request path and event dispatch against the TerminalService returned by
 * StandIns.install(). That service has one module, which answers code 42 by keeping the sent bytes
 * and replying with 7 and the caller's package name. Requests go through controller.request and
 * come back in the reply parcel. Events are pushed by send() through service.sendEvent and reach
 * Recorder listeners installed for PKG under event id 77. The controller comes from getInstance()
 * in every test, so each test ends by uninstalling the listeners it installed.
 */
package com.landicorp.android.eptapi.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.utils.PausableHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import terminal.StandIns;
import terminal.TerminalService;

@RunWith(RobolectricTestRunner.class)
public class MasterControllerTest {
    private static final String PKG = "com.example.app";
    private final MasterController controller = MasterController.getInstance();
    private TerminalService service;
    /**
     * Bytes the code-42 module read from the latest request; the module's handler writes this
     * field, not the test thread's own code.
     */
    private byte[] received;

    @Before
    public void setUp() throws Exception {
        service = StandIns.install();
        service.add(new TerminalService.Module() {
            @Override
            public boolean handle(String packageName, int code, Parcel data, Parcel reply) {
                // Returning false for any other code is what makes unknownCodeIsRequestException
                // see request fail.
                if (code != 42) {
                    return false;
                }
                // createByteArray reads what writeByteArray wrote, so received holds exactly the
                // bytes the test sent.
                received = data.createByteArray();
                // The reply is an int and then a string; the test reads them back in that same
                // order.
                reply.writeInt(7);
                reply.writeString(packageName);
                return true;
            }
        });
        // the first request registers the controller's event callback with the service
        controller.request(PKG, 42, Parcel.obtain());
    }

    @Test
    public void requestBytesReachServiceAndReplyComesBackAtStart() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeByteArray(new byte[] {1, 2, 3});
        // The test reads reply without rewinding it, so request must leave the reply's read
        // position at its start.
        controller.request(PKG, 42, data, reply);
        assertArrayEquals(new byte[] {1, 2, 3}, received);
        assertEquals(7, reply.readInt());
        assertEquals(PKG, reply.readString());
    }

    @Test(expected = RequestException.class)
    public void noServiceIsRequestException() throws Exception {
        // Marks the service named SERVICE_NAME unavailable in Robolectric's ServiceManager, so the
        // request has nothing to reach and must throw.
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(MasterController.SERVICE_NAME, false);
        controller.request(PKG, 42, Parcel.obtain(), Parcel.obtain());
    }

    @Test(expected = RequestException.class)
    public void unknownCodeIsRequestException() throws Exception {
        // Code 43 makes the module's handle return false.
        controller.request(PKG, 43, Parcel.obtain());
    }

    @Test
    public void eventsGoToMainLooperByDefault() {
        Recorder listener = new Recorder(null);
        // Installing the same listener twice returns the same id both times.
        assertEquals(controller.installListener(PKG, listener), controller.installListener(PKG, listener));
        send(5);
        // Delivery is posted to the main looper, so nothing arrives until that looper runs its
        // queue.
        assertTrue(listener.values.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.values.size());
        assertEquals(5, (int) listener.values.get(0));
        // onListened ran on the main looper's thread, not on the thread that called send.
        assertSame(Looper.getMainLooper().getThread(), listener.thread);
        controller.uninstallListener(PKG, listener);
    }

    @Test
    public void pausedHandlerHoldsEventsUntilResumed() {
        PausableHandler handler = new PausableHandler();
        Recorder listener = new Recorder(handler);
        controller.installListener(PKG, listener);
        handler.pause();
        send(1);
        send(2);
        // Idling the looper while the handler is paused still delivers nothing, so the events are
        // held back by the handler itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.values.isEmpty());
        handler.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listener.values.size());
        // After resume() both events arrive, in the order they were sent: 1 and then 2.
        assertEquals(2, (int) listener.values.get(1));
        controller.uninstallListener(PKG, listener);
    }

    @Test
    public void ipcThreadListenerRunsOnTheSendingThread() throws Exception {
        final Recorder listener = new Recorder(null);
        // With this flag set, onListened is called directly on the thread that calls sendEvent,
        // without going through a looper.
        listener.setRunOnIPCThread();
        controller.installListener(PKG, listener);
        Thread ipc = new Thread(new Runnable() {
            @Override
            public void run() {
                send(9);
            }
        });
        ipc.start();
        // join() makes the other thread's writes to values and thread visible before the asserts
        // read them.
        ipc.join();
        assertEquals(9, (int) listener.values.get(0));
        assertSame(ipc, listener.thread);
        controller.uninstallListener(PKG, listener);
    }

    @Test
    public void uninstallByIdObjectAndEventIdDetaches() {
        Recorder byId = new Recorder(null);
        Recorder byObject = new Recorder(null);
        Recorder byEvent = new Recorder(null);
        Recorder otherPackage = new Recorder(null);
        int id = controller.installListener(PKG, byId);
        controller.installListener(PKG, byObject);
        controller.installListener("other.app", otherPackage);
        controller.uninstallListener(PKG, id);
        controller.uninstallListener(PKG, byObject);
        controller.installListener(PKG, byEvent);
        // Removes every PKG listener for event 77, but not otherPackage, which was installed under
        // "other.app".
        controller.uninstallListeners(PKG, Recorder.EVENT);
        send(3);
        shadowOf(Looper.getMainLooper()).idle();
        for (Recorder r : new Recorder[] {byId, byObject, byEvent}) {
            // Each of the three ways of uninstalling calls onDetached exactly once and stops
            // delivery of the later event.
            assertEquals(1, r.detached);
            assertTrue(r.values.isEmpty());
        }
        assertEquals(0, otherPackage.detached);
        // Cleanup, so otherPackage stays out of the other tests.
        controller.uninstallListeners("other.app", Recorder.EVENT);
    }

    @Test
    public void serviceVariableKeysAndInstallIds() {
        Recorder installed = new Recorder(null);
        Recorder saved = new Recorder(null);
        int key1 = ServiceVariable.saveListener(PKG, installed);
        int key2 = ServiceVariable.saveListener(PKG, saved);
        // Each saveListener call hands out a new key, even for the same package.
        assertNotEquals(key1, key2);
        assertSame(saved, ServiceVariable.getListener(PKG, key2));
        // Keys are looked up per package, so a key from PKG finds nothing under "other.app".
        assertNull(ServiceVariable.getListener("other.app", key2));
        int id = controller.installListener(PKG, installed);
        // removeListener returns the install id when the saved listener is installed, and null
        // when it is not (see the check for key2 below).
        assertEquals(Integer.valueOf(id), ServiceVariable.removeListener(PKG, key1));
        assertNull(ServiceVariable.getListener(PKG, key1));
        assertNull(ServiceVariable.removeListener(PKG, key2));
        controller.uninstallListener(PKG, id);
    }

    private void send(int value) {
        Parcel payload = Parcel.obtain();
        payload.writeInt(value);
        service.sendEvent(PKG, Recorder.EVENT, payload);
        payload.recycle();
    }

    /**
     * Records the int from each event and the thread it arrived on, and counts onDetached calls.
     */
    static class Recorder extends RemoteListener {
        static final int EVENT = 77;
        final List<Integer> values = new ArrayList<Integer>();
        /**
         * volatile because the IPC test sets this field on a thread other than the test thread.
         */
        volatile Thread thread;
        int detached;

        /**
         * A null handler means events are delivered on the main looper, as
         * eventsGoToMainLooperByDefault shows.
         */
        Recorder(PausableHandler handler) {
            super(handler);
        }

        @Override
        public int getEventId() {
            return EVENT;
        }

        @Override
        protected void onListened(Parcel data) {
            thread = Thread.currentThread();
            values.add(data.readInt());
        }

        @Override
        public void onDetached() {
            detached++;
        }
    }
}

/*
 * Routes an app's requests to the terminal service over Binder and fans the service's events out
 * to listeners kept per package. A request goes from request to call to connect, where connect
 * looks the service up anew, reports a lost or replaced service to every listener through onCrash,
 * and registers the event callback and a death link once for each new service. Events arrive
 * through callback into dispatchEvent, which picks the package's listeners whose getEventId
 * matches and hands each one the bytes through RemoteListener.deliver. The listener table, the id
 * counter and the cached service are shared across threads and guarded by this object's monitor,
 * while onDetached and onCrash are called outside it.
 */
package com.landicorp.android.eptapi.service;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one link to the terminal service. Every call looks the service up by name, so a
 * service that died or was replaced is never used again; the controller then registers its event
 * callback with the new one. Listeners are kept per package under the id they were installed with.
 */
public class MasterController {
    public static final String SERVICE_NAME = "eptapi_master_controller";
    private static final Logger logger = Logger.getLogger(MasterController.class);
    private static final MasterController INSTANCE = new MasterController();

    /**
     * Package name to a map of listener id to listener; each inner map is a LinkedHashMap, so a
     * package's listeners are dispatched in install order. Read and written only under this
     * object's lock.
     */
    private final Map<String, Map<Integer, RemoteListener>> listeners = new HashMap<String, Map<Integer, RemoteListener>>();
    /**
     * One counter for all packages, never reused, so an id is unique across the whole table.
     */
    private int nextListenerId = 1;
    /**
     * The service that currently holds callback and deathRecipient; null before the first connect,
     * after a death, or after registration failed.
     */
    private IMasterController service;

    /**
     * Registered with each new service in connect; Binder may call it on any thread, which is why
     * dispatchEvent takes the lock.
     */
    private final IMasterController.EventCallback callback = new IMasterController.EventCallback() {
        @Override
        public void onEvent(String packageName, int eventId, byte[] data) {
            dispatchEvent(packageName, eventId, data);
        }
    };

    /**
     * Linked to the service binder in connect, so a death is reported even when no request is in
     * flight.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            serviceLost();
        }
    };

    private MasterController() {
    }

    public static MasterController getInstance() {
        return INSTANCE;
    }

    public String getDefaultAppName() {
        Context context = getMasterControlContext();
        return context == null ? null : context.getPackageName();
    }

    /**
     * The running application, or null outside an application process.
     */
    public Context getMasterControlContext() {
        try {
            // Reflective call to the hidden ActivityThread.currentApplication; any failure, such
            // as a missing class or method, yields null instead of an exception.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            logger.error("no current application: " + e);
            return null;
        }
    }

    public void request(String packageName, int code, Parcel data, Parcel reply) throws RequestException {
        byte[] answer = call(packageName, code, data);
        // A null reply or null answer leaves reply untouched; otherwise reply is rewound to 0 so
        // the caller reads from the start.
        if (reply != null && answer != null) {
            reply.unmarshall(answer, 0, answer.length);
            reply.setDataPosition(0);
        }
    }

    public void request(String packageName, int code, Parcel data) throws RequestException {
        call(packageName, code, data);
    }

    /**
     * Installs the listener, then sends the request; a failed request uninstalls it again.
     */
    public void requestCallback(String packageName, int code, Parcel data, RemoteListener listener) throws RequestException {
        // Installing first lets an event sent while the request is still in flight find the
        // listener.
        int id = installListener(packageName, listener);
        try {
            request(packageName, code, data);
        } catch (RequestException e) {
            // If the listener was already installed, installListener returned its old id, so this
            // removes that earlier installation too.
            uninstallListener(packageName, id);
            throw e;
        }
    }

    /**
     * A listener already installed for the package stays installed once, under its id.
     *
     * @return the id the listener is installed under
     */
    public synchronized int installListener(String packageName, RemoteListener listener) {
        // Matching is by identity (==). Example: A for package p gets 1, B for q gets 2, A for p
        // again returns 1, A for q gets 3.
        Integer existing = getListenerId(packageName, listener);
        if (existing != null) {
            return existing;
        }
        Map<Integer, RemoteListener> installed = listeners.get(packageName);
        if (installed == null) {
            installed = new LinkedHashMap<Integer, RemoteListener>();
            listeners.put(packageName, installed);
        }
        int id = nextListenerId++;
        installed.put(id, listener);
        return id;
    }

    /**
     * The id the listener is installed under for the package, or null.
     */
    public synchronized Integer getListenerId(String packageName, RemoteListener listener) {
        Map<Integer, RemoteListener> installed = listeners.get(packageName);
        if (installed != null) {
            for (Map.Entry<Integer, RemoteListener> entry : installed.entrySet()) {
                if (entry.getValue() == listener) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    public void uninstallListener(String packageName, int id) {
        RemoteListener removed;
        synchronized (this) {
            Map<Integer, RemoteListener> installed = listeners.get(packageName);
            // An unknown package or id removes nothing and calls no onDetached.
            removed = installed == null ? null : installed.remove(id);
        }
        if (removed != null) {
            // Called after leaving the lock, so the listener's own code runs without holding the
            // controller's monitor.
            removed.onDetached();
        }
    }

    public void uninstallListener(String packageName, RemoteListener listener) {
        Integer id = getListenerId(packageName, listener);
        if (id != null) {
            uninstallListener(packageName, id.intValue());
        }
    }

    public void uninstallListeners(String packageName, int eventId) {
        List<RemoteListener> removed = new ArrayList<RemoteListener>();
        synchronized (this) {
            Map<Integer, RemoteListener> installed = listeners.get(packageName);
            if (installed != null) {
                Iterator<RemoteListener> iterator = installed.values().iterator();
                while (iterator.hasNext()) {
                    RemoteListener listener = iterator.next();
                    if (listener.getEventId() == eventId) {
                        // Removing through the iterator avoids ConcurrentModificationException;
                        // every listener of the package with that event id goes, whatever its id.
                        iterator.remove();
                        removed.add(listener);
                    }
                }
            }
        }
        for (RemoteListener listener : removed) {
            listener.onDetached();
        }
    }

    private void dispatchEvent(String packageName, int eventId, byte[] data) {
        // Matches are copied under the lock and delivered after it, so a listener that installs or
        // uninstalls during delivery cannot disturb the loop.
        List<RemoteListener> targets = new ArrayList<RemoteListener>();
        synchronized (this) {
            Map<Integer, RemoteListener> installed = listeners.get(packageName);
            if (installed != null) {
                for (RemoteListener listener : installed.values()) {
                    if (listener.getEventId() == eventId) {
                        targets.add(listener);
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            logger.debug("no listener for event %d of %s", eventId, packageName);
        }
        for (RemoteListener listener : targets) {
            // deliver reads payload.length, so a null payload is replaced by an empty array.
            listener.deliver(data == null ? new byte[0] : data);
        }
    }

    private byte[] call(String packageName, int code, Parcel data) throws RequestException {
        IMasterController current = connect();
        try {
            // connect may throw before anything is sent; a RemoteException from the transaction is
            // wrapped with the request code.
            return current.request(packageName, code, data.marshall());
        } catch (RemoteException e) {
            throw new RequestException("request " + code + " failed", e);
        }
    }

    private IMasterController connect() throws RequestException {
        // found is null when lookup found nothing or asInterface gives no IMasterController, and
        // that null counts as a lost service below.
        IMasterController found = IMasterController.Stub.asInterface(lookup());
        boolean lost;
        synchronized (this) {
            // A cached service that no longer matches the lookup has died or been replaced. After
            // binderDied has already cleared service, lost is false here, so one death yields one
            // round of onCrash.
            lost = service != null && service != found;
            if (lost) {
                service = null;
            }
        }
        if (lost) {
            // Listeners hear of the loss before the not-found exception is thrown, and they stay
            // installed.
            notifyCrash();
        }
        if (found == null) {
            throw new RequestException("service " + SERVICE_NAME + " not found");
        }
        synchronized (this) {
            // Only a service not yet cached gets registerCallback and linkToDeath. If either
            // throws, service stays unset and the next call tries again.
            if (service != found) {
                try {
                    found.registerCallback(callback);
                    found.asBinder().linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    throw new RequestException("service " + SERVICE_NAME + " not reachable", e);
                }
                service = found;
            }
            return service;
        }
    }

    private static IBinder lookup() {
        try {
            // Reflective call to the hidden ServiceManager.getService; a failure is logged and
            // becomes null, which connect reports as not found.
            return (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class)
                    .invoke(null, SERVICE_NAME);
        } catch (Exception e) {
            logger.error("service lookup failed: " + e);
            return null;
        }
    }

    private void serviceLost() {
        synchronized (this) {
            // Clearing first makes the next connect register anew with whatever service lookup
            // then returns.
            service = null;
        }
        notifyCrash();
    }

    private void notifyCrash() {
        logger.error("service " + SERVICE_NAME + " is gone");
        // Listeners of every package are gathered under the lock and told outside it, so onCrash
        // may uninstall listeners without disturbing the copy being walked.
        List<RemoteListener> all = new ArrayList<RemoteListener>();
        synchronized (this) {
            for (Map<Integer, RemoteListener> installed : listeners.values()) {
                all.addAll(installed.values());
            }
        }
        for (RemoteListener listener : all) {
            listener.onCrash();
        }
    }
}

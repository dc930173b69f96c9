/*
 * Binds to Google Play services' advertising-id service, waits up to three seconds for its binder,
 * reads the id with one raw binder transaction in readId, then unbinds. The connection callback
 * hands the binder to the waiting thread through a one-slot array and a CountDownLatch.
 */
package com.ellevio.man.adid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.ellevio.common.MzLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service, through the binder
 * that the service hands back.
 */
public class AdidClient {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    /**
     * readId writes this interface token at the head of the parcel and sends TRANSACTION_GET_ID as
     * the transaction code.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    /**
     * How long, in ms, to wait for onServiceConnected after a successful bind.
     */
    private static final long CONNECT_TIMEOUT = 3000;

    public static final class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Blocks until the service answers, so it must not run on the main thread. Null when the
     * service is absent, answers with no binder, gives no id or fails.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) {
        // onServiceConnected is delivered on the main thread, which is why this method must run
        // elsewhere. countDown happening before await returns makes binder[0] visible to this
        // thread.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        try {
            // A false bind means no such service. No unbind is needed then, so it returns before
            // the inner finally.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                MzLog.d("AdidClient : advertising id service not found");
                return null;
            }
            try {
                if (!connected.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS) || binder[0] == null) {
                    MzLog.d("AdidClient : advertising id service gave no binder");
                    return null;
                }
                String id = readId(binder[0]);
                // A null or empty id is treated like no id at all.
                return id == null || "".equals(id) ? null : new AdInfo(id);
            } finally {
                // Unbinds on every path after a successful bind, timeouts and exceptions included.
                context.unbindService(connection);
            }
        } catch (Exception e) {
            MzLog.e("AdidClient.getAdvertisingIdInfo : " + Log.getStackTraceString(e));
        }
        return null;
    }

    private static String readId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // readException rethrows an error the service reported, and the caller logs it and
            // returns null.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }
}

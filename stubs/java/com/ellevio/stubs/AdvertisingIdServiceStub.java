/*
 * Stand-in for Google Play services' advertising-id service, which can't be had here: the Binder
 * that the service hands to bindService, answering its getId call (transaction 1) with the id it
 * was made with. register() lets Robolectric hand it to the SDK's bindService.
 */
package com.ellevio.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.Shadows;

public class AdvertisingIdServiceStub extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;

    private final String id;

    public AdvertisingIdServiceStub(String id) {
        this.id = id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != TRANSACTION_GET_ID) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(id);
        return true;
    }

    public static void register(Application app, String id) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
                new AdvertisingIdServiceStub(id));
    }
}

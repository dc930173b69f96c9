package com.ellevio.man.adid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads the advertising id off the main thread and hands it, null included, to the listener on
 * the main thread.
 */
public class GetAdidTask {
    private final Context context;
    private final AdidListener listener;

    public GetAdidTask(Context context, AdidListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void request() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AdidClient.AdInfo adInfo = AdidClient.getAdvertisingIdInfo(context);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdid(adInfo);
                    }
                });
            }
        }).start();
    }
}

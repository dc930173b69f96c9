package com.ellevio.man.adid;

public interface AdidListener {
    /**
     * Called on the main thread; adInfo is null when no advertising id could be read.
     */
    void onAdid(AdidClient.AdInfo adInfo);
}

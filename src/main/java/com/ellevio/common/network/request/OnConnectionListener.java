package com.ellevio.common.network.request;

import android.content.Context;
import android.os.Message;

/**
 * How a request's end reaches its caller: onConnection with the state that process mapped, or
 * onInternetNotSupport when the device was offline and nothing was sent.
 */
public interface OnConnectionListener {
    void onConnection(Context context, RequestNTCommon.CONNECTION isConnection, RequestNTCommon request, Message msg);

    void onInternetNotSupport(Context context, RequestNTCommon request, Message msg);
}

/*
 * Runs one network call per request. Offline, it reports that at once; otherwise it optionally
 * shows a progress listener and opens the connection through SslConnect on a new thread, with the
 * request's method, timeouts and optional POST body in UTF-8. An HTTP 200 hands the response
 * stream to request.process with NETWORK_SUCCESS; other codes give SERVER_FAIL, a socket timeout
 * gives TIMEOUT and any other exception NETWORK_FAIL, each with a null stream. The connection is
 * always disconnected and the progress listener hidden through handler afterwards.
 */
package com.ellevio.common.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ellevio.common.MZUtils;
import com.ellevio.common.MzLog;
import com.ellevio.common.network.request.RequestNTCommon;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Sends one request on a worker thread and hands the answer to request.process, which posts the
 * listener call to handler.
 */
public class Nt {
    /**
     * Called only when the Nt was built with isProgress true and a listener has been set.
     */
    public interface OnProgressbarListener {
        void show();

        void hide();
    }

    private final Context context;
    private final Handler handler;
    private final boolean isProgress;
    private final boolean isError;
    /**
     * Must be set before request for show to be called; hide is skipped too when it is null.
     */
    private OnProgressbarListener progressbarListener;

    /**
     * isProgress: show the progress listener around the call; isError: handed to process.
     */
    public Nt(Context context, Handler handler, boolean isProgress, boolean isError) {
        this.context = context;
        this.handler = handler;
        this.isProgress = isProgress;
        this.isError = isError;
    }

    public void setProgressbarListener(OnProgressbarListener progressbarListener) {
        this.progressbarListener = progressbarListener;
    }

    /**
     * Offline, request.onInternetNotSupport() is called at once on the caller's thread.
     */
    public void request(final RequestNTCommon request) {
        // Offline there is no thread and no progress listener call.
        if (!MZUtils.isOnline(context)) {
            MzLog.d("Nt : offline");
            request.onInternetNotSupport();
            return;
        }

        if (isProgress && progressbarListener != null) {
            // Shown on the caller's thread before the worker starts.
            progressbarListener.show();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                RequestNTCommon.CONNECTION result;
                try {
                    connection = SslConnect.open(request.getUrl());
                    connection.setRequestMethod(request.getMethod());
                    connection.setConnectTimeout(request.getConnectionTimeOut());
                    connection.setReadTimeout(request.getReadTimeout());
                    String body = request.getBody();
                    // Only a POST with a non-null body writes one; setDoOutput must come before
                    // getOutputStream.
                    if (RequestNTCommon.METHOD.POST.equals(request.getMethod()) && body != null) {
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                    }

                    // Reading the response code is what sends the request and waits for the
                    // answer.
                    int code = connection.getResponseCode();
                    MzLog.d("Nt response code : " + code);
                    // Only 200 counts as success; 204 or 404 fall through to SERVER_FAIL.
                    if (code == HttpURLConnection.HTTP_OK) {
                        // process is handed the stream inside the try, before the finally block
                        // disconnects; the return skips the failure call below, but finally still
                        // runs.
                        request.process(context, connection.getInputStream(), handler, isError, RequestNTCommon.CONNECTION.NETWORK_SUCCESS);
                        return;
                    }
                    result = RequestNTCommon.CONNECTION.SERVER_FAIL;
                } catch (SocketTimeoutException e) {
                    MzLog.e("Nt.request : " + Log.getStackTraceString(e));
                    result = RequestNTCommon.CONNECTION.TIMEOUT;
                } catch (Exception e) {
                    MzLog.e("Nt.request : " + Log.getStackTraceString(e));
                    result = RequestNTCommon.CONNECTION.NETWORK_FAIL;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (isProgress && progressbarListener != null) {
                        // This is the worker thread, so hide is posted to handler rather than
                        // called here.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressbarListener.hide();
                            }
                        });
                    }
                }
                // Every non-200 outcome reaches process here with a null stream and its failure
                // result.
                request.process(context, null, handler, isError, result);
            }
        }).start();
    }
}

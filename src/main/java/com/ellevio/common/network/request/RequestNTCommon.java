/*
 * Base for network requests. It holds the URL, HTTP method, body, context, a Message and a parser,
 * and turns a finished connection into one listener callback. Whoever performed the connection
 * passes its outcome and the response stream to process. On success the parser runs on that thread
 * and its result is stored, then the listener gets a CONNECTION value on the given Handler's
 * thread.
 */
package com.ellevio.common.network.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ellevio.common.MzLog;
import com.ellevio.common.network.parser.ParserNTCommon;
import com.ellevio.man.data.AdData;

import java.io.InputStream;
import java.net.URL;

public class RequestNTCommon {
	public static final class METHOD {
		public static final String GET = "GET";
		public static final String POST = "POST";
	}
	
	/**
	 * READTIMEOUT is half of TIMEOUT: 3000 / 2 = 1500.
	 */
	public static final int TIMEOUT = 3000;
	public static final int READTIMEOUT = TIMEOUT / 2;
	
	/**
	 * The outcome given to the listener's onConnection; the caller also passes one of these into
	 * process as the connection result.
	 */
	public enum CONNECTION {
		NETWORK_SUCCESS,				NETWORK_FAIL,
		SERVER_FAIL,					NETWORK_DATA_NULL,
		CODE_ERROR,						TIMEOUT
	}

	private AdData adData = null;
	private String method = METHOD.POST;
	private String url;
	private Object result;
	private Context context;
	private ParserNTCommon parser;
	private String body;
	private Message msg;
	
	/**
	 * Reads adData on every call, so setAdData must come first; the "dev" mode overrides whatever
	 * setMethod stored.
	 */
	public String getMethod() {
		// the dev request mode always uses GET
		if("dev".equals(adData.getRequestmode()) == true)
			return METHOD.GET;
		else
			return method;
	}
	
	public void setAdData(AdData adData) {
		this.adData = adData;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public int getConnectionTimeOut() {
		return TIMEOUT;
	}
	
	public int getReadTimeout() {
		return READTIMEOUT;
	}
	
	private OnConnectionListener connectionListener;

	public OnConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public void setConnectionListener(OnConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}
	
	/**
	 * Parses on the calling thread before anything is posted, so the result is already stored when
	 * the listener runs. A parser returning false yields NETWORK_DATA_NULL, and having no parser
	 * yields CODE_ERROR. An exception from doParser propagates to process.
	 */
	private void processWork(final Context context, InputStream is, Handler handler, final boolean isError) throws Exception {
		if(getParser() != null) {
			final boolean isParser = getParser().doParser(context, is);
			setResult(getParser().getResult());
			
			handler.post(new Runnable() {
				public void run() {
					// The listener is looked up when the Runnable runs on the handler's thread,
					// not when it is posted.
					if(getConnectionListener() != null) {
						if(isParser == true) {
							MzLog.d("NETWORK_SUCCESS");
							getConnectionListener().onConnection(context, CONNECTION.NETWORK_SUCCESS, RequestNTCommon.this, getMsg());
						} else {
							MzLog.d("NETWORK_SUCCESS but data is null");
							
							if(isError == true) {
								errorCheck("Parser Error");
							}
							getConnectionListener().onConnection(context, CONNECTION.NETWORK_DATA_NULL, RequestNTCommon.this, getMsg());
						}
					}
				}
			});
		} else {
			if(isError == true) {
				errorCheck("code Error");
			}
			
			handler.post(new Runnable() {
				public void run() {
					getConnectionListener().onConnection(context, CONNECTION.CODE_ERROR, RequestNTCommon.this, getMsg());
				}
			});
		}
	}
	
	/**
	 * Maps the connection result to one callback. NETWORK_SUCCESS with a stream goes to the
	 * parser, while a parser exception or a null stream ends in a failure callback. TIMEOUT
	 * reports TIMEOUT, and any other result reports SERVER_FAIL.
	 */
	public void process(Context context, InputStream is, Handler handler, boolean isError, RequestNTCommon.CONNECTION result) {
        if(result == RequestNTCommon.CONNECTION.NETWORK_SUCCESS) {
            if(is != null) {
                try {
                    processWork(context, is, handler, isError);
                } catch (Exception e) {
                    e.printStackTrace();
                    networkFail(handler, isError, "eeeeNETWORK_FAIL");
                }
            } else {
                networkFail(handler, isError, "SERVER_FAIL");
            }
        } else if(result == CONNECTION.TIMEOUT) {
            networkFail(handler, isError, "TIMEOUT");
        } else {
            networkFail(handler, isError, "SERVER_FAIL");
        }
    }
	
	/**
	 * The log text doubles as the outcome: exactly "NETWORK_FAIL" becomes NETWORK_FAIL and exactly
	 * "TIMEOUT" becomes TIMEOUT. Any other text, such as "SERVER_FAIL", becomes SERVER_FAIL.
	 */
	private void networkFail(Handler handler, final boolean isError, final String errorLog) {
		handler.post(new Runnable() {
            public void run() {
            	MzLog.e("networkFail " + errorLog);
            	if(isError == true) {
            		errorCheck(errorLog);
            	}
            	
            	if(getConnectionListener() != null) {
            		if("NETWORK_FAIL".equals(errorLog) == true) {
            			getConnectionListener().onConnection(getContext(), CONNECTION.NETWORK_FAIL, RequestNTCommon.this, getMsg());
            		} else if("TIMEOUT".equals(errorLog) == true) {
            			getConnectionListener().onConnection(getContext(), CONNECTION.TIMEOUT, RequestNTCommon.this, getMsg());
                    }else {
                    	getConnectionListener().onConnection(getContext(), CONNECTION.SERVER_FAIL, RequestNTCommon.this, getMsg());
                    }
            	}
            }
        });
	}
	
	/**
	 * Calls getMethod, so it also needs adData set; the URL prints as null when it cannot be
	 * parsed.
	 */
	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Request : [");
        sb.append("url: " + getUrl() + "\n");
        sb.append("Method: " + getMethod() + "\n");
        sb.append("TimeOut: " + TIMEOUT + "\n");
        sb.append("Body: " + getBody() + "]\n");
        
        return sb.toString();        
    }
	
	/**
	 * Unlike the other callbacks this one is not posted to a Handler; it runs on the caller's
	 * thread.
	 */
	public void onInternetNotSupport() {
		if(getConnectionListener() != null)
			getConnectionListener().onInternetNotSupport(getContext(), this, getMsg());
	}

	private void errorCheck(String error) {
		if(context != null){}
	}
	
	public String getUrlString() {
		return url;
	}
	
	/**
	 * Parses the stored text on each call, and logs and returns null when it is null or malformed;
	 * getUrlString returns the text unparsed.
	 */
	public URL getUrl() {
		URL url = null;
		try {
			url = new URL(this.url);
		} catch (Exception e) {
			MzLog.e("RequestNTCommon getUrl: " + Log.getStackTraceString(e));
		}
		return url;
	}

	public void setUrl(String url) {
		MzLog.d("request url : " + url);
		this.url = url;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ParserNTCommon getParser() {
		return parser;
	}

	public void setParser(ParserNTCommon parser) {
		this.parser = parser;
	}

	public Message getMsg() {
		return msg;
	}

	public void setMsg(Message msg) {
		this.msg = msg;
	}
}

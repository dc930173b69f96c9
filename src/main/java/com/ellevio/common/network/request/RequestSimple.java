/*
 * Sets up a GET with ParserSimple, so any response stream that arrives is reported as
 * NETWORK_SUCCESS without being read.
 */
package com.ellevio.common.network.request;

import android.content.Context;
import android.os.Message;

import com.ellevio.common.network.parser.ParserSimple;
import com.ellevio.man.data.AdData;

public class RequestSimple extends RequestNTCommon{
	public RequestSimple(Context context, String url, Message msg, AdData adData) {
		setContext(context);
		setAdData(adData);
		setMethod(METHOD.GET);
		setMsg(msg);
		setUrl(url);
		setParser(new ParserSimple());
	}
}

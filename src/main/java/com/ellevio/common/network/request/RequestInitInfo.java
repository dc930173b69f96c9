/*
 * Sets up a POST whose response ParserInitInfo parses into DataNTInitInfo, with the Message passed
 * back in each listener callback.
 */
package com.ellevio.common.network.request;

import android.content.Context;
import android.os.Message;

import com.ellevio.common.network.parser.ParserInitInfo;
import com.ellevio.man.data.AdData;

public class RequestInitInfo extends RequestNTCommon{
	public RequestInitInfo(Context context, String url, Message msg, AdData adData) {
		setContext(context);
		setMethod(METHOD.POST);
		setAdData(adData);
		setMsg(msg);
		setUrl(url);
		setParser(new ParserInitInfo());
	}
}

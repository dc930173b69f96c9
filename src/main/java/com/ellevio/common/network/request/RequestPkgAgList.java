/*
 * Sets up a POST whose response ParserPkgAgList handles, with the Message passed back in each
 * listener callback; a "dev" request mode still sends GET.
 */
package com.ellevio.common.network.request;

import android.content.Context;
import android.os.Message;

import com.ellevio.common.network.parser.ParserPkgAgList;
import com.ellevio.man.data.AdData;

public class RequestPkgAgList extends RequestNTCommon {
	public RequestPkgAgList(Context context, String url, Message msg, AdData adData) {
		setContext(context);
		setMethod(METHOD.POST);
		setAdData(adData);
		setMsg(msg);
		setUrl(url);
		setParser(new ParserPkgAgList());
	}
}

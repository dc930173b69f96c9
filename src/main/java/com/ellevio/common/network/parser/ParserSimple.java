/*
 * Accepts any response without reading the stream: parsing always succeeds and the result is a new
 * empty Object.
 */
package com.ellevio.common.network.parser;

import android.content.Context;

import java.io.InputStream;

public class ParserSimple extends ParserNTCommonResponse{
	public boolean doParser(Context context, InputStream is) throws Exception {
		return true;
	}
	
	public Object getResult() {
		return new Object();
	}
}

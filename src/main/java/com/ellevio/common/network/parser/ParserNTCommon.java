/*
 * Base for response parsers. doParser consumes a response stream and reports success, after which
 * getResult returns what was built; convertStreamToString is the shared helper that reads a stream
 * to text.
 */
package com.ellevio.common.network.parser;

import android.content.Context;
import android.util.Log;

import com.ellevio.common.MzLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public abstract class ParserNTCommon {
	public abstract boolean doParser(Context context, InputStream is) throws Exception ;
	public abstract Object getResult();
	
	@NotNull
	protected static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
            int i = is.read();
            while (i != -1) {
                baos.write(i);
                i = is.read();
            }
        } catch (Exception e) {
        	MzLog.e(" convertStreamToString: " + Log.getStackTraceString(e));
        	// A read that fails partway fails the parse, rather than handing on partial text.
        	throw e;
        } finally {
        	try {
        		is.close();
        	} catch (Exception e) {
        		MzLog.e(" convertStreamToString final: " + Log.getStackTraceString(e));
			}
        }
        
        return baos.toString();
	}
}

/*
 * Base for XML parsers. create drains the stream to text, logs it, and feeds it to a SAX parser
 * that calls back into the given handler as the document is read. getString turns the character
 * ranges those callbacks receive into strings.
 */
package com.ellevio.common.network.parser;

import android.content.Context;
import android.util.Log;

import com.ellevio.common.MzLog;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ParserNTCommonXml extends ParserNTCommon{
	@Override
	public abstract boolean doParser(Context context, InputStream is) throws Exception;
	@Override
	public abstract Object getResult();
	
	protected static final String CDATA = "![CDATA[%s]]";
	
	protected boolean isCDATA = false;
	
	/**
	 * Logs and returns false instead of throwing on any failure, including a stream read error or
	 * malformed XML. In those cases the handler may already have received part of the document.
	 */
	protected boolean create(InputStream is, DefaultHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// block external entities where the parser supports these features
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
	        SAXParser parser = factory.newSAXParser();
	        
	        String xml = convertStreamToString(is);
	        MzLog.d("xml : " + xml);
	        StringReader reader = new StringReader(xml);
	        InputSource input = new InputSource(reader);
	        
	        parser.parse(input, handler);
	        
	        return true;
		} catch (Exception e) {
			MzLog.e("ParserNTCommonXml create: " + Log.getStackTraceString(e));
			return false;
		}
	}
	
	/**
	 * Copies the given range out of a SAX characters() buffer, whose contents are only valid
	 * during that callback.
	 */
	protected String getString(char[] ch, int start, int length) {
		return new String(ch, start, length);
	}
}

/*
 * Turns a JSON response into a DataNTInitInfo by copying string fields out of its "init_info"
 * object. doParser drains the stream to text and hands it to stringToJsonParser, which can also be
 * called directly with text. getResult then returns the filled object. One DataNTInitInfo instance
 * is reused and cleared on every parse, so a caller holding an earlier result sees it change.
 */
package com.ellevio.common.network.parser;

import android.content.Context;

import com.ellevio.common.MzLog;
import com.ellevio.common.network.data.DataNTInitInfo;

import java.io.InputStream;

import org.json.JSONObject;

public class ParserInitInfo extends ParserNTCommonResponse{
	private DataNTInitInfo data;
	
	@Override
	public boolean doParser(Context context, InputStream is) throws Exception {
		String jsonString = convertStreamToString(is);
		return stringToJsonParser(jsonString);
	}
	
	/**
	 * Throws when the text is not a valid JSON object. Returns false without filling anything when
	 * "init_info" is absent, though the data object has already been created or cleared by then.
	 */
	public boolean stringToJsonParser(String jsonString)throws Exception {
		if(data == null)
		{
			data = new DataNTInitInfo();	
		}
		else
		{
			data.clear();
		}
		 
		JSONObject jobj = new JSONObject(jsonString);
		JSONObject json_init_info = getObject(jobj, "init_info");
		if(json_init_info != null)
		{
			data.setVersion(getString(json_init_info, "version"));
			data.setPkg_target_use(getString(json_init_info, "pkg_target_use"));
			data.setPkg_target_info_ver(getString(json_init_info, "pkg_target_info_ver"));
			data.setPkg_target_period(getString(json_init_info, "pkg_target_period"));
			data.setConf_period(getString(json_init_info, "conf_period"));
			data.setAb_interval(getString(json_init_info, "ab_interval"));
			data.setClose_location(getString(json_init_info, "close_location"));
			data.setLogo_location(getString(json_init_info, "logo_location"));
			data.setResponse_time(getString(json_init_info, "response_time"));
			data.setSdk_url(getString(json_init_info, "sdk_url"));
			data.setSdk_movie_url(getString(json_init_info, "sdk_movie_url"));
			data.setSdk_isLog(getString(json_init_info, "sdk_isLog"));
			data.setBridge_ver(getString(json_init_info, "bridge_ver"));
			
			// host names arrive as one string separated by '^'
			String hostnames = getString(json_init_info, "hostname");
			if(hostnames != null && "".equals(hostnames) == false)
			{
				// split takes a regular expression in which ^ is an anchor, so it is escaped;
				// "a.com^b.com" gives ["a.com", "b.com"].
				String[] hostname = hostnames.split("\\^");
				data.setHostNames(hostname);
			}
			
			// Stores the whole response text, not only the init_info part.
			data.setJson(jsonString);
			
			
			MzLog.d(data.toString());
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public Object getResult() {
		return data;
	}
}

/*
 * Holds init settings taken from a server response as plain strings, plus a list of host names and
 * the raw response text. A parser fills it through the setters, and clear() resets it so the same
 * instance can be filled again. toString() builds a multi-line dump for logging only when
 * MzLog.ISLOG is on. Nothing is converted or checked here, so periods, intervals and flags stay
 * strings for callers to interpret.
 */
package com.ellevio.common.network.data;

import com.ellevio.common.MzLog;

public class DataNTInitInfo implements IData{
	private String version;
	private String pkg_target_use;
	private String pkg_target_info_ver;
	private String pkg_target_period;
	private String conf_period;
	private String ab_interval;
	private String close_location;
	private String logo_location;
	private String response_time;
	private String sdk_url;
	private String sdk_movie_url;
	private String sdk_isLog;		
	private String bridge_ver;
	/**
	 * The complete response text as received, not only the fields copied out of it.
	 */
	private String json;
	/**
	 * Starts as an empty array rather than null, so toString() can read its length before any host
	 * names are set.
	 */
	private String [] hostNames = new String[0];
	
	/**
	 * Returns an empty string when logging is off, so the dump is never built in that case. Host
	 * names print by array index, as hostNames0, hostNames1 and so on.
	 */
	public String toString()
	{
		if(MzLog.ISLOG)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("DataNTInitInfo = {\n");
			sb.append("    version : " + version + "\n");
			sb.append("    pkg_target_use : " + pkg_target_use + "\n");
			sb.append("    pkg_target_info_ver : " + pkg_target_info_ver + "\n");
			sb.append("    pkg_target_period : " + pkg_target_period + "\n");
			sb.append("    conf_period : " + conf_period + "\n");
			sb.append("    ab_interval : " + ab_interval + "\n");
			sb.append("    close_location : " + close_location + "\n");
			sb.append("    logo_location : " + logo_location + "\n");
			sb.append("    response_time : " + response_time + "\n");
			sb.append("    sdk_url : " + sdk_url + "\n");
			sb.append("    sdk_movie_url : " + sdk_movie_url + "\n");
			sb.append("    sdk_isLog : " + sdk_isLog + "\n");
			sb.append("    bridge_ver : " + bridge_ver + "\n");
			for(int i=0 ; i<getHostNames().length ; i++)
			{
				sb.append("    hostNames" + i + " : " + getHostNames()[i] + "\n");
			}
			sb.append("    json : " + json + "\n");
			sb.append("} \n");
			
			return sb.toString();	
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Resets every string to "" and host names to a new empty array, so nothing from an earlier
	 * fill survives. This matters most for host names, which the parser replaces only when the
	 * response has some. A fresh instance instead holds null in every string field.
	 */
	public void clear() {
		setVersion("");
		setPkg_target_use("");
		setPkg_target_info_ver("");
		setPkg_target_period("");
		setConf_period("");
		setAb_interval("");
		setClose_location("");
		setLogo_location("");
		setResponse_time("");
		setSdk_url("");
		setSdk_movie_url("");
		setSdk_isLog("");
		setBridge_ver("");
		setJson("");
		setHostNames(new String[0]);
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPkg_target_use() {
		return pkg_target_use;
	}

	public void setPkg_target_use(String pkg_target_use) {
		this.pkg_target_use = pkg_target_use;
	}

	public String getPkg_target_info_ver() {
		return pkg_target_info_ver;
	}

	public void setPkg_target_info_ver(String pkg_target_info_ver) {
		this.pkg_target_info_ver = pkg_target_info_ver;
	}

	public String getPkg_target_period() {
		return pkg_target_period;
	}

	public void setPkg_target_period(String pkg_target_period) {
		this.pkg_target_period = pkg_target_period;
	}

	public String getConf_period() {
		return conf_period;
	}

	public void setConf_period(String conf_period) {
		this.conf_period = conf_period;
	}

	public String getAb_interval() {
		return ab_interval;
	}

	public void setAb_interval(String ab_interval) {
		this.ab_interval = ab_interval;
	}

	public String getClose_location() {
		return close_location;
	}

	public void setClose_location(String close_location) {
		this.close_location = close_location;
	}

	public String getLogo_location() {
		return logo_location;
	}

	public void setLogo_location(String logo_location) {
		this.logo_location = logo_location;
	}

	public String getResponse_time() {
		return response_time;
	}

	public void setResponse_time(String response_time) {
		this.response_time = response_time;
	}

	public String getSdk_url() {
		return sdk_url;
	}

	public void setSdk_url(String sdk_url) {
		this.sdk_url = sdk_url;
	}

	public String getSdk_movie_url() {
		return sdk_movie_url;
	}

	public void setSdk_movie_url(String sdk_movie_url) {
		this.sdk_movie_url = sdk_movie_url;
	}

	public String getSdk_isLog() {
		return sdk_isLog;
	}

	public void setSdk_isLog(String sdk_isLog) {
		this.sdk_isLog = sdk_isLog;
	}

	public String getBridge_ver() {
		return bridge_ver;
	}

	public void setBridge_ver(String bridge_ver) {
		this.bridge_ver = bridge_ver;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes made through it show in this object.
	 */
	public String[] getHostNames() {
		return hostNames;
	}

	/**
	 * Stores the reference as given; toString() reads its length, so it expects a non-null array.
	 */
	public void setHostNames(String[] hostNames) {
		this.hostNames = hostNames;
	}
}

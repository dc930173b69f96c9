package com.ellevio.common.network.parser;

import org.json.JSONObject;

/**
 * Base of the JSON response parsers, with the lookups they share.
 */
public abstract class ParserNTCommonResponse extends ParserNTCommon {

	/**
	 * The object under name, or null when it is absent or not an object.
	 */
	protected JSONObject getObject(JSONObject json, String name) {
		return json.optJSONObject(name);
	}

	/**
	 * The value under name as text, or "" when it is absent.
	 */
	protected String getString(JSONObject json, String name) {
		return json.optString(name, "");
	}
}

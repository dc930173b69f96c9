package com.ellevio.common.network.parser;

import android.content.Context;

import com.ellevio.common.MzLog;
import com.ellevio.common.network.data.IData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the package-targeting answer:
 * {"pkg_ag_list": {"version": "1", "sections": [{"section": "300",
 *  "adgroups": [{"adgroup_no": "11", "packages": ["com.example.app"]}]}]}}
 * into one Data that is reused across calls.
 */
public class ParserPkgAgList extends ParserNTCommonResponse {
	private Data data;

	public static class Data implements IData {
		private String json = "";
		/**
		 * section, then ad group number, then the packages that select it, in the answer's order.
		 */
		private final Map<String, Map<String, List<String>>> sections = new LinkedHashMap<>();

		public String getJson() {
			return json;
		}

		public Map<String, Map<String, List<String>>> getSections() {
			return sections;
		}

		public String toString() {
			return "DataNTPkgAgList = { sections : " + sections + " }";
		}
	}

	@Override
	public boolean doParser(Context context, InputStream is) throws Exception {
		return stringToJsonParser(convertStreamToString(is));
	}

	/**
	 * Clears the reused data first. Throws if jsonString is not a JSON object; returns false when
	 * "pkg_ag_list" is absent.
	 */
	public boolean stringToJsonParser(String jsonString) throws Exception {
		if (data == null) {
			data = new Data();
		} else {
			data.sections.clear();
			data.json = "";
		}

		JSONObject json_pkg_ag_list = getObject(new JSONObject(jsonString), "pkg_ag_list");
		if (json_pkg_ag_list == null) {
			return false;
		}

		JSONArray sections = json_pkg_ag_list.optJSONArray("sections");
		for (int i = 0; sections != null && i < sections.length(); i++) {
			JSONObject section = sections.getJSONObject(i);
			Map<String, List<String>> groups = new LinkedHashMap<>();
			JSONArray adgroups = section.optJSONArray("adgroups");
			for (int j = 0; adgroups != null && j < adgroups.length(); j++) {
				JSONObject adgroup = adgroups.getJSONObject(j);
				List<String> packages = new ArrayList<>();
				JSONArray names = adgroup.optJSONArray("packages");
				for (int k = 0; names != null && k < names.length(); k++) {
					packages.add(names.getString(k));
				}
				groups.put(getString(adgroup, "adgroup_no"), packages);
			}
			data.sections.put(getString(section, "section"), groups);
		}
		data.json = jsonString;

		MzLog.d(data.toString());
		return true;
	}

	@Override
	public Object getResult() {
		return data;
	}
}

/*
 * isNull treats only null and "" as empty. The division helpers read a nested JSON object in which
 * each level maps a code to a child object with a "name". getCities and getCounties step down by
 * codes, and all three list the children of the reached level as parallel code and name lists.
 */
package com.ixlevio.merchant.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

	public static boolean isNull(String str) {
		// A string of spaces is not null here; callers trim first.
		return str == null || str.length() == 0;
	}

	/**
	 * 省份一览（divisions.json的第一层）
	 * 
	 * @return "code"为编号列表，"name"为名称列表，按文件中的顺序
	 */
	public static Map<String, List<String>> getProvinces(JSONObject divisions) throws JSONException {
		return getChildren(divisions);
	}

	public static Map<String, List<String>> getCities(JSONObject divisions, String province) throws JSONException {
		// Throws JSONException if the province code is not a key of divisions.
		return getChildren(divisions.getJSONObject(province));
	}

	public static Map<String, List<String>> getCounties(JSONObject divisions, String province, String city) throws JSONException {
		return getChildren(divisions.getJSONObject(province).getJSONObject(city));
	}

	/**
	 * 下一级区划：除"name"以外的每个键都是一个子区划
	 */
	private static Map<String, List<String>> getChildren(JSONObject division) throws JSONException {
		List<String> codes = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		Iterator<String> keys = division.keys();
		while (keys.hasNext()) {
			String code = keys.next();
			if (!"name".equals(code)) {
				codes.add(code);
				// E.g. {"name":"P","11":{"name":"A"}} gives code ["11"] and name ["A"]; a child
				// lacking "name" throws.
				names.add(division.getJSONObject(code).getString("name"));
			}
		}
		// Index i of "code" and index i of "name" describe the same division.
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		result.put("code", codes);
		result.put("name", names);
		return result;
	}
}

/* Stand-in for the hybrid-app engine (a host program, not served): one call from the page, with
 * the call's JSON parameters and the result handed back to its caller. */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

	private final JSONObject params;
	/** What success handed back, for the caller of this call. */
	public JSONObject result;

	public UZModuleContext(JSONObject params) {
		this.params = params;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public int optInt(String name) {
		return params.optInt(name);
	}

	public void success(JSONObject ret, boolean delete) {
		result = ret;
	}
}

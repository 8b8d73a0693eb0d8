/* Stand-in for the hybrid-app engine (a host program, not served): finds a resource id by its
 * name in the app's R class. */
package com.uzmap.pkg.uzcore;

public class UZResourcesIDFinder {

	public static int getResLayoutID(String name) {
		return find("layout", name);
	}

	public static int getResIdID(String name) {
		return find("id", name);
	}

	/** Like Resources.getIdentifier, 0 when the app has no resource of that name. */
	private static int find(String type, String name) {
		try {
			return Class.forName("com.dorrobex.pkg.sdk.R$" + type).getField(name).getInt(null);
		} catch (ReflectiveOperationException e) {
			return 0;
		}
	}
}

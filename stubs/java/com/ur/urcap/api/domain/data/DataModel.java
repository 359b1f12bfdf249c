// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.domain.data;

/**
 * Only String, boolean and double overloads exist here; the URCap API DataModel also stores ints,
 * arrays and other types.
 */
public interface DataModel {
	void set(String key, String value);

	void set(String key, boolean value);

	void set(String key, double value);

	String get(String key, String defaultValue);

	boolean get(String key, boolean defaultValue);

	double get(String key, double defaultValue);
}

// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.domain.script;

public interface ScriptWriter {
	void globalVariable(String name, String expression);

	void assign(String name, String expression);

	void appendLine(String line);
}

// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.ui.component;

public interface InputTextField {
	String getText();

	void setText(String text);
}

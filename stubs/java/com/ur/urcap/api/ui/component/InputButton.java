// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.ui.component;

public interface InputButton {
	void setText(String text);

	void setEnabled(boolean enabled);
}

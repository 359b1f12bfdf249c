// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.ui.component;

public interface InputRadioButton {
	boolean isSelected();

	void setSelected();
}

// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.ui.component;

public interface DivComponent {
	void setVisible(boolean visible);
}

// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.ui.component;

public interface InputEvent {
	enum EventType {
		ON_CHANGE
	}

	EventType getEventType();
}

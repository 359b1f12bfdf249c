// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.ui.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Input {
	String id();
}

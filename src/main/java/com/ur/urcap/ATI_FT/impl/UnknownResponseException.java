package com.ur.urcap.ATI_FT.impl;

/**
 * The daemon answered with a value of another type than the call expects.
 */
public class UnknownResponseException extends Exception {
	public UnknownResponseException(Object response) {
		super("Unknown response: " + response);
	}
}

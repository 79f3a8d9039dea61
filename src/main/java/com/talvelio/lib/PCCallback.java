/*
 * Generic callback taking varargs of one type and returning another.
 */
package com.talvelio.lib;

public interface PCCallback<ReturnType, ArgType> {
	public ReturnType onCallback(ArgType ... args);
}

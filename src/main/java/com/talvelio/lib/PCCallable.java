/*
 * Wraps a reflected method and its target object as a Callable, so the method can run later, for
 * example on an executor. Arguments come from the last call(Object...) and are kept in mParams, so
 * a later no-arg call() reuses them.
 */
package com.talvelio.lib;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class PCCallable<ReturnType> implements Callable<ReturnType> {
	private Method mMethod;
	private Object mParent;
	private Object[] mParams = null;

	/**
	 * Only public methods are found, inherited ones included. A missing method surfaces as
	 * IllegalArgumentException wrapping NoSuchMethodException.
	 */
	public PCCallable(Object methodParent, String methodName, Class<?>... paramsClasses) {
		mParent = methodParent;
		try {
			// getMethod sees only public methods, including inherited ones; on failure the
			// constructor throws.
			mMethod = methodParent.getClass().getMethod(methodName, paramsClasses);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public PCCallable(Object methodParent, Method method) {
		mParent = methodParent;
		mMethod = method;
	}
	
	@Override
	public ReturnType call() throws Exception {
		// While mParams is still null, invoke treats it as no arguments.
		return (ReturnType)mMethod.invoke(mParent, mParams);
	}
	
	public ReturnType call(Object ... params) throws Exception {
		mParams = params;
		return call();
	}
	
	/**
	 * The Method stays bound to the original class, so the new target must be an instance of it or
	 * invoke will fail.
	 */
	public void update(Object methodParent){
		mParent = methodParent;
	}
}

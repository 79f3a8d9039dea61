package com.talvelio.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PCAlienMethodInvoker<AlienMethodParamType, AlienMethodReturnType> {

	private Method mMethod = null;
	private Object mParent = null;
	
	public PCAlienMethodInvoker(Object parent, Class alienMethodParamsClass, String methodName){
		 mParent = parent;
		 try {
			// Looks only at methods declared on the runtime class itself, not inherited ones; if
			// none matches, the constructor throws.
			mMethod = parent.getClass().getDeclaredMethod(methodName, alienMethodParamsClass);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public AlienMethodReturnType invoke(AlienMethodParamType ... args){
		AlienMethodReturnType returnValue = null;
		try {
			// Reflection failures are logged and yield null, which looks the same as the method
			// returning null.
			returnValue = (AlienMethodReturnType)mMethod.invoke(mParent, args);
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			e.printStackTrace();
		}
	return returnValue;
	}
}

/*
 * Finds a method on a class by name through reflection and invokes it, logging failures through
 * the Android log instead of throwing them. A lookup loads the class from its name and returns the
 * first declared method whose name contains the given text. The run methods take such a Method and
 * invoke it, returning null when the method is null, the class cannot be loaded or the call fails.
 */
package org.me.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.me.constant.Constant;

public class Reflection {

	public static Method getMethodFromClass(Object object, String name){
		// Uses the object's runtime class, and getDeclaredMethods searches only that class, so
		// methods inherited from superclasses are never found.
		return getMethodFromClass(object.getClass().getName(), name);
	}
	
	public static Method getMethodFromClass(String clazzName, String name){
		Class<?> clazz = null;
		
		try {
			clazz = Class.forName(clazzName);
		} catch (ClassNotFoundException e) {
			Log.d(Constant.MOTION_DETECTOR, "ClassNotFoundException for " + clazzName + "; Reason: " + e.getLocalizedMessage());
		}
		
		if (clazz != null){
			for (Method method : clazz.getDeclaredMethods()) {
				// Matches by substring, so a search for "run" also returns "runTask"; declared
				// methods come back in no particular order, so with several matches any one may be
				// returned.
				if (method.getName().contains(name)){
					return method;
				}
			}
		}else{
			return null;
		}
		
		return null;
	}
	
	public static Object runMethodFromClass(String name, Method method, Object... args){
		Class<?> clazz = null;
		Object result = null;
		try {
			// The loaded Class object itself is passed on as the invocation target.
			clazz = Class.forName(name);
			result = runMethodFromClass(clazz, method, args);
		} catch (ClassNotFoundException e) {
			Log.d(Constant.MOTION_DETECTOR, "ClassNotFoundException for " + name + "; Reason: " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public static Object runMethodFromClass(Object object, Method method, Object... args){
		Object result = null;
		if (method != null){
			// Lets private and protected methods be invoked as well.
			method.setAccessible(true);
	
			try {
				result = method.invoke(object, args);
			} catch (IllegalArgumentException e) {
				Log.d(Constant.MOTION_DETECTOR, "IllegalArgumentException for " + method.getName());
			} catch (IllegalAccessException e) {
				Log.d(Constant.MOTION_DETECTOR, "IllegalAccessException for " + method.getName());
			} catch (InvocationTargetException e) {
				Log.d(Constant.MOTION_DETECTOR, "InvocationTargetException for " + method.getName() + "; Reason: " + e.getLocalizedMessage());
			} 
		}
		
		return result;
	}
	
}

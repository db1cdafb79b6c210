package org.egret.android.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Stand-in for the runtime's reflection helper. Public methods of non-public classes, such as
 * anonymous callbacks, can be called too.
 */
public class ReflectUtil {

	public static boolean hasMethod(Object target, String name, Class[] types) {
		try {
			target.getClass().getMethod(name, types);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	public static Object invokeMethod(Object target, String name, Class[] types, Object[] args) {
		try {
			Method method = target.getClass().getMethod(name, types);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (Exception e) {
			Log.e("ReflectUtil", "invokeMethod " + name, e);
			return null;
		}
	}
}

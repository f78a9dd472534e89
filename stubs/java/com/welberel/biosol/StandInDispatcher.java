package com.welberel.biosol;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vendor's native library nkbiosoljava: the Java dispatcher. The bridge
 * (stubs/native/nkbiosoljava.c) routes every native method here, and each call goes on to the
 * static method of the same name in the class's StandIn, the object first (none for static
 * natives).
 */
final class StandInDispatcher
{
	private static final List<Method> natives = new ArrayList<Method>();
	private static final List<Method> standIns = new ArrayList<Method>();

	/**
	 * Name, JNI descriptor and type letters (return type first) of each native method of the
	 * class; each takes the next index of the table, in the order given.
	 */
	static synchronized String[] natives(Class<?> c)
	{
		List<String> rows = new ArrayList<String>();
		for (Method m : c.getDeclaredMethods())
		{
			if (!Modifier.isNative(m.getModifiers()))
				continue;
			StringBuilder letters = new StringBuilder().append(letter(m.getReturnType()));
			for (Class<?> p : m.getParameterTypes())
				letters.append(letter(p));
			rows.add(m.getName());
			rows.add(MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString());
			rows.add(letters.toString());
			natives.add(m);
			standIns.add(null);
		}
		return rows.toArray(new String[0]);
	}

	private static char letter(Class<?> type)
	{
		if (type == int.class) return 'I';
		if (type == boolean.class) return 'Z';
		if (type == double.class) return 'D';
		if (type == void.class) return 'V';
		return 'L';
	}

	static Object dispatch(int index, Object self, Object[] args) throws Throwable
	{
		Method standIn = standIn(index);
		if (!Modifier.isStatic(natives.get(index).getModifiers()))
		{
			Object[] all = new Object[args.length + 1];
			all[0] = self;
			System.arraycopy(args, 0, all, 1, args.length);
			args = all;
		}
		try
		{
			return standIn.invoke(null, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	/** A private field of the class, made accessible as JNI reaches it. */
	static Field field(Class<?> c, String name)
	{
		try
		{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (NoSuchFieldException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A private method of the class, made accessible as JNI reaches it. */
	static Method method(Class<?> c, String name, Class<?>... types)
	{
		try
		{
			Method m = c.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m;
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Sets a field, as JNI does. */
	static void set(Field field, Object target, Object value)
	{
		try
		{
			field.set(target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Object get(Field field, Object target)
	{
		try
		{
			return field.get(target);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Calls a method, as JNI does; what the method throws comes out wrapped. */
	static Object call(Method method, Object target, Object... args)
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static synchronized Method standIn(int index) throws ReflectiveOperationException
	{
		if (standIns.get(index) == null)
		{
			Method m = natives.get(index);
			Class<?> owner = m.getDeclaringClass();
			List<Class<?>> types = new ArrayList<Class<?>>(Arrays.asList(m.getParameterTypes()));
			if (!Modifier.isStatic(m.getModifiers()))
				types.add(0, owner);
			Method standIn = Class.forName(owner.getName() + "StandIn").getDeclaredMethod(m.getName(), types.toArray(new Class<?>[0]));
			standIn.setAccessible(true);
			standIns.set(index, standIn);
		}
		return standIns.get(index);
	}
}

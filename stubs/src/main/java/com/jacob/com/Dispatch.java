package com.jacob.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.ActiveXObjectBuilderFactory;

/**
 * Stand-in for JACOB's Dispatch (the Java-COM bridge, which needs Windows COM and its native library): a reference
 * to a COM object, here an object of a stand-in COM server of the host's COM bridge it.velrotix.activex (the servers
 * that it/velrotix/activex/servers.properties registers by ProgID). Its calls go to that object by name.
 */
public class Dispatch
{
	/** Kinds of call of invoke: a method, a property get, a property put */
	public static final int Method = 1;
	public static final int Get = 2;
	public static final int Put = 4;

	/** Non-zero while a COM object is attached */
	public int m_pDispatch;

	private it.velrotix.activex.Dispatch target;

	/** A reference to the object (none for null). */
	public Dispatch(it.velrotix.activex.Dispatch target)
	{
		this.target = target;
		m_pDispatch = target == null ? 0 : 1;
	}

	/** A new object of the COM server registered under the ProgID. */
	public Dispatch(String progId)
	{
		this(newServer(progId));
	}

	private static it.velrotix.activex.Dispatch newServer(String progId)
	{
		try
		{
			return ActiveXObjectBuilderFactory.defaultBuilder().newDispatch(progId);
		}
		catch (ActiveXException ex)
		{
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	/** @return the stand-in object referred to */
	public it.velrotix.activex.Dispatch getTarget()
	{
		if (target == null)
			throw new IllegalStateException("No COM object is attached");
		return target;
	}

	/** @return the result of the object's method or property name, called with the arguments (Variants or plain values) */
	protected Variant call(String name, Object[] args)
	{
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = args[i] instanceof Variant ? ((Variant) args[i]).toJavaObject() : args[i];
		try
		{
			Object result = getTarget().invoke(name, values);
			return new Variant(result instanceof it.velrotix.activex.Dispatch ? new Dispatch((it.velrotix.activex.Dispatch) result) : result);
		}
		catch (ActiveXException ex)
		{
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	/** Sets the object's property name. */
	protected void set(String name, Variant value)
	{
		try
		{
			getTarget().put(name, value.toJavaObject());
		}
		catch (ActiveXException ex)
		{
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	/** @return the object's property */
	public static Variant get(Dispatch dispatch, String name)
	{
		return dispatch.call(name, new Object[0]);
	}

	/** Sets the object's property to the value (a Variant or a plain value). */
	public static void put(Dispatch dispatch, String name, Object value)
	{
		dispatch.set(name, value instanceof Variant ? (Variant) value : new Variant(value));
	}

	/**
	 * @return the result of the object's method or property (wFlags Method, Get), called with the arguments; a put
	 *         with arguments (Put) reaches the object as a call of that name with the value last
	 */
	public static Variant invoke(Dispatch dispatch, String name, int wFlags, Object[] args, int[] uArgErr)
	{
		if (wFlags == Put && args.length == 1)
		{
			put(dispatch, name, args[0]);
			return new Variant(null);
		}
		return dispatch.call(name, args);
	}

	/** Lets the object go. */
	public void safeRelease()
	{
		if (target != null)
			target.release();
		target = null;
		m_pDispatch = 0;
	}
}

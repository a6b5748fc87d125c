package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Stand-in for JACOB's ActiveXComponent: a COM object made by its ProgID (a stand-in COM server, see
 * com.jacob.com.Dispatch), whose methods and properties are called by name.
 */
public class ActiveXComponent extends Dispatch
{
	public ActiveXComponent(String progId)
	{
		super(progId);
	}

	private ActiveXComponent(Dispatch dispatch)
	{
		super(dispatch == null ? null : dispatch.getTarget());
	}

	/** @return the result of the method, called with the arguments (Variants or plain values) */
	public Variant invoke(String name, Object... args)
	{
		return call(name, args);
	}

	/** @return the object that the method returns (not attached when it returns none) */
	public ActiveXComponent invokeGetComponent(String name, Object... args)
	{
		Object result = call(name, args).toJavaObject();
		return new ActiveXComponent(result instanceof Dispatch ? (Dispatch) result : null);
	}

	/** @return the value of the property */
	public Variant getProperty(String name)
	{
		return call(name, new Object[0]);
	}

	/** Sets the property. */
	public void setProperty(String name, Variant value)
	{
		set(name, value);
	}
}

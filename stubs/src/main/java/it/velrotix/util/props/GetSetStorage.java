package it.velrotix.util.props;

import java.lang.reflect.Method;

/**
 * Host stand-in: GetSetStorage of the workflow platform, keeps a property's value in a bean through its getter and
 * setter (get/set + the name, the setter taking the type given).
 */
public class GetSetStorage implements Storage
{
	private final Object bean;
	private final String name;
	private final Class<?> type;

	public GetSetStorage(Object bean, String name, Class<?> type)
	{
		this.bean = bean;
		this.name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		this.type = type;
	}

	public Object load(String id)
	{
		try
		{
			return bean.getClass().getMethod("get" + name).invoke(bean);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public void store(String id, Object value, String text)
	{
		try
		{
			Method setter = bean.getClass().getMethod("set" + name, type);
			setter.invoke(bean, type == String.class ? text : value);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}

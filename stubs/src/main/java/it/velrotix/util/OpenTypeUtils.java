package it.velrotix.util;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Host stand-in: OpenTypeUtils, the open type (javax.management.openmbean) that describes a data node's
 * value class to the template editors.
 */
public class OpenTypeUtils
{
	/**
	 * @return the simple type of a boxed class or String, the array type of a (nested) array of primitives
	 * @throws IllegalArgumentException for any other class
	 * @throws OpenDataException where no open type describes the class
	 */
	public static OpenType<?> getOpenType(Class<?> type) throws IllegalArgumentException, javax.management.openmbean.OpenDataException
	{
		if (type.isArray())
		{
			return ArrayType.getPrimitiveArrayType(type);
		}
		for (SimpleType<?> simple : new SimpleType<?>[] { SimpleType.DOUBLE, SimpleType.STRING, SimpleType.INTEGER,
			SimpleType.LONG, SimpleType.BOOLEAN, SimpleType.FLOAT })
		{
			if (simple.getClassName().equals(type.getName()))
			{
				return simple;
			}
		}
		throw new IllegalArgumentException(type.getName());
	}

	/**
	 * @return the class of the values of the open type: a simple type's class, an array type's primitive array
	 * @throws ClassNotFoundException where the type names no class of this JVM
	 */
	public static Class<?> getClass(OpenType<?> type) throws ClassNotFoundException
	{
		if (type instanceof ArrayType && ((ArrayType<?>) type).isPrimitiveArray())
		{
			ArrayType<?> array = (ArrayType<?>) type;
			String name = array.getElementOpenType().getClassName();
			Class<?> element = name.equals(Double.class.getName()) ? double.class : name.equals(Integer.class.getName()) ? int.class
				: name.equals(Long.class.getName()) ? long.class : name.equals(Float.class.getName()) ? float.class
				: name.equals(Boolean.class.getName()) ? boolean.class : Class.forName(name);
			return java.lang.reflect.Array.newInstance(element, new int[array.getDimension()]).getClass();
		}
		return Class.forName(type.getClassName());
	}
}

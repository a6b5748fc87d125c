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
	 */
	public static OpenType<?> getOpenType(Class<?> type) throws IllegalArgumentException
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
}

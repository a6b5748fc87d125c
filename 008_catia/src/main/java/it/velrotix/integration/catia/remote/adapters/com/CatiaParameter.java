/*
 * A parameter adapter. It reads and writes "Value" as a string, a double or any object, and
 * reports whether the parameter is read-only or hidden, along with its comment and name. It can
 * also render the value as text. getOptionalRelation follows the "OptionalRelation" property to a
 * relation object and reads that object's "Value" string.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Dispatch;
import it.velrotix.activex.Variant;

public class CatiaParameter extends ActiveXAdapter {
	
	public CatiaParameter(Variant variant) {
		super(variant);
	}
	
	public Double getDoubleValue() throws Exception {
		return getDoubleProperty("Value");
	}
	
	public String getStringValue() throws Exception {
		return getStringProperty("Value");
	}
	
	public void putValue(String value) throws Exception {
		putStringProperty("Value", value);
	}
	
	public void putValue(Double value) throws Exception {
		putDoubleProperty("Value", value);
	}
	
	/**
	 * The overload is picked at compile time. A bare null argument needs a cast, because the
	 * String and Double versions both match it and neither is more specific than the other.
	 */
	public void putValue(Object value) throws Exception {
		putProperty("Value", value);
	}
	
	public boolean isReadOnly() throws Exception {
		return getBooleanProperty("ReadOnly");
	}
	
	public boolean isHidden() throws Exception {
		return getBooleanProperty("Hidden");
	}
	
	public String getComment() throws Exception {
		return getStringProperty("Comment");
	}
	
	public String getName() throws Exception {
		return getStringProperty("Name");
	}
	
	public String valueAsString() throws Exception {
		
		Variant variant = null;
		
		try {
			
			// "ValueAsString" is a method call, not a property read. The variant it returns is
			// released after its string is copied out.
			variant = callMethod("ValueAsString");
			return variant.getString();
		}
		finally {
			if (variant != null) variant.safeRelease();
		}
	}
	
	public String getOptionalRelation() throws Exception {
		Variant optionalRelationVariant = null;
		Dispatch dispatch = null;
		// This default result is kept when the relation property is null, so the method does not
		// return null in that case.
		String optionalRelation = "";
		try {
			optionalRelationVariant = getProperty("OptionalRelation");
			// The dispatch is taken only when the property holds a non-null value. Otherwise
			// dispatch stays null and is skipped during release.
			if (!optionalRelationVariant.isNull()) {
				dispatch = optionalRelationVariant.toDispatch();
				optionalRelation = dispatch.getStringProperty("Value");
			}
			return optionalRelation;
		}
		finally {
			// Both the property variant and the dispatch taken from it are released, even if
			// reading "Value" throws.
			if (optionalRelationVariant != null) optionalRelationVariant.safeRelease();
			if (dispatch != null) dispatch.safeRelease();
		}
	}
}

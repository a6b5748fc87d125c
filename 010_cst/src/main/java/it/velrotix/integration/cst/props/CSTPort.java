package it.velrotix.integration.cst.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class CSTPort extends IntegrationPort implements Serializable {
	
	/**
	 * Creates a new CSTPort object from a data class and a parameter path.
	 * @param dataClass Class of the parameter data.
	 * @param fullTreePath Full tree path of the parameter.
	 */
	public CSTPort(Class<?> dataClass, String fullTreePath) {
		
		super(dataClass, fullTreePath);
		
	}
	
	/**
	 * Reconstructs a CSTPort from XML format
	 * @param element owner node for parameter formatted descriptor
	 * @throws OpenDataException
	 * @throws MalformedObjectNameException
	 * @throws ClassNotFoundException 
	 */
	public CSTPort(Element element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
		
		super(element);
	
	}
	
	public CSTPort(XMLElement element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
			
		super(element);
	
	}
	
	/**
	 * Two ports are equal when both their "path" and "name" attributes are equal. Any exception
	 * during the comparison gives false, for example a null "path" on this port.
	 */
	public boolean equals(Object obj) {
		
		if (obj instanceof CSTPort) {
			
			CSTPort objPort = (CSTPort) obj;
			
			try {
				if(!this.getAttributes().get("path").equals(objPort.getAttributes().get("path"))
						|| !this.getAttributes().get("name").equals(objPort.getAttributes().get("name"))){
					return false;
				}else
					return true;
			} catch (Exception e) {

				return false;
			} 

		
		} else {
		
			return false;
		
		}
	}
	
	/**
	 * Built from the same two attributes as equals, so equal ports hash alike. A null attribute
	 * becomes the text "null" rather than throwing.
	 */
	public int hashCode() {
		
		return ("" + this.getAttributes().get("path") 
						+ this.getAttributes().get("name")).hashCode();
	
	}
	
	public String getParamPath() {
		
		return (String) attributes.get("path");
	
	}
	
	public String getLabel() {
		
		// Example: dir "a\b" and name "x\y" give "b\y". An empty last dir segment gives just the
		// name, with no leading backslash.
		String tableName = getParamDir().substring(getParamDir().lastIndexOf('\\') + 1);
		if (!tableName.equals("")) {
			tableName = tableName + '\\';
		}
		String nameLabel = getName().substring(getName().lastIndexOf('\\') + 1);
		return tableName + nameLabel;
	
	}
	
	public String getParamName() {
		
		return getParamPath().substring(getParamPath().lastIndexOf('\\') + 1);
	
	}

	public String getParamDir() {

		// A path with no backslash gives index 0 and so an empty dir. Example: "a\b\c" gives
		// "a\b".
		int index = (getParamPath().lastIndexOf('\\') == -1) ? 0 : getParamPath().lastIndexOf('\\');
		return getParamPath().substring(0,index);
	}
	
}

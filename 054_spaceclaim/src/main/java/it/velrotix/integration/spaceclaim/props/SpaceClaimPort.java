/*
 * Wraps an integration port element, taken from either a DOM Element or a nanoxml XMLElement, and
 * exposes its id, datatype and type attributes as strings. Two ports are equal when their names
 * are equal.
 */
package it.velrotix.integration.spaceclaim.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Port
 */
public class SpaceClaimPort extends IntegrationPort implements Serializable{

	public final static String TYPE_ATTR = "type";
	public final static String ID_ATTR = "id";
	public final static int INPUT_TYPE = 0;
	public final static int RLT_TYPE = 1;
	public final static int PLOT_TYPE = 2;
	public final static String X_VALUES = "xvalues";
	public final static String Y_VALUES = "yvalues";

	/**
	 * Constructor
	 */
	public SpaceClaimPort(Element element) throws Exception {
		super(element);
	}

	/**
	 * New port constructor
	 */
	public SpaceClaimPort(XMLElement element) throws Exception {
		super(element);
	}
	
	public String getId(){
		// The id becomes the Moniker attribute of this port's Group in in.xml.
		return (String) getAttributes().get(ID_ATTR);
	}

	public String getDataType() {
		return (String) getAttributes().get("datatype"); 
	}

	public String getType() {
		// SpaceClaimIntegration compares this with Count to decide whether the value is rounded.
		return (String) getAttributes().get(TYPE_ATTR); 
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SpaceClaimPort) {
			// getName must be non-null on this port, since it is dereferenced directly.
			return this.getName().equals(((SpaceClaimPort)obj).getName());
		}
		return false;
	}

}

/*
 * Integration port that represents an MPI injection point and is identified by its path attribute.
 * It is built from a nanoxml or DOM element, or from an MPIInjectionPoint. In that case it is
 * typed double[] and stores the point's name as path, path label and label, the "injPnt" type, and
 * the point's string form. getInjectionPoint later rebuilds the point from that stored string.
 * customizeNode turns a vector input node into a three-component vector bounded by the point's X,
 * Y and Z ranges, then hands over to the superclass. equals and hashCode both use the path only.
 */
package it.velrotix.integration.mpi.props;

import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.datanodes.interfaces.VectorInputInterface;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class MPIPort extends IntegrationPort {
	public static final String INJECTION_POINT_TYPE = "injPnt";
	public static final String PARAMETER_TYPE = "ioparam";
	public static final String TYPE_ATTR = "type";
	public static final String PATH_ATTR = "path";
	public static final String PATH_LABEL_ATTR = "pathlabel";
	private static final String INJECTION_POINT_ATTR = "point";

	public MPIPort(XMLElement element) throws ClassNotFoundException,
			MalformedObjectNameException, OpenDataException {
		super(element);
	}

	public MPIPort(MPIInjectionPoint injEntity) {
		
		super(double[].class, injEntity.getName());
		getAttributes().put(PATH_ATTR, injEntity.getName());
		getAttributes().put(PATH_LABEL_ATTR, injEntity.getName());
		getAttributes().put("label", injEntity.getName());
		getAttributes().put(TYPE_ATTR, INJECTION_POINT_TYPE);
		// Stored as text so getInjectionPoint can rebuild the point from it with the (String,
		// true) constructor.
		getAttributes().put(INJECTION_POINT_ATTR, injEntity.toString());
	}

	public MPIPort(Element element) throws ClassNotFoundException,
			MalformedObjectNameException, OpenDataException {
		super(element);
	}

	public String getID() {
		return (String) getAttributes().get("id");
	}

	public String getPathLabel() {
		return (String) getAttributes().get(PATH_LABEL_ATTR);
	}

	public String getLabel() {
		return (String) getAttributes().get("label");
	}

	public String getTextRepresentation() {
		return getPathLabel();
	}

	/**
	 * Ports match by path alone; ports without a path both yield "" and are therefore equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof MPIPort) {
			return getPath().equals(((MPIPort) obj).getPath());
		} else
			return false;
	}
	
	public int hashCode() {
		return getPath().hashCode();
	}
	
	/**
	 * Builds a new point from the stored text on each call, so customizeNode parses it six times.
	 */
	public MPIInjectionPoint getInjectionPoint() {
		return new MPIInjectionPoint((String)getAttributes().get(INJECTION_POINT_ATTR), true);
	}

	public boolean isInjectionPoint()
	{
		String type = (String) getAttributes().get(TYPE_ATTR);
		return (type != null && type.equals(INJECTION_POINT_TYPE));
	}

	/**
	 * Falling back to "" keeps equals and hashCode from hitting a null path.
	 */
	public String getPath()
	{
		String path = (String) getAttributes().get(PATH_ATTR);
		if(path != null)
			return path;
		else
			return "";
	}

	public void customizeNode(DataNode dataNode)
	{
		// Applies only when NodeLibrary.isDirectInterface accepts the node class for
		// VectorInputInterface and this port's type attribute is "injPnt".
		if (NodeLibrary.isDirectInterface(VectorInputInterface.class, dataNode.getClass()) && (isInjectionPoint()))
		{
		    // setSize(3) comes first so indexes 0, 1 and 2 exist; each then gets the [0] and [1]
		    // ends of the X, Y and Z ranges as bounds.
		    try {
			((VectorInputInterface)dataNode).setSize(3);
			((VectorInputInterface)dataNode).setBounds(0, getInjectionPoint().getXRange()[0], getInjectionPoint().getXRange()[1]);
			((VectorInputInterface)dataNode).setBounds(1, getInjectionPoint().getYRange()[0], getInjectionPoint().getYRange()[1]);
			((VectorInputInterface)dataNode).setBounds(2, getInjectionPoint().getZRange()[0], getInjectionPoint().getZRange()[1]);
		    } catch (WorkflowModelVetoException e) {
			// A veto is only printed; the superclass customization below still runs.
			e.printStackTrace();
		    }
		}
				
		super.customizeNode(dataNode);
	}
}

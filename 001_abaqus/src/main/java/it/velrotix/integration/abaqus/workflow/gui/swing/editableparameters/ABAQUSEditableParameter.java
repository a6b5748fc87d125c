/*
 * Holds one parameter's editable extraction settings as a mutable, serializable value: its full
 * path, the operation, position, region, element set and node set names, the element, node and
 * integration point indices, and the Java type of its data. Each setting can be changed on its own
 * through its setter, and fields a constructor does not receive keep their defaults.
 */
package it.velrotix.integration.abaqus.workflow.gui.swing.editableparameters;

import java.io.Serializable;

/**
 * Describes a parameter whose extraction settings (operation, position, region,
 * sets and indices) can be edited by the user.
 */
public class ABAQUSEditableParameter implements Serializable {

	public static final String DATA_TYPE_ATTR = "datatype";
	/**
	 * Value -1 given to indexOfElement, indexOfNode and integrationPoint until a constructor or
	 * setter replaces it.
	 */
	public static final int NV_VALUE = -1;

	private String fullPath;
	/**
	 * The five string settings default to "noselection"; a constructor argument replaces the
	 * default, even when that argument is null.
	 */
	private String operation = "noselection";
	private String position = "noselection";
	private String region = "noselection";
	private String elementSet = "noselection";
	private String nodeSet = "noselection";
	private int indexOfElement = NV_VALUE;
	private int indexOfNode = NV_VALUE;
	private int integrationPoint = NV_VALUE;
	private Class<?> dataType;

	/**
	 * Sets only path, operation, position and type; region and both sets stay "noselection" and
	 * all three indices stay NV_VALUE.
	 */
	public ABAQUSEditableParameter(String fullPath, String operation, String position, Class<?> dataType) {
		this.fullPath = fullPath;
		this.operation = operation;
		this.position = position;
		this.dataType = dataType;
	}

	/**
	 * Assigns every field; passing NV_VALUE for the indices and "noselection" for region and sets
	 * yields the same state as the shorter constructor.
	 */
	public ABAQUSEditableParameter(String fullPath, String operation, String position,
			String region, String elementSet, String nodeSet,
			int indexOfElement, int indexOfNode, int integrationPoint,
			Class<?> dataType) {
		this.fullPath = fullPath;
		this.operation = operation;
		this.position = position;
		this.region = region;
		this.elementSet = elementSet;
		this.nodeSet = nodeSet;
		this.indexOfElement = indexOfElement;
		this.indexOfNode = indexOfNode;
		this.integrationPoint = integrationPoint;
		this.dataType = dataType;
	}

	public String getFullPath() {
		return fullPath;
	}

	public String getOperation() {
		return operation;
	}

	public String getPosition() {
		return position;
	}

	public Class<?> getDataType() {
		return dataType;
	}

	public void setDataType(Class<?> dataType) {
		this.dataType = dataType;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getElementSet() {
		return elementSet;
	}

	public void setElementSet(String elementSet) {
		this.elementSet = elementSet;
	}

	public String getNodeSet() {
		return nodeSet;
	}

	public void setNodeSet(String nodeSet) {
		this.nodeSet = nodeSet;
	}

	public int getIntegrationPoint() {
		return integrationPoint;
	}

	public void setIntegrationPoint(int integrationPoint) {
		this.integrationPoint = integrationPoint;
	}

	public int getIndexOfElement() {
		return indexOfElement;
	}

	public void setIndexOfElement(int indexOfElement) {
		this.indexOfElement = indexOfElement;
	}

	public int getIndexOfNode() {
		return indexOfNode;
	}

	public void setIndexOfNode(int indexOfNode) {
		this.indexOfNode = indexOfNode;
	}
}

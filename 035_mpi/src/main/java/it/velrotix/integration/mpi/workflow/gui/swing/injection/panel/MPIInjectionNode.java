/*
 * Holds a node's name and two flags: whether it is a vector input, and whether it was created from
 * a bare name rather than from an existing DataNode. Equality and hashing use the name alone.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection.panel;

import it.velrotix.procint.vectorinput.workflow.VectorInputNode;
import it.velrotix.procint.workflow.DataNode;

import java.io.Serializable;

public class MPIInjectionNode implements Serializable{

	private String name;

	private boolean vectorInput;

	private boolean isNew; 

	public MPIInjectionNode(DataNode node) {
		if (node instanceof VectorInputNode) {
			vectorInput = true;
		} else {
			vectorInput = false;
		} 
		name = node.getName();
		isNew = false;
	}  

	public MPIInjectionNode(String name) {
		this.name = name;
		vectorInput = true;
		isNew = true;
	} 

	public boolean isVectorInput() {
		return vectorInput;
	} 

	public String getName() {
		return name; 
	}

	/**
	 * Because only the name counts, two nodes with equal names but different flags count as the
	 * same map key.
	 */
	public int hashCode() {
		return name.hashCode();
	} 

	public boolean equals(Object obj) {
		return (obj instanceof MPIInjectionNode)
				&& ((MPIInjectionNode) obj).getName().equals(name);
	}  

	public String toString() {
		return name;
	} 
	public boolean isNew() {
		return isNew;
	}
}

package it.velrotix.workflow.library.datanodes.interfaces;

import it.velrotix.workflow.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.swing.Icon;

/** Host stand-in: ExpressionBufferInterface, a data node whose value is an expression computed from other nodes. */
public interface ExpressionBufferInterface
{
	/** @return the buffers this one is computed from, upstream first, and last itself */
	Collection<? extends Node> getBufferDependencyList() throws Exception;

	/** @return the last buffers of the chains this one starts */
	ArrayList<ExpressionBufferInterface> getDeeperExpBuf();

	/** @return the names the expression may read, each with the icon of its node */
	Map<String, Icon> getVariables();
}

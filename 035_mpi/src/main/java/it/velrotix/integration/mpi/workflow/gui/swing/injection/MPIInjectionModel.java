/*
 * Holds the wizard's state for linking input nodes to injection points: the known points by name,
 * the input nodes, the node-to-point connection map, and the current point and node selections.
 * Points and connections are accepted only if their name is in the list reported by MPI, so
 * addInjectionPointList must come first. addFreeInjectionPoint then creates empty points for the
 * remaining names. The selection setters pick the operands for createConnection, which keeps each
 * point linked to at most one node, and for removeConnection. Status and message calls are passed
 * to every registered ModelListener without being stored.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection;

import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.MPIInjectionNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

@SuppressWarnings("serial")
public class MPIInjectionModel 
{
	private HashMap<String, MPIInjectionPoint> injectionPoints;
	private MPIInjectionPoint selectedPoint;
	private MPIInjectionNode selectionNode;
	private ArrayList<MPIInjectionNode> inputNodes;
	private HashMap<MPIInjectionNode, MPIInjectionPoint> connectionsMap;
	/**
	 * Receives every status and message call; being a HashSet, a listener that is already present
	 * is not added a second time.
	 */
	private HashSet<ModelListener> listeners = null;
	/**
	 * Names reported by MPI; null until addInjectionPointList runs, and while it is null,
	 * addConnection and addInjectionPoint accept nothing.
	 */
	private ArrayList<String> injectionPointFromMPI;
	
	public MPIInjectionModel()
	{
		listeners = new HashSet<ModelListener>();
		inputNodes = new ArrayList<MPIInjectionNode>();
		injectionPoints = new HashMap<String, MPIInjectionPoint>();
		connectionsMap = new HashMap<MPIInjectionNode, MPIInjectionPoint>();
		selectedPoint = null;
		selectionNode = null;
		
	}
	
	public void addInjectionPointList(ArrayList<String> injectionPointFromMPI)
	{
		this.injectionPointFromMPI = injectionPointFromMPI;
	}
	
	public void addConnection(MPIInjectionNode node,
			MPIInjectionPoint injPoint) 
	{
		if(injectionPointFromMPI != null && injectionPointFromMPI.contains(injPoint.getName()))
			connectionsMap.put(node, injPoint);
	}
	public void addInjectionPoint(String injPointName,
			MPIInjectionPoint injPoint) 
	{
		if(injectionPointFromMPI != null && injectionPointFromMPI.contains(injPoint.getName()))
			injectionPoints.put(injPointName, injPoint);
	}
	public void addInputNode(MPIInjectionNode node) 
	{	
		inputNodes.add(node);
	}
	
	/**
	 * Requires addInjectionPointList to have run; points already known by name are kept as they
	 * are.
	 */
	public void addFreeInjectionPoint() 
	{
		for(String injPointName: injectionPointFromMPI)
		{
			if(!injectionPoints.containsKey(injPointName))
			{
				injectionPoints.put(injPointName, new MPIInjectionPoint(injPointName));
			}
		}
	}
	
	public void addListener(ModelListener l)
	{
		listeners .add(l);
	}
	
	public void resetPointSelection()
	{
		selectedPoint = null;
	}
	
	public void resetNodeSelection()
	{
		selectionNode = null;
	}
	
	public boolean hasPointSelection()
	{
		return selectedPoint != null;
	}

	/**
	 * An unknown name leaves the current selection unchanged.
	 */
	public void setSelectedInjection(String injPointName) 
	{
		if (injectionPoints.containsKey(injPointName))
			selectedPoint = injectionPoints.get(injPointName);
	}

	public int injectionPointCount() 
	{
		return (injectionPoints == null) ? 0 : injectionPoints.size();
	}

	/**
	 * With no selected point each row is {0, 0}; with one, the rows are the point's own range
	 * arrays rather than copies.
	 */
	public double[][] getRanges() 
	{
		double[][] result = new double[3][2];
		if (selectedPoint != null)
		{
			result[0] = selectedPoint.getXRange();
			result[1] = selectedPoint.getYRange();
			result[2] = selectedPoint.getZRange();
		}
		return result;
	}
	
	public void resetArea()
	{
		if (selectedPoint != null)
			selectedPoint.reset();
	}

	public MPIInjectionPoint getSelectedInjectionPoint() 
	{
		return selectedPoint;
	}

	public void setRunning(boolean isRunning) 
	{
		for (ModelListener l: listeners)
			l.notifyRunStatus(isRunning);
	}
	
	public void setStarted(boolean isStarted) 
	{
		for (ModelListener l: listeners)
			l.notifyStartStatus(isStarted);
	}

	public void setArea(ArrayList<String> selectionArea,
			ArrayList<String> nodeList, HashMap<String, double[]> coordinates, HashMap<String, double[]> normals) 
	{
		if (selectedPoint != null)
		{
			selectedPoint.setSelectedArea(selectionArea);
			selectedPoint.setNodeList(nodeList);
			selectedPoint.setNodeCoordinates(coordinates);
			selectedPoint.setNodeNormals(normals);
		}
	}

	/**
	 * Each text gets a trailing newline before it reaches the listeners.
	 */
	public void appendErrorMessage(String infoString) 
	{
		for (ModelListener l: listeners)
			l.notifyAppendErrorMessage(infoString +"\n");
	}
	
	public void appendMessage(String infoString) 
	{
		for (ModelListener l: listeners)
			l.notifyAppendMessage(infoString +"\n");
	}

	public void resetMessage() 
	{
		for (ModelListener l: listeners)
			l.notifyResetMessage();
	}

	/**
	 * Links the selected node to the selected point; both selections must be set. Example: with
	 * {A→P1, B→P2}, selecting B and P1 first unlinks A, then resets P2's area because B leaves it,
	 * giving {B→P1}. A node that is not yet an input node is added to the input nodes.
	 */
	public void createConnection()
	{
		System.err.println("create connection: node "+selectionNode.getName()+", inj: "+selectedPoint.getName());
		//check one to one connection to the selected injection point
		ArrayList<MPIInjectionNode> connectionToRemove = new ArrayList<MPIInjectionNode>();
		if (connectionsMap.containsValue(selectedPoint))
		{
			for (MPIInjectionNode node: connectionsMap.keySet())
			{
				if (connectionsMap.get(node).equals(selectedPoint) && !node.equals(selectionNode))
					connectionToRemove.add(node);
			}
		}
		for (MPIInjectionNode node: connectionToRemove)
		{
			connectionsMap.remove(node);
		}
		
		//check the connection to the selected node
		if (connectionsMap.containsKey(selectionNode))
		{
			String oldInjectionPointName = connectionsMap.get(selectionNode).getName();
			
			// The old point is reset only when the node moves to a different point, so
			// reconnecting to the same point keeps its imported area.
			if (!oldInjectionPointName.equals(selectedPoint.getName()))
				injectionPoints.get(oldInjectionPointName).reset();
			
			connectionsMap.put(selectionNode, selectedPoint);
		}
		else
		{
			if (inputNodes.contains(selectionNode))
			{
				connectionsMap.put(selectionNode, selectedPoint);
			}
			else
			{
				inputNodes.add(selectionNode);
				connectionsMap.put(selectionNode, selectedPoint);
			}
		}
		
	}

	public HashMap<MPIInjectionNode, MPIInjectionPoint> getConnectionsMap() 
	{	
		return connectionsMap;
	}

	/**
	 * False for names that are not known injection points.
	 */
	public boolean isConnectedInjectionPoint(String injPointName) 
	{
		return injectionPoints.containsKey(injPointName) ? 
			connectionsMap.containsValue(injectionPoints.get(injPointName)) : false;
	}

	public ArrayList<String> getInjectionPointNames() 
	{
		ArrayList<String> result = new ArrayList<String>();
		for (String injPointName: injectionPoints.keySet())
		{
			result.add(injPointName);
		}
		return result;
	}

	public HashMap<String, MPIInjectionPoint> getInjectionPoints() 
	{
		return injectionPoints;
	}

	public void selectNewVectorInputNode(String nodeName) 
	{
		selectionNode = new MPIInjectionNode(nodeName);
	}

	/**
	 * Returns the name of a node linked to the point, or an empty string if none is; the point
	 * name must be a known one.
	 */
	public String getConnectedVectorName(String injPointName) 
	{
		MPIInjectionPoint injPoint = injectionPoints.get(injPointName);
		System.err.println("injPoint "+injPoint);
		for (MPIInjectionNode node: connectionsMap.keySet())
		{
			if (injPoint.equals(connectionsMap.get(node)))
			{
				return node.getName();
			}
		}
		return "";
	}

	/**
	 * Searches only the input nodes; a name that matches none leaves the selection as it was.
	 */
	public void setSelectedNode(String vectorNodeName) 
	{
		for (MPIInjectionNode node: inputNodes)
		{
			if (node.getName().equals(vectorNodeName)){
				selectionNode = node;
				return;
			}
		}
	}

	public MPIInjectionNode getSelectionNode() 
	{
		return selectionNode;
	}

	/**
	 * Input nodes with no connection, in the order they were added.
	 */
	public MPIInjectionNode[] getEmptyNodes() 
	{
		ArrayList<MPIInjectionNode> resultList = new ArrayList<MPIInjectionNode>();
		for(MPIInjectionNode node: inputNodes)
		{
			if (!connectionsMap.containsKey(node))
				resultList.add(node);
		}
		MPIInjectionNode result[] = new MPIInjectionNode[resultList.size()];
		for(int i = 0; i<resultList.size(); i++)
		{
			result[i] = resultList.get(i);
		}
		return result;
	}

	public boolean hasNodeSelection() 
	{
		return selectionNode != null;
	}

	/**
	 * Removes the link only if the selected node is linked to exactly the selected point;
	 * otherwise nothing changes.
	 */
	public void removeConnection() 
	{
		if (selectedPoint != null && 
			selectionNode != null &&
			connectionsMap.containsKey(selectionNode)&& 
			connectionsMap.get(selectionNode).equals(selectedPoint))
		{
			connectionsMap.remove(selectionNode);
		}
	}

	/**
	 * Syncs the points with a fresh name list and clears both selections. Example: with points
	 * {P1, P2}, P2 linked to node B, and names [P1, P3], P3 is added empty, B's link is removed
	 * and P2 is dropped, while P1 keeps its data.
	 */
	public void refreshInjectionPoints(ArrayList<String> injectionPointNames) 
	{
		selectedPoint = null;
		selectionNode = null;
		
		for (String injectionPointName: injectionPointNames)
		{
			if (!injectionPoints.containsKey(injectionPointName))
				injectionPoints.put(injectionPointName, new MPIInjectionPoint(injectionPointName));
		}
		
		// Names are collected here and removed after the loop, because removing entries from the
		// map while iterating its key set would throw.
		ArrayList<String> deleteList = new ArrayList<String>();
		for (String injectionPointName: injectionPoints.keySet())
		{
			if (!injectionPointNames.contains(injectionPointName))
			{
				if (connectionsMap.containsValue(injectionPoints.get(injectionPointName)))
				{
					Iterator<MPIInjectionNode> keyIterator = connectionsMap.keySet().iterator();
					while (keyIterator.hasNext())
					{
						MPIInjectionNode key = keyIterator.next();
						if (connectionsMap.get(key).equals(injectionPoints.get(injectionPointName)))
						{
							// Removing through the iterator lets every node linked to the point be
							// unlinked while the key set is iterated.
							keyIterator.remove();
						}
					}
				}
				deleteList.add(injectionPointName);
			}
		}
		for (String deleteitem: deleteList)
		{
			injectionPoints.remove(deleteitem);
		}
		
	}

	/**
	 * Builds a fresh node from the text, so the match relies on MPIInjectionNode's equals; returns
	 * true if that node is an input node or has a connection.
	 */
	public boolean isNodeConnected(String text) 
	{
		return inputNodes.contains(new MPIInjectionNode(text))||connectionsMap.containsKey(new MPIInjectionNode(text));
	}

}

/*
 * Stores one injection point: its name, the selected area, the mesh node names with their 3D
 * coordinates and normals, and x/y/z bounds derived from the coordinates. toString writes all of
 * this as '#'-separated text, which the (String, boolean) constructor parses back. equals and
 * hashCode compare that text, so two points are equal only while the name, coordinates, area and
 * normals all match. The bounds are recomputed whenever coordinates are set.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("serial")
public class MPIInjectionPoint implements Serializable
{
	private ArrayList<String> selectedArea;
	private ArrayList<String> nodeList;
	private java.util.HashMap<String, double[]> nodeCoordinates;
	private java.util.HashMap<String, double[]> normals;
	private double[] xRange;
	private double[] yRange;
	private double[] zRange;
	private String injectionPointName;
	
	public MPIInjectionPoint(String name)
	{
		selectedArea = new ArrayList<String>();
		nodeList = new ArrayList<String>();
		nodeCoordinates = new HashMap<String, double[]>();
		normals = new HashMap<String, double[]>();
		xRange = new double[2];
		yRange = new double[2];
		zRange = new double[2];
		injectionPointName = name;
	}
	

	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof MPIInjectionPoint)
		{
			return ((MPIInjectionPoint)obj).toString().equals(this.toString());
		}
		return false;
	}

	@Override
	public int hashCode() 
	{
		return toString().hashCode();
	}
	
	/**
	 * Parses the toString form; the boolean only selects this overload. Example:
	 * "P1<n1>1.0>2.0>3.0#<a#n1>0.0>0.0>1.0<" splits on '#' into nodes, area and normals, giving n1
	 * at (1,2,3), area [a] and a normal (0,0,1) for n1.
	 */
	public MPIInjectionPoint(String codedInjectionPoint, boolean isEncoded)
	{
		selectedArea = new ArrayList<String>();
		nodeList = new ArrayList<String>();
		nodeCoordinates = new HashMap<String, double[]>();
		normals = new HashMap<String, double[]>();
		xRange = new double[2];
		yRange = new double[2];
		zRange = new double[2];
		
		String[] firstsplitted = codedInjectionPoint.split("#");
		
		if(firstsplitted.length > 0)
		{
			String[] splitted = firstsplitted[0].split("<");
			injectionPointName = splitted[0];
			
			for(int i=1; i < splitted.length; i++ )
			{
				String[] nodestring = splitted[i].split(">");
				nodeList.add(nodestring[0]);
				double[] nodecoords = new double [3];
				for (int j=1; j< nodestring.length; j++)
				{
					nodecoords[j-1] = Double.parseDouble(nodestring[j]);
				}
				nodeCoordinates.put(nodestring[0], nodecoords);
				// Bounds are recomputed over all coordinates read so far, so after the last node
				// they equal a single pass over all of them.
				calculateRangeForInput();
			}
		}
		
		// String.split drops trailing empty parts, so a text with no area or no normals yields
		// fewer parts, and these length checks skip the missing sections.
		if(firstsplitted.length > 1)
		{
			String[] selectedAreaString = firstsplitted[1].split("<");
			for (int i=0; i< selectedAreaString.length; i++)
			{
				// The area section starts with '<', so splitting leaves an empty first entry,
				// which is skipped.
				if (i == 0 && selectedAreaString[i].isEmpty()) continue;
				selectedArea.add(selectedAreaString[i]);
			}
		}
		
		if(firstsplitted.length > 2)
		{
			String[] normalsString = firstsplitted[2].split("<");
			for (int i=0; i< normalsString.length; i++)
			{
				String[] normalString = normalsString[i].split(">");
				String nodeName = normalString[0];
				double[] normalVec = {Double.parseDouble(normalString[1]),
									  Double.parseDouble(normalString[2]),
									  Double.parseDouble(normalString[3])};
				normals.put(nodeName, normalVec);
			}
		}
		
	}

	public String getName()
	{
		return injectionPointName;
	}
	
	public ArrayList<String> getSelectedArea() 
	{
		return selectedArea;
	}

	/**
	 * Replaces the area, node list, coordinates and normals with empty collections; the range
	 * arrays keep their last values.
	 */
	public void reset()
	{
		selectedArea = new ArrayList<String>();
		nodeList = new ArrayList<String>();
		nodeCoordinates = new HashMap<String, double[]>();
		normals = new HashMap<String, double[]>();
	}

	public void setSelectedArea(ArrayList<String> selectedArea)
	{
		this.selectedArea = selectedArea;
	}

	public ArrayList<String> getNodeList() 
	{
		return nodeList;
	}

	public void setNodeList(ArrayList<String> nodeList) 
	{
		this.nodeList = nodeList;
	}

	public void setNodeCoordinates(java.util.HashMap<String, double[]> nodeCoordinates)
	{
		this.nodeCoordinates = nodeCoordinates;
		calculateRangeForInput();
	}

	/**
	 * Starts each range at (MAX_VALUE, -MAX_VALUE) and widens it with every coordinate. Example:
	 * nodes (1,5,0) and (3,2,4) give x [1,3], y [2,5], z [0,4]; with no coordinates, each range
	 * keeps a minimum greater than its maximum.
	 */
	private void calculateRangeForInput() 
	{
		xRange[0] = Double.MAX_VALUE;
		xRange[1] = -Double.MAX_VALUE;
		yRange[0] = Double.MAX_VALUE;
		yRange[1] = -Double.MAX_VALUE;
		zRange[0] = Double.MAX_VALUE;
		zRange[1] = -Double.MAX_VALUE;
		for (double[] coordinate: nodeCoordinates.values())
		{
			if (xRange[0] > coordinate[0]) xRange[0] = coordinate[0];
			if (yRange[0] > coordinate[1]) yRange[0] = coordinate[1];
			if (zRange[0] > coordinate[2]) zRange[0] = coordinate[2];
			if (xRange[1] < coordinate[0]) xRange[1] = coordinate[0];
			if (yRange[1] < coordinate[1]) yRange[1] = coordinate[1];
			if (zRange[1] < coordinate[2]) zRange[1] = coordinate[2];
		}
	}

	public double[] getXRange()
	{
		return xRange;
	}
	
	public double[] getYRange()
	{
		return yRange;
	}
	
	public double[] getZRange()
	{
		return zRange;
	}

	/**
	 * Compares squared distances, which picks the same node as true distances would, and returns
	 * an empty string when there are no coordinates. Example: for (0,0,0), nodes at (1,0,0) and
	 * (0,2,0) score 1 and 4, so the first is returned.
	 */
	public String getNearestNode(double[] newCoordinates)
	{
		double distance= Double.MAX_VALUE;
		String resultNode = "";
		for (String name: nodeCoordinates.keySet())
		{
			double coordinate[] = nodeCoordinates.get(name);
			double newDistance = 
				Math.pow(newCoordinates[0]-coordinate[0],2) + 
				Math.pow(newCoordinates[1]-coordinate[1],2) + 
				Math.pow(newCoordinates[2]-coordinate[2],2);
			if (newDistance < distance)
			{
				distance = newDistance;
				resultNode = name;
			}
		}
		
		//for debug
		System.err.println("DOE node coordinates: <"+newCoordinates[0]+", "+newCoordinates[1]+", "+newCoordinates[2]+">");
		if (nodeCoordinates.get(resultNode) != null)
			System.err.println("AMI node coordinates: <"+nodeCoordinates.get(resultNode)[0]+", "+nodeCoordinates.get(resultNode)[1]+", "+nodeCoordinates.get(resultNode)[2]+">");
		System.err.println("distance: "+distance);
		
		return resultNode;
	}
	
	/**
	 * Writes the name, then "<node>x>y>z" for each coordinate, '#', "<entry" for each area entry,
	 * '#', then "node>x>y>z<" for each normal; entries follow HashMap iteration order.
	 */
	@Override
	public String toString()
	{
		String result=injectionPointName;
		for(String nodeName: nodeCoordinates.keySet())
		{
			result+="<"+nodeName+">"+nodeCoordinates.get(nodeName)[0]+">"+nodeCoordinates.get(nodeName)[1]+">"+nodeCoordinates.get(nodeName)[2];
		}
		result+="#";
		for(String selectedAreaString: selectedArea)
		{
			result+="<"+selectedAreaString;
		}
		result+="#";
		for(String key: normals.keySet())
		{
			result += key;
			double[] vect = normals.get(key);
			result += ">"+vect[0]+">"+vect[1]+">"+vect[2]+"<";
		}
		
		return result;
	}

	public double[] getNodeCoordinates(String newInjectionNode)
	{
		return nodeCoordinates.get(newInjectionNode);
	}
	
	public void setNodeNormals(HashMap<String, double[]> normals)
	{
		this.normals = normals;
	}

	/**
	 * Falls back to (0, 0, -1) when no normal is stored for the node.
	 */
	public double[] getNormalToSurface(String node) 
	{
		if (normals != null && normals.containsKey(node)) 
			return normals.get(node);
		else
		{
			System.err.println("CANNOT FOUND NORMAL FOR NODE: "+node);
			return new double[]{0,0,-1};
		}
	}

}

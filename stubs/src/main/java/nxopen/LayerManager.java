package nxopen;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for NX Open's layer manager of a part: its bodies by layer ({@code body NAME LAYER}, {@code worklayer N}). */
public class LayerManager
{
	private final BasePart part;

	LayerManager(BasePart part)
	{
		this.part = part;
	}

	public int workLayer() throws NXException, java.rmi.RemoteException
	{
		return part.workLayer;
	}

	public NXObject[] getAllObjectsOnLayer(int layer) throws NXException, java.rmi.RemoteException
	{
		List<NXObject> objects = new ArrayList<NXObject>();
		for (Body body : part.bodies)
			if (body.layer == layer)
				objects.add(body);
		return objects.toArray(new NXObject[0]);
	}
}

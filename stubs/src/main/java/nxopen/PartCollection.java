package nxopen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nxopen.assemblies.Component;

/** Stand-in for NX Open's PartCollection: the parts loaded in the session, the displayed (and work) part. */
public class PartCollection extends TaggedObjectCollection
{
	private BasePart display;

	PartCollection()
	{
		super(new ArrayList<BasePart>());
	}

	@SuppressWarnings("unchecked")
	List<BasePart> loaded()
	{
		return (List<BasePart>) objects;
	}

	/** @return the part of that file (of the kind its extension names), loaded once */
	public BasePart load(String fileName) throws NXException
	{
		File file = new File(fileName).getAbsoluteFile();
		for (BasePart part : loaded())
			if (part.file().equals(file))
				return part;
		BasePart part = BasePart.read(this, file);
		loaded().add(part);
		return part;
	}

	public OpenBaseData openBaseDisplay(String fileName) throws NXException, java.rmi.RemoteException
	{
		OpenBaseData data = new OpenBaseData();
		data.part = load(fileName);
		data.loadStatus = new PartLoadStatus();
		display = data.part;
		return data;
	}

	public OpenData open(String fileName) throws NXException, java.rmi.RemoteException
	{
		OpenData data = new OpenData();
		data.part = (Part) load(fileName);
		data.loadStatus = new PartLoadStatus();
		return data;
	}

	public void setDisplay(BasePart part, boolean makeWork, boolean fitView) throws NXException, java.rmi.RemoteException
	{
		display = part;
	}

	/** @return the work part: the displayed part where it is a CAD part */
	public Part work() throws NXException, java.rmi.RemoteException
	{
		return display instanceof Part ? (Part) display : null;
	}

	public Component workComponent() throws NXException, java.rmi.RemoteException
	{
		return null;
	}

	public void setWorkComponent(Component component) throws NXException, java.rmi.RemoteException
	{
	}

	public void saveAll() throws NXException, java.rmi.RemoteException
	{
		for (BasePart part : loaded())
			part.saveAs(part.fullPath());
	}

	public void closeAll(BasePart.CloseModified closeModified, Object responses) throws NXException, java.rmi.RemoteException
	{
		loaded().clear();
		display = null;
	}

	/** What openBaseDisplay gives. */
	public static class OpenBaseData
	{
		public BasePart part;
		public PartLoadStatus loadStatus;
	}

	/** What open gives. */
	public static class OpenData
	{
		public Part part;
		public PartLoadStatus loadStatus;
	}
}

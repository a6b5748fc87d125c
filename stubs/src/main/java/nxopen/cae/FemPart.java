package nxopen.cae;

import java.io.File;

import nxopen.BasePart;
import nxopen.NXException;
import nxopen.Part;
import nxopen.PartCollection;
import nxopen.PartLoadStatus;

/** Stand-in for NX Open's FemPart: a stand-in part file ending in .fem, whose {@code cad FILE} line names its CAD part. */
public class FemPart extends BasePart
{
	public FemPart(PartCollection parts, File file)
	{
		super(parts, file);
	}

	public String fullPathForAssociatedCadPart() throws NXException, java.rmi.RemoteException
	{
		return link("cad").getAbsolutePath();
	}

	public PartLoadStatus loadFully() throws NXException, java.rmi.RemoteException
	{
		return new PartLoadStatus();
	}

	/** @return the CAD part, once loaded */
	public Part associatedCadPart() throws NXException, java.rmi.RemoteException
	{
		return parts.open(fullPathForAssociatedCadPart()).part;
	}

	public BaseFEModel baseFEModel() throws NXException, java.rmi.RemoteException
	{
		return new BaseFEModel();
	}

	/** The FE model: the mesh of the stand-in holds no elements, so its update has nothing to do. */
	public class BaseFEModel
	{
		public void updateFemodel() throws NXException, java.rmi.RemoteException
		{
		}
	}
}

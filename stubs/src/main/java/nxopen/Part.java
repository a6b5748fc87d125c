package nxopen;

import java.io.File;

/** Stand-in for NX Open's Part: a CAD part (a {@code .prt} stand-in part file). */
public class Part extends BasePart
{
	Part(PartCollection parts, File file)
	{
		super(parts, file);
	}

	public LayerManager layers() throws NXException, java.rmi.RemoteException
	{
		return new LayerManager(this);
	}
}

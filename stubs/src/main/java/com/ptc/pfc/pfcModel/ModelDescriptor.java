package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link ModelDescriptor: a model's file name, folder and type. */
public class ModelDescriptor
{
	private final String fileName;
	private String path;
	private ModelType type;

	ModelDescriptor(String fileName, String path)
	{
		this.fileName = fileName;
		this.path = path;
		this.type = fileName.toLowerCase().contains(".asm") ? ModelType.MDL_ASSEMBLY : ModelType.MDL_PART;
	}

	public String GetFileName()
	{
		return fileName;
	}

	/** @return the folder, without its drive */
	public String GetPath()
	{
		return path == null ? null : path.replaceFirst("^[A-Za-z]:", "");
	}

	/** @return the drive letter of the folder (none here: empty) */
	public String GetDevice()
	{
		return path != null && path.matches("^[A-Za-z]:.*") ? path.substring(0, 1) : "";
	}

	public void SetPath(String path)
	{
		this.path = path;
	}

	/** @return the folder as set */
	public String path()
	{
		return path;
	}

	public ModelType GetType()
	{
		return type;
	}

	public void SetType(ModelType type)
	{
		this.type = type;
	}
}

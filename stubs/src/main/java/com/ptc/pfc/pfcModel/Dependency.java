package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link Dependency: a model that an assembly holds. */
public class Dependency
{
	private final ModelDescriptor model;

	Dependency(ModelDescriptor model)
	{
		this.model = model;
	}

	/** @return the descriptor of the model held */
	public ModelDescriptor GetDepModel()
	{
		return model;
	}
}

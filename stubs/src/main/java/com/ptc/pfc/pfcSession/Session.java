package com.ptc.pfc.pfcSession;

import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;
import com.ptc.pfc.pfcExport.AssemblyConfiguration;
import com.ptc.pfc.pfcExport.GeometryFlags;
import com.ptc.pfc.pfcModel.Dependency;
import com.ptc.pfc.pfcModel.ExportType;
import com.ptc.pfc.pfcModel.Model;
import com.ptc.pfc.pfcModel.ModelDescriptor;
import com.ptc.pfc.pfcModel.Models;
import com.ptc.pfc.pfcWindow.Window;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Creo's J-Link Session, kept in this JVM: the models in session (stand-in model files, see Model),
 * each with its relation id (1, 2, ... in the order they were retrieved, counted again once the session is empty),
 * the working folder, the current window, the configuration options set. An assembly brings its components.
 */
public class Session
{
	private final Models models = new Models();
	private final Map<String, String> options = new HashMap<String, String>();
	private File directory = new File("").getAbsoluteFile();
	private Window current;
	private int lastId;

	public void ChangeDirectory(String path) throws XToolkitGeneralError
	{
		File folder = new File(path);
		if (!folder.isDirectory())
			throw new XToolkitGeneralError("No such folder: " + path);
		directory = folder.getAbsoluteFile();
	}

	public String GetCurrentDirectory()
	{
		return directory.getPath();
	}

	/** @return the file of that name: a relative one in the working folder */
	public File resolve(String name)
	{
		File file = new File(name);
		return file.isAbsolute() ? file : new File(directory, name);
	}

	public void SetConfigOption(String name, String value)
	{
		options.put(name, value);
	}

	public Models ListModels()
	{
		Models list = new Models();
		list.addAll(models);
		return list;
	}

	/** Takes a model out of the session. */
	public void erase(Model model)
	{
		models.remove(model);
	}

	/** @return a new empty model of that file, in session */
	public Model add(File file)
	{
		if (models.isEmpty())
			lastId = 0;
		Model model = file.getName().toLowerCase().contains(".asm")
				? new com.ptc.pfc.pfcAssembly.Assembly(this, file, ++lastId)
				: new com.ptc.pfc.pfcPart.Part(this, file, ++lastId);
		models.add(model);
		return model;
	}

	/** @return the model in session, else read from its folder (else the working folder), with its components */
	public Model RetrieveModel(ModelDescriptor descriptor) throws XToolkitGeneralError
	{
		Model model = GetModelFromFileName(descriptor.GetFileName());
		if (model != null)
			return model;
		File file = new File(descriptor.path() == null ? GetCurrentDirectory() : descriptor.path(), descriptor.GetFileName());
		if (!file.isFile())
			throw new XToolkitGeneralError("Cannot retrieve the model " + file);
		if (models.isEmpty())
			lastId = 0;
		model = Model.read(this, file, ++lastId);
		models.add(model);
		for (Dependency dependency : model.ListDependencies())
			RetrieveModel(dependency.GetDepModel());
		try
		{
			if (model instanceof com.ptc.pfc.pfcSolid.Solid)
				((com.ptc.pfc.pfcSolid.Solid) model).Regenerate(null);
		}
		catch (XToolkitGeneralError e)
		{
			// the analysis values stay unknown until a regeneration succeeds
		}
		return model;
	}

	/** @return a window showing the model, retrieved */
	public Window OpenFile(ModelDescriptor descriptor) throws XToolkitGeneralError
	{
		return new Window(this, RetrieveModel(descriptor));
	}

	public Window GetCurrentWindow() throws XToolkitGeneralError
	{
		if (current == null)
			throw new XToolkitGeneralError("No window is open");
		return current;
	}

	public void SetCurrentWindow(Window window)
	{
		current = window;
	}

	/** @return the model in session of that file name (case ignored), else null */
	public Model GetModelFromFileName(String fileName)
	{
		for (Model model : models)
			if (model.GetFileName().equalsIgnoreCase(fileName))
				return model;
		return null;
	}

	public Model GetModelFromDescr(ModelDescriptor descriptor)
	{
		return GetModelFromFileName(descriptor.GetFileName());
	}

	public Model GetByRelationId(int id) throws XToolkitGeneralError
	{
		for (Model model : models)
			if (model.GetRelationId() == id)
				return model;
		throw new XToolkitGeneralError("No model in session has the relation id " + id);
	}

	/**
	 * Runs a macro on the model of the current window: here each line is an entry of a stand-in model (see
	 * Model), which the model takes.
	 */
	public void RunMacro(String macro) throws XToolkitGeneralError
	{
		Model model = GetCurrentWindow().GetModel();
		for (String line : macro.split("\\r?\\n"))
			model.apply(line);
	}

	/** @return whether the current model can be exported in that configuration */
	public boolean IsConfigurationSupported(ExportType type, AssemblyConfiguration configuration) throws XToolkitGeneralError
	{
		return GetCurrentWindow().GetModel().supports(configuration);
	}

	/** @return whether any geometry is asked for */
	public boolean IsGeometryRepSupported(ExportType type, GeometryFlags flags)
	{
		return flags != null && flags.any();
	}
}

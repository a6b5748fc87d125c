package com.ptc.pfc.pfcModel;

import com.ptc.pfc.pfcAssembly.Assembly;
import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;
import com.ptc.pfc.pfcExport.AssemblyConfiguration;
import com.ptc.pfc.pfcExport.Export3DInstructions;
import com.ptc.pfc.pfcFeature.Feature;
import com.ptc.pfc.pfcFeature.FeatureType;
import com.ptc.pfc.pfcFeature.Features;
import com.ptc.pfc.pfcGeometry.CoordSystem;
import com.ptc.pfc.pfcModelItem.ModelItemType;
import com.ptc.pfc.pfcModelItem.ModelItems;
import com.ptc.pfc.pfcModelItem.Parameter;
import com.ptc.pfc.pfcModelItem.Parameters;
import com.ptc.pfc.pfcPart.Part;
import com.ptc.pfc.pfcSession.Session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for Creo's J-Link Model, read from a stand-in model file: text, one entry a line, '#' starting a
 * comment line; a name ending in .asm is an assembly, any other a part:
 * <pre>
 * param NAME = VALUE                       a parameter: a real number, a "text" or true/false
 * analysis FEATURE: NAME = FORMULA; ...    an analysis feature and its parameters
 * csys NAME                                a coordinate system
 * component FILE                           (an assembly) a model it holds, in its folder
 * </pre>
 * A FORMULA is JavaScript (Rhino) over the parameters and analysis values of the models in session (this model's
 * first, a parameter before an analysis value of its name); a regeneration computes it, in the order written. An export writes a text file: the export's kind and settings, the model, its values.
 */
public class Model
{
	protected final Session session;
	private final File file;
	private final int relationId;
	protected final Parameters parameters = new Parameters();
	protected final Features features = new Features();
	private final ModelItems systems = new ModelItems();
	private final List<String> components = new ArrayList<String>();

	protected Model(Session session, File file, int relationId)
	{
		this.session = session;
		this.file = file;
		this.relationId = relationId;
	}

	/** @return the model of that file, a part or an assembly, empty when the file is null */
	public static Model read(Session session, File file, int relationId) throws XToolkitGeneralError
	{
		Model model = file.getName().toLowerCase().contains(".asm") ? new Assembly(session, file, relationId)
				: new Part(session, file, relationId);
		try
		{
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				model.apply(line);
		}
		catch (IOException e)
		{
			throw new XToolkitGeneralError("Cannot read the model " + file + ": " + e);
		}
		return model;
	}

	/** Takes one entry of the format above: a parameter already there takes the new value. */
	public void apply(String line) throws XToolkitGeneralError
	{
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#"))
			return;
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1].trim() : "";
		if (words[0].equals("param") && rest.contains("="))
		{
			String name = rest.substring(0, rest.indexOf('=')).trim();
			Object value = value(rest.substring(rest.indexOf('=') + 1).trim());
			for (int i = 0; i < parameters.size(); i++)
				if (parameters.get(i).GetName().equals(name))
					parameters.remove(i);
			parameters.add(new Parameter(name, value, null));
		}
		else if (words[0].equals("analysis") && rest.contains(":"))
		{
			Feature feature = new Feature(rest.substring(0, rest.indexOf(':')).trim());
			for (String definition : rest.substring(rest.indexOf(':') + 1).split(";"))
			{
				if (!definition.contains("="))
					throw new XToolkitGeneralError("Not a parameter of " + feature.GetName() + ": " + definition);
				feature.ListParams().add(new Parameter(definition.substring(0, definition.indexOf('=')).trim(),
						Double.NaN, definition.substring(definition.indexOf('=') + 1).trim()));
			}
			features.add(feature);
		}
		else if (words[0].equals("csys") && !rest.isEmpty())
			systems.add(new CoordSystem(rest));
		else if (words[0].equals("component") && !rest.isEmpty())
			components.add(rest);
		else
			throw new XToolkitGeneralError("Not an entry of a model: " + line);
	}

	private static Object value(String text) throws XToolkitGeneralError
	{
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
			return text.substring(1, text.length() - 1);
		if (text.equals("true") || text.equals("false"))
			return Boolean.valueOf(text);
		try
		{
			return Double.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			throw new XToolkitGeneralError("Not a value: " + text);
		}
	}

	/** @return the file this model was read from */
	public File file()
	{
		return file;
	}

	public ModelDescriptor GetDescr()
	{
		ModelDescriptor descriptor = new ModelDescriptor(file.getName(), file.getParent());
		descriptor.SetType(this instanceof Assembly ? ModelType.MDL_ASSEMBLY : ModelType.MDL_PART);
		return descriptor;
	}

	public String GetFileName()
	{
		return file.getName();
	}

	/** @return the name without extension (and version), in capitals */
	public String GetFullName()
	{
		return file.getName().replaceFirst("\\..*$", "").toUpperCase();
	}

	public int GetRelationId()
	{
		return relationId;
	}

	public Parameters ListParams()
	{
		return parameters;
	}

	public Features ListFeaturesByType(Boolean visibleOnly, FeatureType type)
	{
		return features;
	}

	public ModelItems ListItems(ModelItemType type)
	{
		ModelItems items = new ModelItems();
		items.addAll(systems);
		return items;
	}

	/** @return the models this assembly holds, by file name in its folder */
	public Dependencies ListDependencies()
	{
		Dependencies dependencies = new Dependencies();
		for (String component : components)
			dependencies.add(new Dependency(new ModelDescriptor(component, file.getParent())));
		return dependencies;
	}

	/** Takes the model out of the session. */
	public void Erase()
	{
		session.erase(this);
	}

	/** Writes the model, with its values now, into the folder of the descriptor. */
	public void Backup(ModelDescriptor descriptor) throws XToolkitGeneralError
	{
		write(new File(descriptor.path() == null ? session.GetCurrentDirectory() : descriptor.path(), GetFileName()),
				text());
	}

	/** @return a new model of that name (this model's extension where it has none) holding a copy of this one */
	public Model CopyAndRetrieve(String name, ModelDescriptor descriptor) throws XToolkitGeneralError
	{
		String fileName = name.contains(".") ? name : name + file.getName().substring(file.getName().indexOf('.'));
		Model copy = session.add(new File(session.GetCurrentDirectory(), fileName));
		for (String line : text().split("\n"))
			copy.apply(line);
		return copy;
	}

	/** Writes the export into the file (relative: in the session's folder). */
	public void Export(String fileName, ExportInstructions instructions) throws XToolkitGeneralError
	{
		if (instructions instanceof Export3DInstructions)
		{
			Export3DInstructions export = (Export3DInstructions) instructions;
			if (!export.GetGeometry().any())
				throw new XToolkitGeneralError("No geometry chosen for the export");
			if (!supports(export.GetConfiguration()))
				throw new XToolkitGeneralError("A " + (this instanceof Assembly ? "assembly" : "part")
						+ " cannot be exported as " + export.GetConfiguration());
		}
		File target = instructions.directory != null ? new File(instructions.directory, GetFullName().toLowerCase() + ".wrl")
				: session.resolve(fileName);
		write(target, "# stand-in Creo export\n" + instructions.describe() + values());
	}

	/** @return whether this model can be exported in that assembly configuration (a part: flat or single file) */
	public boolean supports(AssemblyConfiguration configuration)
	{
		return configuration != null && (this instanceof Assembly || configuration.getValue() < 2);
	}

	/** @return the model's name and values, one a line */
	public String values()
	{
		StringBuilder text = new StringBuilder("model " + GetFileName() + "\n");
		for (Parameter parameter : parameters)
			text.append(parameter.GetName()).append(" = ").append(parameter.GetValue()).append('\n');
		for (Feature feature : features)
			for (Parameter parameter : feature.ListParams())
				text.append(feature.GetName()).append('.').append(parameter.GetName()).append(" = ")
						.append(parameter.GetValue()).append('\n');
		return text.toString();
	}

	/** @return the model in the format above */
	public String text()
	{
		StringBuilder text = new StringBuilder();
		for (Parameter parameter : parameters)
			text.append("param ").append(parameter.GetName()).append(" = ").append(parameter.GetValue()).append('\n');
		for (Feature feature : features)
		{
			text.append("analysis ").append(feature.GetName()).append(':');
			String separator = " ";
			for (Parameter parameter : feature.ListParams())
			{
				text.append(separator).append(parameter.GetName()).append(" = ").append(parameter.formula);
				separator = "; ";
			}
			text.append('\n');
		}
		for (int i = 0; i < systems.size(); i++)
			text.append("csys ").append(systems.get(i).GetName()).append('\n');
		for (String component : components)
			text.append("component ").append(component).append('\n');
		return text.toString();
	}

	/** Computes the formulas of the analysis features. */
	protected void regenerate() throws XToolkitGeneralError
	{
		Context cx = Context.enter();
		try
		{
			Scriptable scope = cx.initStandardObjects();
			List<Model> models = new ArrayList<Model>(session.ListModels());
			models.remove(this);
			models.add(this);
			for (Model model : models)
			{
				for (Feature feature : model.features)
					for (Parameter parameter : feature.ListParams())
						ScriptableObject.putProperty(scope, parameter.GetName(), parameter.GetValue().value());
				for (Parameter parameter : model.parameters)
					ScriptableObject.putProperty(scope, parameter.GetName(), parameter.GetValue().value());
			}
			for (Feature feature : features)
			{
				for (Parameter parameter : feature.ListParams())
				{
					double value;
					try
					{
						value = Context.toNumber(cx.evaluateString(scope, parameter.formula, parameter.GetName(), 1, null));
					}
					catch (RhinoException e)
					{
						throw new XToolkitGeneralError("Regeneration failed: " + feature.GetName() + "." + parameter.GetName()
								+ " = " + parameter.formula + ": " + e.details());
					}
					parameter.setComputed(value);
					ScriptableObject.putProperty(scope, parameter.GetName(), value);
				}
			}
		}
		finally
		{
			Context.exit();
		}
	}

	/** Writes text into the file. */
	public static void write(File file, String text) throws XToolkitGeneralError
	{
		try
		{
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new XToolkitGeneralError("Cannot write " + file + ": " + e);
		}
	}
}

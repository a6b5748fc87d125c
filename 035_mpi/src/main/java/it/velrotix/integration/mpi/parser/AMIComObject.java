/*
 * Drives a COM automation server through JACOB. The constructor creates the component, and
 * openStudy opens a project file and one named study, keeping the study document and the property
 * editor as fields. The getters then read study attributes, property field values and plot names
 * from those handles. Every method that uses study or propEditor needs a successful openStudy
 * first, since those fields stay null until then.
 */
package it.velrotix.integration.mpi.parser;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import it.velrotix.integration.mpi.remote.MPIIntegration;

import java.io.File;
import java.util.ArrayList;

public class AMIComObject 
{
	public AMIComObject()
	{
		application = new ActiveXComponent("synergy.Synergy");
	}
	
	public void openStudy(File studyFile, String studyName) throws Exception
	{				
		Dispatch.invoke(application, "OpenProject", Dispatch.Method, new Object[]{studyFile.getAbsolutePath()}, new int[1]);		
		
		Dispatch Project  = Dispatch.get(application, "Project").toDispatch();
		// A zero native pointer means the server returned no project, so the path is reported
		// instead of failing later on a null dispatch.
		if (Project.m_pDispatch == 0)
		{
			throw new Exception(MPIIntegration.ERROR_CANNOT_OPEN_PROJECT + ": " + studyFile.getAbsolutePath());
		}
		
		// The invoke result is ignored; success is judged by reading StudyDoc afterwards and
		// checking its pointer.
		Dispatch.invoke(Project, "OpenItemByName", Dispatch.Method, new Object[] {studyName, "Study"}, new int[1]);
		
		study = Dispatch.get(application, "StudyDoc").toDispatch();
		if (study.m_pDispatch == 0)
		{
			throw new Exception(MPIIntegration.ERROR_CANNOT_OPEN_STUDY + studyName);
		}
		
		propEditor = Dispatch.get(application, "PropertyEditor").toDispatch();
	}
	
	public String getMoldingProcess()
	{
		return Dispatch.get(study, "MoldingProcess").getString();
	}
	
	public String getAnalysisSequence()
	{
		return Dispatch.get(study, "AnalysisSequence").getString();
	}
	
	public String getMeshType()
	{
		return Dispatch.get(study, "MeshType").getString().toLowerCase();					   
	}
	
	/**
	 * tset and pset pick the property and tcod its field, each parsed with Integer.valueOf, so
	 * non-numeric text throws NumberFormatException; null means the property or field was not
	 * found.
	 */
	public double[] getNumericValues(String tset, String tcod, String pset)
	{
		Dispatch Property = Dispatch.invoke(propEditor, "findProperty", Dispatch.Method,  new Object[] { Integer.valueOf(tset), Integer.valueOf(pset)}, new int[1]).toDispatch();
		if (Property.m_pDispatch == 0) return null;
		
		Dispatch FieldValues = Dispatch.invoke(Property, "FieldValues", Dispatch.Method,  new Object[] { Integer.valueOf(tcod)}, new int[1]).toDispatch();		
		if (FieldValues.m_pDispatch == 0) return null;
		
		// ToVBSArray hands back the field values as a SafeArray variant, which is then flattened
		// into a Java double array.
		Variant values = Dispatch.invoke(FieldValues, "ToVBSArray", Dispatch.Method,  new Object[] { }, new int[1]);
		SafeArray safeArray = values.toSafeArray();

		return safeArray.toDoubleArray();
	}
	
	public String getStringDescription(String tset, String tcod, String pset)
	{
		Dispatch Property = Dispatch.invoke(propEditor, "findProperty", Dispatch.Method,  new Object[] { Integer.valueOf(tset), Integer.valueOf(pset)}, new int[1]).toDispatch();
		if (Property.m_pDispatch == 0) return "";
				
		try
		{
			// Any failure reading the description gives the same empty string as a missing
			// property.
			return Dispatch.invoke(Property, "FieldDescription", Dispatch.Method,  new Object[] { Integer.valueOf(tcod)}, new int[1]).toString();
		}
		catch (Exception e)
		{
			return "";
		}	
	}
	
	public ArrayList<String> getPlotsList()
	{
		ArrayList<String> plotList = new ArrayList<String>();
		
		Dispatch PlotManager = Dispatch.get(application, "PlotManager").toDispatch();
		Dispatch plot = Dispatch.invoke(PlotManager, "GetFirstPlot", Dispatch.Method,  new Object[] { }, new int[1]).toDispatch();
		// GetNextPlot takes the current plot and returns the following one; a zero pointer ends
		// the walk, so an empty manager yields an empty list.
		while (plot.m_pDispatch != 0)
		{
			String plotName = Dispatch.invoke(plot, "GetName", Dispatch.Method,  new Object[] { }, new int[1]).getString();			
			plotList.add(plotName);
			plot = Dispatch.invoke(PlotManager, "GetNextPlot", Dispatch.Method,  new Object[] { plot }, new int[1]).toDispatch();						
		}	
	
		return plotList;
	}	
	
	/**
	 * Releases the handles in reverse order of acquisition and needs openStudy to have set study
	 * and propEditor.
	 */
	public void dispose()
	{
		propEditor.safeRelease();
		study.safeRelease();
		application.safeRelease();
	}
	
	private ActiveXComponent application; 
	private Dispatch study;
	private Dispatch propEditor;
}

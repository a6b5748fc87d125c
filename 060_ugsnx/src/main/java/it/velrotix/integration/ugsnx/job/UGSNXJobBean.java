/*
 * Holds one job's NX settings: the part file URI, a store flag, seven export-format flags and two
 * solver flags. Each field has a plain getter and setter, and only the part file carries the
 * framework annotations.
 */
package it.velrotix.integration.ugsnx.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class UGSNXJobBean extends IntegrationJobBean
{


	@Introspectable
	@ZipTransfer
	private URI partFile;

	/**
	 * Exposed through isStore and setStore, while the helper fills it from the node's isStorePart.
	 */
	private boolean isStore;
	private boolean exportIGES;
	private boolean exportSTEP203;
	private boolean exportSTEP214;
	private boolean exportCATIA;
	private boolean exportDXF;
	private boolean exportDWG;
	private boolean exportParasolid;

	/**
	 * If instances are serialized, changing this value makes earlier serialized forms fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts true, unlike every other boolean here, so a new bean solves only the active solution
	 * until it is set otherwise.
	 */
	private boolean solveOnlyActiveSolution = true;
	private boolean skipSolver;

	/**
	 * All defaults come from the field initializers, so partFile stays null and the other flags
	 * except solveOnlyActiveSolution stay false until set.
	 */
	public UGSNXJobBean(){

	}

	public URI getPartFile()
	{
		return partFile;
	}

	public void setPartFile(URI partFile)
	{
		this.partFile = partFile;
	}

	public boolean isStore()
	{
		return isStore;
	}

	public void setStore( boolean store )
	{
		isStore = store;
	}

	public boolean isExportIGES()
	{
		return exportIGES;
	}

	public void setExportIGES( boolean exportIGES )
	{
		this.exportIGES = exportIGES;
	}

	public boolean isExportSTEP203()
	{
		return exportSTEP203;
	}

	public void setExportSTEP203( boolean exportSTEP203 )
	{
		this.exportSTEP203 = exportSTEP203;
	}

	public boolean isExportSTEP214()
	{
		return exportSTEP214;
	}

	public void setExportSTEP214( boolean exportSTEP214 )
	{
		this.exportSTEP214 = exportSTEP214;
	}

	public boolean isExportCATIA()
	{
		return exportCATIA;
	}

	public void setExportCATIA( boolean exportCATIA )
	{
		this.exportCATIA = exportCATIA;
	}

	public boolean isExportDXF()
	{
		return exportDXF;
	}

	public void setExportDXF( boolean exportDXF )
	{
		this.exportDXF = exportDXF;
	}

	public boolean isExportDWG()
	{
		return exportDWG;
	}

	public void setExportDWG( boolean exportDWG )
	{
		this.exportDWG = exportDWG;
	}

	public boolean isExportParasolid()
	{
		return exportParasolid;
	}

	public void setExportParasolid( boolean exportParasolid )
	{
		this.exportParasolid = exportParasolid;
	}

	public boolean isSolveOnlyActiveSolution(){
		return solveOnlyActiveSolution;
	}

	public void setSolveOnlyActiveSolution( boolean solveOnlyActiveSolution)
	{
		this.solveOnlyActiveSolution=solveOnlyActiveSolution;
	}

	public boolean isSkipSolver() {
		return skipSolver;
	}

	public void setSkipSolver(boolean skipSolver) {
		this.skipSolver = skipSolver;
	}
}

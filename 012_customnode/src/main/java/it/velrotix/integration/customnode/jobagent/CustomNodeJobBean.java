package it.velrotix.integration.customnode.jobagent;

import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

public class CustomNodeJobBean extends IntegrationJobBean
{

	private static final long serialVersionUID = 1L;

	/**
	 * URI of the model file if any
	 */
	@Introspectable
	@ZipTransfer
	private URI modelFile;

	/**
	 * Input file for the runner script
	 */
	@ZipTransfer
	private URI inputFile;

	/**
	 * Output file for the runner script
	 */
	@ZipTransfer
	private URI outputFile;

	/**
	 * Other needed resources to run
	 */
	@ZipTransfer
	private LinkedList<URI> supportFiles;

	/**
	 * Driver script file
	 */
	@ZipTransfer
	private URI driverFile;

	/**
	 * XML Schema for the run
	 */
	@ZipTransfer
	private URI runSchemaXSD;

	/**
	 * XML Schema for the introspection
	 */
	@ZipTransfer
	private URI introSchemaXSD;

	/**
	 * Takes no part in equals or hashCode, so two beans differing only here compare equal.
	 */
	private List<CustomParameter> customParameters;

	/**
	 * Compares the same seven URI fields that hashCode hashes. Add or remove a field in both
	 * methods together, or equal beans may hash differently.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Uses instanceof rather than getClass, so an instance of a subclass can equal a plain
		// bean.
		if (!(o instanceof CustomNodeJobBean))
		{
			return false;
		}

		final CustomNodeJobBean that = (CustomNodeJobBean) o;

		if (driverFile != null ? !driverFile.equals(that.driverFile) : that.driverFile != null)
		{
			return false;
		}
		if (inputFile != null ? !inputFile.equals(that.inputFile) : that.inputFile != null)
		{
			return false;
		}
		if (introSchemaXSD != null ? !introSchemaXSD.equals(that.introSchemaXSD) : that.introSchemaXSD != null)
		{
			return false;
		}
		if (modelFile != null ? !modelFile.equals(that.modelFile) : that.modelFile != null)
		{
			return false;
		}
		if (outputFile != null ? !outputFile.equals(that.outputFile) : that.outputFile != null)
		{
			return false;
		}
		if (runSchemaXSD != null ? !runSchemaXSD.equals(that.runSchemaXSD) : that.runSchemaXSD != null)
		{
			return false;
		}
		// LinkedList.equals is order-sensitive, so the same support files listed in another order
		// make the beans unequal.
		if (supportFiles != null ? !supportFiles.equals(that.supportFiles) : that.supportFiles != null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Standard 31-multiplier hash with 0 for each null field. A bean with all seven fields null
	 * hashes to 0. Overflow just wraps and is harmless.
	 */
	@Override
	public int hashCode()
	{
		int result;
		result = (modelFile != null ? modelFile.hashCode() : 0);
		result = 31 * result + (inputFile != null ? inputFile.hashCode() : 0);
		result = 31 * result + (outputFile != null ? outputFile.hashCode() : 0);
		result = 31 * result + (supportFiles != null ? supportFiles.hashCode() : 0);
		result = 31 * result + (driverFile != null ? driverFile.hashCode() : 0);
		result = 31 * result + (runSchemaXSD != null ? runSchemaXSD.hashCode() : 0);
		result = 31 * result + (introSchemaXSD != null ? introSchemaXSD.hashCode() : 0);
		return result;
	}

	/**
	 * @return the modelFile
	 */
	public URI getModelFile()
	{
		return modelFile;
	}

	/**
	 * @param modelFile the modelFile to set
	 */
	public void setModelFile(URI modelFile)
	{
		this.modelFile = modelFile;
	}

	/**
	 * @return the inputFile
	 */
	public URI getInputFile()
	{
		return inputFile;
	}

	/**
	 * @param inputFile the inputFile to set
	 */
	public void setInputFile(URI inputFile)
	{
		this.inputFile = inputFile;
	}

	/**
	 * @return the outputFile
	 */
	public URI getOutputFile()
	{
		return outputFile;
	}

	/**
	 * @param outputFile the outputFile to set
	 */
	public void setOutputFile(URI outputFile)
	{
		this.outputFile = outputFile;
	}

	/**
	 * @return the supportFiles
	 */
	public LinkedList<URI> getSupportFiles()
	{
		return supportFiles;
	}

	/**
	 * @param supportFiles the supportFiles to set
	 */
	public void setSupportFiles(LinkedList<URI> supportFiles)
	{
		this.supportFiles = supportFiles;
	}

	/**
	 * @return the driverFile
	 */
	public URI getDriverFile()
	{
		return driverFile;
	}

	/**
	 * @param driverFile the driverFile to set
	 */
	public void setDriverFile(URI driverFile)
	{
		this.driverFile = driverFile;
	}

	/**
	 * @return the runSchemaXSD
	 */
	public URI getRunSchemaXSD()
	{
		return runSchemaXSD;
	}

	/**
	 * @param runSchemaXSD the runSchemaXSD to set
	 */
	public void setRunSchemaXSD(URI runSchemaXSD)
	{
		this.runSchemaXSD = runSchemaXSD;
	}

	/**
	 * @return the introSchemaXSD
	 */
	public URI getIntroSchemaXSD()
	{
		return introSchemaXSD;
	}

	/**
	 * @param introSchemaXSD the introSchemaXSD to set
	 */
	public void setIntroSchemaXSD(URI introSchemaXSD)
	{
		this.introSchemaXSD = introSchemaXSD;
	}

	/**
	 * The list is stored as given, not copied, so later changes by the caller show through the
	 * bean.
	 */
	public void setCustomParameters(List<CustomParameter> customParameters)
	{
		this.customParameters = customParameters;
	}

	public List<CustomParameter> getCustomParameters()
	{
		return customParameters;
	}
}

/*
 * Carries an EasyDriver job's configuration from EasyDriverHelper to EasyDriverIntegration. It
 * holds per-file maps keyed by input or output template name, plus the driver script URI marked
 * with @ZipTransfer. equals and hashCode cover the ten fields declared here, null-safely, and
 * ignore any state inherited from IntegrationJobBean.
 */
package it.velrotix.integration.easydriver.job;

import it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort;
import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

public class EasyDriverJobBean extends IntegrationJobBean
{

    /**
     * Filled by EasyDriverHelper.configureBean with relative URIs of files under the user data
     * directory's inputtemplate folder.
     */
    Map<String, URI> inFileNameMap; // key filename, value file path
    /**
     * Looked up per input file name to build that file's input template processor.
     */
    Map<String, Integer> inputTabMap; // key filename Value tabsize
    Map<String, String> inputCharsetMap; // key filename Value charset name
    /**
     * Keyed by output template name; value is the charset used to read that output file.
     */
    Map<String, String> outFileCharsetMap;
    /**
     * Keyed by output template name; value is the file name, relative to the job directory, that
     * the script produces.
     */
    Map<String, String> outFileNameMap;
    /**
     * The tail value is handed to the output processor with the file; it is null for files without
     * an entry.
     */
    Map<String, Integer> tailMap;              // key  outFileName value tail 
    Map<String, String> supportFileNames;

    @ZipTransfer
    URI driverFile;

    ArrayList<EasyDriverReplaceRuleListPort> inputReplaceRules;
    Map<String, ArrayList<EasyDriverMiningRulePort>> outputMiningRulesRulesMap;

    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object o)
    {
        // Identity shortcut before the field-by-field comparison.
        if (this == o)
        {
            return true;
        }
        // Also returns false for null; subclasses of this bean pass the check.
        if (!(o instanceof EasyDriverJobBean))
        {
            return false;
        }

        EasyDriverJobBean that = (EasyDriverJobBean) o;

        // Each field check passes only when both values are null or both are equal.
        if (driverFile != null ? !driverFile.equals(that.driverFile) : that.driverFile != null)
        {
            return false;
        }
        if (inFileNameMap != null ? !inFileNameMap.equals(that.inFileNameMap) : that.inFileNameMap != null)
        {
            return false;
        }
        if (inputCharsetMap != null ? !inputCharsetMap.equals(that.inputCharsetMap) : that.inputCharsetMap != null)
        {
            return false;
        }
        if (inputReplaceRules != null ? !inputReplaceRules.equals(that.inputReplaceRules) : that.inputReplaceRules != null)
        {
            return false;
        }
        if (inputTabMap != null ? !inputTabMap.equals(that.inputTabMap) : that.inputTabMap != null)
        {
            return false;
        }
        if (outFileCharsetMap != null ? !outFileCharsetMap.equals(that.outFileCharsetMap) : that.outFileCharsetMap != null)
        {
            return false;
        }
        if (outFileNameMap != null ? !outFileNameMap.equals(that.outFileNameMap) : that.outFileNameMap != null)
        {
            return false;
        }
        if (outputMiningRulesRulesMap != null ? !outputMiningRulesRulesMap.equals(that.outputMiningRulesRulesMap) : that.outputMiningRulesRulesMap != null)
        {
            return false;
        }
        if (supportFileNames != null ? !supportFileNames.equals(that.supportFileNames) : that.supportFileNames != null)
        {
            return false;
        }
        if (tailMap != null ? !tailMap.equals(that.tailMap) : that.tailMap != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same ten fields as equals with multiplier 31, null counting as 0, so equal
        // beans hash alike. With only tailMap set (hash h), the result is h·31⁴, because four more
        // fields follow it, with int overflow wrapping.
        int result = (inFileNameMap != null ? inFileNameMap.hashCode() : 0);
        result = 31 * result + (inputTabMap != null ? inputTabMap.hashCode() : 0);
        result = 31 * result + (inputCharsetMap != null ? inputCharsetMap.hashCode() : 0);
        result = 31 * result + (outFileCharsetMap != null ? outFileCharsetMap.hashCode() : 0);
        result = 31 * result + (outFileNameMap != null ? outFileNameMap.hashCode() : 0);
        result = 31 * result + (tailMap != null ? tailMap.hashCode() : 0);
        result = 31 * result + (supportFileNames != null ? supportFileNames.hashCode() : 0);
        result = 31 * result + (driverFile != null ? driverFile.hashCode() : 0);
        result = 31 * result + (inputReplaceRules != null ? inputReplaceRules.hashCode() : 0);
        result = 31 * result + (outputMiningRulesRulesMap != null ? outputMiningRulesRulesMap.hashCode() : 0);
        return result;
    }

    public Map<String, URI> getInFileNameMap()
    {
        return inFileNameMap;
    }

    /**
     * Set by the helper after the base configuration, so it is null on a bean straight from
     * newBean.
     */
    public void setInFileNameMap(Map<String, URI> inFileNameMap)
    {
        this.inFileNameMap = inFileNameMap;
    }

    public Map<String, Integer> getInputTabMap()
    {
        return inputTabMap;
    }

    public void setInputTabMap(Map<String, Integer> inputTabMap)
    {
        this.inputTabMap = inputTabMap;
    }

    public Map<String, String> getInputCharsetMap()
    {
        return inputCharsetMap;
    }

    public void setInputCharsetMap(Map<String, String> inputCharsetMap)
    {
        this.inputCharsetMap = inputCharsetMap;
    }

    public Map<String, String> getOutFileCharsetMap()
    {
        return outFileCharsetMap;
    }

    public void setOutFileCharsetMap(Map<String, String> outFileCharsetMap)
    {
        this.outFileCharsetMap = outFileCharsetMap;
    }

    public Map<String, String> getOutFileNameMap()
    {
        return outFileNameMap;
    }

    public void setOutFileNameMap(Map<String, String> outFileNameMap)
    {
        this.outFileNameMap = outFileNameMap;
    }

    public Map<String, Integer> getTailMap()
    {
        return tailMap;
    }

    public void setTailMap(Map<String, Integer> tailMap)
    {
        this.tailMap = tailMap;
    }

    public Map<String, String> getSupportFileNames()
    {
        return supportFileNames;
    }

    public void setSupportFileNames(Map<String, String> supportFileNames)
    {
        this.supportFileNames = supportFileNames;
    }

    public URI getDriverFile()
    {
        return driverFile;
    }

    /**
     * Set by the helper to the relativized script for the detected operating system.
     */
    public void setDriverFile(URI driverFile)
    {
        this.driverFile = driverFile;
    }


    public ArrayList<EasyDriverReplaceRuleListPort> getInputReplaceRules()
    {
        return inputReplaceRules;
    }

    /**
     * Holds replace-rule-list ports; it takes part in equals and hashCode.
     */
    public void setInputReplaceRules(ArrayList<EasyDriverReplaceRuleListPort> inputReplaceRules)
    {
        this.inputReplaceRules = inputReplaceRules;
    }

    public Map<String, ArrayList<EasyDriverMiningRulePort>> getOutputMiningRulesRulesMap()
    {
        return outputMiningRulesRulesMap;
    }

    /**
     * Holds mining-rule ports keyed by name; it takes part in equals and hashCode.
     */
    public void setOutputMiningRulesRulesMap(Map<String, ArrayList<EasyDriverMiningRulePort>> outputMiningRulesRulesMap)
    {
        this.outputMiningRulesRulesMap = outputMiningRulesRulesMap;
    }
}

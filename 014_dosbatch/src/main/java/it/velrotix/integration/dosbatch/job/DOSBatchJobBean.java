/*
 * Carries one DOS batch job's settings from the helper to the integration job: script location,
 * priority, output file name and the names of the optional environment variables.
 */
package it.velrotix.integration.dosbatch.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class DOSBatchJobBean extends IntegrationJobBean
{
	@ZipTransfer
	private URI driverFile;
        /**
         * The job resolves this URI to a file before launch, and in fork mode fails if that file
         * is absent.
         */
        @ZipTransfer
        private URI scriptFile;
        /**
         * Used both as the APPL_OUT_ENV value and as the name of the file read back from the job
         * directory; null leaves APPL_OUT_ENV unset.
         */
        private String outFilename;
        /**
         * These four hold the names of variables to set, not their values; a null name means that
         * variable is not set.
         */
        private String pwdVar;
        private String idVar;
        private String userVar;
        private String prjVar;
	private static final long serialVersionUID = 4287919728233909160L;
        /**
         * Passed unchanged as the argument after the script path in both launch modes.
         */
        private String priority;

	public URI getDriverFile()
	{
		return driverFile;
	}

	public void setDriverFile(URI driverFile)
	{
		this.driverFile = driverFile;
	}

	public URI getScriptFile()
	{
		return scriptFile;
	}

	public void setScriptFile(URI scriptFile)
	{
		this.scriptFile = scriptFile;
	}

        public String getOutFilename()
        {
            return outFilename;
        }

        public void setOutFilename(String outFilename)
        {
            this.outFilename = outFilename;
        }

        public String getPwdVar()
        {
            return pwdVar;
        }

        public void setPwdVar(String pwdVar)
        {
            this.pwdVar = pwdVar;
        }

        public String getIdVar()
        {
            return idVar;
        }

        public void setIdVar(String idVar)
        {
            this.idVar = idVar;
        }

        public String getUserVar()
        {
            return userVar;
        }

        public void setUserVar(String userVar)
        {
            this.userVar = userVar;
        }

        public String getPrjVar()
        {
            return prjVar;
        }

        public void setPrjVar(String prjVar)
        {
            this.prjVar = prjVar;
        }

        public String getPriority()
        {
            return priority;
        }

        public void setPriority(String priority)
        {
            this.priority = priority;
        }
        
}

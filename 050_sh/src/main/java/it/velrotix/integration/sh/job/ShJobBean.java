/*
 * Serializable job bean that carries a node's sh settings to ShIntegration: script URI, priority,
 * output file name and four optional environment-variable names. equals and hashCode use exactly
 * these seven fields with null-safe comparisons, so the two stay consistent. Fields inherited from
 * IntegrationJobBean play no part in either.
 */
package it.velrotix.integration.sh.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.io.Serializable;
import java.net.URI;

public class ShJobBean extends IntegrationJobBean implements Serializable 
{	
	@ZipTransfer
	URI scriptFile;
	
	/**
	 * Changing this value makes previously serialized beans fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	    
    /**
     * Passed to the driver as the third argument, as a decimal string.
     */
    private int priority;
    /**
     * File in the job directory where the script writes output values; it is also exported as
     * APPL_OUT_ENV.
     */
    private String outFilename;
    /**
     * Name of the variable that receives the job directory path, the design id, the user name or
     * the project name respectively; null leaves that variable unset.
     */
    private String pwdVar;
    private String idVar;
    private String userVar;
    private String prjVar;

    /**
     * Checks the primitive priority first, then each reference field; for each, two nulls count as
     * equal and one null as different.
     */
    @Override
    public boolean equals( Object o )
    {
		if ( this == o ) 
		{
			return true;
		}
		if ( !( o instanceof ShJobBean ) )
		{
			return false;
		}

		ShJobBean shJobBean = ( ShJobBean )o;

		if ( priority != shJobBean.priority )
		{
			return false;
		}
		if ( idVar != null ? !idVar.equals( shJobBean.idVar ) : shJobBean.idVar != null )
		{
			return false;
		}
		if ( outFilename != null ? !outFilename.equals( shJobBean.outFilename ) : shJobBean.outFilename != null )
		{
			return false;
		}
		if ( prjVar != null ? !prjVar.equals( shJobBean.prjVar ) : shJobBean.prjVar != null )
		{
			return false;
		}
		if ( pwdVar != null ? !pwdVar.equals( shJobBean.pwdVar ) : shJobBean.pwdVar != null )
		{
			return false;
		}
		if ( scriptFile != null ? !scriptFile.equals( shJobBean.scriptFile ) : shJobBean.scriptFile != null )
		{
			return false;
		}
		if ( userVar != null ? !userVar.equals( shJobBean.userVar ) : shJobBean.userVar != null )
		{
			return false;
		}

		return true;
    }

    /**
     * Standard 31-multiplier fold over the same fields as equals. For example, with every
     * reference null and priority 2, the result goes 2, 62, 1922, 59582, 1847042, 57258302.
     */
    @Override
    public int hashCode( )
    {
		int result = scriptFile != null ? scriptFile.hashCode( ) : 0;
		result = 31 * result + priority;
		result = 31 * result + ( outFilename != null ? outFilename.hashCode( ) : 0 );
		result = 31 * result + ( pwdVar != null ? pwdVar.hashCode( ) : 0 );
		result = 31 * result + ( idVar != null ? idVar.hashCode( ) : 0 );
		result = 31 * result + ( userVar != null ? userVar.hashCode( ) : 0 );
		result = 31 * result + ( prjVar != null ? prjVar.hashCode( ) : 0 );

		return result;
    }
    
    public URI getScriptFile()
    {
		return scriptFile;
    }
    
    public void setScriptFile( URI scriptFile )
    {
        this.scriptFile = scriptFile;
    }
        
    public int getPriority( )
    {
        return priority;
    }

    public void setPriority( int priority )
    {
        this.priority = priority;
    }
    
    public String getOutFilename( )
    {
        return outFilename;
    }

    public void setOutFilename( String outFilename )
    {
        this.outFilename = outFilename;
    }
    
    public String getPwdVar( )
    {
        return pwdVar;
    }

    public void setPwdVar( String pwdVar )
    {
        this.pwdVar = pwdVar;
    }

    public String getIdVar( )
    {
        return idVar;
    }

    public void setIdVar( String idVar )
    {
        this.idVar = idVar;
    }

    public String getUserVar( )
    {
        return userVar;
    }

    public void setUserVar( String userVar )
    {
        this.userVar = userVar;
    }

    public String getPrjVar( )
    {
        return prjVar;
    }

    public void setPrjVar( String prjVar )
    {
        this.prjVar = prjVar;
    }
    
    
}

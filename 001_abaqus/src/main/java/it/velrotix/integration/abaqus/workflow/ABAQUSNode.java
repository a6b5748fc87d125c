package it.velrotix.integration.abaqus.workflow;

import it.velrotix.integration.abaqus.props.ABAQUSPort;
import it.velrotix.integration.abaqus.workflow.library.ABAQUSNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * ABAQUS Integration Node.
 */
public class ABAQUSNode extends ExitApplicationNode
{
    /**
     * Default comes from the platform line separator. The XML constructor passes this value as the
     * fallback, so a node loaded without the attribute keeps the platform separator.
     */
    private LineSeparator termination = LineSeparator.getLineSeparator(
            System.getProperty( "line.separator" ) );
    private URI odbFile = null;
    /**
     * New nodes start with US-ASCII. Nodes loaded from XML without the attribute get the platform
     * default charset instead (see the XML constructor).
     */
    private String charset = US_ASCII;

    /**
     * Icon with size 16x16 for the ABAQUS node.
     */
    public static final ImageIcon ICON16 = ABAQUSNodeManager.
            getIcon( "abaqus.icon.16" );
    /**
     * Icon with size 24x24 for the ABAQUS node.
     */
    public static final ImageIcon ICON24 = ABAQUSNodeManager.
            getIcon( "abaqus.icon.24" );
    /**
     * Icon with size 36x36 for the ABAQUS node.
     */
    public static final ImageIcon ICON36 = ABAQUSNodeManager.
            getIcon( "abaqus.icon.36" );
    /**
     * Icon with size 48x48 for the ABAQUS node.
     */
    public static final ImageIcon ICON48 = ABAQUSNodeManager.
            getIcon( "abaqus.icon.48" );

    /* Xml attribute and tag names */
    public static final String CHARSET_ATTR = "charset";
    public static final String TERMINATION_ATTR = "termination";
    public static final String RELATIVE_ATTR = "relative";
    public static final String FILE_ATTR = "file";
    public static final String ODB_FILE_ATTR = "odbfile";
    public static final String INTRO_ATTR = "fileintro";
    public static final String MODEL_ATTR = "model";
    public static final String SIGNATURE_ATTR = "signature";
    public static final String FRAMES_TAG = "Frames";
    public static final String HISTORY_TAG = "History Regions";
    public static final String PARAMETER_TAG = "PARAMETER";
    public static final String PREFIX = "ABAQUS";
    public static final String NAME_ATTR = "NAME";
    public static final String IS_COMPLEX_ATTR = "ISCOMPLEX";
    public static final String LENGTH_ATTR = "LENGTH";
    public static final String TYPE_ATTR = "TYPE";
    public static final String DESCRIPTION_ATTR = "DESCRIPTION";

    /*
     *  File names 
     */
    public static final String INTROSPECTION_FILE_NAME = "introspection.xml";
    public static final String OPEN_ODB_FILE_NAME_WIN = "openODBdriver.bat";
    public static final String OPEN_ODB_FILE_NAME_UNIX = "openODBdriver.sh";
    public static final String DRIVER_FILE_NAME_UNIX = "abaqusdriver.sh";
    public static final String DRIVER_FILE_PRE_NAME_UNIX = "abaqusdriver";
    public static final String CSCRIPT_FILE_NAME = "cscriptdriver.bat";
    public static final String ABAQUS_LAUNCHER_FILENAME = "abaquslauncher.vbs";
    public static final String ABAQUS_LAUNCHER_PRE_FILENAME = "abaquslauncher";
    public static final String DRIVER_FILE_NAME_WIN = "abaqusdriver.bat";
    public static final String DRIVER_FILE_PRE_NAME_WIN = "abaqusdriver";
    public static final String ODB_INTRO_SCRIPT_FILE_NAME = "odbScript.py";
    public static final String PID_FILE_NAME = ".pid";

    public static final String MISSING_ODB_FILE = ABAQUSNodeManager.
            getString( "abaqus.error.missing.odb.file" );
    public static final String MISSING_ABAQUS_PARAMETERS =
            ABAQUSNodeManager.getString( "abaqus.error.missing.parameters" );
    public static final String MISSING_ODB_RELATIVE_FILE = ABAQUSNodeManager.
            getString( "abaqus.error.missing.odb.relative.file" );
    public static final String CHARSET_NOT_SUPPORTED =
            ABAQUSNodeManager.getString( "abaqus.error.unsupportedcharset" );
    public static final String ILLEGAL_CHARSET =
            ABAQUSNodeManager.getString( "abaqus.error.illegalcharset" );
    public static final String OPEN_ODB_DRIVER_WIN_LABEL = ABAQUSNodeManager.
            getString( "abaqus.open.odb.win.driver" );
    public static final String OPEN_ODB_DRIVER_UNIX_LABEL = ABAQUSNodeManager.
            getString( "abaqus.open.odb.unix.driver" );
    public static final String CSCRIPT_WIN_LABEL = ABAQUSNodeManager.
            getString( "abaqus.cscript.driver" );
    public static final String ABAQUS_LAUNCHER_LABEL = ABAQUSNodeManager.
            getString( "abaqus.launcher.win.driver" );
    public static final String DRIVER_WIN_LABEL = ABAQUSNodeManager.
            getString( "abaqus.win.driver" );

    public static final String DRIVER_UNIX_LABEL = ABAQUSNodeManager.
            getString( "abaqus.unix.driver" );
    public static final String NO_DRIVER_FILE = ABAQUSNodeManager.
            getString( "abaqus.error.no.driver.file" );
    private static final String ODB_FILE_LABEL = ABAQUSNodeManager.getString(
            "abaqus.label.odb.file.name" );
    private static final String US_ASCII = "US-ASCII";

    /**
     * The node constructor.
     * 
     * @param workflowGeometry
     *        The workflow model.
     * @param subsystem
     *        The subsystem number where this node is located.
     * @param x
     *        The x position of this node in the subsystem (used only for
     *        graphics).
     * @param y
     *        The y position of this node in the subsystem (used only for
     *        graphics).
     */
    public ABAQUSNode(
            final WorkflowGeometry workflowGeometry,
            final int subsystem, final int x, final int y )
    {
        super( workflowGeometry, PREFIX, subsystem, x, y );
    }

    /**
     * Node constructor from xml.
     * 
     * @param workflowGeometry
     *        The workflow model containing this node.
     * @param nodeElement
     *        An xml element containing node data.
     * @throws IllegalArgumentException
     *         If any exception occurs.
     */
    public ABAQUSNode( final WorkflowGeometry workflowGeometry,
            final XMLElement nodeElement ) throws IllegalArgumentException
    {
        super( workflowGeometry, nodeElement );

        // The ODB file stays null when the attribute is absent. toXMLElement writes it only when
        // non-null, so that absence survives a save and reload.
        if ( nodeElement.getStringAttribute( ODB_FILE_ATTR ) != null )
        {
            this.odbFile = NodeFileURIHandler.fromString(
                    nodeElement.getStringAttribute( ODB_FILE_ATTR ) );
        }

        this.termination =
                ( LineSeparator )nodeElement.getEnumAttribute(
                        LineSeparator.class,
                        TERMINATION_ATTR, termination );

        // The fallback is the platform default charset, not US-ASCII. A node built in code and one
        // loaded from XML without the attribute can therefore differ.
        this.charset =
                nodeElement.getStringAttribute( CHARSET_ATTR, Charset.
                        defaultCharset().displayName() );
    }

    /**
     * Sets the ABAQUS driver charset.
     * 
     * @param charset
     *        The charset to set.
     */
    public void setCharset( final String charset )
            throws IllegalArgumentException
    {
        // Check for a valid charset
        final boolean supported;
        // A null or malformed name makes isSupported throw, and that is reported as an illegal
        // charset. A well-formed but unavailable name is reported as not supported. The stored
        // charset changes only when both checks pass.
        try
        {
            supported = Charset.isSupported( charset );
        }
        // thrown if input charset is illegal
        catch ( final Exception e )
        {
            throw new IllegalArgumentException( ILLEGAL_CHARSET );
        }
        if ( !supported )
        {
            throw new IllegalArgumentException( CHARSET_NOT_SUPPORTED );
        }
        this.charset = charset;
    }

    /**
     * Gets the ABAQUS driver charset.
     * 
     * @return The charset.
     */
    public String getCharset()
    {
        return charset;
    }

    /**
     * Sets the ABAQUS driver line termination.
     * 
     * @param termination
     *        The line termination to set.
     */
    public void setTermination( final LineSeparator termination )
    {
        this.termination = termination;
    }

    /**
     * Gets the ABAQUS driver line termination.
     * 
     * @return The line termination.
     */
    public LineSeparator getTermination()
    {
        return termination;
    }

    /**
     * Sets the ODB file and invalidates the node.
     * 
     * @param odbFile
     *        The abaqus file from which introspect parameters
     */
    public void setOdbFile( final URI odbFile )
    {
        this.odbFile = odbFile;

        // The node is invalidated on every call, even when the same URI is set again. saveData
        // calls this on every save.
        invalidate();
    }

    /**
     * Gets the ODB file.
     * 
     * @return The ODB file.
     */
    public URI getOdbFile()
    {
        return odbFile;
    }

    /**
     * Gets the driver file.
     * 
     * @return the driver file.
     */
    public File getDriverFile()
    {
        // A new File is built on each call. On Unix the executable flag is requested every time,
        // because the driver may have been recreated since the last call.
        if ( ShellEnvironment.isUnixSystem() )
        {
            final File driver =
                    new File( getUsrDataDir(), DRIVER_FILE_NAME_UNIX );
            driver.setExecutable( true );
            return driver;
        }
        else
        {
            return new File( getUsrDataDir(), DRIVER_FILE_NAME_WIN );
        }
    }

    /**
     * Gets the introspection file.
     * 
     * @return the introspection file.
     */
    public File getIntrospectionFile()
    {
        return new File( getUsrDataDir(), INTROSPECTION_FILE_NAME );
    }

    /**
     * Node export to xml.
     */
    public XMLElement toXMLElement()
    {
        final XMLElement nodeElement = super.toXMLElement();

        // Charset and termination are always written, so a reloaded node does not fall back to the
        // platform defaults.
        nodeElement.setAttribute( CHARSET_ATTR, getCharset() );
        nodeElement.setEnumAttribute( TERMINATION_ATTR, getTermination() );

        if ( odbFile != null )
        {
            nodeElement.setStringAttribute( ODB_FILE_ATTR, odbFile.toString() );
        }
        return nodeElement;
    }

    /**
     * Node validator. The ODB file must exist and an ABAQUS parameter must
     * be defined for each output data node.
     */
    public void validate( final LogicValidator validator )
    {
        super.validate( validator );
        checkFileExistance( odbFile, validator, ODB_FILE_LABEL );

        // Only DataNodes on the other output connector are checked, and other node types are
        // skipped. A port whose name is empty or only whitespace counts as missing, and the error
        // names the offending node.
        for ( final Node node : getOutNodes( getOtherOutputConnector() ) )
        {
            if ( node instanceof DataNode )
            {
                final ABAQUSPort abaqusPort =
                        ( ABAQUSPort )getPort( 3,
                                node.getIdObj() );
                if ( abaqusPort == null ||
                        abaqusPort.getName().trim().length() == 0 )
                {
                    validator.addLogicError(
                            MISSING_ABAQUS_PARAMETERS + ": " + node.getName(),
                            this );

                }
            }
        }
    }

    /**
     * ABAQUS nodes accept no input data.
     */
    public boolean acceptInputData( final Class dataType )
    {
        return false;
    }

    /**
     * ABAQUS nodes produces output of Doubles and array of doubles.
     */
    public boolean acceptOutputData( final Class dataType )
    {

        // The classes must match exactly: Double or double[]. Primitive double and Double[] are
        // rejected.
        return dataType == Double.class || dataType == double[].class;
    }

    /**
     * Gets the node icon for the given size.
     */
    public ImageIcon getIcon( final int size )
    {
        switch ( size )
        {
        case 16 :
            return ICON16;
        case 24 :
            return ICON24;
        case 36 :
            return ICON36;
        case 48 :
            return ICON48;
        // Any size other than 16, 24, 36 or 48 falls back to the 24x24 icon.
        default :
            return ICON24;
        }
    }
}

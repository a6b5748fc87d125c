/*
 * Models a workflow node that runs a VBScript file through a cscript shell, keeping its run
 * settings and checking them before a run. Settings come in through the setters or through the
 * XMLElement constructor, and toXMLElement writes the same attribute names back, leaving out the
 * script file and the five variable names when they are null. validate reports problems to a
 * LogicValidator instead of throwing. It checks the script file, the shell, the charset, the names
 * on connected data ports and the five configured variables. Names are tested against a shared
 * lowercase reserved-word set, filled once by the static block.
 */
package it.velrotix.integration.cscript.workflow;

import it.velrotix.integration.cscript.workflow.gui.swing.VBScriptGNodeEditor;
import it.velrotix.integration.cscript.workflow.library.VBScriptNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class VBScriptNode extends ConditionalExitApplicationNode {
    
    /**
     * Holds the VBScript keywords plus cwd and design_id, all lowercase; isReservedWord lowercases
     * names before the lookup, so a word added here in other case would match only when spelled
     * exactly the same.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

    
    public static final ImageIcon ICON16 = VBScriptNodeManager.getIcon("vbs.icon.16");  //$NON-NLS-1$ 
    public static final ImageIcon ICON24 = VBScriptNodeManager.getIcon("vbs.icon.24");  //$NON-NLS-1$    
    public static final ImageIcon ICON36 = VBScriptNodeManager.getIcon("vbs.icon.36");  //$NON-NLS-1$    
    public static final ImageIcon ICON48 = VBScriptNodeManager.getIcon("vbs.icon.48");  //$NON-NLS-1$ 
    
    private static final String CSCRIPT_SHELL_LABEL = VBScriptNodeManager.getString("vbs.job.shell"); //$NON-NLS-1$
    /**
     * Resolved once when the class loads; validate only adds a warning, not an error, when this is
     * null.
     */
    private static final File CSCRIPT_SHELL = Resources.getGlobalFile(CSCRIPT_SHELL_LABEL);
    private static final String MISSING_VAR_NAME = VBScriptNodeManager.getString("vbs.error.missing.name.iovar");
    private static final String CHARSET_NOT_SUPPORTED = VBScriptNodeManager.getString("vbs.error.unsupported.charset");
    private static final String ILLEGAL_CHARSET = VBScriptNodeManager.getString("vbs.error.illegal.charset");
    private static final String MISSING_CSCRIPT_SHELL = VBScriptNodeManager.getString("vbs.error.no.shell");
    private static final String ILLEGAL_VAR_NAME = VBScriptNodeManager.getString("vbs.error.illegal.name.iovar");

    
    /**
     * The XML constructor and toXMLElement share these attribute names, so renaming one makes
     * saved values fall back to their defaults on load.
     */
    public static final String CHARSET_ATTR = "charset"; //$NON-NLS-1$
    public static final String TERMINATION_ATTR = "termination"; //$NON-NLS-1$
    public static final String LAST_MODIFIED_ATTR = "lastmodified"; //$NON-NLS-1$
    public static final String PRIORITY_ATTR = "priority"; //$NON-NLS-1$
    public static final String CWD_VAR_ATTR = "cwd"; //$NON-NLS-1$
    public static final String ID_VAR_ATTR = "idvar"; //$NON-NLS-1$
    public static final String USER_VAR_ATTR = "uservar"; //$NON-NLS-1$
    public static final String PRJ_VAR_ATTR = "prjvar"; //$NON-NLS-1$
    public static final String EXIT_VAR_ATTR = "exitvar"; //$NON-NLS-1$
    public static final String SCRIPT_FILE_ATTR = "scriptfile"; //$NON-NLS-1$
    
    
    /**
     * setPriority stores any string as given without checking it against these values, and NORMAL
     * is the default both for new nodes and when the XML has no priority attribute.
     */
    public static final String HIGH = "HIGH"; //$NON-NLS-1$
    public static final String ABOVENORMAL = "ABOVENORMAL"; //$NON-NLS-1$
    public static final String NORMAL = "NORMAL"; //$NON-NLS-1$    
    public static final String BELOWNORMAL = "BELOWNORMAL"; //$NON-NLS-1$
    public static final String LOW = "LOW"; //$NON-NLS-1$
    
    private static final String PREFIX = "VBScript"; //$NON-NLS-1$
    public static final String VB_SCRIPT_NAME = VBScriptNodeManager.getString("vbs.job.script.name");
    
    
    private String priority = NORMAL;
    /**
     * Starts as the platform default charset's display name; validate and setCharset test names
     * with Charset.isSupported.
     */
    private String charset = Charset.defaultCharset().displayName();
    private LineSeparator termination = LineSeparator.DOS;
    /**
     * A new node starts with its creation time; the value is saved with the node, and the XML
     * constructor uses load time when the attribute is missing.
     */
    private long lastModified = System.currentTimeMillis();
    /**
     * Each of the five variable names is null when unset; toXMLElement omits null names and
     * validate skips them.
     */
    private String cwdVar = null;
    private String idVar = null;
    private String userVar = null;
    private String prjVar = null;
    private String exitVar = null;
    /**
     * Shared by every instance; each node resolves it through its own getUriHandler(), and the XML
     * constructor uses the resolved file as the rename target.
     */
    private static URI defaultScriptURI = NodeFileProperty.createEmbeddedURI( SCRIPT_FILE_ATTR, VB_SCRIPT_NAME );
    private URI scriptFile = null;
    
    /**
     * Defaults to true and is saved under the literal attribute name "fork".
     */
    private boolean fork = true;

    static {
        final String VBSCRIPT_RESERVED_WORDS =
            " and as boolean byref byte byval call case " + 
            " class const currency debug dim do double each else elseif empty end endif enum eqv event exit false for function get goto if " + 
            " imp implements in integer is let like long loop lset me mod new next not nothing null on option optional or paramarray preserve " + 
            " private public raiseevent redim rem resume rset select set shared single static stop sub then to true type typeof until variant" +
            " wend while with xor cwd design_id ";
        
        // StringTokenizer splits on whitespace and yields no empty tokens, so the padding spaces
        // around each joined piece add nothing to the set.
        StringTokenizer tokenizer = new StringTokenizer(VBSCRIPT_RESERVED_WORDS);
        while(tokenizer.hasMoreTokens())
            RESERVED_WORDS.add(tokenizer.nextToken());
    } 
    
    
    
    /**
     * Builds a fresh node at x, y with default settings and no script file; the name prefix is
     * passed to the superclass.
     */
    public VBScriptNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);    
    }

    
    public VBScriptNode( WorkflowGeometry workflowGeometry, XMLElement nodeElement ) throws IllegalArgumentException {
        super( workflowGeometry, nodeElement );
        // Each attribute that has a default falls back to the value a new node gets; the five
        // variable names are read without a default.
        priority = nodeElement.getStringAttribute( PRIORITY_ATTR, NORMAL );
        termination = nodeElement.getEnumAttribute( LineSeparator.class, TERMINATION_ATTR, termination );
        charset = nodeElement.getStringAttribute( CHARSET_ATTR, Charset.defaultCharset().displayName() );
        lastModified = nodeElement.getLongAttribute( LAST_MODIFIED_ATTR, System.currentTimeMillis() );
        cwdVar = nodeElement.getStringAttribute( CWD_VAR_ATTR );
        idVar = nodeElement.getStringAttribute( ID_VAR_ATTR );
        userVar = nodeElement.getStringAttribute( USER_VAR_ATTR );
        prjVar = nodeElement.getStringAttribute( PRJ_VAR_ATTR );
        exitVar = nodeElement.getStringAttribute( EXIT_VAR_ATTR );
        fork = nodeElement.getBooleanAttribute( "fork", true );
        
        // With no scriptfile attribute, looks for the file from getOldScriptFile; if it exists,
        // creates the target folders and renames it to the resolved default URI, and only a
        // successful rename sets scriptFile. Any exception is swallowed and scriptFile stays null;
        // since toXMLElement writes no scriptfile attribute for null, the next load tries the same
        // move again.
        if ( nodeElement.getStringAttribute( SCRIPT_FILE_ATTR ) != null ) {
            scriptFile = NodeFileURIHandler.fromString( nodeElement.getStringAttribute( SCRIPT_FILE_ATTR ) );
        } else {
            try {
                final File oldFile = getOldScriptFile();
                if ( oldFile.exists() ) {
                    getUriHandler().resolve( defaultScriptURI ).getParentFile().mkdirs();
                    if ( oldFile.renameTo( getUriHandler().resolve( defaultScriptURI ) ) ) {
                        scriptFile = defaultScriptURI;
                    }
                }
            } catch ( final Exception ee ){
            }
        }
            
    }
    
    /**
     * Points at a file named VB_SCRIPT_NAME directly inside getUsrDataDir(); the XML constructor
     * uses it as the file to move.
     */
    public File getOldScriptFile() {
        return new File( getUsrDataDir(), VB_SCRIPT_NAME );        
    }
    
    /**
     * Return the index of the VB Script Node icon.
     */
    public double getIndex() {
        return 110.0;
    }
    
    
    /**
     * Checks before assigning, so a rejected name leaves the current charset unchanged. Example:
     * "UTF-8" passes; "UTF 8" has a space, which is illegal in charset names, so isSupported
     * throws IllegalCharsetNameException and it is rethrown with the illegal-charset message; a
     * well-formed but unknown name gets the unsupported message. A null name makes isSupported
     * throw IllegalArgumentException itself.
     */
    public void setCharset( String charset ) throws IllegalArgumentException {
        try {
            if ( !Charset.isSupported( charset ) ) {
                throw new IllegalArgumentException( CHARSET_NOT_SUPPORTED );
            }
        } catch( final IllegalCharsetNameException e ) {
            throw new IllegalArgumentException( ILLEGAL_CHARSET );
        }
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority( String priority ) {
        this.priority = priority;        
    }
    
    public void setTermination( LineSeparator termination ) {
        this.termination = termination;
    }

    public LineSeparator getTermination() {
        return termination;
    }
    
    public void setCwdVar( String cwdVar ) {
        // Whitespace-only input counts as unset: "  " becomes null, while " x " is stored
        // untrimmed. The four setters below follow the same rule.
        if ( cwdVar == null || cwdVar.trim().equals("") ) {
            this.cwdVar = null;
        } else {
            this.cwdVar = cwdVar;
        }
    }
        
    public void setIdVar( String idVar ) {
        if ( idVar == null || idVar.trim().equals("") ) {
            this.idVar = null;
        } else {
            this.idVar = idVar;
        }
    }
    
    public void setUserVar( String userVar ) {
        if ( userVar == null || userVar.trim().equals("") ) {
            this.userVar = null;
        } else {
            this.userVar = userVar;
        }
    }
    
    public void setPrjVar( String prjVar ) {
        if ( prjVar == null || prjVar.trim().equals("") ) {
            this.prjVar = null;
        } else {
            this.prjVar = prjVar;
        }
    }
    
    public void setExitVar( String exitVar ) {
        if ( exitVar == null || exitVar.trim().equals("") ) {
            this.exitVar = null;
        } else {
            this.exitVar = exitVar;
        }
    }   
    
    public String getCwdVar() {
        return cwdVar;
    }
    
    public String getIdVar() {
        return idVar;
    }
    
    public String getUserVar() {
        return userVar;
    }
    
    public String getPrjVar() {
        return prjVar;
    }
    
    public String getExitVar() {
        return exitVar;
    }
    
    public void setFork( boolean fork ) {
        this.fork = fork;
    }
    
    public boolean isFork() {
        return fork;
    }

    public boolean acceptInputData( Class<?> dataType ) {
        // Compared by class identity, so only Double and String qualify, not other types such as
        // Integer.
        return dataType == Double.class || dataType == String.class;
    }
    
    public boolean acceptOutputData( Class<?> dataType ) {
        return dataType == Double.class || dataType == String.class;
    }

    @Override
    public XMLElement toXMLElement() {
        // Starts from the superclass element; priority, charset, termination, lastModified and
        // fork are always written, and the rest only when non-null, matching what the XML
        // constructor reads back.
        final XMLElement nodeElement = super.toXMLElement();
        
        nodeElement.setStringAttribute( PRIORITY_ATTR, getPriority() );        
        nodeElement.setStringAttribute( CHARSET_ATTR, getCharset() );
        nodeElement.setEnumAttribute( TERMINATION_ATTR, getTermination() );
        nodeElement.setLongAttribute( LAST_MODIFIED_ATTR, lastModified );
        nodeElement.setBooleanAttribute( "fork", fork );

        if ( scriptFile != null ) {
            nodeElement.setStringAttribute( SCRIPT_FILE_ATTR, scriptFile.toString() );
        }        
        
        if ( cwdVar != null ) {
            nodeElement.setStringAttribute( CWD_VAR_ATTR, cwdVar );
        }
        if ( idVar != null ) {
            nodeElement.setStringAttribute( ID_VAR_ATTR, idVar );
        }
        if ( userVar != null ) {
            nodeElement.setStringAttribute( USER_VAR_ATTR, userVar );
        }
        if ( prjVar != null ) {
            nodeElement.setStringAttribute( PRJ_VAR_ATTR, prjVar );
        }
        if ( exitVar != null ) {
            nodeElement.setStringAttribute( EXIT_VAR_ATTR, exitVar );
        }
        
        return nodeElement;
    }

    public URI getScriptFile() {
        return scriptFile;
    }

    /**
     * A null URI is saved as no scriptfile attribute at all.
     */
    public void setScriptFile( URI scriptFile ) {
        this.scriptFile = scriptFile;
    }
    
    /**
     * VBScript is not case sensitive, so a keyword is reserved in any capitalization. The names cwd
     * and design_id are reserved only as written, so the default variables CWD and DESIGN_ID stay
     * allowed.
     */
    private static boolean isReservedWord( final String name ) {
        // Locale.ENGLISH keeps lowercasing independent of the default locale; under a Turkish
        // locale "IF" would lower to a dotless-i word that misses the set.
        final String word = name.toLowerCase( Locale.ENGLISH );
        // Example: "Dim" lowers to "dim", which is in the set, so it is reserved; "CWD" lowers to
        // "cwd", which the second test excludes, and the exact test fails, so it is allowed; "cwd"
        // passes the exact test and is reserved.
        return RESERVED_WORDS.contains( name )
            || ( RESERVED_WORDS.contains( word ) && !"cwd".equals( word ) && !"design_id".equals( word ) );
    }

    @Override
    public void validate( LogicValidator validator) {
        super.validate(validator);
        
        // Problems are collected on the validator, not thrown, so every later check still runs
        // after an earlier one fails.
        checkFileExistance( scriptFile, validator, VBScriptGNodeEditor.VBSCRIPT_SCRIPT );
        
        // A missing shell gives only a warning, so the node can still be saved and edited.
        if ( CSCRIPT_SHELL == null ) {
            validator.addLogicWarning( MISSING_CSCRIPT_SHELL, this );
        }
        
        try {
            // Same two-step test as setCharset, but each failure is reported as an error with the
            // charset value appended.
            if ( !Charset.isSupported( charset ) ) {
                validator.addLogicError( CHARSET_NOT_SUPPORTED + ": " + charset, this );
            }
        } catch ( final IllegalCharsetNameException e ) {
            validator.addLogicError( ILLEGAL_CHARSET + ": " + charset, this );
        }

        // For each DataNode on the other input connector, the variable name comes from port index
        // 1 for that node's id; a missing port or a blank name is reported with the data node's
        // name, and any other name is tested against the reserved words.
        for ( Node node : getInNodes( getOtherInputConnector() ) ) {
            if ( node instanceof DataNode ) {
                NamePort stringPort = (NamePort)getPort( 1, node.getIdObj() );
                if ( stringPort == null || stringPort.getName().trim().length() == 0 ) {
                    validator.addLogicError( MISSING_VAR_NAME + ": " + node.getName(), this);
                } else {
                    // The lookup uses the port name without trimming.
                    if ( isReservedWord( stringPort.getName() ) ) {
                        validator.addLogicError( ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);                            
                    }
                }
            }
        }
        
        // Mirrors the input loop for data nodes on the other output connector, reading port index
        // 3 instead.
        for ( Node node : getOutNodes( getOtherOutputConnector() ) ) {
            if ( node instanceof DataNode ) {
                NamePort stringPort = (NamePort)getPort( 3, node.getIdObj() );
                if ( stringPort == null || stringPort.getName().trim().length() == 0 ) {
                    validator.addLogicError( MISSING_VAR_NAME + ": " + node.getName(), this);
                } else {
                    if ( isReservedWord( stringPort.getName() ) ) {
                        validator.addLogicError( ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);                            
                    }
                }
            }
        }
        
        // The five configured variable names get only the reserved-word test; null ones are
        // skipped.
        if ( cwdVar != null ) {
            if ( isReservedWord( cwdVar ) ) {
                validator.addLogicError( ILLEGAL_VAR_NAME + ": " + cwdVar, this);                            
            }
        }

        if ( idVar != null ) {
            if ( isReservedWord( idVar ) ) {
                validator.addLogicError( ILLEGAL_VAR_NAME + ": " + idVar, this);                            
            }
        }
        
        if ( userVar != null ) {
            if ( isReservedWord( userVar ) ) {
                validator.addLogicError( ILLEGAL_VAR_NAME + ": " + userVar, this);                            
            }
        }

        if ( prjVar != null ) {
            if ( isReservedWord( prjVar ) ) {
                validator.addLogicError( ILLEGAL_VAR_NAME + ": " + prjVar, this);                            
            }
        }    
        
        if ( exitVar != null ) {
            if ( isReservedWord( exitVar ) ) {
                validator.addLogicError( ILLEGAL_VAR_NAME + ": " + exitVar, this);                            
            }
        }

    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified( long lastModified ) {
        this.lastModified = lastModified;
    }
  
    
    /**
     * Exact sizes 16, 24, 36 and 48 map to their icons; any other size, such as 32, falls back to
     * the 24-pixel icon.
     */
    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
            case 16 :
                return ICON16;
            case 24 :
                return ICON24;
            case 36 :
                return ICON36;
            case 48 :
                return ICON48;
        }
        return ICON24;
    }
    
}

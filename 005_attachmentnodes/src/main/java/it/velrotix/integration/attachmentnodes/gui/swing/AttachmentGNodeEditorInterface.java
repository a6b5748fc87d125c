/*
 * Interface for node editors that expose a FileNode through getNode(); its three property fields
 * are interface constants initialised to null.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.props.StringPropertyImpl;

public interface AttachmentGNodeEditorInterface  {
   
    
    static final StringPropertyImpl attachmentProperty = null;
    
    static final StringPropertyImpl modificationDateProperty = null;
    
    static final StringPropertyImpl fileSizeProperty = null;
    
    FileNode getNode();
    
}

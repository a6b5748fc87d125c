/*
 * Swing action that lets the user choose a file and copy it onto the node's default attachment
 * file in a SwingWorker, shown through a SwingWorkerDialog. After the copy it fills the editor's
 * modification-date and file-size properties from the chosen source file, sets the attachment name
 * only if it is still empty, then saves the editor's data and repaints. The file chooser is
 * created on first use and reused afterwards.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.SwingWorkerDialog;
import it.velrotix.util.swing.filestreetable.FileSizeCellRenderer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.SwingWorker;

 public class ImportAttachmentAction extends AbstractAction {
    VelrotixFileChooser fileChooser = null;
    
    private final InputAttachmentGNodeEditor gNodeEditor;
    private final static  String ADD_ATTACHMENT = AttachmentNodesUtils.getString("input.attachment.node.editor.add.file.label");
    public final static String TMP_FILE_NAME = "attachment.tmp";
    
    
    public  ImportAttachmentAction(InputAttachmentGNodeEditor gNodeEditor){
        super(ADD_ATTACHMENT,SwingUtils.ICON_ADD_FILE_SMALL);
        this.gNodeEditor = gNodeEditor;
    }
    
    /**
     * Creates the chooser lazily on first call; actionPerformed calls this before touching the
     * fileChooser field directly.
     */
    VelrotixFileChooser getFileChooser() {
        if ( fileChooser == null )
            fileChooser = new VelrotixFileChooser(false);
        
        return fileChooser;
    }
    
    
    public void actionPerformed(ActionEvent evt) {
        
        getFileChooser();
        int result = fileChooser.showDialog(gNodeEditor, ADD_ATTACHMENT );
        
        if (result == JFileChooser.APPROVE_OPTION){
            File selected = fileChooser.getSelectedFile();
            
            // The copy target is the node's default attachment file, not a path derived from the
            // chosen file's name.
            AttachmentImporter importer = new AttachmentImporter(selected,gNodeEditor.getNode().getDefAttachmentFile());
            SwingWorkerDialog dialog = new SwingWorkerDialog(gNodeEditor, importer, "IMPORTER_MESSAGE", "IMPORTER_TITLE");            
            importer.execute();
            dialog.getKeepLogOnEnd();
            dialog.show();
            
            Date modificationDate = new Date(selected.lastModified());
            // Date and size are read from the chosen source file, not from the copied file.
            Long size = selected.length();
            
            if(gNodeEditor instanceof InputAttachmentGNodeEditor){
                // These names resolve to the editor's own instance fields, which hide the
                // interface's same-named constants.
                gNodeEditor.modificationDateProperty.setValue(String.valueOf(modificationDate));
                gNodeEditor.fileSizeProperty.setValue(FileSizeCellRenderer.formatFileSize(size));
                // An existing attachment name is kept; e.g. with "report.pdf" already set,
                // importing data.xlsx copies its content but the name stays "report.pdf".
                if(gNodeEditor.attachProperty.getValue().isEmpty())
                    gNodeEditor.attachProperty.setValue(fileChooser.getSelectedFile().getName());
            }    
            
        }
        
       try{
        // Runs whether or not a file was chosen, so pending property edits are written to the node
        // even after a cancelled dialog; any failure is only printed.
        gNodeEditor.saveData();
        }catch (Exception e){
            e.printStackTrace();
        }
        
        gNodeEditor.repaint();
        
    }
    
    /**
     * Background copy task; doInBackground runs off the event thread once execute() is called.
     */
    protected static class AttachmentImporter extends SwingWorker<Object, String> {
        
        private final File selectedFile;
        private File projectFiles = null;
        
        public AttachmentImporter(File selected, File projectFiles) {
            
            selectedFile = selected;
            this.projectFiles = projectFiles;
        }
        
        public String getName() {
            
            return "import-attachment-files";
        }

        protected Object doInBackground() throws Exception {

           
                // Creates the target's parent folders first so the copy can open the target file;
                // the boolean result of mkdirs is not checked.
                projectFiles.getParentFile().mkdirs();
                IOUtils.copyFile(selectedFile, projectFiles);
            
            return null;
        }
        
    }

}

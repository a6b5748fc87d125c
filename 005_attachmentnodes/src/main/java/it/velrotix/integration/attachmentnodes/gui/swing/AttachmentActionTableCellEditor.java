/*
 * Table cell editor whose edit step opens a file chooser and writes only the chosen file's name,
 * without its path, into the edited cell; a cancelled dialog leaves the cell unchanged.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import it.velrotix.util.swing.ActionTableCellEditor;
import it.velrotix.util.swing.VelrotixFileChooser;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class AttachmentActionTableCellEditor extends ActionTableCellEditor{
    VelrotixFileChooser fileChooser = null;
    private final static  String ADD_ATTACHMENT = "Add Attachment";
   
    public  AttachmentActionTableCellEditor(TableCellEditor editor){
    	super(editor);
    	// The chooser is created once when the editor is built and reused for every edit.
    	if ( fileChooser == null )
    	    fileChooser = new VelrotixFileChooser(false);
        
    } 
    
    
    
    protected void editCell(JTable table, int row, int column) {	
    	int result = fileChooser.showDialog(table, ADD_ATTACHMENT );
        
        if (result == JFileChooser.APPROVE_OPTION){
        	File selected = fileChooser.getSelectedFile();
        	  
        	// Only getName() is stored, e.g. choosing a file at some/dir/report.pdf writes
        	// "report.pdf".
        	table.setValueAt(selected.getName(), row, column);
        }
    }
    
}

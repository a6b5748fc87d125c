/*
 * Runs a modal dialog for editing an EasyDriver node in three tabs: the input template editor, the
 * driver script pad, and the output template editor. The script pad sits in a docking panel with
 * frames for script files, input variables, output variables and support files. The constructor
 * builds the dialog and both template editors. showDialog then builds the script pad, lays out the
 * tabs, loads the first documents on a worker thread behind a progress window, and blocks while
 * the dialog is visible. OK closes every editor on another worker thread and then pushes models
 * and support files to the node; Cancel only saves the file lists. Listeners learn of the close
 * through a property change and read getResult.
 */
package it.velrotix.integration.easydriver.editor;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.JideTabbedPane;

import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.PrefUtils;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.JideCodeEditorPad;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class EasyDriverTemplateEditor extends AbstractAction implements TableModelListener, ListSelectionListener {

    /**
     * Values that getResult can return after the dialog closes.
     */
    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 1;
    public static final int ERROR_OPTION = 2;

    /**
     * All labels and icons are looked up once, through EasyDriverNodeManager, when the class is
     * initialised.
     */
    private static final String SCRIPT_FILES_LABEL = 
        EasyDriverNodeManager.getString("easydriver.label.script.files");
    
    private static final String INPUT_DATA_LABEL = 
        EasyDriverNodeManager.getString("easydriver.label.input.variables");

    private static final String OUTPUT_DATA_LABEL = 
        EasyDriverNodeManager.getString("easydriver.label.output.variables");

    private static final String OPENING_TEMPLATES_LABEL = 
        EasyDriverNodeManager.getString("easydriver.label.templates.opening");

    private static final String CLOSING_TEMPLATES_LABEL =
        EasyDriverNodeManager.getString("easydriver.label.templates.closing");
    
    public static final String ERROR_OPENING_LABEL = 
        EasyDriverNodeManager.getString("template.editor.opening.error");

    /**
     * Used as a format string: removeOutputFileAction passes the selected file name into it
     * through String.format.
     */
    public static final String REMOVE_FILE_QUESTION = 
        EasyDriverNodeManager.getString("easydriver.label.remove.confirm");

    public static final String ASSURE_REMOVE_FILE = 
        EasyDriverNodeManager.getString("easydriver.label.remove.assure");

    public static final String REMOVE_FILE_TITLE = 
        EasyDriverNodeManager.getString("easydriver.label.remove.title");

    public static final String ERROR_REMOVE_FILE_TTL = 
        EasyDriverNodeManager.getString("easydriver.label.remove.nofile.title");

    public static final String ERROR_REMOVE_FILE_MSG = 
        EasyDriverNodeManager.getString("easydriver.label.remove.nofile.message");
    
    private static final String EDIT_TAB_LABEL = 
        EasyDriverNodeManager.getString("easydriver.label.tab.editdriver");
    
    private static final String SUPPORT_FILES_LABEL = 
        EasyDriverNodeManager.getString("easydriver.label.support.editdriver");
    
    private static final String OUTPUT_TAB_TAMPLATE_LABEL =
        EasyDriverNodeManager.getString("easydriver.label.tab.outputTemplate");
    
    private static final String INPUT_TAB_TAMPLATE_LABEL =
        EasyDriverNodeManager.getString("easydriver.label.tab.inputTemplate");
    
    private static final Icon ICON_TAB_EDIT_DRIVER = 
        EasyDriverNodeManager.getIcon("easydriver.icon.edit.driver.tab");

    private static final Icon ICON_TAB_EDIT_INPUT = 
        EasyDriverNodeManager.getIcon("easydriver.icon.edit.input.tab");

    private static final Icon ICON_TAB_EDIT_OUTPUT = 
        EasyDriverNodeManager.getIcon("easydriver.icon.edit.output.tab");
    
    private static final Icon ICON_DOCK_INPUTVARS = 
        EasyDriverNodeManager.getIcon("easydriver.editor.icon.inputvars");
    
    private static final Icon ICON_DOCK_OUTPUTVARS = 
        EasyDriverNodeManager.getIcon("easydriver.editor.icon.outputvars");
    
    private static final Icon ICON_DOCK_SUPPORTFILES = 
        EasyDriverNodeManager.getIcon("easydriver.editor.icon.supportfiles");

    public static final Icon ICON_SCRIPT_TABLE = 
        EasyDriverNodeManager.getIcon("easydriver.icon.table.scripts");
    
    public static final String DOES_NOT_EXIST = 
        EasyDriverNodeManager.getString("easydriver.tooltip.doesnotexist");

    /**
     * Set to OK_OPTION, CANCEL_OPTION or ERROR_OPTION by okAction or cancelAction. Before either
     * runs it keeps the int default 0, which equals OK_OPTION.
     */
    private int result;

    /**
     * Starts as the owner window passed to the constructor, and showDialog replaces it with its
     * own argument. It serves as the owner of both progress windows and is passed to the template
     * editors when their panels are built.
     */
    private Component parent;

    private final EasyDriverOutputTemplateEditor outputTemplateEditor;

    private final EasyDriverInputTemplateEditor inputTemplateEditor;

    private final JPanel buttonsPanel = new JPanel(new GridLayout(1,0,10,10));

    private final JDialog dialog;
    
    private final JideTabbedPane tabbedPane;
    
    private final JButton okButton = new JButton(SwingUtils.OK_LABEL);

    private final JButton cancelButton = new JButton(SwingUtils.CANCEL_LABEL);

    /**
     * Both connector editors stay null unless their setters run before showDialog, because
     * createScriptEditor reads them only once, to build the variable tables.
     */
    private DataOutputConnectorEditor dataOutputConnectorEditor = null;

    private DataInputConnectorEditor dataInputConnectorEditor = null;

    private final EasyDriverNode node;

    private EasyDriverEditPadDialog scriptEditor;

    private JTable supportFilesTable;
    
    /**
     * Maps each support file's name to its absolute path. Being a LinkedHashMap, it iterates in
     * insertion order, and that order is the table's row order. It is a separate map from the
     * node's own, filled by putAll in createScriptEditor.
     */
    private HashMap <String, String> supportFileList = new LinkedHashMap <String, String>();
    
    private SupportFileTableModel supportFilesTableModel;

    private VelrotixFileChooser fileChooser;

    private AddFileAction addFileAction;

    private RemoveFileAction removeFileAction;

    /**
     * Builds only the empty dialog, the shared file chooser, the tab pane and the two template
     * editors. The input editor is fed the node's input maps and user data directory. The script
     * pad, the tabs and the support-file table are created later, by showDialog.
     */
    public EasyDriverTemplateEditor(final Window parent, final String title, final EasyDriverNode node) {
        dialog = new JDialog(parent,title);
        this.node = node;
        this.parent = parent;
        fileChooser = getFileChooser();
        tabbedPane = new JideTabbedPane(JideTabbedPane.TOP);
        UIComponent.setCommonProperties(tabbedPane);
        inputTemplateEditor = new EasyDriverInputTemplateEditor(node.getInputNodes(),
                node.getPorts(1),
                node.getInputCharsetMap(),
                node.getInputTabMap(),
                node.getInputSeparatorMap(),
                node.getInFileNameMap(),
                node.getInputPortsId(),
                node.getInputNodesId(),
                node.getUsrDataDir(),
                dialog);

        outputTemplateEditor = new EasyDriverOutputTemplateEditor(node, dialog);
              
        // This object serves as the buttons' listener, and actionPerformed tells OK from Cancel by
        // the event source.
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    /**
     * Must run after the constructor and after any connector-editor setters. createScriptEditor
     * must come first, because the driver tab reads its map and openFirstTemplates uses
     * scriptEditor.
     */
    public void showDialog(final Component parent) throws Throwable {
        this.parent = parent;
        
        Map<String, Object> container= createScriptEditor(parent,this.node);
        
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        // Tabs are added in order: input template, driver script, output template.
        tabbedPane.addTab(INPUT_TAB_TAMPLATE_LABEL, ICON_TAB_EDIT_INPUT, createInputPanel(container));        
        tabbedPane.addTab(EDIT_TAB_LABEL,ICON_TAB_EDIT_DRIVER, createDriverPanel(container));
        tabbedPane.addTab(OUTPUT_TAB_TAMPLATE_LABEL, ICON_TAB_EDIT_OUTPUT, createOutputPanel(container));
        final Container contentPane = dialog.getContentPane();
        contentPane.add(tabbedPane);
        contentPane.add(buttonsPanel, BorderLayout.SOUTH);

        // The dialog is capped at 90% of the default screen and at 800 pixels on each side, then
        // centred. Example: on a 1366x768 screen the width is min(1229, 800) = 800 and the height
        // is min(691, 800) = 691, so the dialog is placed at ((1366-800)/2, (768-691)/2) = (283,
        // 38).
        final Dimension screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().getSize();
        final Dimension dialogSize = new Dimension();
        dialogSize.width = Math.min((int) (screenSize.width * 0.9), 800);
        dialogSize.height = Math.min((int) (screenSize.height * 0.9), 800);
        dialog.setModal(true);
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        dialog.setSize(dialogSize);
        
        // If loading throws, the exception propagates from here and the dialog is never made
        // visible.
        openFirstTemplates();
        // The dialog is modal, so this call blocks until okAction or cancelAction disposes it.
        dialog.setVisible(true);
        //reset thread pool
        ((ThreadPoolExecutor)outputTemplateEditor.getTextPane().getExecutor()).shutdownNow();
        // Runs only after the modal dialog has closed. The cast above requires the text pane's
        // executor to be a ThreadPoolExecutor; after shutdownNow stops its tasks, the pane is left
        // with no executor.
        outputTemplateEditor.getTextPane().setExecutor(null);
    }

    /**
     * Shows a progress window while a worker thread loads the first input template, the first
     * script and the first output template, in that order. A Throwable from the loader is stored
     * in the window and rethrown here after atw.show returns.
     */
    private void openFirstTemplates() throws Throwable {
        final ATWindow atw = new ATWindow(parent, OPENING_TEMPLATES_LABEL);
        atw.setKeepLogOnEnd(false);
        // The handler is attached only while the opening message is logged, so that message
        // appears in the progress window without later log records of this class going there.
        Logger logger = Logger.getLogger(getClass().getName());
        logger.addHandler(atw.getHandler());
        logger.info(OPENING_TEMPLATES_LABEL);
        logger.removeHandler(atw.getHandler());
        Thread loadThread = new Thread("EasyDriverFileLoader") {
            @Override
            public void run() {
                atw.startEvent();
                atw.getStatusProgressBar().setIndeterminate(true);
                try {
                    inputTemplateEditor.loadFirstTemplate();
                    scriptEditor.loadFirstScript();
                    outputTemplateEditor.loadFirstTemplate();
                } catch (Throwable e) {
                    atw.setException(e);
                    return;
                } finally {
                    atw.getStatusProgressBar().setIndeterminate(false);
                    atw.endEvent();
                }
            }
        };
        // The window is given the loader thread so it can interrupt it.
        atw.setInterruptableThread(loadThread);
        loadThread.start();
        atw.show();
        if (atw.getException() != null) {
            throw atw.getException();
        }
    }

    /**
     * Reads the docking panel and script pad that createScriptEditor stored under "dockableDriver"
     * and "scriptPad"; these keys must match. It combines the pad's menu bar and toolbar into one
     * bar on the north edge of the docking panel.
     */
    private JPanel createDriverPanel(Map <String, Object> container) {
        JPanel driverPanel = new JPanel(new GridBagLayout());
        DockableHolderPanel driverMainPanel= (DockableHolderPanel) container.get("dockableDriver");
        Component driverMenubar = ((JideCodeEditorPad)container.get("scriptPad")).getMenuBar();
        Component driverToolbar = ((JideCodeEditorPad)container.get("scriptPad")).getToolBar();
        JPanel driverBar = new JPanel(new GridBagLayout());
        UIComponent.constrain(driverBar, driverMenubar, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0);
        UIComponent.constrain(driverBar, driverToolbar, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0);
        driverMainPanel.add(driverBar,BorderLayout.NORTH);
        UIComponent.constrain(driverPanel, driverMainPanel, 0, 2, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, 0);
        return driverPanel;
    }

    /**
     * Wraps the input editor's docking panel with a bar holding its menu bar and toolbar on the
     * north edge.
     */
    private JPanel createInputPanel(Map <String, Object> container) {
        JPanel inputtemplatePanel = new JPanel(new GridBagLayout());
        DockableHolderPanel inputMainPanel= inputTemplateEditor.getInputTemplatePanel(parent);
        JPanel barInputTemplate = new JPanel(new GridBagLayout());
        Component inputMenubar = inputTemplateEditor.createJMenuBar();
        Component inputToolbar = inputTemplateEditor.createToolbar();
        UIComponent.constrain(barInputTemplate, inputMenubar, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0);
        UIComponent.constrain(barInputTemplate, inputToolbar, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0);
        inputMainPanel.add(barInputTemplate,BorderLayout.NORTH);
        UIComponent.constrain(inputtemplatePanel, inputMainPanel, 0, 2, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, 0);
        return inputtemplatePanel;
    }

    /**
     * Same layout as createInputPanel, built from the output template editor.
     */
    private JPanel createOutputPanel(Map <String, Object> container) {
        JPanel outputtemplatePanel = new JPanel(new GridBagLayout());
        DockableHolderPanel outputMainPanel= outputTemplateEditor.getOutputTemplatePanel(parent);
        JPanel barOutputTemplate = new JPanel(new GridBagLayout());
        Component outputMenubar = outputTemplateEditor.createJMenuBar();
        Component outputToolbar = outputTemplateEditor.createToolbar();
        UIComponent.constrain(barOutputTemplate, outputMenubar, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(barOutputTemplate, outputToolbar, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        outputMainPanel.add(barOutputTemplate, BorderLayout.NORTH);

        UIComponent.constrain(outputtemplatePanel, outputMainPanel, 0, 2, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, 0);
        return outputtemplatePanel;
    }

    /**
     * Returns a new chooser on each call. It allows several files at once, shares its last
     * directory, and uses the platform default charset.
     */
    public static VelrotixFileChooser getFileChooser(){
        VelrotixFileChooser fileChooser = new VelrotixFileChooser(true);
        fileChooser.setShareLastDirectory(true);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.rescanCurrentDirectory();
        fileChooser.setCharset(Charset.defaultCharset());
        return fileChooser;
    }

    /**
     * The result is set to ERROR_OPTION if saving fails. A failure in savingTemplates skips every node
     * save below, but the dialog is still disposed.
     */
    protected void okAction() {
        // Set before saving so that a run with no Throwable leaves OK_OPTION; the catch below
        // downgrades it.
        result = OK_OPTION;
        try {
            savingTemplates ();            
            node.saveInputModels(getInputTemplateEditor().getInputTemplateModels());
            node.saveOutputModels(getOutputTemplateEditor().getOutputTemplateModels());
            node.setSupportFiles(supportFileList);
        }catch (Throwable th){
            th.printStackTrace();
            result = ERROR_OPTION;
        }

        // The old and new values differ (1 and 2), so the property change is fired to any
        // PropertyChangeListener on this action. This happens on every OK, including failed saves,
        // and listeners are expected to read getResult.
        firePropertyChange("", 1, 2);
        dialog.dispose();
    }
    
    /**
     * Mirrors openFirstTemplates, but calls closingForExit on the input editor, script pad and
     * output editor, in that order. Any Throwable is rethrown after the progress window returns,
     * and okAction catches it.
     */
    private void savingTemplates () throws Throwable {
        final ATWindow atw = new ATWindow(parent, CLOSING_TEMPLATES_LABEL);
        atw.setKeepLogOnEnd(false);
        Logger logger = Logger.getLogger(getClass().getName());
        logger.addHandler(atw.getHandler());
        logger.info(CLOSING_TEMPLATES_LABEL);
        logger.removeHandler(atw.getHandler());
        Thread loadThread = new Thread("EasyDriverFileCloser") {
            @Override
            public void run() {
                atw.startEvent();
                atw.getStatusProgressBar().setIndeterminate(true);
                try {
                    inputTemplateEditor.closingForExit();
                    scriptEditor.closingForExit();
                    outputTemplateEditor.closingForExit();
                } catch (Throwable e) {
                    atw.setException(e);
                    return;
                } finally {
                    atw.getStatusProgressBar().setIndeterminate(false);
                    atw.endEvent();
                }
            }
        };
        atw.setInterruptableThread(loadThread);
        loadThread.start();
        atw.show();
        if (atw.getException() != null) {
            throw atw.getException();
        }
    }

    /**
     * Cancel closes no editor and saves no template models. It only hands the current input and
     * output model lists to the node's saveFilesLists before disposing the dialog.
     */
    protected void cancelAction() {
        result = CANCEL_OPTION;
        node.saveFilesLists(getInputTemplateEditor().getInputTemplateModels(),
                getOutputTemplateEditor().getOutputTemplateModels());
        // Fires the same change as okAction, so listeners must use getResult to tell cancel from
        // OK.
        firePropertyChange("", 1, 2);
        dialog.dispose();
    }

    public EasyDriverOutputTemplateEditor getOutputTemplateEditor() {
        return outputTemplateEditor;
    }

    public EasyDriverInputTemplateEditor getInputTemplateEditor() {
        return inputTemplateEditor;
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public Component getParent() {
        return parent;
    }

    public int getResult() {
        return result;
    }

    /**
     * Expects initActions to have run and supportFilesTable to exist; createScriptEditor ensures
     * both before calling this. The table fills the space above, and the add and remove buttons
     * share one row beneath it.
     */
    private JPanel createSupportFilesFileTable () {
              
        final JButton supportFileChooseButton = new JButton(addFileAction);
        
        final JButton supportFileRemoveButton = new JButton(removeFileAction);

        JPanel panelChooser = new JPanel(new GridBagLayout());
        JPanel buttonPanel = new JPanel(new GridLayout(1,0,10,10));
        buttonPanel.add(supportFileChooseButton);
        buttonPanel.add(supportFileRemoveButton);
        
        JScrollPane scrollTable = new JScrollPane(supportFilesTable);
        // Removing the column header leaves only the file names visible.
        scrollTable.setColumnHeader(null);
        scrollTable.setBackground(Color.WHITE);
        scrollTable.getViewport().setBackground(Color.WHITE);
        
        panelChooser.add(scrollTable, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
    
        panelChooser.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2, 0, 4, 0), 0, 0));
        
        return panelChooser;
    }
    
    /**
     * Called at the start of createScriptEditor, before createSupportFilesFileTable builds its
     * buttons from these actions.
     */
    protected void initActions (){
        addFileAction = new AddFileAction ();
        removeFileAction = new RemoveFileAction ();
    }

    /**
     * Adds files to the support list; the button label and tooltip are both the shared add label.
     */
    private class AddFileAction extends AbstractAction {

        public AddFileAction() {
            super(SwingUtils.ADD_LABEL, SwingUtils.ICON_ADD_FILE_SMALL);
            putValue(SHORT_DESCRIPTION, SwingUtils.ADD_LABEL);
        }

        public void actionPerformed(ActionEvent e) {
            selectOutputFileAction(dialog);
        }
    }

    private class RemoveFileAction extends AbstractAction {

        public RemoveFileAction() {
            super(SwingUtils.REMOVE_LABEL, SwingUtils.ICON_REMOVE_FILE_SMALL);
            putValue(SHORT_DESCRIPTION, SwingUtils.REMOVE_LABEL);
        }
        public void actionPerformed(ActionEvent e) {
            removeOutputFileAction(dialog);
        }
    }
    
    /**
     * Opens the multi-select chooser owned by the dialog. Every chosen file that exists and whose
     * name is not already a key is added as name to absolute path. Because keys are bare names,
     * picking /a/data.txt and then /b/data.txt keeps only the first.
     */
    private void selectOutputFileAction(Component parent) {
        int openResult = fileChooser.showOpenDialog(dialog);
        if (openResult == JFileChooser.APPROVE_OPTION) {
            if (fileChooser.getSelectedFile() != null) {
                File[] selected = fileChooser.getSelectedFiles();
                if (selected != null && selected.length > 0) {
                    for (File selectedFile : selected) {
                        if ((selectedFile != null) && selectedFile.exists() && !(supportFileList.keySet().contains(selectedFile.getName()))) {
                            String filename = selectedFile.getName();
                            supportFileList.put(filename, selectedFile.getAbsolutePath());
                            // The map keeps insertion order, so the new file is the last row, and
                            // that row is selected after each addition.
                            supportFilesTableModel.fireTableDataChanged();
                            supportFilesTable.setRowSelectionInterval(supportFilesTable.getRowCount()-1, supportFilesTable.getRowCount()-1);
                        }
                    }                        
                }
            }
        }
    }
    
    /**
     * Asks for confirmation and then removes the selected row's file by its name. It does nothing
     * if no row is selected.
     */
    protected void removeOutputFileAction(Component parent){
        int selectedRow = supportFilesTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        String newOutputFileName = (String) supportFilesTable.getValueAt(selectedRow, 0);
        // The empty second element shows as a blank line under the question in the option pane.
        Object[] messages = new Object[] {String.format(REMOVE_FILE_QUESTION, newOutputFileName), ""};
        int response = JOptionPane.showConfirmDialog(parent, messages, REMOVE_FILE_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (response == JOptionPane.YES_OPTION) {
            supportFileList.remove(newOutputFileName);
            supportFilesTableModel.fireTableDataChanged();
            if (supportFileList.isEmpty()) {
                supportFilesTable.clearSelection();
            } else {
                // Selection moves to the row above the removed one, or stays at index 0 when the
                // first row was removed. Example: in rows [a, b, c], removing b (row 1) selects a
                // (row 0), while removing a (row 0) selects b, which has moved up to row 0.
                if (selectedRow > 0){
                    selectedRow--;
                }
                // Under SINGLE_SELECTION, adding an interval replaces any previous selection.
                supportFilesTable.getSelectionModel().addSelectionInterval(selectedRow, selectedRow);
            } 
        }
    }
    
    /**
     * Shows the support-file map as one column of names, styled per row from the matching path.
     * Rows depend on keySet and values iterating in the same order, which the LinkedHashMap
     * guarantees, so row i's name and path belong to the same entry.
     */
    class SupportFileTableModel extends AbstractTableModel implements StyleModel {
        
        private final HashMap <String, String> supportFileList;
        
        public SupportFileTableModel (HashMap <String, String> supportFileList){
            this.supportFileList = supportFileList;
        }
        
        public int getColumnCount () {
            return 1;
        }
        
        public int getRowCount () {
            return supportFileList.size();
        }
        
        /**
         * The column index is ignored. The key set is copied to an array on each call, so one
         * lookup costs time in proportion to the number of files.
         */
        public Object getValueAt (int rowIndex, int columnIndex){
            return supportFileList.keySet().toArray()[rowIndex];
        }
        
        /**
         * The tooltip always shows the full path. When that path is missing on disk, the row turns
         * red and bold in both normal and selected states. Example: a missing C:\x\in.dat gets the
         * tooltip "C:\x\in.dat" (in quotes) followed by a space and DOES_NOT_EXIST.
         */
        public CellStyle getCellStyleAt (int rowIndex, int columnIndex) {
            CellStyle style = new CellStyle();
            String filename = (String) supportFileList.values().toArray()[rowIndex];
            style.setToolTipText(filename);            
            File f = new File (filename);
            if (!f.exists()){
                style.setForeground(Color.red);
                style.setSelectionForeground(Color.red);
                style.setFontStyle(Font.BOLD);                
                style.setToolTipText("\"" + filename + "\" " + DOES_NOT_EXIST);
            }

            return style;
        }
        /**
         * Returning true makes CellStyleTable apply getCellStyleAt to every cell.
         */
        public boolean isCellStyleOn () {
            return true;
        }
    }
    
    /**
     * Builds the support-file table, the script pad and four fixed frames in a docking panel. It
     * returns them in a map under "dockableDriver" and "scriptPad" for createDriverPanel. The
     * frames cannot float, maximise or hide.
     */
    private Map <String, Object> createScriptEditor (final Component parent, EasyDriverNode node) throws Throwable {
        Map <String, Object> container = new HashMap <String, Object>();
        DockableHolderPanel dockableDriver = new DockableHolderPanel(dialog);
               
        initActions();
        
        supportFilesTableModel = new SupportFileTableModel(supportFileList);
        supportFilesTable = new CellStyleTable (supportFilesTableModel);
        supportFilesTable.setShowGrid(false);
        supportFilesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        supportFilesTable.setTableHeader(null);
        // valueChanged is empty, so this registration has no effect on behaviour yet.
        supportFilesTable.getSelectionModel().addListSelectionListener(this);
        
        // Copies the node's support files into the local map. Table edits change only this copy
        // until okAction calls setSupportFiles.
        supportFileList.putAll(node.getSupportFiles());        
        supportFilesTableModel.fireTableDataChanged();

        // The pad is given node.getSupportFiles() itself, not the local copy, so files added or
        // removed in the table during the session do not reach it.
        scriptEditor = new EasyDriverEditPadDialog(node.getDriverFiles(), 
            node.getScriptCharsetMap(), node.getScriptTabMap(), 
            node.getScriptSeparatorMap(), 
            node.getSupportFiles());

        //Create the pane
        DockableFrame scriptFrame = SwingUtils.createDockableFrame(
                "scriptFiles", scriptEditor.createScriptTable(),ICON_SCRIPT_TABLE, 
                SCRIPT_FILES_LABEL, SCRIPT_FILES_LABEL, 4, 8, 0);
        scriptFrame.setFloatable(false);
        scriptFrame.setMaximizable(false);
        scriptFrame.setHidable(false);

        // dataInputConnectorEditor is read here; if its setter was not called before showDialog,
        // null is passed.
        DockableFrame inputFrame = SwingUtils.createDockableFrame("inputVariables",
                scriptEditor.createVariableTable(dataInputConnectorEditor),
                ICON_DOCK_INPUTVARS, 
                 INPUT_DATA_LABEL, 
                 INPUT_DATA_LABEL,
                 4, 8, 1);
        inputFrame.setFloatable(false);
        inputFrame.setMaximizable(false);
        inputFrame.setHidable(false);
        
        DockableFrame outputFrame = SwingUtils.createDockableFrame("outputVariables", 
                scriptEditor.createVariableTable(dataOutputConnectorEditor), 
                ICON_DOCK_OUTPUTVARS,
                OUTPUT_DATA_LABEL, 
                OUTPUT_DATA_LABEL,
                4, 8, 2);
        outputFrame.setFloatable(false);
        outputFrame.setMaximizable(false);
        outputFrame.setHidable(false);

        DockableFrame supportFilesFrame = SwingUtils.createDockableFrame("supportVariables", 
                createSupportFilesFileTable(), 
                ICON_DOCK_SUPPORTFILES,
                SUPPORT_FILES_LABEL, 
                "Support",
                4, 8, 3);
        supportFilesFrame.setFloatable(false);
        supportFilesFrame.setMaximizable(false);
        supportFilesFrame.setHidable(false);

        // Layout is stored in user preferences under this class's preference node path. Frame
        // state and bounds are not taken from the saved data.
        dockableDriver.getDockingManager().setUsePref(true);
        dockableDriver.getDockingManager().setProfileKey(PrefUtils.getUserNode(getClass()).absolutePath());
        dockableDriver.getDockingManager().setUseFrameState(false);
        dockableDriver.getDockingManager().setUseFrameBounds(false);
        dockableDriver.getDockingManager().setShowDividerGripper(true);
        dockableDriver.getDockingManager().getWorkspace().add(scriptEditor);
        // The four frames are added between beginLoadLayoutData and loadLayoutDataFrom, so the
        // saved layout, keyed by this class's name, is applied to all of them in one step.
        dockableDriver.getDockingManager().beginLoadLayoutData();
        dockableDriver.getDockingManager().addFrame(scriptFrame);
        dockableDriver.getDockingManager().addFrame(inputFrame);
        dockableDriver.getDockingManager().addFrame(outputFrame);
        dockableDriver.getDockingManager().addFrame(supportFilesFrame);
        
        JMenuBar menuBar = scriptEditor.getMenuBar();
        // Drops the last menu from the pad's menu bar before it is shown; this needs the bar to
        // hold at least one menu.
        menuBar.remove(menuBar.getMenuCount()-1);
                
        dockableDriver.add(menuBar, BorderLayout.NORTH, 0);
        dockableDriver.getDockingManager().loadLayoutDataFrom(getClass().getName());
        dockableDriver.validate();
        container.put("dockableDriver", dockableDriver);
        container.put("scriptPad",scriptEditor);
        return container;
    }
    

    public EasyDriverEditPadDialog getScriptEditor() {
        return scriptEditor;
    }

    public void setScriptEditor(final EasyDriverEditPadDialog scriptEditor) {
        this.scriptEditor = scriptEditor;
    }

    /**
     * Sources other than the two buttons are ignored.
     */
    public void actionPerformed(final ActionEvent evt) {
        Object event = evt.getSource();
        if (event.equals(okButton))
            okAction();
        else if (event == cancelButton) {
            cancelAction();
        }
    }

    /**
     * Must be called before showDialog to reach the output-variable table built in
     * createScriptEditor.
     */
    public void setDataOutputConnectorEditor(
            final DataOutputConnectorEditor dataOutputConnectorEditor) {
        this.dataOutputConnectorEditor = dataOutputConnectorEditor;
    }

    /**
     * Must be called before showDialog to reach the input-variable table built in
     * createScriptEditor.
     */
    public void setDataInputConnectorEditor(
            final DataInputConnectorEditor dataInputConnectorEditor) {
        this.dataInputConnectorEditor = dataInputConnectorEditor;
    }

    public void tableChanged(TableModelEvent event) {
        //nothing for now
    }

    /**
     * Receives selection changes of the support-file table but currently ignores them.
     */
    public void valueChanged(ListSelectionEvent event) {
    }
}

/*
 * Edits several input template files in one editor, with a one-column table choosing which file
 * the inherited InputTemplateEditor shows. Each file name keys its own template model and
 * selection model, plus caller-supplied maps of charset name, tab size and line-separator label;
 * currentInputFileName names the file whose text and models are loaded. Picking another row saves
 * the current file under usrDataDir/inputtemplate, loads the chosen one and swaps in its models.
 * Adding, removing and renaming rows keep these maps, the replace rules on the input ports and the
 * files on disk in step. The constructor builds the models from the ports' rules and applies the
 * first file's settings, and loadFirstTemplate must then be called to load its text and start
 * listening to row selection.
 */
package it.velrotix.integration.easydriver.editor;

import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.swing.JideToggleButton;

import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.textfile.replacerule.InputTemplateModel;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateEditor;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateSelectionModel;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.OpenTypeUtils;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Port;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.openmbean.OpenDataException;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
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
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;

/**
 * An input template editor with a table to choose among the input template
 * files.
 */
@SuppressWarnings("rawtypes")
public class EasyDriverInputTemplateEditor extends InputTemplateEditor implements TableModelListener, ListSelectionListener {

    /**
     * Title of the dockable frame that holds the file table, read from the node manager's resource
     * strings.
     */
    private final static String INPUTCHOOSER_TABLE_TITLE = EasyDriverNodeManager.getString("easydriver.label.inputchooser.title"); //$NON-NLS-1$

    /**
     * The empty string means no file is current, and saveCurrentTemplate and closingForExit then
     * write nothing.
     */
    private String currentInputFileName = ""; //$NON-NLS-1$

    /**
     * map between the name of inputs and the input template data model
     */
    @SuppressWarnings("unchecked")
	private Map<String, InputTemplateModel> inputTemplateModels = null;

    /**
     * map between the name of inputs and the input template selection model
     */
    private Map<String, InputTemplateSelectionModel> inputSelectionModels = new HashMap<String, InputTemplateSelectionModel>();

    /**
     * Add button, wired in addButtonListeners to addInputFileAction.
     */
    private JButton fileChooseButton = new JButton(SwingUtils.ADD_LABEL, SwingUtils.ICON_ADD_FILE_SMALL);

    /**
     * Remove button, wired in addButtonListeners to removeInputFileAction.
     */
    private JButton fileRemoveButton = new JButton(SwingUtils.REMOVE_LABEL, SwingUtils.ICON_REMOVE_FILE_SMALL);

    /**
     * Options menu item; createJMenuBar sets its initial state and registers this editor as its
     * item listener.
     */
    private JCheckBoxMenuItem specialCharactersCheckBox = getSpecialCharactersCheckBox();

    /**
     * Parent for the file chooser, the error messages and the template loads triggered by
     * selection.
     */
    private JDialog dialog;

    private JTable inputFilesTable;

    /**
     * Gains each added file name and loses each removed one, alongside the table model.
     */
    private DefaultListModel inputTxtFilesListModel;

    /**
     * One-column model of file names shown by inputFilesTable; this editor listens to it so that
     * editing a cell renames the file.
     */
    private DefaultTableModel inputTableFilesListModel;

    /**
     * Charset names keyed by file name, shared with the caller and rewritten on save and rename,
     * so the caller sees the updates.
     */
    private Map<String, String> charsetMap;

    /**
     * Tab sizes keyed by file name, shared with the caller and rewritten on save and rename.
     */
    private Map<String, Integer> tabMap;

    /**
     * Line-separator labels keyed by file name, shared with the caller and rewritten on save and
     * rename.
     */
    private Map<String, String> separatorMap;

    /**
     * Its charset is the fallback when charsetMap has no entry for a file, and the charset used to
     * load newly added files.
     */
    private VelrotixFileChooser fileChooser = EasyDriverTemplateEditor.getFileChooser();

    /**
     * Data nodes that each become one variable in every template model built by
     * createTemplateModel.
     */
    private Collection<DataNode> inputNodes;

    /**
     * Only the EasyDriverReplaceRuleListPort entries are used; their rule lists seed the models
     * and lose their rules when a file is removed.
     */
    private Collection<Port> inputPorts;

    /**
     * Only the values are read, each one an input template file name.
     */
    private Map<String, String> inFileNameList;

    /**
     * Templates are read from and written to its "inputtemplate" subdirectory.
     */
    private File usrDataDir;

    /**
     * Together with nodesId, maps a port to the data node whose variable its rules belong to.
     */
    private Map<Port, Integer> portsId;

    private Map<Integer, DataNode> nodesId;

    /**
     * Constructor
     * 
     * @param inputNodes : input data nodes
     * @param inputPorts : input ports holding the replace rules
     * @param charsetMap : charset map
     * @param tabMap : tab map
     * @param separatorMap : line separator map
     * @param inFileNameList : input template file names
     * @param portsId : map between ports and node ids
     * @param nodesId : map between node ids and data nodes
     * @param usrDataDir : user directory data
     * @param dialog : window containing the input template editor
     */
    public EasyDriverInputTemplateEditor(Collection<DataNode> inputNodes, Collection<Port> inputPorts, Map<String, String> charsetMap,
    		Map<String, Integer> tabMap, Map<String, String> separatorMap, Map<String, String> inFileNameList, Map<Port, Integer> portsId, Map<Integer, DataNode> nodesId, File usrDataDir, JDialog dialog) {

        this.inputNodes = inputNodes;
        this.inputPorts = inputPorts;
        this.nodesId = nodesId;
        this.inFileNameList = inFileNameList;
        this.usrDataDir = usrDataDir;
        this.portsId = portsId;
        this.dialog = dialog;

        this.charsetMap = charsetMap;
        this.tabMap = tabMap;
        this.separatorMap = separatorMap;

        // Both models start empty; the table model gets its rows further down.
        this.inputTxtFilesListModel = new DefaultListModel();
        this.inputTableFilesListModel = new DefaultTableModel();

        // Must run before the loop below, which builds the rows from the keys of
        // inputTemplateModels.
        fillInputTemplateModels();

        // Registered before setDataVector, whose event then reaches tableChanged while no row is
        // selected yet, so it does nothing.
        this.inputTableFilesListModel.addTableModelListener(this);

        Vector<Vector<String>> rows = new Vector<Vector<String>>();

        inputFilesTable = new JTable(this.inputTableFilesListModel);
        inputFilesTable.setShowGrid(false);
        inputFilesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // No header is shown because the table has a single column of file names.
        inputFilesTable.setTableHeader(null);

        // Each file starts with a fresh selection model, and rows follow the HashMap key order.
        for (String filename : this.inputTemplateModels.keySet()) {
            inputSelectionModels.put(filename, new InputTemplateSelectionModel());
            Vector<String> row = new Vector<String>();
            row.add(filename);
            rows.add(row);
        }

        Vector<String> headers = new Vector<String>();
        // setDataVector needs column identifiers; this single blank one gives the table its one
        // column.
        headers.add(" ");
        inputTableFilesListModel.setDataVector(rows, headers);

        // Runs only when no file is current and at least one file exists; the first row is
        // selected and that file's settings and models are applied, while its text is loaded later
        // by loadFirstTemplate.
        if ("".equals(currentInputFileName) && !inputTableFilesListModel.getDataVector().isEmpty() && !inputTemplateModels.isEmpty()
                && !inputSelectionModels.isEmpty()) {
            inputFilesTable.changeSelection(0, 1, false, false);

            // The first key of inputTemplateModels is the file in row 0, since the rows were built
            // by iterating the same unmodified key set.
            String filename = (String) inputTemplateModels.keySet().toArray()[0];

            // charsetMap, tabMap and separatorMap need entries for this file; Charset.forName
            // throws on a null or unknown name.
            setCharset(Charset.forName(charsetMap.get(filename)));
            setTabSize(tabMap.get(filename));
            setLineSeparator(LineSeparator.getSeparatorByLabel(separatorMap.get(filename)));

            // Set before the models are attached, so later saves and selection checks treat this
            // file as current.
            currentInputFileName = filename;
            setTemplateModels(inputTemplateModels.get(filename), inputSelectionModels.get(inputSelectionModels.keySet().toArray()[0]));
        }

        addButtonListeners();

    }

    /**
     * Synchronously loads the first input template of the table and starts
     * listening to the table selection.
     * 
     * @throws FileNotFoundException if no file are find on dir
     * @throws OutOfMemoryError if has been asked memory more than available
     * @throws IOException on io exception
     * @throws BadLocationException on wrong location where have been placed
     */
    public void loadFirstTemplate() throws FileNotFoundException, OutOfMemoryError, IOException, BadLocationException {
        // The selection listener is added only here, so row changes made before this call load
        // nothing.
        inputFilesTable.getSelectionModel().addListSelectionListener(this);
        // With an empty table only the listener is installed.
        if (inputFilesTable.getRowCount() > 0) {
            String fileName = (String) inputFilesTable.getValueAt(0, 0);
            File parentDir = new File(usrDataDir, "inputtemplate"); //$NON-NLS-1$
            // The stored charset wins; with no entry for the file, the file chooser's current
            // charset is used.
            Charset charset = (charsetMap.get(fileName) == null ? fileChooser.getCharset() : Charset.forName(charsetMap.get(fileName)));
            // Loads synchronously with the stored tab size; the models for this file were already
            // attached by the constructor.
            loadTemplateSync(new File(parentDir, fileName), tabMap.get(fileName), charset);
        }
    }

    private void addButtonListeners() {

        // Both buttons pass the dialog as parent for their file chooser and message boxes.
        fileChooseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                addInputFileAction(dialog);
            }

        });

        fileRemoveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                removeInputFileAction(dialog);
            }
        });

    }

    /**
     * Creates the {@link DockableHolderPanel} that contains the input template
     * editor and the input file table.
     * 
     * @param parent parent component
     * @return the panel
     */
    public DockableHolderPanel getInputTemplatePanel(Component parent) {

        // Frame holding the file table and its buttons; the trailing arguments go to SwingUtils
        // unchanged.
        DockableFrame choseTemplate = SwingUtils
                .createDockableFrame("choseTemplate", createInputFileTable(), //$NON-NLS-1$
                        EasyDriverTemplateEditor.ICON_SCRIPT_TABLE, INPUTCHOOSER_TABLE_TITLE, "input",
                        4, 8, 0); //$NON-NLS-1$

        // The table frame stays docked: it cannot float, maximize or be hidden.
        choseTemplate.setFloatable(false);
        choseTemplate.setMaximizable(false);
        choseTemplate.setHidable(false);

        // createDialog, inherited, builds the holder panel with the editor; the table frame is
        // added to its docking manager.
        DockableHolderPanel inputTemplate = createDialog(parent);
        inputTemplate.getDockingManager().addFrame(choseTemplate);

        return inputTemplate;
    }

    /**
     * Creates the editor toolbar.
     * 
     * @return the toolbar
     */
    public CommandBar createToolbar() {

        // Fixed toolbar built from the text pane's actions and the inherited rule actions, in
        // groups split by separators.
        final CommandBar toolBar = new CommandBar();
        toolBar.setFloatable(false);

        toolBar.add(getTextPane().getUndoAction());
        toolBar.add(getTextPane().getRedoAction());

        toolBar.add(getTextPane().getCutAction());
        toolBar.add(getTextPane().getCopyAction());
        toolBar.add(getTextPane().getPasteAction());

        toolBar.addSeparator();

        toolBar.add(getTextPane().getFindAction());
        toolBar.add(getTextPane().getFindPreviousAction());
        toolBar.add(getTextPane().getFindNextAction());

        // Toggle button for the highlight-all action, kept in sync with that action's SELECTED_KEY
        // in both directions.
        final JideToggleButton highlightAllToggleButton = SwingUtils
                .getToolbarToggleButton(getTextPane().getHighlightAllAction());

        // Button to action: pressing or releasing the toggle writes the new state into the action.
        highlightAllToggleButton.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                getTextPane().getHighlightAllAction().putValue(Action.SELECTED_KEY, evt.getStateChange() == ItemEvent.SELECTED);
            }
        });

        // Action to button: any change of SELECTED_KEY, such as from the menu's check item, is
        // copied to the button.
        getTextPane().getHighlightAllAction().addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(Action.SELECTED_KEY)) {
                    highlightAllToggleButton.setSelected(Boolean.TRUE.equals(getTextPane().getHighlightAllAction().getValue(Action.SELECTED_KEY)));
                }
            }
        });

        // Sets the initial state, as the listeners only react to later changes.
        highlightAllToggleButton.setSelected(Boolean.TRUE.equals(getTextPane().getHighlightAllAction().getValue(Action.SELECTED_KEY)));

        toolBar.add(highlightAllToggleButton);

        toolBar.addSeparator();

        // Rule editing controls inherited from InputTemplateEditor.
        toolBar.add(getAddRuleAction());
        toolBar.add(getRemoveRuleAction());
        toolBar.add(getExpansionTypeComboBox());
        toolBar.add(getAddAnchorAction());

        toolBar.addSeparator();

        toolBar.add(getManualEditAction());

        return toolBar;
    }

    /**
     * @return a menu bar for this dialog
     */
    public JMenuBar createJMenuBar() {
        /* the menu */
        final JMenu editMenu = new JMenu(SwingUtils.SCRIPTPAD_EDIT_LABEL);
        // Edit menu mirrors the toolbar's text actions and adds replace; the options menu holds
        // the charset menu and the special-characters toggle.
        editMenu.setOpaque(false);

        editMenu.add(getTextPane().getUndoAction());
        editMenu.add(getTextPane().getRedoAction());

        editMenu.addSeparator();

        editMenu.add(getTextPane().getCutAction());
        editMenu.add(getTextPane().getCopyAction());
        editMenu.add(getTextPane().getPasteAction());

        editMenu.addSeparator();

        editMenu.add(getTextPane().getFindAction());
        editMenu.add(getTextPane().getReplaceAction());
        editMenu.add(getTextPane().getFindNextAction());
        editMenu.add(getTextPane().getFindPreviousAction());

        // Check item bound to the same highlight-all action, so it stays in step with the toolbar
        // toggle.
        editMenu.add(new JCheckBoxMenuItem(getTextPane().getHighlightAllAction()));

        final JMenu optionsMenu = new JMenu(OPTIONS_LABEL);
        optionsMenu.setOpaque(false);

        optionsMenu.add(getTextPane().getCharsetManager().getCharsetMenu());

        optionsMenu.add(specialCharactersCheckBox);
        // Starts from the code editor's current setting; toggles go to this editor's item
        // listener, which comes from its superclass.
        specialCharactersCheckBox.setSelected(getTextPane().getCodeEditor().isSpecialCharactersVisible());
        specialCharactersCheckBox.addItemListener(this);

        final JMenuBar menuBar = new JMenuBar();
        // JGoodies Looks client properties for the header style, border and 3D look of the menu
        // bar.
        menuBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.SINGLE); //$NON-NLS-1$
        menuBar.putClientProperty("Plastic.borderStyle", BorderStyle.SEPARATOR); //$NON-NLS-1$
        menuBar.putClientProperty("Plastic.is3D", Boolean.TRUE); //$NON-NLS-1$
        menuBar.add(editMenu);
        menuBar.add(optionsMenu);
        return menuBar;
    }

    /**
     * Creates the input file table panel, with its "add" and "remove" buttons
     * 
     * @return a {@link JPanel}
     */
    private JPanel createInputFileTable() {

        // The table cell takes all extra height (weighty 1.0) while the button row keeps its own
        // height (weighty 0.0).
        JPanel panelChooser = new JPanel(new GridBagLayout());
        // One row of any number of columns with equal widths and 10 pixel gaps between the
        // buttons.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
        buttonPanel.add(fileChooseButton);
        buttonPanel.add(fileRemoveButton);
        final JScrollPane scrollTable = new JScrollPane(inputFilesTable);
        scrollTable.setColumnHeader(null);
        scrollTable.setBackground(Color.WHITE);
        scrollTable.getViewport().setBackground(Color.WHITE);

        panelChooser.add(scrollTable, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
        panelChooser.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2, 0, 4, 0), 0, 0));

        return panelChooser;
    }

    /**
     * Initialize the input template models: one model per input template file,
     * filled with the input variables and the replace rules already defined on
     * the input ports for that file.
     */
    @SuppressWarnings("unchecked")
	private void fillInputTemplateModels() {
        // Rebuilt from scratch: one model per file name, then the existing rules are spread over
        // them.
        inputTemplateModels = new HashMap<String, InputTemplateModel>();

        // Each model gets a variable for every input node; duplicate file names among the values
        // collapse into one key.
        for (String fileName : this.inFileNameList.values()) {
            inputTemplateModels.put(fileName, createTemplateModel(inputNodes));
        }

        // Only rule-list ports contribute; each rule goes to the model named by its file name.
        for (Port port : inputPorts) {
            if (port instanceof EasyDriverReplaceRuleListPort && port != null) {
                EasyDriverReplaceRuleListPort edPort = (EasyDriverReplaceRuleListPort) port;
                for (ReplaceRule rule : edPort.getRuleList()) {
                    // A rule is skipped when its file has no model or its port has no node id in
                    // portsId.
                    InputTemplateModel templateModel = inputTemplateModels.get(rule.getFileName());
                    Integer nodeId = portsId.get(port);
                    if (nodeId != null && templateModel != null) {
                        DataNode dataNode = this.nodesId.get(nodeId);
                        // The variable is looked up by the data node's name and created with the
                        // node's open type and icon only when the model lacks one.
                        InputTemplateVariable variable = templateModel.getVariable(dataNode.getName());
                        if (variable == null) {
                            try {
                                variable = new InputTemplateVariable(dataNode.getName(), OpenTypeUtils.getOpenType(dataNode.getDataType()), dataNode.getSmallIcon(),
                                        new ArrayList<>());
                            } catch (OpenDataException e) {
                                e.printStackTrace();
                            }
                        }
                        templateModel.addRule(variable, rule);
                    }

                }
            }
        }

    }

    /**
     * Create a template model with a variable for each given data node.
     * 
     * @return an {@link InputTemplateModel}.
     */
    @SuppressWarnings("unchecked")
	private InputTemplateModel createTemplateModel(Collection<DataNode> inputVariables) {
        // Builds a model whose variables hold no rules yet.
        InputTemplateModel model = new InputTemplateModel();

        // creates available variables
        ArrayList<InputTemplateVariable> variables = new ArrayList<InputTemplateVariable>();

        // A node whose data type cannot be turned into an open type is skipped with a printed
        // stack trace, so the model can hold fewer variables than there are nodes.
        for (DataNode dataNode : inputVariables) {

            try {
                InputTemplateVariable inputTemplateVariable = new InputTemplateVariable(dataNode.getName(), OpenTypeUtils.getOpenType(dataNode.getDataType()), dataNode
                        .getSmallIcon(), new ArrayList<>());

                variables.add(inputTemplateVariable);

            } catch (OpenDataException e) {
                e.printStackTrace();
            }

        }
        model.setVariables(variables);

        return model;
    }

    /**
     * Show an open file dialog, ask the user to select a text file, and add
     * it as a new input to editor.
     * 
     * @param parent
     */
    private void addInputFileAction(Component parent) {

        // Modal chooser; the selected file must exist and a charset must be chosen, otherwise
        // nothing happens.
        int openResult = fileChooser.showOpenDialog(dialog);

        if (openResult == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
            File selectedFile = fileChooser.getSelectedFile();
            if (selectedFile != null) {

                if (selectedFile.exists()) {
                    String filename = selectedFile.getName();

                    if (fileChooser.getCharset() != null) {

                        try {

                            // The file name is the key, so a file whose name is already listed,
                            // from any directory, is ignored.
                            if (!inputSelectionModels.keySet().contains(filename)) {

                                // Listeners are detached so the row added and selected below does
                                // not re-enter tableChanged or valueChanged; the finally block
                                // restores them even when loading fails.
                                inputTableFilesListModel.removeTableModelListener(this);
                                inputFilesTable.getSelectionModel().removeListSelectionListener(this);
                                try {

                                // The current file is saved before its text is replaced in the
                                // editor.
                                saveCurrentTemplate();
                                // Loads with tab size 1 and the chooser's charset; the maps get
                                // this file's settings on its next save.
                                loadTemplate(parent, selectedFile, 1, fileChooser.getCharset());

                                currentInputFileName = filename;

                                // A new file starts with every input variable and no rules.
                                InputTemplateModel model = createTemplateModel(inputNodes);
                                InputTemplateSelectionModel selectionModel = new InputTemplateSelectionModel();

                                inputTemplateModels.put(filename, model);
                                inputSelectionModels.put(filename, selectionModel);
                                setTemplateModels(model, selectionModel);

                                inputTxtFilesListModel.addElement(filename);
                                inputTableFilesListModel.addRow(new Object[] { filename });

                                // Selects the new last row; with listeners detached this only
                                // moves the highlight.
                                inputFilesTable.setRowSelectionInterval(this.inputFilesTable.getRowCount() - 1, this.inputFilesTable.getRowCount() - 1);

                                } finally {
                                inputTableFilesListModel.addTableModelListener(this);
                                inputFilesTable.getSelectionModel().addListSelectionListener(this);
                                }

                            }

                        } catch (Throwable ex) {

                            // Any failure, including errors, is logged and shown to the user
                            // instead of propagating.
                            Logger.getLogger(getClass().getPackage().getName()).log(Level.SEVERE, "Error opening: " + selectedFile, ex); //$NON-NLS-1$

                            JOptionPane.showMessageDialog(dialog, ex.toString(), EasyDriverTemplateEditor.ERROR_OPENING_LABEL + ": " + selectedFile, //$NON-NLS-1$
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove the selected input from the editor.
     * 
     * 
     * @param parent
     */
    private void removeInputFileAction(Component parent) {

        try {
            // Is -1 when no row is selected; getValueAt(-1, 0) then throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into an error message.
            int selectedRow = inputFilesTable.getSelectedRow();

            final String inputFileName = (String) this.inputFilesTable.getValueAt(selectedRow, 0);

            // Nothing changes unless the user confirms.
            int response = JOptionPane.showConfirmDialog(parent, String.format(EasyDriverTemplateEditor.REMOVE_FILE_QUESTION, inputFileName),
                    EasyDriverTemplateEditor.REMOVE_FILE_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (response == JOptionPane.YES_OPTION) {

                // Rules are removed from the ports while the file's model is still in the map, as
                // removeRules reads it.
                removeRules(inputFileName);

                inputTxtFilesListModel.removeElement(inputFileName);
                inputTemplateModels.remove(inputFileName);
                inputSelectionModels.remove(inputFileName);
                inputFilesTable.remove(inputFilesTable.getComponentAt(selectedRow, 0));
                inputTableFilesListModel.removeRow(selectedRow);

                // The file is deleted from the input template directory; failure only prints a
                // warning.
                File inputFile = new File(new File(usrDataDir, "inputtemplate"), inputFileName);
                boolean deleteResult = inputFile.delete();
                if (!deleteResult) {
                    System.err.println("WARNING: cannot delete file " + inputFile);
                }

                // Cleared so no later save writes the removed file back.
                currentInputFileName = ""; //$NON-NLS-1$

                // Picks a neighbour row: removing row 2 of 4 selects row 1, while removing row 0
                // selects the new row 0.
                if (inputTableFilesListModel.getRowCount() > 0 && selectedRow >= 0) {
                    if (selectedRow > 0) {
                        selectedRow--;
                    }

                    String newFileName = (String) inputTableFilesListModel.getValueAt(selectedRow, 0);
                    // Models are swapped before the selection moves; with the selection listener
                    // installed, valueChanged then saves nothing, as no file is current, and loads
                    // the chosen file's text.
                    setTemplateModels(inputTemplateModels.get(newFileName), inputSelectionModels.get(newFileName));

                    inputFilesTable.changeSelection(selectedRow, 1, false, false);
                    inputFilesTable.validate();
                } else {
                    // No rows left, so the editor gets empty models.
                    setTemplateModels(new InputTemplateModel(), new InputTemplateSelectionModel());

                }
            }

        } catch (ArrayIndexOutOfBoundsException ioe) {

            // Reached when no row was selected.
            JOptionPane.showMessageDialog(parent, EasyDriverTemplateEditor.ERROR_REMOVE_FILE_MSG,
                    EasyDriverTemplateEditor.ERROR_REMOVE_FILE_TTL, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * remove all the rules associated to a given input template file.
     * 
     * @param fileName the given input template file
     */
    private void removeRules(String fileName) {
        // Rules are taken out of both the port lists and the file's model.
        InputTemplateModel templateModel = inputTemplateModels.get(fileName);

        for (Port port : this.inputPorts) {
            if (port instanceof EasyDriverReplaceRuleListPort && port != null) {
                EasyDriverReplaceRuleListPort edPort = (EasyDriverReplaceRuleListPort) port;

                ArrayList<ReplaceRule> rulesToRemove = new ArrayList<ReplaceRule>();
                for (ReplaceRule rule : edPort.getRuleList()) {
                    // Matches rules by exact file name.
                    if (rule.getFileName().equals(fileName)) {
                        rulesToRemove.add(rule);
                        templateModel.removeRule(rule);
                    }
                }

                // Removal waits until the loop ends, because removing from a standard Java list
                // while iterating over it breaks the iteration.
                edPort.getRuleList().removeAll(rulesToRemove);

            }
        }

    }

    /**
     * If another input template has been selected, save the current one, load
     * the selected template and update the models.
     * 
     * @param event
     */
    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Each change of the table's row selection arrives here once the listener is installed.
        if (event.getSource() != inputFilesTable) {
            // Intermediate events, while the selection is still changing, are ignored; only the
            // final one acts.
            if (!event.getValueIsAdjusting()) {
                // With no rows or no selected row the editor is cleared.
                if (inputFilesTable.getRowCount() >= 1 && inputFilesTable.getSelectedRow() >= 0) {

                    String newInputFileName = (String) inputFilesTable.getValueAt(inputFilesTable.getSelectedRow(), 0);
                    // A null cell or reselecting the current file does nothing, so no save and
                    // reload happen.
                    if (newInputFileName == null || newInputFileName.equals(this.currentInputFileName)) {

                        return;
                    }
                    try {
                        // The current file is saved first so its edits survive the switch.
                        saveCurrentTemplate();
                        File parentDir = new File(this.usrDataDir, "inputtemplate"); //$NON-NLS-1$
                        Charset charset = (charsetMap.get(newInputFileName) == null ? fileChooser.getCharset() : Charset
                                .forName(charsetMap.get(newInputFileName)));
                        // Loads with tab size 1, then applies the stored tab size.
                        loadTemplate(dialog, new File(parentDir, newInputFileName), 1, charset);
                        // If loading fails this is not reached, so the previous file stays current
                        // with its models.
                        this.currentInputFileName = newInputFileName;
                        setTabSize(tabMap.get(newInputFileName));
                        InputTemplateModel currentModel = inputTemplateModels.get(newInputFileName);
                        InputTemplateSelectionModel selectionModel = inputSelectionModels.get(newInputFileName);

                        setTemplateModels(currentModel, selectionModel);
                    } catch (IOException ex) {
                        // I/O failures are shown to the user; anything else is only logged.
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(dialog, ex.getMessage(), SwingUtils.ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error saving template", th); //$NON-NLS-1$

                    }

                } else {
                    clear();
                }
            }

        }
    }

    /**
     * Save the current template as a text file of the input template directory,
     * storing its charset, tab size and line separator in the maps.
     * 
     * @throws Throwable
     */

    public void saveCurrentTemplate() throws Throwable {

        // With no current file nothing is written.
        if (this.currentInputFileName != null && !"".equals(currentInputFileName)) {

            File currentFile = new File(new File(usrDataDir, "inputtemplate"), currentInputFileName);
            // The settings are recorded so the next load of this file, in valueChanged or
            // loadFirstTemplate, uses the same charset and tab size.
            charsetMap.put(currentInputFileName, getCharset().name());
            tabMap.put(currentInputFileName, getTabSize());
            separatorMap.put(currentInputFileName, getLineSeparator().getLabel());
            saveTemplate(currentFile);

        }
    }

    /**
     * realize the input file rename by changing the table, and renaming the current
     * templates filename and the maps (inputFileTemplate, ...)
     * 
     * @param event
     */
    @Override
    public void tableChanged(TableModelEvent event) {
        // Only UPDATE events with a selected row are handled, which covers editing the name cell;
        // inserts and deletes are ignored.
        if (inputFilesTable.getSelectedRow() >= 0 && event.getType() == TableModelEvent.UPDATE) {
            String newInputFileName = (String) inputFilesTable.getValueAt(inputFilesTable.getSelectedRow(), 0);
            // An unchanged name returns at once; this also stops the event fired by the revert
            // below from acting again.
            if (newInputFileName == null || newInputFileName.equals(this.currentInputFileName)) {

                return;
            }

            File sourceFile = new File(new File(usrDataDir, "inputtemplate"), currentInputFileName);
            File destFile = new File(new File(usrDataDir, "inputtemplate"), newInputFileName);

            // A rename is refused when the new name is already listed or the file on disk cannot
            // be renamed; for example, renaming "a.txt" to "b.txt" while "b.txt" is listed puts
            // "a.txt" back in the cell. A file not yet on disk is renamed in the maps only.
            if (inputTemplateModels.containsKey(newInputFileName) || (sourceFile.exists() && !sourceFile.renameTo(destFile))) {
                inputTableFilesListModel.setValueAt(currentInputFileName, inputFilesTable.getSelectedRow(), 0);
                return;
            }
            // The models move to the new key unchanged, keeping their variables and rules.
            final InputTemplateModel model = inputTemplateModels.get(currentInputFileName);
            final InputTemplateSelectionModel selectionModel = inputSelectionModels.get(currentInputFileName);
            inputTemplateModels.remove(currentInputFileName);
            inputSelectionModels.remove(currentInputFileName);
            // Settings are not copied from the old entries but rebuilt from the editor's current
            // charset, tab size and separator.
            charsetMap.remove(currentInputFileName);
            tabMap.remove(currentInputFileName);
            separatorMap.remove(currentInputFileName);

            inputTemplateModels.put(newInputFileName, model);
            inputSelectionModels.put(newInputFileName, selectionModel);
            tabMap.put(newInputFileName, getTabSize());
            charsetMap.put(newInputFileName, getCharset().name());

            separatorMap.put(newInputFileName, getLineSeparator().getLabel());
            // Switching currentInputFileName makes later saves write to the new file name.
            currentInputFileName = newInputFileName;

            setTemplateModels(model, selectionModel);

        }
    }

    /**
     * Returns the field itself, so the caller sees later adds, removals and renames.
     */
    public Map<String, InputTemplateModel> getInputTemplateModels() {
        return inputTemplateModels;
    }

    /**
     * Synchronously save the current template as a text file of the input
     * template directory, storing its charset, tab size and line separator in
     * the maps.
     * 
     * @throws Throwable
     */
    @SuppressWarnings("deprecation")
	public void closingForExit() throws Throwable {
        // Same map updates as saveCurrentTemplate, but the text is written through the text pane's
        // synchronous save, so the file is complete when this returns.
        if (this.currentInputFileName != null && !"".equals(currentInputFileName)) {

            File currentFile = new File(new File(usrDataDir, "inputtemplate"), currentInputFileName);

            charsetMap.put(currentInputFileName, getCharset().name());
            tabMap.put(currentInputFileName, getTabSize());
            separatorMap.put(currentInputFileName, getLineSeparator().getLabel());

            getTextPane().saveTemplateSync(currentFile, getLineSeparator(), getCharset(), null);


        }
    }

}

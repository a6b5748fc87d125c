/*
 * Swing editor for the output text-file templates of an EasyDriverNode: a side table lists the
 * template files, and the inherited text pane shows the selected file with its variables and
 * mining rules. The constructor reads the per-file maps (charset, tab size, separator, tail) and
 * the output nodes from the node, builds one OutputTemplateModel per file, and keys the models,
 * selection models and settings by file name. Adding or selecting a file first saves the current
 * file's text and settings. Adding, removing and changing rules keep each variable that has a rule
 * in one file's model only. A Jython script in the manual editor can replace the current file's
 * rules, after which all models are saved through the node, and loadFirstTemplate must run after
 * construction to load row 0 and start reacting to selection changes.
 */
package it.velrotix.integration.easydriver.editor;

import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.swing.JideToggleButton;

import it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort;
import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.script.jython.JythonUtils;
import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.textfile.miningrule.OutputTemplateModel;
import it.velrotix.textfile.miningrule.OutputTemplateModel.OutputTemplateVariable;
import it.velrotix.textfile.miningrule.gui.swing.MiningRuleManualEditor;
import it.velrotix.textfile.miningrule.gui.swing.OutputTemplateEditor;
import it.velrotix.textfile.miningrule.gui.swing.OutputTemplateSelectionModel;
import it.velrotix.util.IOUtils;
import it.velrotix.util.OpenTypeUtils;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.IntegerJTextField;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.openmbean.OpenDataException;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.python.core.PyException;
import org.python.core.PySystemState;
import org.python.core.packagecache.PackageManager;
import org.python.util.PythonInterpreter;

public class EasyDriverOutputTemplateEditor<E> extends OutputTemplateEditor
        implements TableModelListener,
        ListSelectionListener, ActionListener, KeyListener, MouseListener {

    /**
     * Title of the docked file-chooser frame, looked up from the node manager's resource strings
     * once at class load.
     */
    private final static String OUTPUTTCHOOSER_TABLE_TITLE =
            EasyDriverNodeManager.getString("easydriver.label.outputchooser.title");
    /**
     * Names under which the rule map, the template model and the script text are bound in the
     * Jython interpreter of the manual editor; the setRule helper script refers to the first two
     * by these names.
     */
    public static final String NEW_RULES = "newRules";
    public static final String TEMPLATE_MODEL = "templateModel";
    public static final String CODE_STRING = "codeString";
    /**
     * Label text placed in front of the tail field in the status bar.
     */
    public static final String TAIL = "Tail :";
    /**
     * Key of the docked frame that holds the output file table.
     */
    public static final String CHOSE_TEMPLATE = "choseTemplate";
    public static final String ERROR_SAVING_TEMPLATE = "Error saving template";
    /**
     * One selection model per output file name, created alongside each template model so that
     * switching files brings back that file's selection.
     */
    private final Map<String, OutputTemplateSelectionModel> outputSelectionModels =
            new HashMap<String, OutputTemplateSelectionModel>();
    private final JButton fileChooseButton = new JButton(SwingUtils.ADD_LABEL,
            SwingUtils.ICON_ADD_FILE_SMALL);
    private final JButton fileRemoveButton = new JButton(SwingUtils.REMOVE_LABEL,
            SwingUtils.ICON_REMOVE_FILE_SMALL);
    /**
     * Owner window used for file dialogs, confirmations and error messages.
     */
    private final JDialog dialog;
    private final JTable outputFilesTable;
    /**
     * Holds the same file names as the table rows, in the same order; used for membership checks
     * and to find the neighbouring file after a removal.
     */
    private final DefaultListModel outputTxtFilesListModel;
    private final DefaultTableModel outputFilesTableModel;
    private final JCheckBoxMenuItem specialCharactersCheckBox = getSpecialCharactersCheckBox();
    private final VelrotixFileChooser fileChooser = EasyDriverTemplateEditor.getFileChooser();
    /**
     * Mining rule per data node, read from the node; each variable built by newOutputTemplateModel
     * takes its initial rule from here.
     */
    private final Map<DataNode, MiningRule> miningRules;
    private final Collection<DataNode> outputNodes;
    private final File usrDataDir;
    /**
     * Its values are the output template file names; each distinct value gets one template model.
     */
    private final Map<String, String> fileNameMap;
    /**
     * Together with nodesId, maps an output port to a node id and that id to its data node, so
     * that a port's rule can be attached to the right variable.
     */
    private final Map<Port, Integer> portsId;
    private final Map<Integer, DataNode> nodesId;
    private final Collection<Port> outputPorts;
    /**
     * Per-file charset name, keyed by file name; a missing entry means the file chooser's current
     * charset is used when loading.
     */
    private final Map<String, String> charsetMap;
    /**
     * Per-file tab size, and below it the line separator label and tail, keyed by file name and
     * written each time the current file is saved or renamed.
     */
    private final Map<String, Integer> tabMap;
    private final Map<String, String> separatorMap;
    private final Map<String, Integer> tailMap;
    /**
     * Status bar field holding the tail value of the current file; created empty with 10 columns.
     */
    private final IntegerJTextField tailComponent = new IntegerJTextField("", 10);
    private final EasyDriverNode node;
    /**
     * Name of the file shown in the text pane; the empty string means no file is current, which
     * makes both save methods do nothing.
     */
    private String currentOutputFileName = "";
    /**
     * Template model per output file name; null only until fillOutputTemplateModels runs in the
     * constructor.
     */
    private Map<String, OutputTemplateModel> outputTemplateModels = null;
    /**
     * Toolbar action that opens the EasyDriver manual rule editor instead of the inherited one;
     * recognised by reference in its actionPerformed.
     */
    private final Action manualEditEasyDriverAction =
            new EasyDriverOutputTemplateEditorAction(MANUAL_EDIT_LABEL, SwingUtils.ICON_EDIT_SMALL);
    private final static Logger LOGGER = Logger.getLogger(EasyDriverOutputTemplateEditor.class.getName());

    /**
     * Reads all per-file maps from the node, builds the template models and fills the one-column
     * file table, then makes the first file current without loading its text; loadFirstTemplate
     * does the loading.
     */
    public EasyDriverOutputTemplateEditor(EasyDriverNode node, JDialog dialog) {
        super();

        this.node = node;

        outputNodes = node.getOutputNodes();
        outputPorts = node.getPorts(3);
        charsetMap = node.getOutputCharsetMap();
        tabMap = node.getOutputTabMap();
        separatorMap = node.getOutputSeparatorMap();
        miningRules = node.getMiningRules();
        fileNameMap = node.getOutFileNameMap();
        tailMap = node.getTailMap();
        portsId = node.getOutputPortsId();
        nodesId = node.getOutputNodesId();
        usrDataDir = node.getUsrDataDir();
        this.dialog = dialog;
        outputTxtFilesListModel = new DefaultListModel();

        outputFilesTableModel = new DefaultTableModel();
        outputFilesTableModel.addTableModelListener(this);
        // Must run before the loop below, which iterates outputTemplateModels and would fail on
        // null.
        fillOutputTemplateModels();

        final Vector<Vector<String>> rows = new Vector<Vector<String>>();
        outputFilesTable = new JTable(outputFilesTableModel);
        outputFilesTable.setShowGrid(false);
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so at most one file row is selected at a
        // time.
        outputFilesTable.setSelectionMode(0);
        outputFilesTable.setTableHeader(null);

        // Each file gets a fresh selection model, a list entry and a table row, in the map's key
        // order.
        for (String filename : outputTemplateModels.keySet()) {
            outputSelectionModels.put(filename, new OutputTemplateSelectionModel());
            outputTxtFilesListModel.addElement(filename);
            final Vector<String> row = new Vector<String>();
            row.add(filename);
            rows.add(row);
        }

        final Vector<String> headers = new Vector<String>();
        // A single blank column header: the table model needs one column even though the header is
        // hidden.
        headers.add(" ");

        outputFilesTableModel.setDataVector(rows, headers);

        // currentOutputFileName is still empty here, so this runs whenever at least one file
        // exists. The first key from a fresh iteration of the unchanged map is the same file the
        // loop above placed in row 0.
        if ("".equals(currentOutputFileName) && outputFilesTableModel.getDataVector().size() > 0) {
            String filename = (String) outputTemplateModels.keySet().toArray()[0];
            outputFilesTable.changeSelection(0, 1, false, false);
            setCharset(charsetMap.get(filename));
            setTabSize(tabMap.get(filename));
            setModels(outputTemplateModels.get(filename), outputSelectionModels.get(filename));
            setCurrentoutfilename(filename);
            currentOutputFileName = filename;
            // A file without a stored tail starts at 0.
            setTail(tailMap.get(filename) == null ? 0 : tailMap.get(filename));
        }

        // Registers the model map with the superclass, from which the manual editor and
        // loadTemplateOnchange read it back through getListOutputTemplateModel.
        setListOutputTemplateModel(outputTemplateModels);

        final List<OutputTemplateVariable> listDataNode = new ArrayList<OutputTemplateVariable>();

        // Collects each distinct variable of all file models once, in iteration order; duplicates
        // are detected with the variables' equals through List.contains.
        for (String fileName : outputTemplateModels.keySet()) {
            final List<OutputTemplateVariable> ruleMap =
                    outputTemplateModels.get(fileName).getVariables();

            final OutputTemplateVariable localKey[] = ruleMap.toArray(new OutputTemplateVariable[ruleMap.size()]);
            for (OutputTemplateVariable aLocalKey : localKey) {
                if (listDataNode.isEmpty()) {
                    listDataNode.add(aLocalKey);
                } else {
                    if (!listDataNode.contains(aLocalKey)) {
                        listDataNode.add(aLocalKey);
                    }
                }
            }
        }
        // Wires the Add and Remove buttons to the file actions, with the dialog as parent.
        addButtonListeners();
    }

    /**
     * Loads the text of the file in row 0 from outputtemplate under the user data directory, with
     * its stored charset (or the chooser's charset) and tail, and writes that tail into the status
     * field. The selection listener is registered here and not in the constructor, so the row
     * selection made during construction does not trigger a load. A file that cannot be read is
     * skipped and the text pane is left unchanged.
     */
    public void loadFirstTemplate() throws Throwable {
        outputFilesTable.getSelectionModel().addListSelectionListener(this);
        if (outputFilesTable.getRowCount() > 0) {
            String fileName = (String) outputFilesTable.getValueAt(0, 0);
            final File parentDir = new File(usrDataDir, "outputtemplate");
            final Charset charset = charsetMap.get(fileName) == null ? fileChooser.getCharset()
                    : Charset.forName(charsetMap.get(fileName));
            final Integer tail = tailMap.get(fileName) == null ? 0 : tailMap.get(fileName);
            tailComponent.setText(tail + "");
            File f = new File(parentDir, fileName);
            if (f.canRead()) {
                loadTemplateSync(new File(parentDir, fileName), charset, tail, null);
            }
        }
    }

    /**
     * Manual editor whose OK button runs the edited script through Jython to rebuild the current
     * file's rules.
     */
    private class EasyDriverMiningRuleManualEditor extends MiningRuleManualEditor {

        /**
         * Applies the script; if it raises a Python error the user is asked whether to close
         * anyway, and codeEditorPad.okAction runs only on Yes.
         */
        protected void okAction() {
            try {
                apply();
                super.codeEditorPad.okAction();
            } catch (PyException ex) {
                final int result = JOptionPane.showConfirmDialog(codeEditorPad,
                        "Cannot execute script.\nDo you still want to close the editor?");
                if (result == JOptionPane.YES_OPTION) {
                    codeEditorPad.okAction();
                }
            }
        }

        protected void apply() throws PyException {
            restoreModelFromJython(codeEditorPad.getText());
        }

        /**
         * Runs the user script with a setRule(variableName, rule) helper bound, collects the rules
         * it sets, stores them on the current template model and saves all models through the
         * node. Nothing happens when Jython has no package manager. A script error propagates as
         * PyException before the rules are stored.
         */
        public void restoreModelFromJython(String string) throws PyException {
            final PackageManager manager = PySystemState.packageManager;
            if (manager != null) {
                // Registers the jar that holds this class so that the script can import its
                // classes.
                manager.addJar(IOUtils.getJarFile(getClass()).getAbsolutePath(), false);

                final PythonInterpreter interpreter = JythonUtils.createPythonInterpreter(
                        getClass().getClassLoader());
                final Map<OutputTemplateVariable, MiningRule<?>> newRules = new HashMap<OutputTemplateVariable, MiningRule<?>>();
                interpreter.set(NEW_RULES, newRules);
                interpreter.set(TEMPLATE_MODEL, templateModel);
                // CRLF and LFCR pairs become LF, and a trailing newline is added so that the last
                // statement compiles.
                string = string.replace("\r\n", "\n");
                string = string.replace("\n\r", "\n");
                interpreter.set(CODE_STRING, string + "\n");
                // Defines setRule: looks the name up in the template model and records the rule
                // for that variable, raising an error for an unknown name. Example:
                // setRule('total', r) puts r under the variable named total.
                interpreter.exec(
                        "def setRule(variableName, rule):\n" +
                                "    variable = templateModel.getVariable(variableName)\n" +
                                "    if variable != None:\n" +
                                "        newRules.put(variable, rule)\n" +
                                "    else:\n" +
                                "        raise 'Cannot find ' + variableName\n\n");
                // Compiles under the given pseudo file name so that tracebacks name the manual
                // editor, then executes the script.
                interpreter.exec("codeObject = compile(codeString, " +
                        "'<Replace Rule Manual Editing>', 'exec')");
                interpreter.exec("exec(codeObject)");
                // The rules collected by setRule become the current model's rules, and the model
                // is stored under the current file name.
                templateModel.setRules(newRules);

                getOutputTemplateModels().put(currentOutputFileName, templateModel);
                List<OutputTemplateVariable> variables = templateModel.getVariables();


                // A variable may belong to only one file: every variable given a rule in the
                // current model is removed from all other files' models before saving.
                for (OutputTemplateVariable variable : variables) {
                    // Only variables the script gave a rule are removed elsewhere; when no model
                    // map is registered with the superclass, nothing is removed.
                    if (getListOutputTemplateModel() != null && newRules.get(variable) != null) {
                        for (String filename : getListOutputTemplateModel().keySet()) {
                            OutputTemplateModel fileModel = getListOutputTemplateModel().get(filename);
                            if (!filename.equals(currentOutputFileName)) {
                                fileModel.removeVariable(variable);
                            }
                        }
                    }
                }
                // Persists every file's model, not only the current one, since other files may
                // have lost variables above.
                node.saveOutputModels(getOutputTemplateModels());
            }
        }
    }

    /**
     * Toolbar action bound to this editor; only the manual-edit instance behaves differently from
     * the inherited action.
     */
    private class EasyDriverOutputTemplateEditorAction extends OutputTemplateEditor.OutputTemplateEditorAction {

        private static final long serialVersionUID = 5272194385844049336L;

        public EasyDriverOutputTemplateEditorAction(String command, Icon smallIcon) {
            super(EasyDriverOutputTemplateEditor.this, command, smallIcon);
        }

        /**
         * Compares by reference: the single instance held in manualEditEasyDriverAction opens the
         * EasyDriver manual editor, and any other instance keeps the inherited behaviour.
         */
        public void actionPerformed(ActionEvent evt) {
            if (this == manualEditEasyDriverAction) {
                manualEditAction();
            } else {
                super.actionPerformed(evt);
            }
        }

        /**
         * Creates a fresh editor on each call and shows it over the text pane for the current
         * output template model; an I/O failure is only logged.
         */
        private void manualEditAction() {
            manualEditor = new EasyDriverMiningRuleManualEditor();
            try {
                manualEditor.showEditor(textPane, outputTemplateModel);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Both buttons use the dialog as parent for their file and confirmation dialogs.
     */
    private void addButtonListeners() {
        fileChooseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectOutputFileAction(dialog);
            }
        });
        fileRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeOutputFileAction(dialog);
            }
        });
    }

    /**
     * Builds the Edit and Options menus from the text pane's actions and puts the tail label and
     * field at the front of the status bar. The tail field reports actions, key presses and clicks
     * back to this editor.
     */
    public JMenuBar createJMenuBar() {
        final JMenu editMenu = new JMenu(SwingUtils.SCRIPTPAD_EDIT_LABEL);
        editMenu.setOpaque(false);
        editMenu.add(getTextPane().getUndoAction());
        editMenu.add(getTextPane().getRedoAction());
        editMenu.addSeparator();
        editMenu.add(getTextPane().getCopyAction());
        editMenu.addSeparator();
        editMenu.add(getTextPane().getFindAction());
        editMenu.add(getTextPane().getFindNextAction());
        editMenu.add(getTextPane().getFindPreviousAction());
        editMenu.add(new JCheckBoxMenuItem(getTextPane().getHighlightAllAction()));
        final JMenu optionsMenu = new JMenu(
                SwingUtils.SCRIPTPAD_OPTIONS_LABEL);
        optionsMenu.add(getTextPane().getCharsetManager().getCharsetMenu());
        optionsMenu.add(specialCharactersCheckBox);
        // Synced from the code editor before the item listener is added, so this initial value
        // does not fire it.
        specialCharactersCheckBox.setSelected(getTextPane().getCodeEditor().isSpecialCharactersVisible());
        specialCharactersCheckBox.addItemListener(this);
        final JMenuBar menuBar = new JMenuBar();
        // Client properties read by the JGoodies look and feel for the menu bar's header and
        // border style.
        menuBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.SINGLE);
        menuBar.putClientProperty("Plastic.borderStyle", BorderStyle.SEPARATOR);
        menuBar.putClientProperty("Plastic.is3D", Boolean.TRUE);
        menuBar.add(editMenu);
        menuBar.add(optionsMenu);
        final JLabel labelTail = new JLabel(TAIL);
        tailComponent.addActionListener(this);
        tailComponent.addKeyListener(this);
        tailComponent.addMouseListener(this);
        // Indexes 0 and 1 put the label and then the field ahead of anything already in the status
        // bar.
        getTextPane().getStatusBar().add(labelTail, 0);
        getTextPane().getStatusBar().add(tailComponent, 1);
        return menuBar;
    }

    /**
     * Wraps the file table in a docked frame that cannot float, maximise or hide, restores the
     * saved docking layout and gives the text pane a single-thread executor.
     */
    public DockableHolderPanel getOutputTemplatePanel(Component component) {
        final DockableFrame choseTemplate = SwingUtils.createDockableFrame(
                CHOSE_TEMPLATE,
                createOutputFileTable(), EasyDriverTemplateEditor.ICON_SCRIPT_TABLE,
                OUTPUTTCHOOSER_TABLE_TITLE, "output",
                4,
                8, 0);
        choseTemplate.setFloatable(false);
        choseTemplate.setMaximizable(false);
        choseTemplate.setHidable(false);
        final DockableHolderPanel outputTemplate = createDialog(component);
        String key = getClass().getName().substring(
                Math.max(0, getClass().getName().length() + 20 - 80));
        outputTemplate.getDockingManager().loadLayoutDataFrom(key);
        // One core and one maximum thread with an unbounded queue, so text pane tasks run one at a
        // time in submission order.
        ThreadPoolExecutor executor =
                new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        getTextPane().setExecutor(executor);
        outputTemplate.getDockingManager().addFrame(choseTemplate);
        return outputTemplate;
    }

    /**
     * Lays out the scrolling table in row 0, taking all extra space (weights 1 and 1), above the
     * Add and Remove buttons in row 1, which get no extra height.
     */
    private JPanel createOutputFileTable() {
        final JPanel panelChooser = new JPanel(new GridBagLayout());
        // One row with as many columns as buttons and 10 pixel gaps.
        final JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
        buttonPanel.add(fileChooseButton);
        buttonPanel.add(fileRemoveButton);
        final JScrollPane scrollTable = new JScrollPane(outputFilesTable);
        scrollTable.setColumnHeader(null);
        scrollTable.setBackground(Color.WHITE);
        scrollTable.getViewport().setBackground(Color.WHITE);
        panelChooser.add(scrollTable, new GridBagConstraints(0, 0, 1, 1, 1d,
                1d, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(0, 0, 2, 0), 0, 0));
        panelChooser.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1d,
                0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(2, 0, 4, 0), 0, 0));
        return panelChooser;
    }

    /**
     * Builds the toolbar: clipboard and search actions, a highlight-all toggle kept in step with
     * its action, then the rule, anchor and manual edit actions.
     */
    public CommandBar createToolbar() {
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
        final JideToggleButton highlightAllToggleButton =
                SwingUtils.getToolbarToggleButton(getTextPane().getHighlightAllAction());
        // Two-way binding between the toggle and the action's SELECTED_KEY value; it does not
        // loop, because an unchanged selection fires no item event and an unchanged action value
        // fires no property change.
        highlightAllToggleButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                getTextPane().getHighlightAllAction().putValue(Action.SELECTED_KEY, evt.getStateChange() == ItemEvent.SELECTED);
            }
        });
        getTextPane().getHighlightAllAction().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(Action.SELECTED_KEY)) {
                    highlightAllToggleButton.setSelected(Boolean.TRUE.equals(getTextPane().getHighlightAllAction().getValue(Action.SELECTED_KEY)));
                }
            }
        });
        // Initial sync, since both listeners react only to later changes.
        highlightAllToggleButton.setSelected(Boolean.TRUE.equals(getTextPane().getHighlightAllAction().getValue(Action.SELECTED_KEY)));
        toolBar.add(highlightAllToggleButton);
        toolBar.addSeparator();
        toolBar.add(getAddRuleAction());
        toolBar.add(getRemoveRuleAction());
        toolBar.add(getAddAnchorAction());
        toolBar.add(getRemoveAnchorsAction());
        toolBar.addSeparator();
        toolBar.add(getManualEditEasyDriverAction());
        return toolBar;
    }

    private Action getManualEditEasyDriverAction() {
        return manualEditEasyDriverAction;
    }

    /**
     * Builds a template model with one variable per data node, each entered in the rule map with a
     * null rule. A variable carries its node's dimension sizes and the rule found for that node in
     * miningRules, which may be null. Nodes whose data type has no open type are logged and left
     * out.
     */
    private OutputTemplateModel newOutputTemplateModel(Collection<DataNode> outputVariables) {
        OutputTemplateModel model = new OutputTemplateModel();
        ArrayList<OutputTemplateVariable> variables = new ArrayList<OutputTemplateVariable>();
        HashMap<OutputTemplateVariable, MiningRule<?>> outRules = new HashMap<OutputTemplateVariable,
                MiningRule<?>>();
        for (DataNode dataNode : outputVariables) {
            try {
                Integer[] dimensionSizes = null;
                int nodeDimension = dataNode.getDimensionCount();
                // Scalar nodes keep null sizes; a node with 2 dimensions of sizes 3 and 4 gets [3,
                // 4].
                if (nodeDimension > 0) {
                    dimensionSizes = new Integer[nodeDimension];
                    for (int i = 0; i < nodeDimension; i++) {
                        dimensionSizes[i] = dataNode.getDimensionSize(i);
                    }
                }
                OutputTemplateVariable outputTemplateVariable = new OutputTemplateVariable(
                        dataNode.getName(),
                        OpenTypeUtils.getOpenType(dataNode.getDataType()),
                        dataNode.getSmallIcon(),
                        dimensionSizes,
                        miningRules.get(dataNode));
                variables.add(outputTemplateVariable);
                outRules.put(outputTemplateVariable, null);
            } catch (OpenDataException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        model.setRules(outRules);
        model.setVariables(variables);
        return model;
    }

    /**
     * Gives every file name a model with all output nodes, then, for each mining rule port with a
     * known node id, sets that node's rule in the port's template file and removes the same-named
     * variable from every other file. Example: with a.txt and b.txt and a port for node X naming
     * b.txt, X keeps the port's rule in b.txt and disappears from a.txt.
     */
    private void fillOutputTemplateModels() {
        outputTemplateModels = new HashMap<String, OutputTemplateModel>();
        // Duplicate file names in fileNameMap collapse to a single model.
        for (String filename : fileNameMap.values()) {
            outputTemplateModels.put(filename, newOutputTemplateModel(outputNodes));
        }
        // Ports are mapped only when at least one file exists.
        if (outputTemplateModels.size() > 0) {
            for (Port port : outputPorts) {
                if (port instanceof EasyDriverMiningRulePort) {
                    String templateName = ((EasyDriverMiningRulePort) port).getTemplateFilename();
                    OutputTemplateModel model = outputTemplateModels.get(templateName);
                    Integer nodeId = portsId.get(port);
                    // Ports without an id are skipped.
                    if (nodeId != null) {
                        DataNode dataNode = nodesId.get(nodeId);
                        String name = dataNode.getName();
                        Integer[] dimensionSizes = null;
                        int nodeDimension = dataNode.getDimensionCount();
                        if (nodeDimension > 0) {
                            dimensionSizes = new Integer[nodeDimension];
                            for (int i = 0; i < nodeDimension; i++) {
                                dimensionSizes[i] = dataNode.getDimensionSize(i);
                            }
                        }
                        MiningRule rule = ((EasyDriverMiningRulePort) port).getMiningRule();
                        OutputTemplateVariable outputVariable = model.getVariable(dataNode.getName());

                        // A variable is built from the node only when the template lists none of
                        // that name; an open type failure is logged.
                        if (outputVariable == null) {
                            try {
                                outputVariable = new OutputTemplateVariable(
                                        name,
                                        OpenTypeUtils.getOpenType(dataNode.getDataType()),
                                        dataNode.getSmallIcon(),
                                        dimensionSizes,
                                        rule);
                            } catch (OpenDataException e) {
                                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                            }
                        }
                        model.addVariable(outputVariable);
                        outputTemplateModels.get(templateName).setMiningRule(outputVariable, rule);
                        for (String keyname : outputTemplateModels.keySet()) {
                            if (!keyname.equals(templateName)) {
                                outputVariable = outputTemplateModels.get(keyname).getVariable(name);
                                outputTemplateModels.get(keyname).removeVariable(outputVariable);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the position of the first node whose name equals name, or nodes.size() when none
     * matches.
     */
    private int findIndex(List<DataNode> nodes, String name) {
        int i = 0;
        for (DataNode dataNode : nodes) {
            if (dataNode.getName().equals(name)) {
                return i;
            }
            i++;
        }
        return i;
    }


    /**
     * Adds a template file picked in the file chooser: the current file is saved, the chosen
     * file's text is loaded with tail 0, and a new model is made from the output nodes not already
     * claimed by a rule in another file. The new row is appended and selected. Nothing happens if
     * the dialog is cancelled, the file does not exist, no charset is set or the name is already
     * listed.
     */
    private void selectOutputFileAction(Component component) {
        final int openResult = fileChooser.showOpenDialog(dialog);
        if (openResult == VelrotixFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
            final File selectedFile = fileChooser.getSelectedFile();
            if (selectedFile.exists()) {
                final String filename = selectedFile.getName();
                if (fileChooser.getCharset() != null) {
                    // Detached while rows change, so that the selection made below does not reload
                    // a template; the finally block re-attaches it on every path.
                    outputFilesTable.getSelectionModel().removeListSelectionListener(this);
                    try {
                        if (!outputTxtFilesListModel.contains(filename)) {
                            saveCurrentTemplate();
                            loadTemplate(component, selectedFile, fileChooser.getCharset(), 0);
                            currentOutputFileName = filename;
                            // Copy of the output nodes, minus those whose name matches a rule name
                            // in another file. Example: nodes A, B and C with a rule named B in
                            // another file leave A and C.
                            List<DataNode> cloneOutputNodes = new ArrayList<DataNode>(outputNodes);
                            List<String> nodeNames = new ArrayList<String>();
                            for (DataNode dataNode : cloneOutputNodes) {
                                nodeNames.add(dataNode.getName());
                            }
                            for (String name : outputTemplateModels.keySet()) {
                                OutputTemplateModel fileModel = outputTemplateModels.get(name);
                                Set<MiningRule<?>> rules = fileModel.getRules();
                                // currentOutputFileName already holds the new name, which no model
                                // uses yet, so the rules of every existing file count.
                                if (!currentOutputFileName.equals(name)) {
                                    for (MiningRule<?> miningRule : rules) {
                                        if (nodeNames.contains(miningRule.getName())) {
                                            cloneOutputNodes.remove(
                                                    findIndex(cloneOutputNodes, miningRule.getName()));
                                        }
                                    }
                                }
                            }
                            final OutputTemplateModel model = newOutputTemplateModel(
                                    cloneOutputNodes);
                            final OutputTemplateSelectionModel selectionModel =
                                    new OutputTemplateSelectionModel();
                            // Since currentOutputFileName equals filename here, this and the next
                            // put leave exactly one entry under the new name.
                            outputTemplateModels.remove(currentOutputFileName);
                            outputTemplateModels.put(filename, model);
                            outputSelectionModels.put(filename, selectionModel);
                            setModels(model, selectionModel);
                            outputTxtFilesListModel.addElement(filename);


                            outputFilesTableModel.addRow(new Object[]{filename});

                            // Selects the appended row, which holds the new file.
                            outputFilesTable.setRowSelectionInterval(outputFilesTable.getRowCount() - 1, outputFilesTable.getRowCount() - 1);
                            setListOutputTemplateModel(outputTemplateModels);

                            tailComponent.setText("0");
                            setCurrentoutfilename(currentOutputFileName);
                        }
                    } catch (Throwable ex) {
                        // Any failure is logged and shown to the user with the file path.
                        Logger.getLogger(getClass().getPackage().getName()).log(
                                Level.SEVERE, "Error opening: " + selectedFile, ex);
                        JOptionPane.showMessageDialog(dialog, ex.toString(),
                                EasyDriverTemplateEditor.ERROR_OPENING_LABEL + ": " + selectedFile,
                                JOptionPane.ERROR_MESSAGE);
                    } finally {
                        outputFilesTable.getSelectionModel().addListSelectionListener(this);
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation, then drops the selected file from the list, the table, the model maps
     * and the tail map and deletes it from outputtemplate. Variables of the removed file that had
     * a rule go back into every remaining file with their rule cleared. A row must be selected,
     * since getValueAt is called with the selected row index.
     */
    protected void removeOutputFileAction(Component component) {
        int selectedRow = outputFilesTable.getSelectedRow();
        final String outputFileName = (String) outputFilesTable.getValueAt(
                selectedRow, 0);
        final String messages = String.format(EasyDriverTemplateEditor.REMOVE_FILE_QUESTION, outputFileName);
        final int response = JOptionPane.showConfirmDialog(component, messages,
                EasyDriverTemplateEditor.REMOVE_FILE_TITLE, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (response == JOptionPane.YES_OPTION) {
            // Read before the model is removed; used below to hand the variables back.
            final List<OutputTemplateVariable> removedVariables =
                    outputTemplateModels.get(outputFileName).getVariables();
            outputTxtFilesListModel.removeElement(outputFileName);
            outputSelectionModels.remove(outputFileName);
            outputTemplateModels.remove(outputFileName);
            outputFilesTableModel.removeRow(selectedRow);

            tailMap.remove(outputFileName);

            final File outputFile = new File(new File(usrDataDir, "outputtemplate"),
                    outputFileName);
            // Cleared so that the save methods do not write the deleted file again.
            currentOutputFileName = "";
            boolean deleteResult = outputFile.delete();
            // A failed delete only prints a warning; the file is still dropped from the editor.
            if (!deleteResult) {
                System.err.println("WARNING: cannot delete file " + outputFile);
            }
            for (OutputTemplateVariable variable : removedVariables) {
                if (variable.getMiningRule() != null) {
                    for (String filename : outputTemplateModels.keySet()) {
                        final OutputTemplateModel fileModel = outputTemplateModels.get(filename);
                        if (!fileModel.getVariables().contains(variable)) {
                            fileModel.addVariable(variable);
                        }
                        final OutputTemplateSelectionModel fileSelectionModel = outputSelectionModels.get(filename);
                        // Each remaining file also gets the returned variable as its selected
                        // variable.
                        fileSelectionModel.setSelectedVariable(variable);
                        fileModel.setMiningRule(variable, null);
                    }
                }
            }

            if (outputTxtFilesListModel.isEmpty()) {
                outputFilesTable.clearSelection();
                tailComponent.setText("0");
            } else {
                // Shows the previous file, or the new first file when row 0 was removed. Example:
                // removing the third of three rows shows the second.
                if (selectedRow > 0) {
                    selectedRow--;
                }
                final String newFilename =
                        (String) outputTxtFilesListModel.get(selectedRow);
                setModels(outputTemplateModels.get(newFilename),
                        outputSelectionModels.get(newFilename));
                setCurrentoutfilename(newFilename);
                outputFilesTable.getSelectionModel().addSelectionInterval(0, 0);
            }
            setListOutputTemplateModel(outputTemplateModels);
        }
    }

    /**
     * Ignores events whose value is still adjusting, so one finished selection change triggers one
     * load.
     */
    public void valueChanged(ListSelectionEvent event) {
        if ((event.getSource() != outputFilesTable) && !event.getValueIsAdjusting()) {
            loadTemplateOnchange();
        }
    }

    /**
     * Switches the text pane to the selected file: the current file is saved first, then the new
     * one is loaded with its stored charset (or the chooser's) and tail, and its tab size, tail,
     * models and name become current. With no selected row the editor is cleared. I/O errors and
     * other failures are shown to the user, and the other failures are also logged.
     */
    private void loadTemplateOnchange() {
        if (outputFilesTable.getSelectedRow() >= 0) {
            final String newOutputFileName = (String) outputFilesTable.getValueAt(
                    outputFilesTable.getSelectedRow(), 0);
            if (newOutputFileName == null) {
                return;
            }
            try {
                // Saving first keeps the edits and settings of the file being left, while
                // currentOutputFileName still names it.
                saveCurrentTemplate();
                if (getListOutputTemplateModel() != null) {
                    // Picks up the model map registered with the superclass, which the manual
                    // editor may have updated.
                    outputTemplateModels = getListOutputTemplateModel();
                }
                final File parentDir = new File(usrDataDir, "outputtemplate");
                final Charset charset = charsetMap.get(newOutputFileName) == null ?
                        fileChooser.getCharset() : Charset.forName(
                        charsetMap.get(newOutputFileName));
                final Integer tail = tailMap.get(newOutputFileName) == null ? 0
                        : tailMap.get(newOutputFileName);
                loadTemplate(dialog, new File(parentDir, newOutputFileName),
                        charset, tail);
                currentOutputFileName = newOutputFileName;
                setTabSize(tabMap.get(newOutputFileName));
                setTail(tail);
                setCurrentoutfilename(currentOutputFileName);
                final OutputTemplateModel currentmodel =
                        outputTemplateModels.get(newOutputFileName);
                final OutputTemplateSelectionModel selectionModel =
                        outputSelectionModels.get(newOutputFileName);
                setModels(currentmodel, selectionModel);
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), SwingUtils.ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable th) {
                LOGGER.log(Level.SEVERE, ERROR_SAVING_TEMPLATE, th);
                JOptionPane.showMessageDialog(dialog, th.toString(), SwingUtils.ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
            }
        } else {
            clear();
        }
    }

    /**
     * Records the current charset name, tab size, tail and line separator label for the current
     * file and writes the text to outputtemplate under the user data directory. Does nothing when
     * no file is current.
     */
    public void saveCurrentTemplate() throws Throwable {
        if (currentOutputFileName != null && !"".equals(currentOutputFileName)) {
            final File currentFile = new File(new File(usrDataDir,
                    "outputtemplate"), currentOutputFileName);
            charsetMap.put(currentOutputFileName, getCharset().name());
            tabMap.put(currentOutputFileName, getTabSize());
            tailMap.put(currentOutputFileName, getTail());
            separatorMap.put(currentOutputFileName, getLineSeparator().getLabel());
            saveTemplate(currentFile);
        }
    }

    /**
     * Handles an in-place edit of the selected file name by renaming the file on disk and moving
     * its model, selection model and settings to the new key. Example: a.txt edited to b.txt
     * renames outputtemplate/a.txt to b.txt and rekeys every map.
     */
    public void tableChanged(TableModelEvent event) {
        if (outputFilesTable.getSelectedRow() >= 0 && event.getType() == TableModelEvent.UPDATE) {
            final String newOutputFileName = (String) outputFilesTable.getValueAt(
                    outputFilesTable.getSelectedRow(), 0);
            // An unchanged name returns here; this also ends the event fired by the revert below.
            if ((newOutputFileName == null) || newOutputFileName.equals(currentOutputFileName)) {
                return;
            }
            final File sourceFile = new File(new File(usrDataDir, "outputtemplate"), currentOutputFileName);
            final File destFile = new File(new File(usrDataDir, "outputtemplate"), newOutputFileName);
            // A name already in use, or a failed rename of an existing file, writes the old name
            // back into the cell. A missing source file is not treated as an error.
            if (outputTemplateModels.containsKey(newOutputFileName) || (sourceFile.exists() && !sourceFile.renameTo(destFile))) {
                outputFilesTableModel.setValueAt(currentOutputFileName, outputFilesTable.getSelectedRow(), 0);
                return;
            }
            final OutputTemplateModel model = outputTemplateModels.get(currentOutputFileName);
            final OutputTemplateSelectionModel selectionModel = outputSelectionModels.get(currentOutputFileName);
            outputTemplateModels.remove(currentOutputFileName);
            outputSelectionModels.remove(currentOutputFileName);
            charsetMap.remove(currentOutputFileName);
            tabMap.remove(currentOutputFileName);
            tailMap.remove(currentOutputFileName);
            separatorMap.remove(currentOutputFileName);

            outputTemplateModels.put(newOutputFileName, model);
            outputSelectionModels.put(newOutputFileName, selectionModel);
            // Settings are stored from the editor's current values, not copied from the removed
            // entries.
            tabMap.put(newOutputFileName, getTabSize());
            tailMap.put(newOutputFileName, getTail());
            separatorMap.put(newOutputFileName, getLineSeparator().getLabel());
            charsetMap.put(newOutputFileName, getCharset().name());

            currentOutputFileName = newOutputFileName;
            setModels(model, selectionModel);
        }
    }

    /**
     * Keeps a variable in one file only when its rule changes. For each file other than the
     * current one, a variable with a rule is removed by name, and a variable without a rule is
     * added if the file did not list its name. Example: X gets a rule while b.txt lists W and X,
     * so b.txt keeps only W; clearing X's rule adds X to a file that lacks it.
     */
    public void ruleChanged(OutputTemplateVariable variable) {
        HashMap<String, OutputTemplateModel> tmpOutvariables = new HashMap<String, OutputTemplateModel>();
        for (String keyname : outputTemplateModels.keySet()) {
            final List<OutputTemplateVariable> originalVars =
                    outputTemplateModels.get(keyname).getVariables();
            List<OutputTemplateVariable> cloneVars =
                    new ArrayList<OutputTemplateVariable>(outputTemplateModels.get(keyname).getVariables());
            List<String> nameVars = new ArrayList<String>();
            // Names are read from the list before any removal below.
            for (int i = 0; i < cloneVars.size(); i++) {
                nameVars.add(originalVars.get(i).getName());
            }
            tmpOutvariables.put(keyname, outputTemplateModels.get(keyname));
            // The current file keeps its variables; it only receives an unchanged copy.
            if (!keyname.equals(currentOutputFileName)) {
                List<OutputTemplateVariable> liveVariables =
                        outputTemplateModels.get(keyname).getVariables();
                for (int i = 0; i < liveVariables.size(); i++) {
                    if (liveVariables.get(i).getName().equals(variable.getName())) {
                        liveVariables.remove(i);
                    }
                }
                if (variable.getMiningRule() != null) {
                    // Searches from the end down to index 0 and drops only the first match found.
                    for (int k = cloneVars.size() - 1; k >= 0; k--) {
                        if (cloneVars.get(k).getName().equals(variable.getName())) {
                            cloneVars.remove(k);
                            break;
                        }
                    }
                }
                if (variable.getMiningRule() == null) {
                    if (!nameVars.contains(variable.getName())) {
                        cloneVars.add(variable);
                    }
                }
            }
            // Every file, the current one included, gets the working copy as its variable list.
            outputTemplateModels.get(keyname).setVariables(cloneVars);
        }
    }

    /**
     * An empty tail field counts as 0; otherwise its text is parsed as an int.
     */
    private int getTail() {
        if (!getTailComponent().getText().isEmpty()) {
            return Integer.parseInt(getTailComponent().getText());
        }
        return 0;
    }

    /**
     * tail must not be null; callers default a missing tail to 0.
     */
    private void setTail(Integer tail) {
        tailComponent.setText(tail.toString());
    }

    public Map<String, OutputTemplateModel> getOutputTemplateModels() {
        return outputTemplateModels;
    }

    /**
     * Stores the current file's charset, tail, tab size and separator as saveCurrentTemplate does,
     * but writes the text through the text pane's saveTemplateSync with the current charset and
     * line separator. Does nothing when no file is current.
     */
    public void closingForExit() throws Throwable {
        if (currentOutputFileName != null && !"".equals(currentOutputFileName)) {
            final File currentFile = new File(new File(usrDataDir,
                    "outputtemplate"), currentOutputFileName);
            charsetMap.put(currentOutputFileName, getCharset().name());
            tailMap.put(currentOutputFileName, getTail());
            tabMap.put(currentOutputFileName, getTabSize());
            separatorMap.put(currentOutputFileName, getLineSeparator().getLabel());
            getTextPane().saveTemplateSync(currentFile, getCharset(), getLineSeparator(), null);
        }
    }

    public IntegerJTextField getTailComponent() {
        return tailComponent;
    }

    /**
     * An action from the tail field, such as Enter, stores the typed tail for the current file.
     */
    public void actionPerformed(ActionEvent e) {
        tailMap.remove(currentOutputFileName);
        tailMap.put(currentOutputFileName, getTail());
    }

    public void keyTyped(KeyEvent e) {

    }

    /**
     * Enter ends tail editing (white, unfocusable field) and reloads the current file; the reload
     * first saves the tail through saveCurrentTemplate, then loads the text with it.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            tailComponent.setBackground(Color.white);
            tailComponent.setFocusable(false);
            loadTemplateOnchange();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    /**
     * A click starts tail editing: the field turns orange and can take focus.
     */
    public void mouseClicked(MouseEvent e) {
        tailComponent.setBackground(Color.orange);
        tailComponent.setFocusable(true);
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

}

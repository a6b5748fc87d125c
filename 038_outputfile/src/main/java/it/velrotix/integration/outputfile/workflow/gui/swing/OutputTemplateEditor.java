/*
 * Runs a modal Swing editor that shows an output text file read-only beside a table of a node's
 * numeric outputs, and lets the user bind each output to a place in that text as a MiningRule.
 * loadData builds the table from an OutputFileNode's outgoing edges, loads the file on a
 * background thread, and re-highlights every location the node's existing rules resolve to.
 * showEditor then opens the dialog and blocks until OK or Cancel. Popup commands turn a text
 * selection into an absolute, relative or block rule, recording highlights in the tags set and
 * reference offsets in tagPositions. OK writes every checked, legal rule back to the node, while
 * Cancel only records CANCEL_OPTION.
 */
package it.velrotix.integration.outputfile.workflow.gui.swing;

import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.SortableTable;

import it.velrotix.integration.outputfile.workflow.OutputFileNode;
import it.velrotix.integration.outputfile.workflow.library.OutputFileNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.plaf.PlainTableHeaderRenderer;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.VelrotixStringTokenizer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.MiningRule;
import it.velrotix.util.OutputFileExtract;
import it.velrotix.util.Resources;
import it.velrotix.util.StringUtils;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.BooleanCellRenderer;
import it.velrotix.util.swing.CharsetManager;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.FindDialog;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.util.swing.OverwriteConfirmationDialog;
import it.velrotix.util.swing.ProgressBarWriter;
import it.velrotix.util.swing.StatusProgressBar;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.TextRowHeader;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Acts as its own listener for caret, document, table mouse, button and menu action, and dialog
 * window events. The constructor wires the text area and builds the menus, toolbar, buttons and
 * split editing panel up front, so the table and text stay empty until loadData is called.
 */
public class OutputTemplateEditor extends JPanel implements CaretListener, DocumentListener,
        MouseListener, ActionListener, WindowListener {

    /**
     * Values returned by showEditor and getExitOption; result starts at ERROR_OPTION on each
     * showing and is overwritten only by okAction or cancelAction.
     */
    public static final int APPROVE_OPTION = 0;
    public static final int ERROR_OPTION = 1;
    public static final int CANCEL_OPTION = 2;

    /**
     * Model column indices; COLUMNNUMBER is the column count, so the model exposes columns 0 to 3
     * only.
     */
    private static final int COLUMNCHECK = 0;
    private static final int COLUMNVAR = 1;
    private static final int COLUMNDESCRIPTION = 2;
    private static final int COLUMNMINRULE = 3;
    private static final int COLUMNNUMBER = 4;

    /**
     * Delimiter set handed to VelrotixStringTokenizer by countTokens when rule columns are
     * computed; token boundaries for selections and occurrence counts are decided separately by
     * OutputFileExtract.isDelimiter.
     */
    private static String DELIMITERS = "<>\t\n\r,;:/[]{}()~`@#%^&*=|?!\"'\\";

    private static final String TITLE = OutputFileNodeManager.getString("outputfile.label.editor.title");
    private static final String DESCRIPTION_LABEL = Resources.shared.getString("workflow.editors.label.description");
    private static final String VARIABLENAME = OutputFileNodeManager.getString("outputfile.label.variable.name");

    private static final String NEGATIVELINE = OutputFileNodeManager.getString("outputfile.error.neg.line.not.allowed");
    private static final String WHITESPACE = OutputFileNodeManager.getString("outputfile.error.delimiters.in.selection");
    private static final String NOTATOKEN = OutputFileNodeManager.getString("outputfile.error.select.string.not.token");

    /**
     * Popup labels double as command keys: actionPerformed compares a menu item's text with these
     * strings, so two commands sharing a translated label would both run the first matching
     * branch.
     */
    private static final String ABSOLUTE = OutputFileNodeManager.getString("outputfile.label.menu.absolute");
    private static final String RELATIVE = OutputFileNodeManager.getString("outputfile.label.menu.relative");
    private static final String BLOCK = OutputFileNodeManager.getString("outputfile.label.menu.block");
    private static final String REMOVEVAR = OutputFileNodeManager.getString("outputfile.label.menu.removevar");
    private static final String SELECTREL = OutputFileNodeManager.getString("outputfile.label.menu.selectrel");
    private static final String SELECTTAG = OutputFileNodeManager.getString("outputfile.label.menu.selecttag");
    private static final String INVALIDSELECTION = OutputFileNodeManager.getString("outputfile.error.invalid.selection");

    private static final String HELP_PAGE = OutputFileNodeManager.getString("outputfile.help");

    private static final String SAVING_TEMPLATE_LABEL = OutputFileNodeManager.getString("outputfile.saving.template");
    private static final String SAVE_FAILED_LABEL = OutputFileNodeManager.getString("outputfile.save.failed");
    private static final String LOADING_TEMPLATE_LABEL = OutputFileNodeManager.getString("outputfile.loading.template");
    private static final String LOAD_FAILED_LABEL = OutputFileNodeManager.getString("outputfile.load.failed");

    private static final String NO_VARIABLE_SELECTED_MSG = OutputFileNodeManager.getString("outputfile.no.variable.selected");
    private static final String MININGRULE = OutputFileNodeManager.getString("outputfile.label.mining.rule");
    private static final String WARNING = OutputFileNodeManager.getString("outputfile.error.warning");
    private static final String ENDOFFILE = OutputFileNodeManager.getString("outputfile.error.eof");
    private static final String LINENOTVALID = OutputFileNodeManager.getString("outputfile.error.line.number.not.valid");
    private static final String NOTANUMBER = OutputFileNodeManager.getString("outputfile.error.sel.string.nan");
    private static final String RESTARTSEARCH = OutputFileNodeManager.getString("outputfile.error.restart");

    private static final String MENUFILE = OutputFileNodeManager.getString("outputfile.label.menu.file");
    private static final String ITEMSAVE = OutputFileNodeManager.getString("outputfile.label.menu.save");
    private static final String ITEMNEW = OutputFileNodeManager.getString("outputfile.label.menu.new");
    private static final String ITEMOPEN = OutputFileNodeManager.getString("outputfile.label.menu.open");
    private static final String MENUEDIT = OutputFileNodeManager.getString("outputfile.label.menu.edit");
    private static final String ITEMFIND = OutputFileNodeManager.getString("outputfile.label.menu.find");
    private static final String ITEMFINDN = OutputFileNodeManager.getString("outputfile.label.menu.findn");
    private static final String GOTOLINE = OutputFileNodeManager.getString("outputfile.label.menu.goto");

    private static final String SHORTSAVE = OutputFileNodeManager.getString("outputfile.label.menu.save.short");
    private static final String SHORTNEW = OutputFileNodeManager.getString("outputfile.label.menu.new.short");
    private static final String SHORTOPEN = OutputFileNodeManager.getString("outputfile.label.menu.open.short");
    private static final String SHORTFIND = OutputFileNodeManager.getString("outputfile.label.menu.find.short");
    private static final String SHORTFINDN = OutputFileNodeManager.getString("outputfile.label.menu.findn.short");
    private static final String SHORTGOTOLINE = OutputFileNodeManager.getString("outputfile.label.menu.goto.short");

    private static final String ROW = OutputFileNodeManager.getString("outputfile.label.row");
    private static final String COL = OutputFileNodeManager.getString("outputfile.label.col");
    private static final String LEN = OutputFileNodeManager.getString("outputfile.label.len");

    private static final Color BACKGROUND = StringUtils.getColor(OutputFileNodeManager.getString("outputfile.color.background"));
    private static final Color TAG_BACKGROUND = StringUtils.getColor(OutputFileNodeManager.getString("outputfile.color.tag.background"));
    private static final Color REL_BACKGROUND = StringUtils.getColor(OutputFileNodeManager.getString("outputfile.color.rel.background"));
    private static final Color BLOCK_BACKGROUND = StringUtils.getColor(OutputFileNodeManager.getString("outputfile.color.block.background"));

    private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;

    /**
     * Painters shared by all editor instances, one per kind of range: TAG for value tokens, REL
     * for relative references and block tags, BLOCK for block starts.
     */
    private static final DefaultHighlighter.DefaultHighlightPainter TAG_PAINTER =
            new DefaultHighlighter.DefaultHighlightPainter(TAG_BACKGROUND);

    private static final DefaultHighlighter.DefaultHighlightPainter REL_PAINTER =
            new DefaultHighlighter.DefaultHighlightPainter(REL_BACKGROUND);

    private static final DefaultHighlighter.DefaultHighlightPainter BLOCK_PAINTER =
            new DefaultHighlighter.DefaultHighlightPainter(BLOCK_BACKGROUND);

    private static final Color LABEL_BG = LookAndFeelUtils.CONTROL_COLOR;

    /**
     * Single table model for the editor's lifetime; loadData rebuilds its rows, and because the
     * table can be sorted, every view row is mapped through getActualRowAt before getEntry.
     */
    private final OutputTemplateTableModel dataModel = new OutputTemplateTableModel();
    private SortableTable table;

    private JButton openButton;
    private JButton saveButton;

    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;

    private String searched;
    private boolean matchCase;

    private JTextField rowcolLabel;
    private JTextField lenLabel;

    /**
     * Gate for the popup menu: showPopUpMenu does nothing while this is false, and finishedLoading
     * sets it true after tags are rebuilt.
     */
    private boolean isStable = true;

    /**
     * Dialog created anew by each showEditor call; result holds the outcome that is read after the
     * modal dialog closes.
     */
    private JDialog dialog;
    private int result;

    /**
     * Shared by all editor instances and created on the first Find; searched and matchCase keep
     * the last confirmed query for Find Next.
     */
    private static FindDialog findDialog;

    /**
     * Header text of the check column and its lookup key in table.getColumn; its first character,
     * a space, is also the fallback when a neighbouring character cannot be read.
     */
    private static final String EMPTY = " ";

    private JPopupMenu myPopUp;
    private JMenuItem jMenuItemInsertAbsolute;
    private JMenuItem jMenuItemInsertRelative;
    private JMenuItem jMenuItemInsertBlock;
    private JMenuItem jMenuItemSelectRelative;
    private JMenuItem jMenuItemSelectTag;
    private JMenuItem jMenuItemRemove;
    private JMenuItem jMenuItemFindString;
    private JMenuItem jMenuItemGoTo;

    private JPanel buttonsPanel;
    private CommandBar toolbar;
    private JMenuBar menubar;

    private final CharsetManager charsetManager = new CharsetManager();

    private OutputFileNode node;

    /**
     * Per entry, the document offsets of the reference range that a follow-up step measures from,
     * stored as x = start and y = end rather than screen coordinates. Entries do not override
     * equals, so each row object is its own key.
     */
    private final Map<Entry, java.awt.Point> tagPositions =
            new HashMap<Entry, java.awt.Point>();

    /**
     * Every highlight placed in the text, ordered by start offset so goToNextTag can scan forward
     * from the caret.
     */
    private final Set<Tag> tags = new TreeSet<Tag>();
    private final JTextArea textArea = new JTextArea();

    /**
     * Installed on textArea in the constructor; clearTags empties it together with the tags set so
     * the two stay in step.
     */
    private final Highlighter highlighter = new DefaultHighlighter();
    /**
     * Set by the loader thread only after a successful load, and returned by getOpenedFile.
     */
    private File openedFile;

    /**
     * Order matters: the text area listeners are attached first, then the button panel, toolbar
     * and menu bar that createDialog later reuses, then the editing panel that creates the table,
     * and last the popup and mouse handlers that refer to both.
     */
    public OutputTemplateEditor() {
        super(new BorderLayout());

        textArea.setHighlighter(highlighter);
        // DialogInput is a logical monospaced font, which keeps the columns of the loaded file
        // aligned; style and size are copied from the area's current font.
        textArea.setFont(new Font("DialogInput", textArea.getFont().getStyle(), textArea.getFont().getSize()));
        textArea.setBackground(BACKGROUND);
        textArea.addCaretListener(this);
        textArea.getDocument().addDocumentListener(this);

        createButtonsPanel();
        createToolBar();
        createMenuBar();

        add(createEditingPanel(), BorderLayout.CENTER);
        createPopUpMenu();
        handleMouseEvents();
    }

    /**
     * Resets result to ERROR_OPTION and shows a new modal dialog; setVisible blocks until okAction
     * or cancelAction disposes it, so the returned value is whatever those set.
     */
    public int showEditor(Component parent, StatusProgressBar pb) {
        result = ERROR_OPTION;
        dialog = createDialog(parent);
        dialog.setVisible(true);

        return result;
    }

    public int getExitOption() {
        return result;
    }

    /**
     * The node must be set first: the table rows are built from it, stale reference offsets are
     * dropped, column widths are applied to the rebuilt columns, and openFile then resolves the
     * node's rules against the loaded text. A load failure reaches the caller as the exception
     * raised in the loader thread.
     */
    public void loadData(final Component parent, final OutputFileNode node, final File file, final Charset charset)
            throws OutOfMemoryError, Throwable {

        this.node = node;
        dataModel.setOutputFileNode(node);

        tagPositions.clear();

        setPreferredColumnWidth();

        openFile(parent, file, charset);
    }

    /**
     * Columns are looked up by their header text, so these names must match getColumnName; the
     * check column is pinned at 30 pixels by equal preferred, minimum and maximum widths.
     */
    private void setPreferredColumnWidth() {
        table.getColumn(EMPTY).setPreferredWidth(30);

        table.getColumn(EMPTY).setMinWidth(30);
        table.getColumn(EMPTY).setMaxWidth(30);
        table.getColumn(VARIABLENAME).setPreferredWidth(200);
        table.getColumn(MININGRULE).setPreferredWidth(300);

    }

    /**
     * Resets every row to unchecked and replaces its rule with what the node currently holds for
     * that variable or array element. findTags and templateNewFile rely on this to start again
     * from the node's stored rules rather than from edits made in this session.
     */
    private void removeAllData() {

        for (int i = 0; i < dataModel.getRowCount(); i++) {
            Entry entry = dataModel.getEntry(i);
            entry.setCheck(false);
            if (entry instanceof ScalarEntry) {
                // A ScalarEntry is looked up by its data node alone, an ElementEntry by node and
                // element index.
                entry.setMiningRule(node.getMiningRule(entry.getDataNode()));
            } else if (entry instanceof ElementEntry) {
                entry.setMiningRule(node.getMiningRule(entry.getDataNode(),((ElementEntry)entry).getIndex()));
            }
        }
    }

    /**
     * A BadLocationException from highlighting is swallowed and leaves the row unchanged;
     * validation failures have already been reported to the user inside addTagAbsolute.
     */
    private void addAbsoluteTagAction() {
        try {
            addTagAbsolute();
        } catch (BadLocationException ble) {
            // cannot do this. Selected Text Wrong
        }

    }

    /**
     * OK and Cancel are matched by identity first. Any other menu item is matched by its text and
     * any other button by its tooltip, so a toolbar button and the menu item carrying the same
     * label run the same command; a source whose text matches none of the labels does nothing.
     */
    public void actionPerformed(ActionEvent evt) {

        if (evt.getSource() == okButton) {
            okAction();
        } else if (evt.getSource() == cancelButton) {
            cancelAction();
        } else if (evt.getSource() instanceof JMenuItem
                || evt.getSource() instanceof JButton) {

            String item = evt.getSource() instanceof JMenuItem
                    ? ((JMenuItem) evt.getSource()).getText()
                    : ((JButton) evt.getSource()).getToolTipText();

            if (ABSOLUTE.equals(item)) {
                addAbsoluteTagAction();
            } else if (RELATIVE.equals(item)) {
               addTagRelative();
            } else if (BLOCK.equals(item)) {
                addTagBlock();
            } else if (SELECTTAG.equals(item)) {
                selectTag();
            } else if (SELECTREL.equals(item)) {
                selectRelative();
            } else if (REMOVEVAR.equals(item)) {
                removeTag();
            } else if (ITEMFIND.equals(item)) {
                findNewString();
            } else if (GOTOLINE.equals(item)) {
                goToLine();
            } else if (ITEMNEW.equals(item)) {
                templateNewFile();
            } else if (ITEMOPEN.equals(item)) {
                openFileAction(SwingUtils.windowForActionEvent(evt));
            } else if (ITEMSAVE.equals(item)) {
                saveFileAction();
            } else if (ITEMFIND.equals(item)) {
                findNewString();
            } else if (ITEMFINDN.equals(item)) {
                findNextString();
            } else if (GOTOLINE.equals(item)) {
                goToLine();
            }

        }

    }

    /**
     * Remove starts disabled, and showPopUpMenu recomputes every item's enabled state before each
     * showing. Find and Go To also get their accelerators here, as on the menu bar.
     */
    private void createPopUpMenu() {
        myPopUp = new JPopupMenu();
        myPopUp.setLightWeightPopupEnabled(false);

        jMenuItemInsertAbsolute = new JMenuItem(ABSOLUTE);
        jMenuItemInsertAbsolute.addActionListener(this);
        myPopUp.add(jMenuItemInsertAbsolute);

        jMenuItemInsertRelative = new JMenuItem(RELATIVE);
        jMenuItemInsertRelative.addActionListener(this);
        myPopUp.add(jMenuItemInsertRelative);

        jMenuItemInsertBlock = new JMenuItem(BLOCK);
        jMenuItemInsertBlock.addActionListener(this);
        myPopUp.add(jMenuItemInsertBlock);

        jMenuItemSelectTag = new JMenuItem(SELECTTAG);
        jMenuItemSelectTag.addActionListener(this);
        myPopUp.add(jMenuItemSelectTag);

        jMenuItemSelectRelative = new JMenuItem(SELECTREL);
        jMenuItemSelectRelative.addActionListener(this);
        myPopUp.add(jMenuItemSelectRelative);

        jMenuItemRemove = new JMenuItem(REMOVEVAR);
        jMenuItemRemove.addActionListener(this);
        jMenuItemRemove.setEnabled(false);
        myPopUp.add(jMenuItemRemove);

        JSeparator jsep = new JSeparator();
        myPopUp.add(jsep);

        jMenuItemFindString = new JMenuItem(ITEMFIND);
        jMenuItemFindString.addActionListener(this);
        jMenuItemFindString.setAccelerator(KeyStroke.getKeyStroke(SHORTFIND));
        myPopUp.add(jMenuItemFindString);

        jMenuItemGoTo = new JMenuItem(GOTOLINE);
        jMenuItemGoTo.addActionListener(this);
        jMenuItemGoTo.setAccelerator(KeyStroke.getKeyStroke(SHORTGOTOLINE));
        myPopUp.add(jMenuItemGoTo);
    }

    /**
     * Binds the selected row to the selected number by absolute line and token column. The
     * selection must be a single token bordered by delimiters, contain no whitespace and parse as
     * a number. Example: a number on line index 6, preceded on its line by text counting 3 tokens,
     * gives a rule with row 7 and column 4. Unlike relative and block tags, no reference offsets
     * are stored in tagPositions, so selectTag and selectRelative do nothing for this row.
     */
    private void addTagAbsolute() throws BadLocationException {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            int actualRow = table.getActualRowAt(selectedRow);
            Entry entry = dataModel.getEntry(actualRow);

            String selectedText = textArea.getSelectedText();
            int selectionStart = textArea.getSelectionStart();
            int selectionEnd = textArea.getSelectionEnd();

            if (!checkSelectedRegion(textArea, selectedText, selectionStart,
                    selectionEnd, false)) {
                return;
            }

            if (!checkSelectedNumber(selectedText)) {
                return;
            }

            // countRowAndColumn repeats the delimiter test and returns null after showing
            // NOTATOKEN, in which case nothing is changed.
            Point pt = countRowAndColumn(selectionStart, selectionEnd);

            if (pt != null) {
                textArea.setEditable(true);
                // The highlight is added before the rule is set; if it throws, the exception
                // propagates to addAbsoluteTagAction and the row stays as it was.
                addTag(selectionStart, selectionEnd, TAG_PAINTER, 0, entry);
                textArea.setEditable(false);

                DataNode dataNode = entry.getDataNode();
                // Element rules additionally carry the entry's array index; both kinds mark the
                // row checked together with the new rule.
                if (entry instanceof ScalarEntry) {
                    entry.setMiningRule(new MiningRule(dataNode.getIdObj().intValue(), dataNode.getName(), pt.x, pt.y));
                    entry.setCheck(true);
                } else if (entry instanceof ElementEntry) {
                    ElementEntry elementEntry = (ElementEntry) entry;
                    entry.setMiningRule(new MiningRule(dataNode.getIdObj().intValue(), dataNode.getName(), elementEntry.getIndex(), pt.x, pt.y));
                    entry.setCheck(true);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, NO_VARIABLE_SELECTED_MSG);
        }
    }

    /**
     * Marks the selected label text as a reference for the selected row; internal spaces are
     * allowed so multi-word labels work. The rule stores the label and which delimited occurrence
     * of it this is, counted from the document start, with row and column offsets of zero that a
     * later selectRelative fills in.
     */
    private void addTagRelative() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            int actualRow = table.getActualRowAt(selectedRow);
            Entry entry = dataModel.getEntry(actualRow);

            String selectedText = textArea.getSelectedText();
            int selectionStart = textArea.getSelectionStart();
            int selectionEnd = textArea.getSelectionEnd();

            if (!checkSelectedRegion(textArea, selectedText, selectionStart,
                    selectionEnd, true)) {
                return;
            }

            // ocr stays 0 when the text before the selection cannot be read, so the rule then
            // names the first occurrence.
            int ocr;

            try {
                textArea.setEditable(true);
                addTag(selectionStart, selectionEnd, REL_PAINTER, 0, entry);
                textArea.setEditable(false);
                ocr = 0;
            } catch (BadLocationException ble) {
                return;
            }
            try {
                // countOCR counts whole-token occurrences strictly before the selection, so ocr +
                // 1 is this occurrence's ordinal. Example: a label already appearing twice earlier
                // as a delimited token yields occurrence 3.
                ocr = countOCR(selectedText, textArea.getText(0, selectionStart));
            } catch (BadLocationException ble) {
            }

            Node dataNode = entry.getDataNode();
            if (entry instanceof ScalarEntry) {
                MiningRule rule = new MiningRule(dataNode.getIdObj().intValue(), dataNode.getName(), selectedText, ocr+1, 0, 0);
                entry.setCheck(true);
                entry.setMiningRule(rule);
            } else if (entry instanceof ElementEntry) {
                ElementEntry elementEntry = (ElementEntry) entry;
                MiningRule rule = new MiningRule(dataNode.getIdObj().intValue(), dataNode.getName(), elementEntry.getIndex(), selectedText, ocr+1, 0, 0);
                entry.setCheck(true);
                entry.setMiningRule(rule);
            }
            // The reference range is remembered so selectRelative can measure the value's row and
            // column from it.
            tagPositions.put(entry, new Point(selectionStart, selectionEnd));
        }

    }

    /**
     * Same flow as addTagRelative but builds a block rule whose extra fields start null and zero;
     * a block rule without a tag is exactly the state in which the popup enables only Select Tag.
     */
    private void addTagBlock() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            int actualRow = table.getActualRowAt(selectedRow);
            Entry entry = dataModel.getEntry(actualRow);

            String selectedText = textArea.getSelectedText();
            int selectionStart = textArea.getSelectionStart();
            int selectionEnd = textArea.getSelectionEnd();

            if (!checkSelectedRegion(textArea, selectedText, selectionStart,
                    selectionEnd, true)) {
                return;
            }

            int ocr;

            try {
                textArea.setEditable(true);
                addTag(selectionStart, selectionEnd, BLOCK_PAINTER, 0, entry);
                textArea.setEditable(false);
                ocr = 0;
            } catch (BadLocationException ble) {
                return;
            }
            try {
                ocr = countOCR(selectedText, textArea.getDocument().getText(0, selectionStart));
            } catch (BadLocationException ble) {
            }

            Node dataNode = entry.getDataNode();
            if (entry instanceof ScalarEntry) {
                MiningRule rule = new MiningRule(dataNode.getIdObj().intValue(), dataNode.getName(), selectedText, ocr + 1, null, 0, 0, 0);
                entry.setCheck(true);
                entry.setMiningRule(rule);
            } else if (entry instanceof ElementEntry) {
                ElementEntry elementEntry = (ElementEntry) entry;
                MiningRule rule = new MiningRule(dataNode.getIdObj().intValue(), dataNode.getName(), elementEntry.getIndex(), selectedText, ocr + 1, null, 0, 0, 0);
                entry.setCheck(true);
                entry.setMiningRule(rule);
            }
            // Block start offsets: selectTag accepts only a selection beginning after x.
            tagPositions.put(entry, new Point(selectionStart, selectionEnd));
        }
    }

    /**
     * Second step for block rules: the selection becomes the tag searched for inside the block. It
     * must begin after the stored block start, and its occurrence number counts matches only
     * between the block start and the selection. Example: block at offset 100 and selection at 180
     * count delimited matches in offsets 100 to 179. Rows without a stored reference are ignored.
     */
    private void selectTag() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            int actualRow = table.getActualRowAt(selectedRow);
            Entry entry = dataModel.getEntry(actualRow);

            if (tagPositions.containsKey(entry)) {

                String selectedText = textArea.getSelectedText();
                int selectionStart = textArea.getSelectionStart();
                int selectionEnd = textArea.getSelectionEnd();

                if (!checkSelectedRegion(textArea, selectedText, selectionStart,
                        selectionEnd, true)) {
                    return;
                }

                // A selection at or before the block start would give an empty or negative search
                // range, so it is rejected.
                if (selectionStart <= (tagPositions.get(entry)).x) {
                    SwingUtils.showErrorMessage(this, INVALIDSELECTION);
                    return;
                }

                int ocr;

                try {
                    textArea.setEditable(true);
                    addTag(selectionStart, selectionEnd, REL_PAINTER, 0, entry);
                    textArea.setEditable(false);
                    ocr = 0;
                } catch (BadLocationException ble) {
                    return;
                }

                try {
                    ocr = countOCR(selectedText, textArea.getDocument().getText(tagPositions.get(entry).x,
                            selectionStart - tagPositions.get(entry).x));
                } catch (BadLocationException ble) {
                }

                // The tag is written only into a block rule, changing that object in place; for
                // other rules the highlight and stored offsets still move to the new selection.
                MiningRule rule = entry.getMiningRule();
                if (rule != null && rule.isBlock()) {
                    rule.setTag(selectedText);
                    // The tag ordinal is 1-based within the block, matching the ocr + 1 convention
                    // used for labels.
                    rule.setTagOcr(ocr+1);
                }

                // Passing the same rule object back to setMiningRule fires no table event, because
                // entries notify only when the reference changes; the cell update is fired
                // explicitly.
                tagPositions.put(entry, new Point(selectionStart, selectionEnd));
                entry.setMiningRule(rule);
                dataModel.fireTableCellUpdated(actualRow, COLUMNMINRULE);

            }
        }
    }

    /**
     * Final step for relative and block rules: the selected number's position is stored as row and
     * column offsets from the reference range in tagPositions, which is the label for relative
     * rules or the tag once selectTag has run. The selection must parse as a number and must
     * neither contain nor lie within the reference.
     */
    private void selectRelative() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            int actualRow = table.getActualRowAt(selectedRow);
            Entry entry = dataModel.getEntry(actualRow);

            if (tagPositions.containsKey(entry)) {
                String selectedText = textArea.getSelectedText();
                int selectionStart = textArea.getSelectionStart();
                int selectionEnd = textArea.getSelectionEnd();

                // null is checked first because checkSelectedNumber catches only
                // NumberFormatException.
                if (selectedText == null || !checkSelectedNumber(selectedText)) {
                    return;
                }

                // The first test catches a selection covering the whole reference and the second
                // one lying inside it; partial overlaps pass.
                if (((selectionStart <= (tagPositions.get(entry)).x)
                        && (selectionEnd >= (tagPositions.get(entry)).y))
                        || (((tagPositions.get(entry)).x <= selectionStart)
                        && (tagPositions.get(entry)).y >= selectionEnd)) {
                    SwingUtils.showErrorMessage(this, INVALIDSELECTION);
                    return;
                }

                // Returns null, after a message, when the selection is not bordered by delimiters.
                Point pt = countRowAndColumn(selectionStart, selectionEnd,
                        (tagPositions.get(entry)).x, (tagPositions.get(entry)).y);

                if (pt == null) {
                    return;
                }
                MiningRule rule = entry.getMiningRule();
                if (rule != null) {
                    // x is -1 when the value lies on a line above the reference; only rows at or
                    // below it are allowed.
                    if (pt.x < 0) {
                        SwingUtils.showErrorMessage(this, NEGATIVELINE);
                        return;
                    }
                    rule.setRow(pt.x);
                    rule.setCol(pt.y);

                    try {
                        textArea.setEditable(true);
                        // The value itself is marked with the default tag painter.
                        addTag(selectionStart, selectionEnd, 0, entry);
                        textArea.setEditable(false);
                    } catch (BadLocationException ble) {
                        return;
                    }

                }

                entry.setMiningRule(rule);
                dataModel.fireTableCellUpdated(actualRow, COLUMNMINRULE);

            }
        }
    }

    /**
     * Rebuilds all highlights from the node's rules: rows are reset, every highlight cleared, then
     * each rule is resolved by OutputFileExtract.findTokens into offset pairs. Six offsets mean
     * block start, tag and value; four mean reference and value; two mean value only. A row is
     * checked only when its value range parses as a number. tagPositions is not filled here, so
     * selectTag and selectRelative apply only to references placed in the current session.
     */
    private boolean findTags(JTextComponent editor, boolean updateTags) {

        int errors = 0;

        try {
            Document doc = editor.getDocument();
            Element root = doc.getDefaultRootElement();
            String text = doc.getText(0, doc.getLength());

            removeAllData();

            clearTags();

            editor.setEditable(true);

            for (int k = 0; k < dataModel.getRowCount(); k++) {

                Entry entry = dataModel.getEntry(k);
                MiningRule rule = entry.getMiningRule();

                if (rule != null) {
                    int limits[] = OutputFileExtract.findTokens(text, root, rule);
                    if (limits != null) {
                        if (limits.length == 6 && updateTags) {
                            try {
                                // The parse comes before any highlight, so a non-number value adds
                                // nothing for this row; the exception is logged and the row stays
                                // unchecked.
                                Double.valueOf(text.substring(limits[4], limits[5]));
                                addTag(limits[0], limits[1], BLOCK_PAINTER, 0, entry);
                                addTag(limits[2], limits[3], REL_PAINTER, 0, entry);
                                addTag(limits[4], limits[5], 0, entry);
                                entry.setCheck(true);
                            } catch (Exception e) {
                                java.util.logging.Logger.getLogger(getClass().getName()).log(java.util.logging.Level.SEVERE, "Error in output file editor", e);
                            }
                        } else if (limits.length == 4 && updateTags) {
                            try {
                                Double.valueOf(text.substring(limits[2], limits[3]));
                                addTag(limits[0], limits[1], REL_PAINTER, 0, entry);
                                addTag(limits[2], limits[3], 0, entry);
                                entry.setCheck(true);
                            } catch (Exception e) {
                                java.util.logging.Logger.getLogger(getClass().getName()).log(java.util.logging.Level.SEVERE, "Error in output file editor", e);
                            }
                        } else if (limits.length == 2 && updateTags) {
                            try {
                                Double.valueOf(text.substring(limits[0], limits[1]));
                                addTag(limits[0], limits[1], 0, entry);
                                entry.setCheck(true);
                            } catch (Exception e) {
                                java.util.logging.Logger.getLogger(getClass().getName()).log(java.util.logging.Level.SEVERE, "Error in output file editor", e);
                            }
                        } else {
                            // With updateTags true, a null result or an array of any other length
                            // counts as an error, while a failed number parse is only logged and
                            // not counted.
                            errors++;
                        }
                    } else {
                        errors++;
                    }

                }
            }
            // The caret returns to the top after loading; finishedLoading runs both here and when
            // the document cannot be read.
            if (updateTags) {
                editor.setEditable(false);
                editor.setCaretPosition(0);
                finishedLoading();
            }

        } catch (BadLocationException ble) {

            if (updateTags) {
                finishedLoading();
            }
            return false;
        }
        return errors == 0;
    }

    private void finishedLoading() {
        isStable = true;
    }

    /**
     * Offsets are recomputed from the current rule and text with findTokens rather than read from
     * tagPositions, and each highlight containing one of the range starts is removed. If
     * findTokens returns null the row is left unchanged; otherwise it is unchecked and its rule
     * and reference are cleared.
     */
    private void removeTag() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            int actualRow = table.getActualRowAt(selectedRow);
            Entry entry = dataModel.getEntry(actualRow);
            Document doc = textArea.getDocument();
            Element root = doc.getDefaultRootElement();

            try {
                String text = doc.getText(0, doc.getLength());
                textArea.setEditable(true);
                MiningRule rule = entry.getMiningRule();

                int limits[] = OutputFileExtract.findTokens(text, root, rule);
                if (limits != null) {
                    if (limits.length == 6) {
                        try {
                            // shift is false because only highlights are removed; the text is
                            // unchanged, so no other tag needs to move.
                            deleteTag(limits[0], false);
                            deleteTag(limits[2], false);
                            deleteTag(limits[4], false);
                        } catch (BadLocationException ble) {
                        }

                    } else if (limits.length == 4) {
                        try {
                            deleteTag(limits[0], false);
                            deleteTag(limits[2], false);
                        } catch (BadLocationException ble) {
                        }

                    } else if (limits.length == 2) {
                        try {
                            deleteTag(limits[0], false);
                        } catch (BadLocationException ble) {
                        }
                    }

                    tagPositions.remove(entry);
                    entry.setCheck(false);
                    entry.setMiningRule(null);

                }
                textArea.setEditable(false);

            } catch (BadLocationException ble) {
            }

        }
    }

    /**
     * Rewrites the node's rules from scratch: after clearMiningRules, each checked row whose rule
     * reports isLegal is stored, and every other row has its rule removed, for a whole variable or
     * for a single array element.
     */
    private void saveVariables() {

        node.clearMiningRules();

        for (int i = 0; i < dataModel.getRowCount(); i++) {
            Entry entry = dataModel.getEntry(i);
            if (entry.isCheck() && entry.getMiningRule().isLegal()) {
                node.setMiningRule(entry.getMiningRule());
            } else if (entry instanceof ScalarEntry) {
                node.removeMiningRule(entry.getDataNode());
            } else if (entry instanceof ElementEntry) {
                ElementEntry elementEntry = (ElementEntry) entry;
                node.removeMiningRule(elementEntry.getDataNode(), elementEntry.getIndex());
            }
        }

    }

    /**
     * Enables items by the selected row's stage: with no row, nothing; with an unchecked row, the
     * three insert commands only while text is selected; with a checked row, Remove plus at most
     * one follow-up. A relative rule with row and column 0 enables Select Relative, a block rule
     * with no tag enables Select Tag, and a block rule with a tag but zero offsets enables Select
     * Relative.
     */
    private void showPopUpMenu(int x, int y) {

        if (!isStable) {
            return;
        }

        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0) {
            jMenuItemInsertRelative.setEnabled(false);
            jMenuItemInsertAbsolute.setEnabled(false);
            jMenuItemInsertBlock.setEnabled(false);
            jMenuItemRemove.setEnabled(false);
            jMenuItemSelectTag.setEnabled(false);
            jMenuItemSelectRelative.setEnabled(false);

        } else {
            int actualRow = table.getActualRowAt(selectedRow);
            Entry entry = dataModel.getEntry(actualRow);

            if (!entry.isCheck()) {
                if (textArea.getSelectedText() != null) {
                    jMenuItemInsertRelative.setEnabled(true);
                    jMenuItemInsertAbsolute.setEnabled(true);
                    jMenuItemInsertBlock.setEnabled(true);
                } else {
                    jMenuItemInsertRelative.setEnabled(false);
                    jMenuItemInsertAbsolute.setEnabled(false);
                    jMenuItemInsertBlock.setEnabled(false);
                }
                jMenuItemRemove.setEnabled(false);
                jMenuItemSelectTag.setEnabled(false);
                jMenuItemSelectRelative.setEnabled(false);
            } else {
                jMenuItemInsertRelative.setEnabled(false);
                jMenuItemInsertAbsolute.setEnabled(false);
                jMenuItemInsertBlock.setEnabled(false);
                jMenuItemRemove.setEnabled(true);
                MiningRule rule = entry.getMiningRule();
                if (rule.isRelative() && rule.getRow() == 0 && rule.getCol() == 0) {
                    jMenuItemSelectTag.setEnabled(false);
                    jMenuItemSelectRelative.setEnabled(true);
                } else if (rule.isBlock() && rule.getTag() == null) {
                    jMenuItemSelectTag.setEnabled(true);
                    jMenuItemSelectRelative.setEnabled(false);
                } else if (rule.isBlock() && rule.getTag() != null
                        && rule.getRow() == 0 && rule.getCol() == 0) {
                    jMenuItemSelectTag.setEnabled(false);
                    jMenuItemSelectRelative.setEnabled(true);
                } else {
                    jMenuItemSelectTag.setEnabled(false);
                    jMenuItemSelectRelative.setEnabled(false);
                }
            }
        }

        myPopUp.show(textArea, x, y);
    }

    /**
     * Counts occurrences of token in text that stand as whole tokens: the characters just before
     * and after must satisfy OutputFileExtract.isDelimiter, and the start and end of text count as
     * boundaries. The search resumes one character after each hit, so overlapping hits are
     * examined too. Example: token "12" in text "12" counts 1 with no neighbour checked. Callers
     * pass a selection already checked non-empty by checkSelectedText.
     */
    private int countOCR(String token, String text) {

        int ocr = 0;
        int lastId = 0;
        int tokenLength = token.length();

        do {
            lastId = text.indexOf(token, lastId);
            if (lastId < 0) {
                break;
            }

            boolean isToken = true;

            if (lastId - 1 >= 0) {
                char ch = text.charAt(lastId - 1);

                if (!OutputFileExtract.isDelimiter(ch)) {
                    isToken = false;
                }
            }

            if (lastId + tokenLength < text.length()) {
                char ch = text.charAt(lastId + tokenLength);

                if (!OutputFileExtract.isDelimiter(ch)) {
                    isToken = false;
                }
            }

            if (isToken) {
                ocr++;
            }

            lastId++;
        } while (true);

        return ocr;
    }

    /**
     * Returns the value's position relative to a reference range as (row offset, column offset),
     * or null after NOTATOKEN when the selection is not delimited. x is the line difference; y is
     * the selection's token column minus the reference's token column minus 1. Example: reference
     * on line index 2 after 2 tokens (relCol 2) and value on line index 4 after 4 tokens (col 5)
     * give (2, 2). x is -1 when the reference lies below the value.
     */
    private java.awt.Point countRowAndColumn(int selectionStart, int selectionEnd,
            int relSelectionStart, int relSelectionEnd) {
        // Count the rows and column numbers of the selected element.

        java.awt.Point returnPoint = new java.awt.Point(0, 0);
        Document doc = textArea.getDocument();

        // The preceding character is read only when one exists; if reading fails, the space
        // fallback is tested instead.
        if (selectionStart >= 1) {
            char ch = EMPTY.charAt(0);

            try {
                ch = doc.getText(selectionStart - 1, 1).charAt(0);
            } catch (BadLocationException ble) {
            }

            if (!OutputFileExtract.isDelimiter(ch)) {
                SwingUtils.showErrorMessage(this, NOTATOKEN);
                return null;
            }
        }

        // The following character is examined only when selectionEnd + 1 is below the document
        // length, so a selection ending one character before the end skips this test.
        if ((selectionEnd + 1) < doc.getLength()) {
            char ch = EMPTY.charAt(0);

            try {
                ch = doc.getText(selectionEnd, 1).charAt(0);
            } catch (BadLocationException ble) {
            }

            if (!OutputFileExtract.isDelimiter(ch)) {
                SwingUtils.showErrorMessage(this, NOTATOKEN);
                return null;
            }
        }

        Element root = doc.getDefaultRootElement();
        int relLine = root.getElementIndex(relSelectionStart);
        int line = root.getElementIndex(selectionStart);

        if (relLine > line) {
            returnPoint.x = -1;
            return returnPoint;
        }

        Element relLineElement = root.getElement(relLine);
        int lineBegin = relLineElement.getStartOffset();
        int relCol = 0;

        try {
            relCol = countTokens(doc.getText(lineBegin, relSelectionStart - lineBegin));
        } catch (BadLocationException ble) {
        }

        // On a different line, column counting restarts at the value's own line. On the same line,
        // when the value follows the reference, the reference's own tokens minus one are added to
        // relCol. Example: 1 token before a 2-token reference gives relCol 1 + 2 - 1 = 2, and a
        // value preceded by 5 tokens has col 6, so y = 6 - 2 - 1 = 3.
        if (line != relLine) {
            Element lineElement = root.getElement(line);
            lineBegin = lineElement.getStartOffset();
        } else {
            if (selectionStart > relSelectionStart) {
                try {
                    relCol += countTokens(doc.getText(relSelectionStart,
                            relSelectionEnd - relSelectionStart)) - 1;
                } catch (BadLocationException ble) {
                }
            }

        }

        String lineString = null;

        try {
            lineString = doc.getText(lineBegin, selectionStart - lineBegin);
        } catch (BadLocationException ble) {
        }

        int col = countTokens(lineString) + 1;
        returnPoint.x = line - relLine;
        returnPoint.y = col - relCol - 1;

        return returnPoint;
    }

    /**
     * Absolute position of a delimited selection: x is the 1-based line, and y is 1 plus the
     * tokens counted from the line start up to the selection, or 1 when the selection starts the
     * line. Returns null after NOTATOKEN when the selection is not delimited.
     */
    private java.awt.Point countRowAndColumn(int selectionStart, int selectionEnd) {
        // Count the rows and column numbers of the selected element.

        java.awt.Point returnPoint = new java.awt.Point(0, 0);
        Document doc = textArea.getDocument();

        if (selectionStart >= 1) {
            char ch = EMPTY.charAt(0);

            try {
                ch = doc.getText(selectionStart - 1, 1).charAt(0);
            } catch (BadLocationException ble) {
            }

            if (!OutputFileExtract.isDelimiter(ch)) {
                SwingUtils.showErrorMessage(this, NOTATOKEN);
                return null;
            }
        }

        if ((selectionEnd + 1) < doc.getLength()) {
            char ch = EMPTY.charAt(0);

            try {
                ch = doc.getText(selectionEnd, 1).charAt(0);
            } catch (BadLocationException ble) {
            }

            if (!OutputFileExtract.isDelimiter(ch)) {
                SwingUtils.showErrorMessage(this, NOTATOKEN);
                return null;
            }
        }

        Element element = doc.getDefaultRootElement();
        int line = element.getElementIndex(selectionStart);
        Element lineElement = element.getElement(line);
        int lineBegin = lineElement.getStartOffset();
        int col = 1;

        if (lineBegin < selectionStart) {

            String lineString = null;

            try {
                lineString = doc.getText(lineBegin, selectionStart - lineBegin);
            } catch (BadLocationException ble) {
            }

            col = countTokens(lineString) + 1;
        }

        returnPoint.x = line + 1;
        returnPoint.y = col;

        return returnPoint;
    }

    /**
     * Tokenizes with DELIMITERS and the return-delimiters flag set, so the count follows
     * VelrotixStringTokenizer's handling of returned delimiters; null counts as 0.
     */
    private int countTokens(String text) {
        return (text == null)
                ? 0
                : new VelrotixStringTokenizer(text, DELIMITERS, true).countTokens();
    }

    /**
     * Validates a selection before tagging: it must be bordered by delimiters or document edges,
     * lie on a single line, and pass checkSelectedText. internalWhiteSpaceOK lets labels contain
     * spaces, while absolute values must be one unbroken token. A failure reading a neighbour is
     * logged and the remaining checks still run.
     */
    private boolean checkSelectedRegion(JTextArea textArea,
            final String selectedText, final int selectionStart,
            final int selectionEnd, final boolean internalWhiteSpaceOK) {

        try {
            // JTextComponent.getText(offset, length) throws BadLocationException outside the
            // document; that is caught below.
            if (selectionStart > 0 && !OutputFileExtract.isDelimiter(textArea.getText(selectionStart - 1, 1).charAt(0))) {
                SwingUtils.showErrorMessage(this, NOTATOKEN);
                return false;
            }

            if (selectionEnd < textArea.getDocument().getLength() &&
                    !OutputFileExtract.isDelimiter(textArea.getText(selectionEnd, 1).charAt(0))) {
                SwingUtils.showErrorMessage(this, NOTATOKEN);
                return false;
            }

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(getClass().getName()).log(java.util.logging.Level.SEVERE, "Error in output file editor", ex);
        }

        if (selectedText != null && selectedText.indexOf("\n") >= 0) {
            SwingUtils.showErrorMessage(this, INVALIDSELECTION);
            return false;
        }

        return checkSelectedText(selectedText, internalWhiteSpaceOK);
    }

    /**
     * null or empty text fails without a message; whitespace at either end fails with WHITESPACE;
     * and with internal whitespace disallowed, any whitespace character fails. Example: " 12" and
     * "12 " are always rejected, "Net total" only when internalWhiteSpaceOK is false.
     */
    private boolean checkSelectedText(final String selectedText,
            final boolean internalWhiteSpaceOK) {
        if (selectedText == null) {
            return false;
        }
        int len = selectedText.length();

        if (len == 0) {
            return false;
        }

        if (Character.isWhitespace(selectedText.charAt(0))
                || Character.isWhitespace(selectedText.charAt(len - 1))) {
            SwingUtils.showErrorMessage(this, WHITESPACE);
            return false;
        }

        if (internalWhiteSpaceOK) {
            return true;
        }

        for (int i = 0; i < len; i++) {
            if (Character.isWhitespace(selectedText.charAt(i))) {
                SwingUtils.showErrorMessage(this, WHITESPACE);
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts anything Double parsing accepts, so "1e3", "-4.5" and "NaN" all pass; callers must
     * screen null first.
     */
    private boolean checkSelectedNumber(String selectedText) {
        try {
            new Double(selectedText);
        } catch (NumberFormatException nfe) {
            SwingUtils.showErrorMessage(this, NOTANUMBER);
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh modal dialog around this panel each time, reusing the same menu bar, toolbar
     * and button panel. The close box does nothing by itself; windowClosing routes it to
     * cancelAction, so closing counts as Cancel. The fixed 650 by 700 size replaces the packed
     * size.
     */
    private JDialog createDialog(Component parent) {
        Window window = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(window, TITLE);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setJMenuBar(menubar);
        dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(toolbar, BorderLayout.NORTH);

        contentPane.add(this, BorderLayout.CENTER);
        contentPane.add(buttonsPanel, BorderLayout.SOUTH);

        dialog.pack();
        dialog.setSize(650, 700);
        dialog.setLocationRelativeTo(parent);

        return dialog;
    }

    /**
     * The event argument is not read, so the drag handler calls this with null. Row and column are
     * shown 1-based: a caret at offset 12 on a line starting at offset 10 shows column 3.
     */
    public void caretUpdate(CaretEvent e) {
        try {
            int pos = textArea.getCaretPosition();
            int row = textArea.getLineOfOffset(pos);
            int col = pos - textArea.getLineStartOffset(row);
            rowcolLabel.setText(ROW + ": " + (row + 1) + " " + COL
                    + ": " + (col + 1));
        } catch (BadLocationException ble) {
        }
    }

    /**
     * Attribute changes do not alter the length shown, so nothing is updated.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    /**
     * Both insertions and removals refresh the length label, so loading and clearing text keep it
     * current.
     */
    public void insertUpdate(DocumentEvent e) {
        lenLabel.setText(LEN + ": " + textArea.getDocument().getLength());
    }

    public void removeUpdate(DocumentEvent e) {
        lenLabel.setText(LEN + ": " + textArea.getDocument().getLength());
    }

    /**
     * Sets CANCEL_OPTION and disposes the dialog, which ends the blocking setVisible in
     * showEditor; saveVariables is not called.
     */
    private void cancelAction() {
        result = CANCEL_OPTION;
        dialog.dispose();
    }

    /**
     * File and Edit items all route to actionPerformed, where they are matched by label.
     * Accelerators are parsed from resource strings by KeyStroke.getKeyStroke, which returns null
     * for text it cannot parse. The charset menu comes from charsetManager, whose selection
     * getCharset reports.
     */
    private void createMenuBar() {
        menubar = new JMenuBar();
        // These client properties are read by the JGoodies Plastic look and feel to style the bar.
        menubar.putClientProperty("jgoodies.headerStyle", HeaderStyle.SINGLE);
        menubar.putClientProperty("Plastic.borderStyle", BorderStyle.SEPARATOR);
        menubar.putClientProperty("Plastic.is3D", Boolean.TRUE);
        JMenu mf = new JMenu(MENUFILE);
        mf.setOpaque(false);
        menubar.add(mf);
        JMenuItem mi = new JMenuItem(ITEMNEW);
        mi.addActionListener(this);
        mi.setAccelerator(KeyStroke.getKeyStroke(SHORTNEW));
        mf.add(mi);
        mi = new JMenuItem(ITEMOPEN);
        mi.addActionListener(this);
        mi.setAccelerator(KeyStroke.getKeyStroke(SHORTOPEN));
        mf.add(mi);
        mi = new JMenuItem(ITEMSAVE);
        mi.addActionListener(this);
        mi.setAccelerator(KeyStroke.getKeyStroke(SHORTSAVE));
        mf.add(mi);

        JMenu me = new JMenu(MENUEDIT);
        me.setOpaque(false);
        menubar.add(me);
        mi = new JMenuItem(ITEMFIND);
        mi.addActionListener(this);
        mi.setAccelerator(KeyStroke.getKeyStroke(SHORTFIND));
        me.add(mi);
        mi = new JMenuItem(ITEMFINDN);
        mi.addActionListener(this);
        mi.setAccelerator(KeyStroke.getKeyStroke(SHORTFINDN));
        me.add(mi);
        mi = new JMenuItem(GOTOLINE);
        mi.addActionListener(this);
        mi.setAccelerator(KeyStroke.getKeyStroke(SHORTGOTOLINE));
        me.add(mi);

        menubar.add(charsetManager.getCharsetMenu());
    }

    /**
     * Each button is created with the matching menu label, and actionPerformed dispatches buttons
     * by their tooltip text to Open, Save, Find and Find Next.
     */
    private void createToolBar() {

        toolbar = new CommandBar();
        toolbar.setFloatable(false);

        openButton = SwingUtils.getToolbarButton(SwingUtils.ICON_OPEN_SMALL, ITEMOPEN);
        openButton.addActionListener(this);
        toolbar.add(openButton);

        saveButton = SwingUtils.getToolbarButton(SwingUtils.ICON_SAVE_SMALL, ITEMSAVE);
        saveButton.addActionListener(this);
        toolbar.add(saveButton);

        toolbar.addSeparator();

        JButton findButton = SwingUtils.getToolbarButton(SwingUtils.ICON_FIND_SMALL, ITEMFIND);
        findButton.addActionListener(this);
        toolbar.add(findButton);

        JButton findNButton = SwingUtils.getToolbarButton(SwingUtils.ICON_FINDAGAIN_SMALL, ITEMFINDN);
        findNButton.addActionListener(this);
        toolbar.add(findNButton);

    }

    /**
     * The top half holds the text area with a row ruler and a status row of caret position, length
     * and a filler; the bottom half holds the variable table with row numbers. The text is made
     * read-only here, and tagging code switches editing on only around highlight changes.
     */
    private JComponent createEditingPanel() {

        JPanel panel = new JPanel(new GridBagLayout());
        JScrollPane scrollText = new JScrollPane(textArea);
        scrollText.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);

        TextRowHeader ruler = new TextRowHeader(textArea);
        scrollText.setRowHeaderView(ruler);

        textArea.setEditable(false);
        Caret caret = textArea.getCaret();
        caret.setVisible(true);

        UIComponent.constrain(panel, scrollText, 0, 1, 3, 1, 1, 1, GridBagConstraints.BOTH,
                GridBagConstraints.CENTER, 0);

        rowcolLabel = new JTextField(ROW + ": " + (0) + " " + COL + ": " + (0));
        rowcolLabel.setBackground(LABEL_BG);
        rowcolLabel.setEditable(false);
        rowcolLabel.setFocusable(false);
        rowcolLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR),
                BorderFactory.createEmptyBorder(0, 4, 0, 4)));
        UIComponent.constrain(panel, rowcolLabel, 0, 2, 1, 1, 1,
                0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                4, 2);

        lenLabel = new JTextField(LEN + ": " + (0));
        lenLabel.setBackground(LABEL_BG);
        lenLabel.setEditable(false);
        lenLabel.setFocusable(false);
        lenLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR),
                BorderFactory.createEmptyBorder(0, 4, 0, 4)));
        UIComponent.constrain(panel, lenLabel, 1, 2, 1, 1, 1,
                0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                4, 2);

        JTextField fillerLabel = new JTextField();
        fillerLabel.setBackground(LABEL_BG);
        fillerLabel.setEditable(false);
        fillerLabel.setFocusable(false);
        fillerLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR),
                BorderFactory.createEmptyBorder(0, 4, 0, 4)));
        UIComponent.constrain(panel, fillerLabel, 2, 2, 1, 1, 6,
                0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                4, 2);

        // The table is created here, so setPreferredColumnWidth and every row lookup depend on the
        // constructor having run; columns are retrieved by their header names.
        table = new SortableTable(dataModel);

        table.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(-1, -1, 0, 0),
                BorderFactory.createLineBorder(DARK_LINE_COLOR)));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setColumnSelectionAllowed(false);

        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setDefaultRenderer(new PlainTableHeaderRenderer(DARK_LINE_COLOR));

        table.addMouseListener(this);
        table.getColumn(EMPTY).setCellRenderer(new BooleanCellRenderer());
        table.getColumn(MININGRULE).setCellRenderer(new MiningRuleRenderer());

        JScrollPane tableScrollPane = new JScrollPane(table);
        tableScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

        JLabel idLabel = new JLabel();
        idLabel.setBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR));
        tableScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, idLabel);

        LineNumberRowHeader rowView = new LineNumberRowHeader(table, COLUMNCHECK);
        tableScrollPane.setRowHeaderView(rowView);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel, tableScrollPane);
        splitPane.setOneTouchExpandable(false);
        splitPane.setContinuousLayout(false);
        // The divider starts 500 pixels down, giving the text most of the 700-pixel dialog.
        splitPane.setDividerLocation(500);
        splitPane.setBorder(BorderFactory.createEmptyBorder());

        return splitPane;
    }

    /**
     * OK and Cancel go through actionPerformed; Help is bound to its page by Resources and gets no
     * listener here.
     */
    private void createButtonsPanel() {
        buttonsPanel = new JPanel(new GridLayout(1, 0, 10, 10));

        okButton = new JButton(SwingUtils.OK_LABEL);
        buttonsPanel.add(okButton);
        okButton.addActionListener(this);

        cancelButton = new JButton(SwingUtils.CANCEL_LABEL);
        buttonsPanel.add(cancelButton);
        cancelButton.addActionListener(this);

        helpButton = new JButton(SwingUtils.HELP_LABEL);
        Resources.shared.bindHelpPage(helpButton, HELP_PAGE);
        buttonsPanel.add(helpButton);
    }

    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
    }

    public void mouseReleased(MouseEvent evt) {
    }

    /**
     * Registered on the table: a left double-click on any cell jumps to the next highlight of that
     * row's entry after the caret. The view row is mapped to the model row first because the table
     * can be sorted.
     */
    public void mouseClicked(MouseEvent evt) {

        if (SwingUtilities.isRightMouseButton(evt)) {
            return;
        }

        if (evt.getClickCount() == 2) {
            Point point = evt.getPoint();
            int hitRowIndex = table.rowAtPoint(point);
            int hitColumnIndex = table.columnAtPoint(point);

            if ((hitColumnIndex != -1) && (hitRowIndex != -1)) {
                int actualRow = table.getActualRowAt(hitRowIndex);
                Entry hitEntry = dataModel.getEntry(actualRow);
                goToNextTag(hitEntry);
            }
        }

    }

    /**
     * The popup opens on a right-button press in the text area, at the press coordinates. Dragging
     * with any other button refreshes the row and column label as the selection grows.
     */
    private void handleMouseEvents() {
        MouseListener mouseListener = new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                if (SwingUtilities.isRightMouseButton(evt)) {
                    showPopUpMenu(evt.getX(), evt.getY());
                }
            }

            public void mouseReleased(MouseEvent evt) {
            }

            public void mouseClicked(MouseEvent evt) {
            }
        };
        textArea.addMouseListener(mouseListener);

        MouseMotionListener mouseMotionListener = new MouseMotionListener() {
            public void mouseDragged(MouseEvent evt) {
                if (SwingUtilities.isRightMouseButton(evt)) {
                    return;
                }
                caretUpdate(null);
            }

            public void mouseMoved(MouseEvent evt) {
            }
        };
        textArea.addMouseMotionListener(mouseMotionListener);
    }

    /**
     * Scans tags in start order for the first one of this entry starting at or after the caret and
     * selects it. If none is found, the user may restart from the top, which repeats the search
     * from offset 0; an entry with no highlights therefore keeps asking until the user declines.
     */
    private void goToNextTag(Entry entry) {
        int pos = textArea.getCaretPosition();
        boolean found = false;

        textArea.requestFocus();
        for (Iterator iter = tags.iterator(); iter.hasNext();) {
            Tag tag = (Tag) iter.next();

            if (tag.getStart() < pos) {
                continue;
            }

            if (tag.getEntry() != entry) {
                continue;
            }

            try {
                // Selecting from start to end leaves the caret at the end, so the next call skips
                // this tag and moves on to a later one.
                textArea.setCaretPosition(tag.getStart());
                textArea.moveCaretPosition(tag.getEnd());
                found = true;
            } catch (Exception e) {
            }

            break;
        }

        if (!found && SwingUtils.askConfirmation(this, RESTARTSEARCH, ENDOFFILE)) {
            textArea.setCaretPosition(0);
            goToNextTag(entry);
        }

    }

    /**
     * Value highlights use TAG_PAINTER.
     */
    private void addTag(int start, int end, int shift, Entry entry)
            throws BadLocationException {
        addTag(start, end, TAG_PAINTER, shift, entry);
    }

    /**
     * Adds the highlight and records it as a Tag. A nonzero shift first moves every existing tag
     * starting at or after start by that amount, keeping stored offsets in step with inserted
     * text.
     */
    private void addTag(int start, int end,
            DefaultHighlighter.DefaultHighlightPainter painter, int shift, Entry entry) throws BadLocationException {

        Object highlight = highlighter.addHighlight(start, end, painter);

        if (shift != 0) {
            for (Iterator iter = tags.iterator(); iter.hasNext();) {
                Tag tag = (Tag) iter.next();

                if (tag.getStart() >= start) {
                    tag.shift(shift);
                }
            }
        }

        tags.add(new Tag(start, end, highlight, entry));
    }

    /**
     * Removes the first tag in start order whose range contains p, both ends included, together
     * with its highlight, and returns its {start, end} or null. With shift true, tags after it in
     * iteration order move back by its length; for example, removing a tag spanning 40 to 45
     * shifts later tags by -5.
     */
    private int[] deleteTag(int p, boolean shift) throws BadLocationException {
        int[] removed = null;
        Iterator iter = tags.iterator();

        while (iter.hasNext()) {
            Tag tag = (Tag) iter.next();
            if (tag.getStart() <= p && tag.getEnd() >= p) {

                highlighter.removeHighlight(tag.getHighlight());
                iter.remove();

                removed = new int[]{tag.getStart(), tag.getEnd()};

                break;
            }
        }
        if (removed != null && shift) {
            while (iter.hasNext()) {
                Tag tag = (Tag) iter.next();
                tag.shift(removed[0] - removed[1]);
            }
        }

        return removed;
    }

    private void clearTags() {
        tags.clear();
        highlighter.removeAllHighlights();
    }

    /**
     * Loads the file on a FileLoader thread while atw shows progress, and reads the outcome from
     * atw after show() returns. Old tags are cleared before loading starts. On failure the text is
     * emptied and the loader's exception rethrown; on success the charset is recorded and all tags
     * are rebuilt from the rules.
     */
    private void openFile(Component parent, final File file, final Charset charset) throws OutOfMemoryError, Throwable {
        final ATWindow atw = new ATWindow(parent, LOADING_TEMPLATE_LABEL + ": " + file.getName(), OutputFileNode.ICON24);
        atw.setKeepLogOnEnd(false);
        FileLoader loader = new FileLoader(file, charset, textArea, atw);
        atw.setInterruptableThread(loader);
        clearTags();
        loader.start();
        atw.show();

        if (atw.getException() != null) {
            textArea.setText("");
            throw atw.getException();
        } else {
            // The selected charset is updated only after the load has succeeded.
            charsetManager.setSelectedCharset(charset);
            findTags(textArea, true);
        }
    }

    /**
     * Writes the rules to the node before setting APPROVE_OPTION and disposing, so the node is
     * updated by the time showEditor returns.
     */
    private void okAction() {
        saveVariables();
        result = APPROVE_OPTION;
        dialog.dispose();
    }

    private void goToLine() {
        Integer enteredLine = SwingUtils.getIntValue(this, GOTOLINE + " :");
        if (enteredLine == null) {
            return;
        }
        int line = enteredLine;

        Element element = textArea.getDocument().getDefaultRootElement();
        line = Math.min(Math.max(line, 1), element.getElementCount());

        Element lineElement = element.getElement(line - 1);
        if (lineElement != null) {
            Caret caret = textArea.getCaret();
            caret.setDot(lineElement.getStartOffset());
        } else {
            SwingUtils.showErrorMessage(this, LINENOTVALID);
        }
    }

    /**
     * A return of 1 from showDialog is taken as confirmation; only then are the query and case
     * flag stored and the search run.
     */
    private void findNewString() {
        if (findDialog == null) {
            findDialog = new FindDialog();
        }
        if (findDialog.showDialog(this) == 1) {
            searched = findDialog.getTextToFind();
            matchCase = findDialog.isMatchCase();
            findString();
        }
    }

    private void findNextString() {
        findString();
    }

    /**
     * Searches forward from the caret, uppercasing both text and query when case is ignored. A hit
     * is selected, which leaves the caret after it so Find Next continues. A miss warns and moves
     * the caret to offset 0, so the following search starts from the top. Nothing happens before a
     * first query has been confirmed.
     */
    private void findString() {

        if (searched == null) {
            return;
        }

        int caretPosition = textArea.getCaretPosition();
        Document doc = textArea.getDocument();
        int position = -1;

        try {
            if (matchCase) {
                String allText = doc.getText(0, doc.getEndPosition().getOffset());
                position = allText.indexOf(searched, caretPosition);
            } else {
                String allText = doc.getText(0, doc.getEndPosition().getOffset()).toUpperCase();
                position = allText.indexOf(searched.toUpperCase(), caretPosition);
            }
        } catch (BadLocationException ble) {
        }

        if (position >= 0) {
            textArea.requestFocusInWindow();
            textArea.select(position, position + searched.length());
        } else {
            SwingUtils.showWarningMessage(this, ENDOFFILE, WARNING);
            textArea.requestFocusInWindow();
            textArea.setCaretPosition(0);
        }
    }

    /**
     * Empties the document and resets every row to the node's stored rule, unchecked; any
     * exception is ignored.
     */
    private void templateNewFile() {
        try {

            textArea.getDocument().remove(0, (textArea.getDocument()).getLength());
            removeAllData();

        } catch (Exception e) {
        }
    }

    /**
     * A new single-selection chooser each time; its charset selection is passed on to openFile or
     * saveFile.
     */
    private VelrotixFileChooser getFileChooser() {
        VelrotixFileChooser fileChooser = new VelrotixFileChooser(true);
        fileChooser.setShareLastDirectory(true);
        fileChooser.setMultiSelectionEnabled(false);
        return fileChooser;

    }

    /**
     * Memory and I/O failures are shown to the user; any other failure is only logged.
     */
    private void openFileAction(Component parent) {

        VelrotixFileChooser fileChooser = getFileChooser();
        int returnVal = fileChooser.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            if (fileChooser.getSelectedFile() == null) {
                return;
            }

            File file = fileChooser.getSelectedFile();
            try {
                openFile(parent, file, fileChooser.getCharset());

            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(parent, ex.toString(),
                        LOAD_FAILED_LABEL, JOptionPane.ERROR_MESSAGE);

            } catch (IOException ex) {
                JOptionPane.showMessageDialog(parent, ex.toString(),
                        LOAD_FAILED_LABEL, JOptionPane.ERROR_MESSAGE);

            } catch (Throwable ex) {
                java.util.logging.Logger.getLogger(getClass().getName()).log(java.util.logging.Level.SEVERE, "Error opening file: " + file, ex);
            }
        }
    }

    /**
     * An existing file is written only after OverwriteConfirmationDialog confirms; the charset is
     * passed on by its display name.
     */
    private void saveFileAction() {
        VelrotixFileChooser fileChooser = getFileChooser();
        int returnVal = fileChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            if (fileChooser.getSelectedFile() == null) {
                return;
            }

            File file = fileChooser.getSelectedFile();
            if (!file.exists() || OverwriteConfirmationDialog.confirms(this, file)) {

                try {
                    saveFile(file, fileChooser.getCharset().displayName());

                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.toString(), SAVE_FAILED_LABEL, JOptionPane.ERROR_MESSAGE);
                } catch (Throwable ex) {
                    java.util.logging.Logger.getLogger(getClass().getName()).log(java.util.logging.Level.SEVERE, "Error saving file: " + file, ex);
                }
            }
        }
    }

    /**
     * Writes the whole text on a FileSaver thread with platform line separators; an exception
     * captured by atw is rethrown after show() returns.
     */
    public void saveFile(File file, String charset) throws Throwable {
        ATWindow atw = new ATWindow(this, SAVING_TEMPLATE_LABEL + ": " + file.getName(), OutputFileNode.ICON24);
        atw.setKeepLogOnEnd(false);
        Thread saver = new FileSaver(file, charset, LineSeparator.PLATFORM_DEPENDENT, textArea, atw);
        saver.start();
        atw.show();
        if (atw.getException() != null) {
            throw atw.getException();
        }
    }

    /**
     * Empties the text only; rows and rules are left as they are.
     */
    public void clear() {
        textArea.setText("");
    }

    /**
     * Thread that fills the editor from the file, reporting progress to atw. openedFile is updated
     * only after a successful load, and endEvent is signalled in every case, success or failure.
     */
    class FileLoader extends Thread {

        private final JTextComponent textPane;
        private final File file;
        private final Charset charset;
        private final ATWindow atw;

        FileLoader(final File file, final Charset charset,
                final JTextComponent editor, final ATWindow atw) {
            this.file = file;
            this.charset = charset;
            this.textPane = editor;
            this.atw = atw;
        }

        public void run() {
            try {
                IOUtils.loadFromFile(textPane, file, atw.getStatusProgressBar(), charset);
                openedFile = file;
            } catch (Throwable ex) {
                atw.setException(ex);
            } finally {
                atw.endEvent();
            }
        }
    }

    /**
     * Thread that writes the editor's document to a file, reporting progress and any failure to
     * atw.
     */
    class FileSaver extends Thread {

        private final JTextComponent textPane;
        private final File file;
        private final String charset;
        private final LineSeparator termination;
        private final ATWindow atw;

        FileSaver(final File file, final String charset, final LineSeparator termination, final JTextComponent editor, final ATWindow atw) {
            this.file = file;
            this.charset = charset;
            this.termination = termination;
            this.textPane = editor;
            this.atw = atw;
        }

        public void run() {
            try {
                file.getParentFile().mkdirs();

                // DefaultEditorKit reads this document property as the line ending when writing,
                // so each newline is written as the chosen separator.
                textPane.getDocument().putProperty(
                        DefaultEditorKit.EndOfLineStringProperty, termination.getSeparator());

                final BufferedWriter writer = new BufferedWriter(
                        new ProgressBarWriter(new OutputStreamWriter(new FileOutputStream(file), charset),
                        atw.getStatusProgressBar()));

                // The writer is closed even when writing fails; the failure then reaches atw
                // through the outer catch.
                try {
                    textPane.write(writer);
                } finally {
                    IOUtils.safeClose(writer);
                }

            } catch (Throwable ex) {
                atw.setException(ex);
            } finally {
                atw.endEvent();
            }
        }

        /**
         * Saves through IOUtils.saveToFile with the same separator and progress bar, and reports
         * to atw the same way; start() runs run, not this method.
         */
        public void run1() {
            try {
                IOUtils.saveToFile(textPane, file, atw.getStatusProgressBar(), charset, termination);
            } catch (Throwable ex) {
                atw.setException(ex);
            } finally {
                atw.endEvent();
            }

        }
    }

    @Override
    public void windowOpened(WindowEvent event) {
    }

    @Override
    public void windowIconified(WindowEvent event) {
    }

    @Override
    public void windowDeiconified(WindowEvent event) {
    }

    @Override
    public void windowDeactivated(WindowEvent event) {
    }

    /**
     * Reached because the dialog's default close operation does nothing; treats the close box as
     * Cancel.
     */
    @Override
    public void windowClosing(WindowEvent event) {
        cancelAction();
    }

    @Override
    public void windowClosed(WindowEvent event) {
    }

    @Override
    public void windowActivated(WindowEvent event) {
    }

    /**
     * Charset chosen in the menu; openFile sets it to the loaded charset after each successful
     * load.
     */
    public Charset getCharset() {
        return charsetManager.getSelectedCharset();
    }

    public File getOpenedFile() {
        return openedFile;
    }

    /**
     * One highlighted range: its offsets, the handle the Highlighter returned for later removal,
     * and its entry. Offsets change only through shift. compareTo orders by start and never
     * reports equality, so the TreeSet keeps separate tags with the same start and iterates them
     * in ascending start order.
     */
    public static class Tag implements Comparable {

        private int start = -1;
        private int end = -1;
        private final Object highlight;
        private final Entry entry;

        public Tag(final int start, final int end,
                final Object highlight, final Entry entry) {
            this.start = start;
            this.end = end;
            this.highlight = highlight;
            this.entry = entry;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public Entry getEntry() {
            return entry;
        }

        public void shift(int shift) {
            start += shift;
            end += shift;
        }

        public Object getHighlight() {
            return highlight;
        }

        public int compareTo(Object o) {
            return getStart() > ((Tag) o).getStart() ? 1 : -1;
        }

        protected String getArgString() {
            return "start=" + start + ",end=" + end + ",highlight=" + highlight;
        }

        public String toString() {
            return getClass().getName() + "[" + getArgString() + "]";
        }

    }

    /**
     * Rows are entries built from the node's data outputs. Sorting in the table view does not
     * reorder this list, which is why callers map view rows through getActualRowAt.
     */
    private class OutputTemplateTableModel extends AbstractTableModel {

        private OutputFileNode outputFileNode;
        private final ArrayList<Entry> entries = new ArrayList<Entry>();

        public OutputTemplateTableModel() {
        }

        /**
         * Rebuilds all rows and fires a full data change. Edges are sorted by label and then by
         * node index, and because Collections.sort is stable, the final order is by index with
         * equal indices kept in label order. A double[] node with a known first dimension of 3
         * gives rows for indices 0, 1 and 2; a null node leaves the table empty.
         */
        public void setOutputFileNode(OutputFileNode outputFileNode) {
            this.outputFileNode = outputFileNode;
            entries.clear();
            if (outputFileNode != null) {
                ArrayList<Edge> edges = outputFileNode.getOutEdges(2);
                Collections.sort(edges, new Comparator<Edge>() {
                public int compare(Edge e1, Edge e2) {
                        Node node1 = e1.getOriginalToNode();
                        Node node2 = e2.getOriginalToNode();
                        String name1 = node1.getLabel();
                        String name2 = node2.getLabel();
                        return name1.compareTo(name2);
                    }
                });
                Collections.sort(edges, new Comparator<Edge>() {
                public int compare(Edge e1, Edge e2) {
                        Node node1 = e1.getOriginalToNode();
                        Node node2 = e2.getOriginalToNode();

                        return Double.compare(node1.getIndex(), node2.getIndex());
                    }
                });
                for (Edge edge : edges) {
                    Node otherNode = edge.getOriginalToNode();
                    if (otherNode instanceof DataNode) {
                        DataNode dataNode = (DataNode) otherNode;
                        // Types are compared by exact class, so Double gives one scalar row and
                        // any other type except a sized double[] gives no row.
                        if (dataNode.getDataType() == Double.class) {
                            entries.add(new ScalarEntry(this, dataNode));
                        } else if (dataNode.getDataType() == double[].class
                                && dataNode.getDimensionSize(0) != null) {
                            // one entry per array element
                            for (int i = 0; i < dataNode.getDimensionSize(0).intValue(); i++) {
                                entries.add(new ElementEntry(this, dataNode, i));
                            }
                        }
                    }
                }
            }
            entries.trimToSize();
            fireTableDataChanged();
        }

        /**
         * Returns null for any column outside 0 to 3; the check column's boolean is autoboxed.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            Object value = null;
            switch (columnIndex) {
                case COLUMNCHECK:
                    value = entries.get(rowIndex).isCheck();
                    break;
                case COLUMNVAR:
                    value = entries.get(rowIndex).getName();
                    break;
                case COLUMNDESCRIPTION:
                    value = entries.get(rowIndex).getDescription();
                    break;
                case COLUMNMINRULE:
                    value = entries.get(rowIndex).getMiningRule();
                    break;
                default:
                    break;
            }
            return value;
        }

        public int getRowCount() {
            return entries.size();
        }

        public int getColumnCount() {
            return COLUMNNUMBER;
        }

        /**
         * These names also serve as the column identifiers used by table.getColumn.
         */
        public String getColumnName(int column) {
            String name = null;
            switch (column) {
                case COLUMNCHECK:
                    name = EMPTY;
                    break;
                case COLUMNVAR:
                    name = VARIABLENAME;
                    break;
                case COLUMNDESCRIPTION:
                    name = DESCRIPTION_LABEL;
                    break;
                case COLUMNMINRULE:
                    name = MININGRULE;
                    break;
                default:
                    break;
            }
            return name;
        }

        public Entry getEntry(int rowIndex) {
            return entries.get(rowIndex);
        }

        /**
         * Linear search returning the first row with that name, or -1.
         */
        public int rowIndex(String name) {
            int result = -1;
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                if (entry.getName().equals(name)) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        /**
         * Entries do not override equals, so this finds the row holding this exact object, or -1.
         */
        public int rowIndex(Entry entry) {
            return entries.indexOf(entry);
        }
    }

    /**
     * Resets the colour to black on every call because the renderer component is reused across
     * cells, then turns illegal rules red; saveVariables drops exactly these rules from the node
     * on OK.
     */
    private class MiningRuleRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setForeground(Color.BLACK);

            if (column == COLUMNMINRULE) {
                if (value != null && value instanceof MiningRule
                        && !((MiningRule) value).isLegal()) {
                    setForeground(Color.RED);
                }
            }
            return this;
        }
    }

    /**
     * Common view of one table row, either a scalar variable or one array element, holding the
     * checked flag and the rule being edited; implementations fire their own cell updates.
     */
    private static interface Entry {

        DataNode getDataNode();

        String getName();

        String getDescription();

        boolean isCheck();

        void setCheck(boolean check);

        MiningRule getMiningRule();

        void setMiningRule(MiningRule miningRule);
    }

    /**
     * Row for a Double variable; name and description come straight from the DataNode.
     */
    private class ScalarEntry implements Entry {

        private final OutputTemplateTableModel tableModel;
        private boolean check;
        private final DataNode dataNode;
        private MiningRule miningRule;

        public ScalarEntry(OutputTemplateTableModel tableModel, DataNode dataNode) {
            this.tableModel = tableModel;
            this.dataNode = dataNode;
        }

        public DataNode getDataNode() {
            return dataNode;
        }

        public String getName() {
            return dataNode.getName();
        }

        public String getDescription() {
            return dataNode.getDescription();
        }

        public boolean isCheck() {
            return check;
        }

        /**
         * Fires only on an actual change, finding its own row by identity each time.
         */
        public void setCheck(boolean check) {
            if (this.check != check) {
                this.check = check;
                tableModel.fireTableCellUpdated(tableModel.rowIndex(this), COLUMNCHECK);
            }
        }

        public MiningRule getMiningRule() {
            return miningRule;
        }

        public void setMiningRule(MiningRule miningRule) {
            if (this.miningRule != miningRule) {
                this.miningRule = miningRule;
                tableModel.fireTableCellUpdated(tableModel.rowIndex(this), COLUMNMINRULE);
            }
        }
    }

    /**
     * Row for one element of a double[] variable; name and description are requested from the
     * DataNode for that index, and the index is carried into element rules and node lookups.
     */
    private class ElementEntry implements Entry {

        private final OutputTemplateTableModel tableModel;
        private boolean check;
        private final DataNode dataNode;
        private final int index;
        private MiningRule miningRule;

        public ElementEntry(OutputTemplateTableModel tableModel, DataNode dataNode, int index) {
            this.tableModel = tableModel;
            this.dataNode = dataNode;
            this.index = index;
        }

        public DataNode getDataNode() {
            return dataNode;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            if (this.check != check) {
                this.check = check;
                tableModel.fireTableCellUpdated(tableModel.rowIndex(this), COLUMNCHECK);
            }
        }

        public MiningRule getMiningRule() {
            return miningRule;
        }

        public void setMiningRule(MiningRule miningRule) {
            if (this.miningRule != miningRule) {
                this.miningRule = miningRule;
                tableModel.fireTableCellUpdated(tableModel.rowIndex(this), COLUMNMINRULE);
            }
        }

        public String getDescription() {
            return dataNode.getDescription(index);
        }

        public String getName() {
            return dataNode.getName(index);
        }

        public int getIndex() {
            return index;
        }
    }
}

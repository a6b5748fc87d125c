/*
 * Provides a modal Swing dialog for placing variable tags into a text template whose variables
 * come from the data nodes feeding an InputFileNode. A read-only viewer shows the template with
 * each recognised tag highlighted and tracked in the sorted tags set. Beside it, a table lists one
 * Entry per scalar or array element, each with a check flag and an occurrence count. A second card
 * holds a free-text editor whose text findTags parses again when editing ends. Callers run
 * loadData, which fills the table and reads the file on a worker thread, then showEditor, which
 * blocks until OK or Cancel and returns the result code; OK writes the checked variable names to
 * the node and saves the viewer text to the node's input file.
 */
package it.velrotix.integration.inputfile.workflow.gui.swing;

import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.SortableTable;

import it.velrotix.integration.inputfile.workflow.InputFileNode;
import it.velrotix.integration.inputfile.workflow.library.InputFileNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.plaf.PlainTableHeaderRenderer;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.BooleanCellRenderer;
import it.velrotix.util.swing.CharsetManager;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.FindDialog;
import it.velrotix.util.swing.FormatJTextField;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.util.swing.LineSeparatorManager;
import it.velrotix.util.swing.OverwriteConfirmationDialog;
import it.velrotix.util.swing.ProgressBarInputStream;
import it.velrotix.util.swing.ProgressBarWriter;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.TextComponentStatusBar;
import it.velrotix.util.swing.TextRowHeader;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.Highlighter.HighlightPainter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * The panel is its own listener: caret moves in both text areas, clicks on the table, window
 * closing, table selection changes and undoable edits all come back into methods of this class.
 */
public class InputTemplateEditor extends JPanel implements CaretListener, MouseListener, WindowListener, ListSelectionListener, UndoableEditListener
{

  // result options
  public static final int APPROVE_OPTION = 0;
  /**
   * showEditor presets result to this value, so it is returned unless okAction or cancelAction
   * replaces it before the dialog is disposed.
   */
  public static final int ERROR_OPTION = 1;
  public static final int CANCEL_OPTION = 2;
  private static final String OPTIONS_LABEL = Resources.shared.getString("workflow.tempeditor.menu.options.label");
  private static final String WARNING = Resources.shared.getString("workflow.tempeditor.error.warning");
  private static final String ENDOFFILE = Resources.shared.getString("workflow.tempeditor.error.eof");
  private static final String LINENOTVALID = Resources.shared.getString("workflow.tempeditor.error.linenotvalid");
  private static final String RESTARTSEARCH = Resources.shared.getString("workflow.tempeditor.error.restart");
  // file menu
  private static final String MENUFILE = Resources.shared.getString("workflow.tempeditor.menu.file.label");
  private static final String ITEMSAVE = Resources.shared.getString("workflow.tempeditor.menu.save.label");
  private static final String ITEMNEW = Resources.shared.getString("workflow.tempeditor.menu.new.label");
  private static final String ITEMOPEN = Resources.shared.getString("workflow.tempeditor.menu.open.label");
  // edit menu
  private static final String MENUEDIT = Resources.shared.getString("workflow.tempeditor.menu.edit.label");
  private static final String EDIT_TEXT_LABEL = Resources.shared.getString("workflow.tempeditor.menu.directedit.label");
  private static final String ITEMFIND = Resources.shared.getString("workflow.tempeditor.menu.find.label");
  private static final String FIND_AGAIN = Resources.shared.getString("workflow.tempeditor.menu.findn.label");
  private static final String GOTOLINE = Resources.shared.getString("workflow.tempeditor.menu.goto.label");
  private static final String SHORTSAVE = Resources.shared.getString("workflow.tempeditor.menu.save.short");
  private static final String SHORTNEW = Resources.shared.getString("workflow.tempeditor.menu.new.short");
  private static final String SHORTOPEN = Resources.shared.getString("workflow.tempeditor.menu.open.short");
  private static final String SHORTEDIT = Resources.shared.getString("workflow.tempeditor.menu.directedit.short");
  private static final String FIND_ACCELERATOR = Resources.shared.getString("workflow.tempeditor.menu.find.short");
  private static final String FIND_AGAIN_ACCELERATOR = Resources.shared.getString("workflow.tempeditor.menu.findn.short");
  private static final String GOTOLINE_ACCELERATOR = Resources.shared.getString("workflow.tempeditor.menu.goto.short");
  // colors
  private static final Color TAG_BACKGROUND = Resources.shared.getColor("color.workflow.tempeditor.tag.background", new Color(0xFF000050, true));
  private static final Color SELECTED_TAG_BACKGROUND = Resources.shared.getColor("color.workflow.tempeditor.selected.tag.background", new Color(0x00FF0050, true));
  /**
   * Shared painters: addTag records which one a new tag starts with, and valueChanged swaps each
   * tag's highlight between the two.
   */
  private static final DefaultHighlighter.DefaultHighlightPainter TAG_PAINTER = new DefaultHighlighter.DefaultHighlightPainter(TAG_BACKGROUND);
  private static final DefaultHighlighter.DefaultHighlightPainter SELECTED_TAG_PAINTER = new DefaultHighlighter.DefaultHighlightPainter(SELECTED_TAG_BACKGROUND);
  private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;
  // column const
  private static final int COLUMNCHECK = 0;
  private static final int COLUMNVAR = 1;
  private static final int COLUMN_DESCRIPTION = 2;
  private static final int COLUMNOCR = 3;
  /**
   * Also used as the column count, so it must stay one past the last real column index.
   */
  private static final int COLUMNNUMBER = 4;
  // title string
  private static final String TITLE = Resources.shared.getString("workflow.tempeditor.input.title");
  private static final String DESCRIPTION_LABEL = Resources.shared.getString("workflow.editors.label.description");
  private static final String VARIABLENAME = Resources.shared.getString("workflow.editors.label.name");
  private static final String OCCURENCES = Resources.shared.getString("workflow.tempeditor.label.occurences");
  private static final String INSERTVAR = Resources.shared.getString("workflow.tempeditor.input.menu.insertvar");
  private static final String REMOVEVAR = Resources.shared.getString("workflow.tempeditor.input.menu.removevar");
  private static final String NEXTVAR = Resources.shared.getString("workflow.tempeditor.input.menu.nextvar");
  private static final String INVALIDSELECTION = Resources.shared.getString("workflow.tempeditor.error.invalidselection");
  private static final String FILETEMPLATEERROR = Resources.shared.getString("workflow.tempeditor.error.fileerror");
  // help
  private static final String HELP_PAGE = InputFileNodeManager.getString("inputfile.help");
  private static final String HELP_FORMAT = Resources.shared.getString("help.workflow.node.editor.inputtemplate.format");
  // dialogs
  private static final String LOADING_TEMPLATE_LABEL = ProcIntUtils.getString("inputfilenode.template.editor.loading");
  private static final String LOAD_FAILED_LABEL = ProcIntUtils.getString("inputfilenode.template.editor.load.failed");
  private static final String SAVING_TEMPLATE_LABEL = ProcIntUtils.getString("inputfilenode.template.editor.saving");
  private static final String SAVE_FAILED_LABEL = ProcIntUtils.getString("inputfilenode.template.editor.save.failed");
  private static final String TEMPLATE_SAVE_FAILED_LABEL = ProcIntUtils.getString("inputfilenode.template.editor.template.failed");
  private static final String NEW_TEMPLATE_CONFIRMATION = ProcIntUtils.getString("inputfilenode.template.editor.new.confirmation");
  // card names
  private static final String EDITOR_PANEL = "editor";
  private static final String VIEWER_PANEL = "viewer";
  // tag strings
  private static final String EMPTY = " ";
  /**
   * Tag grammar read by findTags and written by addSingleTag: a start marker, then name, format
   * and optionally separator attributes, then an end marker, e.g. <VAR name="x" format="FMT"
   * separator=";"/> built from TAG_START, TAG_NAME, TAG_FORMAT, TAG_SEPARATOR_TYPE and TAG_END30.
   */
  private static final String TAG_START = "<VAR ";
  private static final String TAG_CSTART = "<CVAR ";
  private static final String TAG_NAME = "name=\"";
  private static final String TAG_FORMAT = "\" format=\"";
  /**
   * Both end markers are accepted when parsing, and the one nearer the start marker closes the
   * tag; new tags are written with TAG_END30 only.
   */
  private static final String TAG_END30 = "\"/>";
  private static final String TAG_END25 = "\" />";
  private static final String TAG_SEPARATOR_TYPE = "\" separator=\"";
  // popup menu
  private JPopupMenu myPopUp;
  /**
   * Set by loadData and cleared by clear; okAction reads it through saveVariables and
   * saveTemplate, so it must be set before OK is pressed on the viewer card.
   */
  private InputFileNode node;
  /**
   * Guard that is true while this class moves the caret or edits the viewer itself, so updateCaret
   * ignores the caret events those changes fire instead of snapping the selection again.
   */
  private boolean changingSelection = false;
  /**
   * Result of the latest currentlySelectedTags call: variables keyed by the document offset of
   * each tag's name attribute, or null when the selection holds no known variable.
   */
  private Map<Integer, Entry> selectedTags;
  /**
   * Read-only view of the template; its text is what saveFile writes, and all Tag offsets refer to
   * its document.
   */
  private final JTextArea viewer = new JTextArea();
  /**
   * Free-text card shown between editText and endEditText or cancelEditText; it has no highlighter
   * and no tags.
   */
  private final JTextArea editor = new JTextArea();
  /**
   * Table model whose rows are the variables offered for tagging; Tag objects point at its Entry
   * instances.
   */
  private final InputTemplateTableModel dataModel = new InputTemplateTableModel();
  /**
   * The table can be sorted, so view rows can differ from model rows; every lookup converts
   * through getActualRowAt before dataModel.getEntry.
   */
  private SortableTable table;
  /**
   * Installed only on the viewer; each Tag keeps the handle this highlighter returned for it.
   */
  private final Highlighter highlighter = new DefaultHighlighter();
  /**
   * Ordered by start offset through Tag.compareTo; offsets must be shifted after every insert or
   * removal in the viewer to stay in step with the text.
   */
  private final Set<Tag> tags = new TreeSet<Tag>();
  private final CardLayout cardLayout = new CardLayout();
  private final JPanel cardLayoutPanel = new JPanel(cardLayout);
  private JComponent editorPanel;
  private JComponent viewerPanel;
  private final CommandBar toolbar = new CommandBar();
  /**
   * Last search text chosen in the find dialog; findString does nothing while it is null.
   */
  private String searched;
  /**
   * Case flag from the same dialog; findNextString reuses it together with searched.
   */
  private boolean matchCase;
  private final JMenuBar menuBar;
  private JDialog dialog;
  /**
   * Result code returned by showEditor and getResult.
   */
  private int result;
  /**
   * True while the editor card is shown; it decides which area find and copy act on, what OK and
   * Cancel do, and which actions updateActions enables.
   */
  private boolean editingText = false;
  /**
   * Created on first use by findNewString and reused, so the dialog keeps its last input between
   * searches.
   */
  private FindDialog findDialog;
  /**
   * History of edits reported through undoableEditHappened; it is cleared whenever text moves
   * between the two cards or a file is loaded.
   */
  private final UndoManager undoManager = new UndoManager();
  /**
   * Holds the charset chosen in the Options menu or set by code; getCharset and saveFile read it.
   */
  private final CharsetManager charsetManager = new CharsetManager();
  /**
   * Holds the line separator detected on load or chosen in the Options menu; getTermination and
   * saveFile read it.
   */
  private final LineSeparatorManager lineSeparatorManager = new LineSeparatorManager();
  // actions
  private final EditorAction cutAction = new EditorAction(SwingUtils.SCRIPTPAD_CUT_LABEL, SwingUtils.ICON_CUT_SMALL, KeyStroke.getKeyStroke(SwingUtils.SCRIPTPAD_CUT_SHORT_LABEL));
  private final EditorAction copyAction = new EditorAction(SwingUtils.SCRIPTPAD_COPY_LABEL, SwingUtils.ICON_COPY_SMALL, KeyStroke.getKeyStroke(SwingUtils.SCRIPTPAD_COPY_SHORT_LABEL));
  private final EditorAction pasteAction = new EditorAction(SwingUtils.SCRIPTPAD_PASTE_LABEL, SwingUtils.ICON_PASTE_SMALL, KeyStroke.getKeyStroke(SwingUtils.SCRIPTPAD_PASTE_SHORT_LABEL));
  private final EditorAction undoAction = new EditorAction(SwingUtils.SCRIPTPAD_UNDO_LABEL, SwingUtils.ICON_UNDO_SMALL, KeyStroke.getKeyStroke(SwingUtils.SCRIPTPAD_UNDO_SHORT_LABEL));
  private final EditorAction redoAction = new EditorAction(SwingUtils.SCRIPTPAD_REDO_LABEL, SwingUtils.ICON_REDO_SMALL, KeyStroke.getKeyStroke(SwingUtils.SCRIPTPAD_REDO_SHORT_LABEL));
  private final EditorAction insertAction = new EditorAction(INSERTVAR, null);
  private final EditorAction removeAction = new EditorAction(REMOVEVAR, null);
  private final EditorAction newAction = new EditorAction(ITEMNEW, SwingUtils.ICON_NEW_SMALL, KeyStroke.getKeyStroke(SHORTNEW));
  private final EditorAction openAction = new EditorAction(ITEMOPEN, SwingUtils.ICON_OPEN_SMALL, KeyStroke.getKeyStroke(SHORTOPEN));
  private final EditorAction saveAsAction = new EditorAction(ITEMSAVE, SwingUtils.ICON_SAVEAS_SMALL, KeyStroke.getKeyStroke(SHORTSAVE));
  private final EditorAction editTextAction = new EditorAction(EDIT_TEXT_LABEL, SwingUtils.ICON_EDIT_SMALL, KeyStroke.getKeyStroke(SHORTEDIT));
  private final EditorAction findAction = new EditorAction(ITEMFIND, SwingUtils.ICON_FIND_SMALL, KeyStroke.getKeyStroke(FIND_ACCELERATOR));
  private final EditorAction findAgainAction = new EditorAction(FIND_AGAIN, SwingUtils.ICON_FINDAGAIN_SMALL, KeyStroke.getKeyStroke(FIND_AGAIN_ACCELERATOR));
  private final EditorAction goToNextVariableAction = new EditorAction(NEXTVAR, null);
  private final EditorAction goToLineAction = new EditorAction(GOTOLINE, null, KeyStroke.getKeyStroke(GOTOLINE_ACCELERATOR));
  private final EditorAction okAction = new EditorAction(SwingUtils.OK_LABEL, null);
  private final EditorAction cancelAction = new EditorAction(SwingUtils.CANCEL_LABEL, null);
  /**
   * Last file read by FileLoader, assigned on the loader thread; null before any load.
   */
  private File openedFile;
  /**
   * Assigned in createButtonsPanel and made the dialog's default button in createDialog, so Enter
   * triggers okAction.
   */
  private JButton okButton;

  /**
   * Builds both cards, the menu bar (attached later to each dialog), the toolbar and the buttons,
   * then shows the viewer card; createViewerPanel runs first because it assigns table, which later
   * steps use.
   */
  public InputTemplateEditor()
  {
    super(new BorderLayout());
    createViewerPanel();
    createEditorPanel();
    menuBar = createMenuBar();
    add(createToolBar(), BorderLayout.NORTH);
    cardLayoutPanel.add(VIEWER_PANEL, viewerPanel);
    cardLayoutPanel.add(EDITOR_PANEL, editorPanel);
    add(cardLayoutPanel, BorderLayout.CENTER);
    add(createButtonsPanel(), BorderLayout.SOUTH);
    createPopUpMenu();
    handleMouseEvents();
    cardLayout.show(cardLayoutPanel, VIEWER_PANEL);
  }

  private void createViewerPanel()
  {
    // The viewer gets the shared highlighter and a caret listener, and its caret is made visible
    // although it is not editable, so the user sees the position that goToNextTag and findString
    // start from.
    viewer.setEditable(false);
    viewer.setHighlighter(highlighter);
    viewer.setFont(new Font(Font.DIALOG_INPUT, viewer.getFont().getStyle(), viewer.getFont().getSize()));
    viewer.addCaretListener(this);
    viewer.getCaret().setVisible(true);
    JScrollPane scrollPane = new JScrollPane(viewer);
    scrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
    scrollPane.setRowHeaderView(new TextRowHeader(viewer));
    TextComponentStatusBar statusBar = new TextComponentStatusBar(viewer, charsetManager, lineSeparatorManager);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(scrollPane, BorderLayout.CENTER);
    panel.add(statusBar, BorderLayout.SOUTH);
    // The variable table sits below the viewer and status bar in a vertical split.
    table = new SortableTable(dataModel);
    table.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(-1, -1, 0, 0), BorderFactory.createLineBorder(DARK_LINE_COLOR)));
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    table.setColumnSelectionAllowed(false);
    table.getTableHeader().setReorderingAllowed(false);
    table.getTableHeader().setDefaultRenderer(new PlainTableHeaderRenderer(DARK_LINE_COLOR));
    table.addMouseListener(this);
    table.getSelectionModel().addListSelectionListener(this);
    // Column " " is the check column, shown with a boolean renderer.
    table.getColumn(" ").setCellRenderer(new BooleanCellRenderer());
    JScrollPane scrollVar = new JScrollPane(table);
    scrollVar.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    JLabel idLabel = new JLabel();
    idLabel.setBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR));
    scrollVar.setCorner(JScrollPane.UPPER_LEFT_CORNER, idLabel);
    LineNumberRowHeader rowView = new LineNumberRowHeader(table, 0);
    scrollVar.setRowHeaderView(rowView);
    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel, scrollVar);
    splitPane.setOneTouchExpandable(false);
    splitPane.setContinuousLayout(false);
    // The divider starts 500 pixels from the top, giving most of the default 700-pixel dialog
    // height to the text.
    splitPane.setDividerLocation(500);
    splitPane.setBorder(BorderFactory.createEmptyBorder());
    this.viewerPanel = splitPane;
  }

  private void createEditorPanel()
  {
    // Unlike the viewer, the editor is editable and reports its document edits to undoManager for
    // undo and redo.
    editor.setEditable(true);
    editor.setFont(new Font(Font.DIALOG_INPUT, editor.getFont().getStyle(), editor.getFont().getSize()));
    editor.addCaretListener(this);
    editor.getDocument().addUndoableEditListener(this);
    JScrollPane scrollPane = new JScrollPane(editor);
    scrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
    scrollPane.setRowHeaderView(new TextRowHeader(editor));
    this.editorPanel = scrollPane;
  }

  private JDialog createDialog(Component parent)
  {
    // Uses parent itself when it is a window, otherwise its enclosing window, as the dialog owner.
    Window window = (parent instanceof Window) ? (Window) parent : (Window) SwingUtilities.getAncestorOfClass(Window.class, parent);
    dialog = new JDialog(window, TITLE);
    dialog.setModal(true);
    // The close button does nothing by itself; windowClosing routes it to cancelAction, so on the
    // editor card it only cancels text editing.
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.setJMenuBar(menuBar);
    dialog.addWindowListener(this);
    Container contentPane = dialog.getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(this, BorderLayout.CENTER);
    dialog.setSize(650, 700);
    dialog.setLocationRelativeTo(parent);
    // Requires okButton to exist, which the constructor guarantees through createButtonsPanel.
    dialog.getRootPane().setDefaultButton(okButton);
    return dialog;
  }

  public int showEditor(Component parent)
  {
    // Presets the error result, then builds a new dialog on each call.
    result = ERROR_OPTION;
    dialog = createDialog(parent);
    updateActions();
    // setVisible blocks because the dialog is modal, returning once okAction or cancelAction
    // disposes it.
    dialog.setVisible(true);
    dialog.dispose();
    return result;
  }

  /**
   * Drops the node reference and removes every toolbar button.
   */
  public void clear()
  {
    node = null;
    toolbar.removeAll();
  }

  /**
   * Returns the display name of the selected charset; saveFile and node.setCharset take this
   * string form rather than a Charset.
   */
  public String getCharset()
  {
    return charsetManager.getSelectedCharset().displayName();
  }

  public void setCharset(Charset charset)
  {
    charsetManager.setSelectedCharset(charset);
  }

  public void setSeparator(LineSeparator separator)
  {
    lineSeparatorManager.setLineSeparator(separator);
  }

  /**
   * Returns the separator last detected on load or chosen by the user.
   */
  public LineSeparator getTermination()
  {
    return lineSeparatorManager.getLineSeparator();
  }

  /**
   * Built once in the constructor; the client properties are JGoodies Plastic look hints for the
   * header and border style.
   */
  private JMenuBar createMenuBar()
  {
    JMenu fileMenu = new JMenu(MENUFILE);
    fileMenu.setOpaque(false);
    fileMenu.add(newAction);
    fileMenu.add(openAction);
    fileMenu.add(saveAsAction);
    JMenu editMenu = new JMenu(MENUEDIT);
    editMenu.setOpaque(false);
    editMenu.add(editTextAction);
    editMenu.addSeparator();
    editMenu.add(undoAction);
    editMenu.add(redoAction);
    editMenu.addSeparator();
    editMenu.add(cutAction);
    editMenu.add(copyAction);
    editMenu.add(pasteAction);
    editMenu.addSeparator();
    editMenu.add(findAction);
    editMenu.add(findAgainAction);
    editMenu.add(goToLineAction);
    JMenu optionsMenu = new JMenu(OPTIONS_LABEL);
    optionsMenu.setOpaque(false);
    // The separator and charset menus come from the managers, so a choice there changes the same
    // state getTermination and getCharset read.
    optionsMenu.add(lineSeparatorManager.getLineSeparatorMenu());
    optionsMenu.add(charsetManager.getCharsetMenu());
    JMenuBar menubar = new JMenuBar();
    menubar.putClientProperty(Options.HEADER_STYLE_KEY, HeaderStyle.SINGLE);
    menubar.putClientProperty(PlasticLookAndFeel.BORDER_STYLE_KEY, BorderStyle.SEPARATOR);
    menubar.putClientProperty(PlasticLookAndFeel.IS_3D_KEY, Boolean.TRUE);
    menubar.add(fileMenu);
    menubar.add(editMenu);
    menubar.add(optionsMenu);
    return menubar;
  }

  /**
   * The toolbar shares action instances with the menus, so enabling or renaming an action updates
   * both places.
   */
  private JComponent createToolBar()
  {
    toolbar.setFloatable(false);
    toolbar.add(newAction);
    toolbar.add(openAction);
    toolbar.add(saveAsAction);
    toolbar.addSeparator();
    toolbar.add(undoAction);
    toolbar.add(redoAction);
    toolbar.addSeparator();
    toolbar.add(editTextAction);
    toolbar.addSeparator();
    toolbar.add(cutAction);
    toolbar.add(copyAction);
    toolbar.add(pasteAction);
    toolbar.addSeparator();
    toolbar.add(findAction);
    toolbar.add(findAgainAction);
    return toolbar;
  }

  private JPanel createButtonsPanel()
  {
    JPanel buttonsPanel = new JPanel(new GridLayout(1, 3, 10, 10));
    // okButton must be stored here because createDialog makes it the default button.
    okButton = new JButton(okAction);
    buttonsPanel.add(okButton);
    buttonsPanel.add(new JButton(cancelAction));
    JButton buttonHelp = new JButton(SwingUtils.HELP_LABEL);
    // The help button has no action of its own; pressing it opens the bound help page.
    Resources.shared.bindHelpPage(buttonHelp, HELP_PAGE);
    buttonsPanel.add(buttonHelp);
    return buttonsPanel;
  }

  @Override
  public void mouseEntered(MouseEvent evt)
  {
  }

  @Override
  public void mouseExited(MouseEvent evt)
  {
  }

  @Override
  public void mousePressed(MouseEvent evt)
  {
  }

  @Override
  public void mouseReleased(MouseEvent evt)
  {
  }

  @Override
  public void mouseClicked(MouseEvent evt)
  {
    // double click on a row jumps to the next occurrence of its variable
    if (!SwingUtilities.isRightMouseButton(evt) && (evt.getClickCount() == 2))
    {
      Point p = evt.getPoint();
      int hitColumnIndex = table.columnAtPoint(p);
      int hitRowIndex = table.rowAtPoint(p);
      // columnAtPoint and rowAtPoint return -1 outside the cells, so double clicks on empty table
      // area are ignored.
      if ((hitColumnIndex != -1) && (hitRowIndex != -1))
      {
        // The hit row is a view index; it is converted to the model row because the table can be
        // sorted.
        int actualRow = table.getActualRowAt(hitRowIndex);
        Entry entry = dataModel.getEntry(actualRow);
        try
        {
          goToNextTag(entry);
        }
        catch (BadLocationException ex)
        {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error in go to next tag", ex);
        }
      }
    }
  }

  /**
   * A right press on the viewer opens the popup; dragging with any other button runs updateCaret
   * on each move so a growing selection keeps snapping to whole tags.
   */
  private void handleMouseEvents()
  {
    MouseListener popUpListener = new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent e)
      {
        if (SwingUtilities.isRightMouseButton(e))
        {
          showPopUpMenu(e.getX(), e.getY());
        }
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
      }

      @Override
      public void mouseClicked(MouseEvent e)
      {
      }
    };
    viewer.addMouseListener(popUpListener);
    MouseMotionListener listener = new MouseMotionListener()
    {
      @Override
      public void mouseDragged(MouseEvent evt)
      {
        if (!SwingUtilities.isRightMouseButton(evt))
        {
          updateCaret();
        }
      }

      @Override
      public void mouseMoved(MouseEvent event)
      {
      }
    };
    viewer.addMouseMotionListener(listener);
  }

  /**
   * Scans tags in start order for the first tag of entry that starts at or after the caret and
   * selects it. If none remains, asks whether to restart and, on yes, searches again from offset
   * 0. Example: caret 40 with the entry's tags at 10 and 60 selects the tag at 60; with the caret
   * at 70 the user is asked, and on yes the tag at 10 is selected.
   */
  private void goToNextTag(Entry entry) throws BadLocationException
  {
    int pos = viewer.getCaretPosition();
    boolean found = false;
    for (Tag tag : tags)
    {
      if (tag.getStart() >= pos)
      {
        if (tag.getEntry() == entry)
        {
          // Selecting from start to end leaves the caret at the tag end, so the next call moves on
          // to the following occurrence.
          viewer.setCaretPosition(tag.getStart());
          viewer.moveCaretPosition(tag.getEnd());
          found = true;
          break;
        }
      }
    }
    if (!found)
    {
      // When entry has no tags at all, each yes starts the same empty search and asks again.
      if (SwingUtils.askConfirmation(this, RESTARTSEARCH, ENDOFFILE))
      {
        viewer.setCaretPosition(0);
        goToNextTag(entry);
      }
    }
  }

  /**
   * Same as the other overload with the painter and shift arguments in a different order.
   */
  private void addTag(int start, int end, int shift, Entry entry, HighlightPainter painter) throws BadLocationException
  {
    addTag(start, end, painter, shift, entry);
  }

  /**
   * Highlights [start, end) and records it as a Tag. A nonzero shift first moves every existing
   * tag that starts at or after start, keeping their offsets valid after text was replaced there.
   * Example: replacing a 5-character selection at 100 with a 30-character tag passes shift 25, so
   * a tag at 120 moves to 145.
   */
  private void addTag(int start, int end, HighlightPainter painter, int shift, Entry entry) throws BadLocationException
  {
    Object highlight = highlighter.addHighlight(start, end, painter);
    if (shift != 0)
    {
      for (Iterator<Tag> iter = tags.iterator(); iter.hasNext();)
      {
        Tag tag = iter.next();
        // Only a tail of the start-ordered set moves, all by the same amount, so the TreeSet order
        // stays valid without re-sorting.
        if (tag.getStart() >= start)
        {
          tag.shift(shift);
        }
      }
    }
    // The new tag is added after the shift, so its own offsets are not moved.
    tags.add(new Tag(start, end, highlight, entry));
  }

  /**
   * Removes the first tag, in start order, whose range contains position, with both ends
   * inclusive, together with its highlight, and returns its old {start, end}; returns null if none
   * does. The viewer text itself is not changed here.
   */
  private int[] deleteTag(int position, boolean shift) throws BadLocationException
  {
    Iterator<Tag> iter = tags.iterator();
    int result[] = null;
    while (iter.hasNext())
    {
      // remove highlight from start to end position
      Tag tag = iter.next();
      if ((tag.getStart() <= position) && (tag.getEnd() >= position))
      {
        highlighter.removeHighlight(tag.getHighlight());
        iter.remove();
        result = new int[]
        {
          tag.getStart(), tag.getEnd()
        };
        break;
      }
    }
    // With shift, every later tag moves left by the removed length; e.g. removing [10, 40) moves a
    // tag at 50 to 20.
    if ((result != null) && shift)
    {
      // shift tags after position
      while (iter.hasNext())
      {
        Tag tag = iter.next();
        tag.shift(result[0] - result[1]);
      }
    }
    return result;
  }

  /**
   * Returns the first tag with start <= position < end, so a position exactly at a tag's end
   * counts as outside it; null when no tag covers position.
   */
  private Tag getTag(int position)
  {
    Tag result = null;
    for (Iterator<Tag> iter = tags.iterator(); iter.hasNext();)
    {
      Tag tag = iter.next();
      if ((tag.getStart() <= position) && (tag.getEnd() > position))
      {
        result = tag;
        break;
      }
    }
    return result;
  }

  /**
   * Drops both the Tag records and every highlight, keeping the two in step.
   */
  private void clearTags()
  {
    tags.clear();
    highlighter.removeAllHighlights();
  }

  /**
   * Reads file on a FileLoader thread while the ATWindow shows progress, then reads the exception
   * the loader stored once show returns. On success the charset is recorded and actions refreshed;
   * on failure the loader's exception is rethrown to the caller.
   */
  private void openFile(Component parent, File file, Charset charset) throws OutOfMemoryError, Throwable
  {
    ATWindow atw = new ATWindow(parent, LOADING_TEMPLATE_LABEL + ": " + file.getName(), InputFileNode.ICON24);
    FileLoader loader = new FileLoader(file, charset, atw);
    atw.setKeepLogOnEnd(false);
    atw.setInterruptableThread(loader);
    // Tags are cleared before loading because the viewer text is about to be replaced.
    clearTags();
    loader.start();
    atw.show();
    if (atw.getException() == null)
    {
      setCharset(charset);
      updateActions();
    }
    else
    {
      throw atw.getException();
    }
  }

  private void goToLine()
  {
    Integer lineNumb = SwingUtils.getIntValue(this, GOTOLINE + " :");
    if (lineNumb != null)
    {
      int line = lineNumb;
      Element element = viewer.getDocument().getDefaultRootElement();
      line = Math.min(Math.max(line, 1), element.getElementCount());
      Element line_element = element.getElement(line - 1);
      if (line_element == null)
      {
        SwingUtils.showErrorMessage(this, LINENOTVALID);
      }
      else
      {
        Caret c = viewer.getCaret();
        c.setDot(line_element.getStartOffset());
      }
    }
  }

  /**
   * Only when showDialog returns 1 are the search text and case flag stored and a search run;
   * otherwise the previous search is kept.
   */
  private void findNewString()
  {
    if (findDialog == null)
    {
      findDialog = new FindDialog();
    }
    if (findDialog.showDialog(this) == 1)
    {
      searched = findDialog.getTextToFind();
      matchCase = findDialog.isMatchCase();
      findString();
    }
  }

  /**
   * Repeats the last search from the current caret.
   */
  private void findNextString()
  {
    findString();
  }

  /**
   * Find and copy follow this, so they act on whichever card is shown.
   */
  private JTextArea getCurrentTextArea()
  {
    return editingText ? editor : viewer;
  }

  /**
   * Searches the shown text area forward from the caret. A match is selected, which leaves the
   * caret after it so the next call finds the following match; with no match it warns and moves
   * the caret to 0, so the next call starts over from the top.
   */
  private void findString()
  {
    if (searched != null)
    {
      int position = -1;
      JTextArea textArea = getCurrentTextArea();
      int caretPosition = textArea.getCaretPosition();
      Document doc = textArea.getDocument();
      try
      {
        if (matchCase)
        {
          String allText = doc.getText(0, doc.getEndPosition().getOffset());
          position = allText.indexOf(searched, caretPosition);
        }
        else
        {
          // Without matchCase both the text and the search string are upper-cased before
          // searching.
          String allText = doc.getText(0, doc.getEndPosition().getOffset()).toUpperCase();
          position = allText.indexOf(searched.toUpperCase(), caretPosition);
        }
      }
      catch (BadLocationException ex)
      {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error in find string", ex);
      }
      if (position >= 0)
      {
        textArea.requestFocusInWindow();
        textArea.select(position, position + searched.length());
      }
      else
      {
        SwingUtils.showWarningMessage(this, ENDOFFILE, WARNING);
        textArea.requestFocusInWindow();
        textArea.setCaretPosition(0);
      }
    }
  }

  /**
   * An empty viewer makes the action do nothing; otherwise only the Yes answer, which equals
   * OK_OPTION, clears the template.
   */
  private void newTemplateAction()
  {
    if (viewer.getDocument().getLength() > 0)
    {
      if (JOptionPane.showConfirmDialog(this, NEW_TEMPLATE_CONFIRMATION) == JOptionPane.OK_OPTION)
      {
        newTemplate();
      }
    }
  }

  /**
   * Empties the viewer text, the tags and highlights, and zeroes check and count of every
   * variable; the node and the table rows stay.
   */
  private void newTemplate()
  {
    viewer.setText("");
    clearTags();
    removeAllData();
  }

  /**
   * Mirrors openFile: a FileSaver thread writes while the ATWindow shows progress, and an
   * exception stored by the saver is rethrown after show returns.
   */
  private void saveFile(File file, String charset, LineSeparator termination) throws Throwable
  {
    ATWindow atw = new ATWindow(this, SAVING_TEMPLATE_LABEL + ": " + file.getName(), InputFileNode.ICON24);
    atw.setKeepLogOnEnd(false);
    Thread saver = new FileSaver(file, charset, termination, atw);
    saver.start();
    atw.show();
    if (atw.getException() != null)
    {
      throw atw.getException();
    }
  }

  /**
   * Focus goes to the editor even though the dialog opens on the viewer card.
   */
  @Override
  public void windowOpened(WindowEvent evt)
  {
    editor.requestFocusInWindow();
  }

  @Override
  public void windowIconified(WindowEvent evt)
  {
  }

  @Override
  public void windowDeiconified(WindowEvent evt)
  {
  }

  @Override
  public void windowDeactivated(WindowEvent evt)
  {
  }

  /**
   * Routes the window's close button to the same path as the Cancel button.
   */
  @Override
  public void windowClosing(WindowEvent evt)
  {
    cancelAction();
  }

  @Override
  public void windowClosed(WindowEvent evt)
  {
  }

  @Override
  public void windowActivated(WindowEvent evt)
  {
  }

  /**
   * Worker thread that reads the file into the viewer, records the line separator found and
   * rebuilds tags and counts. Any failure is stored in atw for openFile to rethrow, and endEvent
   * is called in every case.
   */
  private class FileLoader extends Thread
  {

    private final File file;
    private final Charset charset;
    private final ATWindow atw;

    FileLoader(File file, Charset charset, ATWindow atw)
    {
      super();
      this.file = file;
      this.charset = charset;
      this.atw = atw;
    }

    @Override
    public void run()
    {
      try
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ProgressBarInputStream(file, atw.getStatusProgressBar()), charset));
        try
        {
          // The undo listener is detached during the read; the finally adds it to the viewer's
          // current document, which after read is the newly created one.
          viewer.getDocument().removeUndoableEditListener(InputTemplateEditor.this);
          viewer.read(reader, null);
          openedFile = file;
          undoManager.discardAllEdits();
          // read stores the file's line ending as the document's EndOfLineStringProperty; it
          // becomes the selected separator.
          String terminationString = (String) viewer.getDocument().getProperty(DefaultEditorKit.EndOfLineStringProperty);
          setSeparator(LineSeparator.getLineSeparator(terminationString));
          // Rebuilds tags and highlights from the new text and recounts every variable's
          // occurrences.
          findTags(viewer, true);
        }
        finally
        {
          viewer.getDocument().addUndoableEditListener(InputTemplateEditor.this);
          IOUtils.safeClose(reader);
        }
      }
      catch (Throwable ex)
      {
        atw.setException(ex);
      }
      finally
      {
        atw.endEvent();
      }
    }
  }

  /**
   * Worker thread that writes the viewer text to file using the given charset name and separator.
   * Failures are stored in atw for saveFile to rethrow, and endEvent is called in every case.
   */
  private class FileSaver extends Thread
  {

    private final File file;
    private final String charset;
    private final LineSeparator termination;
    private final ATWindow atw;

    FileSaver(File file, String charset, LineSeparator termination, ATWindow atw)
    {
      super();
      this.file = file;
      this.charset = charset;
      this.termination = termination;
      this.atw = atw;
    }

    @Override
    public void run()
    {
      try
      {
        file.getParentFile().mkdirs();
        // write uses the document's EndOfLineStringProperty for line endings, so the chosen
        // separator is set before writing.
        viewer.getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, termination.getSeparator());
        // charset is a charset name, as returned by getCharset, passed to OutputStreamWriter.
        BufferedWriter writer = new BufferedWriter(new ProgressBarWriter(new OutputStreamWriter(new FileOutputStream(file), charset), atw.getStatusProgressBar()));
        try
        {
          viewer.write(writer);
        }
        finally
        {
          IOUtils.safeClose(writer);
        }
      }
      catch (Throwable ex)
      {
        atw.setException(ex);
      }
      finally
      {
        atw.endEvent();
      }
    }
  }

  /**
   * Span [start, end) of one tag in the viewer, its highlight handle and its variable. Ordering is
   * by start only and compareTo never returns 0, so tags are removed through the set's iterator,
   * as deleteTag does, or all at once by clearTags.
   */
  private static class Tag implements Comparable
  {

    private int start;
    private int end;
    private Object highlight = null;
    private final Entry entry;

    public Tag(int start, int end, Object highlight, Entry entry)
    {
      super();
      this.start = start;
      this.end = end;
      this.highlight = highlight;
      this.entry = entry;
    }

    public int getStart()
    {
      return start;
    }

    public int getEnd()
    {
      return end;
    }

    public Entry getEntry()
    {
      return entry;
    }

    /**
     * Moves both ends by shift, left when negative; the highlight handle is not touched here.
     */
    public void shift(int shift)
    {
      start += shift;
      end += shift;
    }

    public Object getHighlight()
    {
      return highlight;
    }

    /**
     * Replaces the highlight with one in the given painter over the current offsets, so start and
     * end must already match the viewer text.
     */
    public void changeHighlight(Highlighter highlighter, HighlightPainter painter) throws BadLocationException
    {
      highlighter.removeHighlight(highlight);
      highlight = highlighter.addHighlight(start, end, painter);
    }

    @Override
    public int compareTo(Object o)
    {
      // Returns 1 or -1 only, never 0.
      return getStart() > ((Tag) o).getStart() ? 1 : -1;
    }

    private String getArgString()
    {
      return "start=" + start + ",end=" + end + ",highlight=" + highlight;
    }

    @Override
    public String toString()
    {
      return getClass().getName() + "[" + getArgString() + "]";
    }
  }

  /**
   * Copies the viewer text into the editor, starts a fresh undo history and switches cards; the
   * viewer's tags stay as they are until endEditText or cancelEditText parses text again.
   */
  private void editText()
  {
    editor.setText(viewer.getText());
    // Clearing here keeps undo from reaching back past the text copy.
    undoManager.discardAllEdits();
    editingText = true;
    cardLayout.show(cardLayoutPanel, EDITOR_PANEL);
    updateActions();
  }

  /**
   * A first findTags on the editor only validates and recounts. With zero errors the text moves to
   * the viewer and a second findTags rebuilds tags and highlights; with errors the user stays on
   * the editor card with a warning.
   */
  private void endEditText()
  {
    if (findTags(editor, false))
    {
      viewer.setText(editor.getText());
      editor.setText("");
      undoManager.discardAllEdits();
      // Both findTags calls reset all counts first, so counts are not doubled.
      findTags(viewer, true);
      editingText = false;
      cardLayout.show(cardLayoutPanel, VIEWER_PANEL);
    }
    else
    {
      SwingUtils.showWarningMessage(this, FILETEMPLATEERROR, WARNING);
    }
    updateActions();
  }

  /**
   * Discards the editor text; findTags on the unchanged viewer restores the counts, which the
   * editor's parse may have changed.
   */
  private void cancelEditText()
  {
    editor.setText("");
    findTags(viewer, true);
    editingText = false;
    cardLayout.show(cardLayoutPanel, VIEWER_PANEL);
    updateActions();
  }

  /**
   * Fills the table from node, fixes the widths of the check and name columns, then loads file
   * with the charset the manager holds after setCharset.
   */
  public void loadData(Component parent, InputFileNode node, File file, Charset charset) throws OutOfMemoryError, Throwable
  {
    this.node = node;
    dataModel.setInputFileNode(node);
    setCharset(charset);
    table.getColumn(" ").setPreferredWidth(30);
    table.getColumn(" ").setMinWidth(30);
    table.getColumn(" ").setMaxWidth(30);
    table.getColumn(VARIABLENAME).setPreferredWidth(150);
    table.getColumn(VARIABLENAME).setMinWidth(30);
    // Exceptions from the load, including OutOfMemoryError, reach the caller.
    openFile(parent, file, charsetManager.getSelectedCharset());
  }

  /**
   * Resets every entry's check and count; each setter fires a cell update only where a value
   * actually changes.
   */
  private void removeAllData()
  {
    for (int i = 0; i < dataModel.getRowCount(); i++)
    {
      Entry entry = dataModel.getEntry(i);
      entry.setCheck(false);
      entry.setOccurrences(0);
    }
  }

  /**
   * Icons are set per popup item, so find again shows no icon here while its toolbar and menu
   * entries keep the action icon.
   */
  private void createPopUpMenu()
  {
    myPopUp = new JPopupMenu();
    myPopUp.add(insertAction);
    myPopUp.add(removeAction);
    myPopUp.addSeparator();
    myPopUp.add(findAction).setIcon(SwingUtils.ICON_FIND_SMALL);
    myPopUp.add(findAgainAction).setIcon(null);
    myPopUp.add(goToLineAction);
    myPopUp.addSeparator();
    myPopUp.add(editTextAction).setIcon(SwingUtils.ICON_EDIT_SMALL);
  }

  /**
   * Inserts one tag per selected table row at the viewer selection, replacing the selected text; a
   * selection spanning lines is refused. The format, format type and separator chosen once in
   * FormatDialog are applied to every selected variable, and every tag except the last is followed
   * by a newline.
   */
  private void addTag()
  {
    int[] selectedRows = table.getSelectedRows();
    if (selectedRows.length >= 0)
    {
      String selectedText = viewer.getSelectedText();
      if ((selectedText != null) && selectedText.contains("\n"))
      {
        SwingUtils.showErrorMessage(this, INVALIDSELECTION);
      }
      else
      {
        // The dialog starts from the format of the first selected view row's variable.
        Entry entry = dataModel.getEntry(table.getActualRowAt(table.getSelectedRow()));
        String format = entry.getFormat();
        FormatDialog dialog = new FormatDialog(this, format, HELP_FORMAT);
        format = dialog.getFormat();
        String formatType = dialog.getFormatType();
        String separatorType = dialog.getSeparatorType();
        // Nothing is inserted when the dialog returns a null format.
        if (format != null)
        {
          // replaceSelection needs an editable component, so the viewer is editable only while the
          // tags are inserted.
          viewer.setEditable(true);
          for (int i = 0; i < selectedRows.length; i++)
          {
            int actualRow = table.getActualRowAt(selectedRows[i]);
            Entry actualEntry = dataModel.getEntry(actualRow);
            // Each call leaves the caret after its tag and newline, so the next tag goes on the
            // following line.
            addSingleTag(actualEntry, format, formatType, separatorType, i < selectedRows.length - 1, SELECTED_TAG_PAINTER);
          }
          viewer.setEditable(false);
          viewer.getCaret().setVisible(true);
          table.repaint();
        }
      }
    }
  }

  /**
   * Builds the tag text, replaces the current selection with it and registers a Tag over exactly
   * the tag text, excluding the optional newline. diff tracks the net length change for shifting
   * later tags. Example: selecting 5 characters and inserting a 40-character tag plus newline
   * gives diff 5 - 1 - 40 = -36, so later tags move right by 36. The caret then sits after the
   * inserted text, and the entry's count rises by one.
   */
  private void addSingleTag(Entry entry, String format, String formatType, String separatorType, boolean newLine, HighlightPainter painter)
  {
    final String tagString;
    // A format type equal to FormatDialog.C_FORMAT_LABEL selects TAG_CSTART; any other type uses
    // TAG_START.
    if (formatType.equals(FormatDialog.C_FORMAT_LABEL))
    {
      tagString = TAG_CSTART + TAG_NAME + entry.getName() + TAG_FORMAT + format + TAG_SEPARATOR_TYPE + separatorType + TAG_END30;
    }
    else
    {
      tagString = TAG_START + TAG_NAME + entry.getName() + TAG_FORMAT + format + TAG_SEPARATOR_TYPE + separatorType + TAG_END30;
    }
    try
    {
      int selStart = viewer.getSelectionStart();
      int selEnd = viewer.getSelectionEnd();
      int diff = selEnd - selStart;
      // Tags already inside the selection are removed before the replacement.
      selectedTags = currentlySelectedTags();
      if (selectedTags != null)
      {
        // removeTags(false) deletes those tags without shifting the rest, while diff still holds
        // the original selection length, so the single shift passed to addTag covers both the
        // removed tags and the inserted text.
        selEnd = removeTags(false);
      }
      viewer.select(selStart, selEnd);
      // Caret target just after the tag; the newline branch adds one more.
      int newPos = selStart + tagString.length();
      if (newLine)
      {
        viewer.replaceSelection(tagString + '\n');
        ++newPos;
        --diff;
      }
      else
      {
        viewer.replaceSelection(tagString);
      }
      diff -= tagString.length();
      // The tag span is [selStart, selStart + tag length), so the newline lies outside it.
      addTag(selStart, selStart + tagString.length(), -diff, entry, painter);
      viewer.select(newPos, newPos);
      entry.setCheck(true);
      entry.setOccurrences(entry.getOccurrences() + 1);
    }
    catch (BadLocationException ex)
    {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error adding tag", ex);
    }
  }

  /**
   * Scans the text of the given component for tags and returns true only when no malformed tag was
   * met. Every entry's check and count are reset, then each well-formed tag whose name is a table
   * variable adds one occurrence. With updateTags the viewer's tags and highlights are rebuilt as
   * well, and the component ends non-editable with its caret at 0.
   */
  public boolean findTags(JTextComponent editor, boolean updateTags)
  {
    Document doc = editor.getDocument();
    int len = doc.getLength();
    int errors = 0;
    int position = 0;
    try
    {
      String text = doc.getText(0, len);
      // Counts are always rebuilt from zero, even when only validating.
      removeAllData();
      if (updateTags)
      {
        clearTags();
        editor.setEditable(true);
      }
      while (position < text.length())
      {
        // init variables
        int javaStartTagIndex = text.indexOf(TAG_START, position);
        int cStartTagIndex = text.indexOf(TAG_CSTART, position);
        int indexStart = -1;
        String startTag = "";
        // if none of the above start tag exit
        if ((javaStartTagIndex == -1) && (cStartTagIndex == -1))
        {
          break;
        }
        // select the first start tag encountered
        if ((javaStartTagIndex != -1) && (cStartTagIndex != -1))
        {
          // When both start markers are present, the earlier one starts this tag and decides which
          // marker counts as a nested start below.
          indexStart = javaStartTagIndex < cStartTagIndex ? javaStartTagIndex : cStartTagIndex;
          startTag = javaStartTagIndex < cStartTagIndex ? TAG_START : TAG_CSTART;
        }
        else
        {
          if (javaStartTagIndex != -1)
          {
            indexStart = javaStartTagIndex;
            startTag = TAG_START;
          }
          else
          {
            if (cStartTagIndex != -1)
            {
              indexStart = cStartTagIndex;
              startTag = TAG_CSTART;
            }
          }
        }
        if (indexStart < 0)
        {
          break;
        }
        int indexEnd = -1;
        int indexSeparator = -1;
        int endTagLength = 0;
        // The separator attribute is searched without bound; the format extraction uses it only if
        // it lies before this tag's end.
        indexSeparator = text.indexOf(TAG_SEPARATOR_TYPE, indexStart);
        int iEndTag30 = text.indexOf(TAG_END30, indexStart);
        int iEndTag25 = text.indexOf(TAG_END25, indexStart);
        // No end marker anywhere after the start is one error and ends the scan.
        if ((iEndTag25 < 0) && (iEndTag30 < 0))
        {
          ++errors;
          break;
        }
        else if ((iEndTag25 < 0) && (iEndTag30 >= 0))
        {
          indexEnd = iEndTag30;
          endTagLength = TAG_END30.length();
        }
        else if ((iEndTag25 >= 0) && (iEndTag30 < 0))
        {
          indexEnd = iEndTag25;
          endTagLength = TAG_END25.length();
        }
        else if (iEndTag30 < iEndTag25)
        {
          // The two end markers can never begin at the same index, since the character after the
          // quote differs, so one of these branches always sets indexEnd.
          indexEnd = iEndTag30;
          endTagLength = TAG_END30.length();
        }
        else if (iEndTag25 < iEndTag30)
        {
          indexEnd = iEndTag25;
          endTagLength = TAG_END25.length();
        }
        // trovata nuova partenza var prima della fine var
        int index = text.indexOf(startTag, indexStart + startTag.length());
        // Another start marker of the same kind before the end marker means the first tag is
        // unterminated: one error, and scanning restarts at the new marker. Example: <VAR name="a"
        // <VAR name="b" format="F"/> counts one error and then parses the b tag.
        if ((index >= 0) && (index <= indexEnd))
        {
          ++errors;
          position = index;
          continue;
        }
        // The name attribute must lie between the start and end markers, otherwise the tag is an
        // error.
        int indexName = text.indexOf(TAG_NAME, indexStart);
        // trova name alla destra della partenza var e prima della fine var
        if ((indexName > 0) && (indexName < indexEnd))
        {
          int indexFormat = text.indexOf(TAG_FORMAT, indexName);
          // trova format alla destra di name e prima della fine var
          if ((indexFormat > 0) && (indexFormat < indexEnd))
          {
            // Example: <VAR name="x" format="F"/> gives varName x and format F.
            String varName = text.substring(indexName + TAG_NAME.length(), indexFormat);
            // The format runs up to the separator attribute when this tag has one, otherwise up to
            // the end marker.
            String format = text.substring(indexFormat + TAG_FORMAT.length(), (indexSeparator != -1) && (indexSeparator < indexEnd) ? indexSeparator : indexEnd);
            // The format is validated before the name is looked up, so an invalid format is an
            // error even for a name not in the table.
            if (FormatJTextField.validate(format))
            {
              // Names not in the table are skipped: no error, no tag and no highlight.
              int row = dataModel.rowIndex(varName);
              if (row != -1)
              {
                Entry entry = dataModel.getEntry(row);
                entry.setCheck(true);
                entry.setOccurrences(1 + entry.getOccurrences());
                if (updateTags)
                {
                  // The tag span runs from the start marker through the end marker inclusive.
                  addTag(indexStart, indexEnd + endTagLength, 0, entry, TAG_PAINTER);
                }
              }
            }
            else
            {
              ++errors;
            }
          }
          else
          {
            ++errors;
          }
        }
        else
        {
          ++errors;
        }
        // Scanning continues after this tag's end marker, also when an error was counted for it.
        position = indexEnd + endTagLength;
      }
      if (updateTags)
      {
        editor.setCaretPosition(0);
        editor.setEditable(false);
      }
    }
    catch (BadLocationException ex)
    {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error finding tags", ex);
    }
    return errors == 0;
  }

  /**
   * Removes every known tag found in the viewer selection and returns the selection end minus the
   * characters removed, or 0 when the selection holds no known variable. With shift the remaining
   * tags are moved left; addSingleTag passes false and shifts later itself.
   */
  public int removeTags(boolean shift)
  {
    int selectionEnd = 0;
    selectedTags = currentlySelectedTags();
    if (selectedTags != null)
    {
      selectionEnd = viewer.getSelectionEnd();
      // Keys are processed from the highest offset down, so each removal happens after every key
      // still to be processed and leaves their offsets valid. Each key is a name attribute offset
      // inside its tag, so deleteTag finds the enclosing tag.
      for (int key : ((NavigableSet<Integer>) ((TreeMap) selectedTags).descendingKeySet()))
      {
        Entry entry = selectedTags.get(key);
        try
        {
          // Every removed tag lies inside the selection, so the selection end moves back by its
          // full length.
          selectionEnd -= removeTag(key, entry, shift);
        }
        catch (BadLocationException ex)
        {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error removing tags", ex);
        }
      }
      repaint();
    }
    return selectionEnd;
  }

  /**
   * Deletes the tag enclosing pos and its text from the viewer, lowers the entry's count and
   * clears its check once the count reaches zero. Returns the removed length, e.g. 40 for a tag at
   * [100, 140), or 0 when pos is inside no tag.
   */
  private int removeTag(int pos, Entry entry, boolean shift) throws BadLocationException
  {
    int removedChars = 0;
    int[] tag = deleteTag(pos, shift);
    if (tag != null)
    {
      if (entry != null)
      {
        entry.setOccurrences(entry.getOccurrences() - 1);
        if (entry.getOccurrences() <= 0)
        {
          entry.setCheck(false);
        }
      }
      // The guard keeps the select and replace below from running the tag snapping in updateCaret.
      changingSelection = true;
      viewer.setEditable(true);
      viewer.select(tag[0], tag[1]);
      viewer.replaceSelection("");
      viewer.setEditable(false);
      changingSelection = false;
      removedChars = tag[1] - tag[0];
    }
    viewer.getCaret().setVisible(true);
    return removedChars;
  }

  /**
   * Rewrites the node's inserted-variable list from scratch with the names of the checked entries,
   * in table model order.
   */
  private void saveVariables()
  {
    node.clearInsertedVariables();
    for (int i = 0; i < dataModel.getRowCount(); i++)
    {
      final Entry entry = dataModel.getEntry(i);
      if (entry.isCheck())
      {
        // this variable is in use. add it to the node list.
        node.addInsertedVariable(entry.getName());
      }
    }
  }

  /**
   * Writes the viewer text to the node's input file with the current charset and separator; the
   * node records them only after the write succeeds, and is invalidated even when the write fails.
   */
  private void saveTemplate() throws Throwable
  {
    try
    {
      saveFile(node.getInputFile(), getCharset(), getTermination());
      node.setCharset(getCharset());
      node.setTermination(getTermination());
    }
    finally
    {
      // always invalidate the node
      node.invalidate();
    }
  }

  /**
   * With no selection, a right click first moves the caret to the clicked text, so it snaps onto a
   * tag there and the popup commands act on it; an existing selection is kept.
   */
  private void showPopUpMenu(int x, int y)
  {
    if (viewer.getSelectionStart() == viewer.getSelectionEnd())
    {
      // If there is not selected some text, position the caret to the text under the pointer
      // and update the caret
      Position.Bias[] biasRet = new Position.Bias[1];
      int pos = viewer.getUI().viewToModel(viewer, new Point(x, y), biasRet);
      viewer.getCaret().setDot(pos);
      updateCaret();
    }
    myPopUp.show(viewer, x, y);
  }

  // returns the variables of the tags in the selected text, keyed by the document position
  // of their name attribute, or null when the selection contains no known variable
  private Map<Integer, Entry> currentlySelectedTags()
  {
    TreeMap<Integer, Entry> selTags = null;
    String selectedText = viewer.getSelectedText();
    if ((selectedText != null) && (selectedText.length() > 0))
    {
      int selStart = viewer.getSelectionStart();
      // Also serves as the scan position: each search after the first resumes at the previous
      // tag's format attribute.
      int indexFormat = 0;
      while (true)
      {
        // init variables
        int javaStartTagIndex = selectedText.indexOf(TAG_START, indexFormat);
        int cStartTagIndex = selectedText.indexOf(TAG_CSTART, indexFormat);
        int indexStart = -1;
        // if none of the above start tag exit
        if ((javaStartTagIndex == -1) && (cStartTagIndex == -1))
        {
          break;
        }
        // select the first start tag encountered
        if ((javaStartTagIndex != -1) && (cStartTagIndex != -1))
        {
          indexStart = javaStartTagIndex < cStartTagIndex ? javaStartTagIndex : cStartTagIndex;
        }
        else
        {
          if (javaStartTagIndex != -1)
          {
            indexStart = javaStartTagIndex;
          }
          else
          {
            if (cStartTagIndex != -1)
            {
              indexStart = cStartTagIndex;
            }
          }
        }
        if (indexStart < 0)
        {
          break;
        }
        int indexName = selectedText.indexOf(TAG_NAME, indexStart);
        // break when not found
        if (indexName < 0)
        {
          // Only the start marker, name and format are needed here; end markers are not checked,
          // and a missing attribute ends the scan.
          break;
        }
        indexFormat = selectedText.indexOf(TAG_FORMAT, indexName);
        // break when not found
        if (indexFormat < 0)
        {
          break;
        }
        String varName = selectedText.substring(indexName + TAG_NAME.length(), indexFormat);
        int rowIndex = dataModel.rowIndex(varName);
        if (rowIndex >= 0)
        {
          Entry entry = dataModel.getEntry(rowIndex);
          if (selTags == null)
          {
            selTags = new TreeMap<Integer, Entry>();
          }
          // Key is the document offset of the name attribute; e.g. a selection starting at 200
          // whose text has name=" at offset 5 gives key 205.
          selTags.put(selStart + indexName, entry);
        }
      }
    }
    return selTags;
  }

  /**
   * Caret events from both text areas end up here, but updateCaret works on the viewer.
   */
  @Override
  public void caretUpdate(CaretEvent evt)
  {
    updateCaret();
  }

  /**
   * Keeps viewer selections from cutting a tag in half. With tag [10, 30): a click at 15 selects
   * 10 to 30, a drag from 5 to 20 is cut back to 5 to 10, and a drag from 20 to 40 becomes 10 to
   * 40. Afterwards the insert and remove actions are enabled from the resulting selection.
   */
  private void updateCaret()
  {
    if (!changingSelection)
    {
      Caret caret = viewer.getCaret();
      int dot = caret.getDot();
      int mark = caret.getMark();
      Tag tag = getTag(dot);
      if (tag != null)
      {
        // A bare caret inside a tag selects the whole tag.
        if (mark == dot)
        {
          changingSelection = true;
          viewer.setSelectionStart(tag.getStart());
          viewer.setSelectionEnd(tag.getEnd());
          mark = tag.getStart();
          dot = tag.getEnd();
          changingSelection = false;
        }
        else
        {
          // Whichever the direction, a moving end inside a tag is put on the tag's start.
          if (dot > mark)
          {
            // after the tag
            changingSelection = true;
            caret.moveDot(tag.getStart());
            dot = tag.getStart();
            changingSelection = false;
          }
          else
          {
            // before the tag
            changingSelection = true;
            caret.moveDot(tag.getStart());
            dot = tag.getStart();
            changingSelection = false;
          }
        }
      }
      // An anchor inside a tag moves to the tag edge that keeps the whole tag in the selection:
      // its start when selecting forward, its end when selecting backward.
      tag = getTag(mark);
      if ((tag != null) && (mark != tag.getStart()) && (mark != tag.getEnd()))
      {
        if (dot > mark)
        {
          // after the tag
          changingSelection = true;
          caret.setDot(tag.getStart());
          caret.moveDot(dot);
          changingSelection = false;
        }
        else
        {
          // before the tag
          changingSelection = true;
          caret.setDot(tag.getEnd());
          caret.moveDot(dot);
          changingSelection = false;
        }
      }
      // Remove is offered only while the selection holds at least one known variable.
      removeAction.setEnabled(currentlySelectedTags() != null);
      insertAction.setEnabled(insertEnabled());
    }
  }

  /**
   * Insert is offered only on the viewer card, with a table row selected, and with either no
   * selection or one on a single line.
   */
  private boolean insertEnabled()
  {
    boolean textOk = (viewer.getSelectedText() == null) || !viewer.getSelectedText().contains("\n");
    boolean variableOk = table.getSelectedRow() >= 0;
    return !editingText && textOk && variableOk;
  }

  private Entry getSelectedEntry()
  {
    int selectedRow = table.getSelectionModel().getMinSelectionIndex();
    // The minimum selection index is a view row, so it is converted before the model lookup; null
    // when nothing is selected.
    return (selectedRow == -1) ? null : dataModel.getEntry(table.getActualRowAt(selectedRow));
  }

  /**
   * Once a table selection settles, repaints every tag: tags of the selected entry use
   * SELECTED_TAG_PAINTER and all others TAG_PAINTER.
   */
  @Override
  public void valueChanged(ListSelectionEvent evt)
  {
    // Adjusting events and events from other sources are ignored.
    if ((evt.getSource() == table.getSelectionModel()) && !evt.getValueIsAdjusting())
    {
      updateActions();
      Entry selectedEntry = getSelectedEntry();
      for (Tag tag : tags)
      {
        try
        {
          tag.changeHighlight(highlighter, tag.getEntry() == selectedEntry ? SELECTED_TAG_PAINTER : TAG_PAINTER);
        }
        catch (BadLocationException ex)
        {
          Logger.getLogger(getClass().getPackage().getName()).log(Level.SEVERE, "Unexpected Error", ex);
        }
      }
    }
  }

  /**
   * On the editor card OK only leaves text editing, and only when the text parses. On the viewer
   * card it saves variables and template and closes with APPROVE_OPTION.
   */
  private void okAction()
  {
    if (editingText)
    {
      endEditText();
    }
    else
    {
      try
      {
        saveVariables();
        saveTemplate();
        result = APPROVE_OPTION;
        // Reached only when saving succeeded; on failure the error is shown and the dialog stays
        // open, with the variable list already written to the node.
        dialog.dispose();
      }
      catch (Throwable ex)
      {
        JOptionPane.showMessageDialog(this, ex.toString(), TEMPLATE_SAVE_FAILED_LABEL, JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * On the editor card Cancel only discards the text edit; on the viewer card it closes with
   * CANCEL_OPTION.
   */
  private void cancelAction()
  {
    if (editingText)
    {
      cancelEditText();
    }
    else
    {
      result = CANCEL_OPTION;
      dialog.dispose();
    }
  }

  /**
   * Each edit is recorded, then the undo and redo labels and enabled states are refreshed.
   */
  @Override
  public void undoableEditHappened(UndoableEditEvent evt)
  {
    undoManager.addEdit(evt.getEdit());
    updateActions();
  }

  /**
   * undoManager.undo throws CannotUndoException when nothing can be undone; the undo branch of
   * actionPerformed logs it.
   */
  private void undo() throws CannotUndoException
  {
    undoManager.undo();
    updateActions();
  }

  private void redo() throws CannotRedoException
  {
    undoManager.redo();
    updateActions();
  }

  /**
   * Syncs enabled states and the undo and redo labels with editingText, the undo history and the
   * table selection; call it after any of those changes. Copy, find, find again, go to line, new,
   * open, save as, OK and Cancel are never disabled in this class.
   */
  private void updateActions()
  {
    editTextAction.setEnabled(!editingText);
    cutAction.setEnabled(editingText);
    pasteAction.setEnabled(editingText);
    undoAction.setEnabled(editingText && undoManager.canUndo());
    redoAction.setEnabled(editingText && undoManager.canRedo());
    goToNextVariableAction.setEnabled(table.getSelectedRow() >= 0);
    insertAction.setEnabled(insertEnabled());
    removeAction.setEnabled(!editingText);
    // While undo is possible on the editor card the label shows the UndoManager's presentation
    // name; otherwise it shows the plain label.
    undoAction.putValue(Action.NAME, editingText && undoManager.canUndo() ? undoManager.getUndoPresentationName() : SwingUtils.SCRIPTPAD_UNDO_LABEL);
    redoAction.putValue(Action.NAME, editingText && undoManager.canRedo() ? undoManager.getRedoPresentationName() : SwingUtils.SCRIPTPAD_REDO_LABEL);
  }

  /**
   * One action class for all commands: actionPerformed compares itself by identity against the
   * action fields, so a new command needs its own field and branch, and an unmatched instance
   * throws UnsupportedOperationException.
   */
  private class EditorAction extends AbstractAction
  {

    public EditorAction(String command, Icon smallIcon)
    {
      this(command, smallIcon, null, command);
    }

    public EditorAction(String command, Icon smallIcon, KeyStroke accelerator)
    {
      this(command, smallIcon, accelerator, command);
    }

    /**
     * The tooltip defaults to the command label; accelerator may be null, as for the insert and
     * remove actions.
     */
    public EditorAction(String command, Icon smallIcon, KeyStroke accelerator, String toolTip)
    {
      super(command, smallIcon);
      putValue(ACCELERATOR_KEY, accelerator);
      putValue(SHORT_DESCRIPTION, toolTip);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
      if (EditorAction.this == goToLineAction)
      {
        goToLine();
      }
      else
      {
        if (EditorAction.this == goToNextVariableAction)
        {
          int selectedRow = table.getSelectedRow();
          if (selectedRow != -1)
          {
            int actualRow = table.getActualRowAt(selectedRow);
            Entry entry = dataModel.getEntry(actualRow);
            try
            {
              goToNextTag(entry);
            }
            catch (BadLocationException ex)
            {
              Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error going to next variable", ex);
            }
          }
        }
        else
        {
          if (EditorAction.this == findAction)
          {
            findNewString();
          }
          else
          {
            if (EditorAction.this == findAgainAction)
            {
              findNextString();
            }
            else
            {
              if (EditorAction.this == okAction)
              {
                okAction();
              }
              else
              {
                if (EditorAction.this == cancelAction)
                {
                  cancelAction();
                }
                else
                {
                  if (EditorAction.this == editTextAction)
                  {
                    editText();
                  }
                  else
                  {
                    if (EditorAction.this == newAction)
                    {
                      newTemplateAction();
                    }
                    else
                    {
                      if (EditorAction.this == openAction)
                      {
                        // The window of the triggering event becomes the parent of the file
                        // chooser and load dialogs.
                        openFileAction(SwingUtils.windowForActionEvent(evt));
                      }
                      else
                      {
                        if (EditorAction.this == saveAsAction)
                        {
                          saveFileAsAction();
                        }
                        else
                        {
                          if (EditorAction.this == insertAction)
                          {
                            addTagAction();
                          }
                          else
                          {
                            if (EditorAction.this == removeAction)
                            {
                              // Remove from the popup shifts the remaining tags, unlike the
                              // removal inside addSingleTag.
                              removeTags(true);
                            }
                            else
                            {
                              if (EditorAction.this == cutAction)
                              {
                                // Cut and paste always target the editor and are enabled only on
                                // its card; copy follows the shown card.
                                editor.cut();
                              }
                              else
                              {
                                if (EditorAction.this == copyAction)
                                {
                                  getCurrentTextArea().copy();
                                }
                                else
                                {
                                  if (EditorAction.this == pasteAction)
                                  {
                                    editor.paste();
                                  }
                                  else
                                  {
                                    if (EditorAction.this == undoAction)
                                    {
                                      try
                                      {
                                        undo();
                                      }
                                      catch (CannotUndoException ex)
                                      {
                                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error in undo", ex);
                                      }
                                    }
                                    else
                                    {
                                      if (EditorAction.this == redoAction)
                                      {
                                        try
                                        {
                                          redo();
                                        }
                                        catch (CannotRedoException ex)
                                        {
                                          Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error in redo", ex);
                                        }
                                      }
                                      else
                                      {
                                        throw new UnsupportedOperationException("Unexpected action: " + EditorAction.this);
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Loads a file chosen by the user, decoding with the charset picked in the chooser; any failure,
   * OutOfMemoryError included, is shown as a load error instead of propagating.
   */
  private void openFileAction(final Component parent)
  {
    try
    {
      VelrotixFileChooser fileChooser = getOpenFileChooser();
      int returnVal = fileChooser.showOpenDialog(parent);
      if ((returnVal == VelrotixFileChooser.APPROVE_OPTION) && (fileChooser.getSelectedFile() != null))
      {
        File file = fileChooser.getSelectedFile();
        openFile(parent, file, fileChooser.getCharset());
      }
    }
    catch (OutOfMemoryError ex)
    {
      JOptionPane.showMessageDialog(parent, ex.toString(), LOAD_FAILED_LABEL, JOptionPane.ERROR_MESSAGE);
    }
    catch (Throwable ex)
    {
      JOptionPane.showMessageDialog(parent, ex.toString(), LOAD_FAILED_LABEL, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Saves the viewer text to a chosen file, asking before overwriting an existing one; it does not
   * touch the node, openedFile or the tags.
   */
  private void saveFileAsAction()
  {
    try
    {
      VelrotixFileChooser fileChooser = getSaveFileChooser();
      int returnVal = fileChooser.showSaveDialog(InputTemplateEditor.this);
      if ((returnVal == VelrotixFileChooser.APPROVE_OPTION) && (fileChooser.getSelectedFile() != null))
      {
        File file = fileChooser.getSelectedFile();
        if (!file.exists() || OverwriteConfirmationDialog.confirms(InputTemplateEditor.this, file))
        {
          saveFile(file, getCharset(), getTermination());
        }
      }
    }
    catch (Throwable ex)
    {
      JOptionPane.showMessageDialog(InputTemplateEditor.this, ex.toString(), SAVE_FAILED_LABEL, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * A new chooser per call, limited to a single file.
   */
  private VelrotixFileChooser getOpenFileChooser()
  {
    VelrotixFileChooser fileChooser = new VelrotixFileChooser(true);
    fileChooser.setShareLastDirectory(true);
    fileChooser.setMultiSelectionEnabled(false);
    return fileChooser;
  }

  private VelrotixFileChooser getSaveFileChooser()
  {
    VelrotixFileChooser fileChooser = new VelrotixFileChooser(false);
    fileChooser.setShareLastDirectory(true);
    fileChooser.setMultiSelectionEnabled(false);
    return fileChooser;
  }

  /**
   * Popup and menu entry point for the insert command.
   */
  private void addTagAction()
  {
    addTag();
  }

  /**
   * Last file read by a load, or null before any load.
   */
  public File getOpenedFile()
  {
    return openedFile;
  }

  public int getResult()
  {
    return result;
  }

  /**
   * Row for a data node of type Double: name, description and format come from the node, while
   * check and count live here. Setters fire a cell update only when the value changes, locating
   * their row by identity through rowIndex(Entry).
   */
  private class ScalarEntry implements Entry
  {

    private final InputTemplateTableModel tableModel;
    private final DataNode dataNode;
    private boolean check;
    private int occurrences;

    public ScalarEntry(InputTemplateTableModel tableModel, DataNode dataNode)
    {
      this.tableModel = tableModel;
      this.dataNode = dataNode;
    }

    @Override
    public DataNode getDataNode()
    {
      return dataNode;
    }

    @Override
    public String getName()
    {
      return dataNode.getName();
    }

    @Override
    public String getDescription()
    {
      return dataNode.getDescription();
    }

    @Override
    public boolean isCheck()
    {
      return check;
    }

    @Override
    public void setCheck(boolean check)
    {
      // Skipping unchanged values avoids repaints when findTags resets and recounts every row.
      if (this.check != check)
      {
        this.check = check;
        tableModel.fireTableCellUpdated(tableModel.rowIndex(this), COLUMNCHECK);
      }
    }

    @Override
    public int getOccurrences()
    {
      return occurrences;
    }

    @Override
    public void setOccurrences(int occurrences)
    {
      if (this.occurrences != occurrences)
      {
        this.occurrences = occurrences;
        tableModel.fireTableCellUpdated(tableModel.rowIndex(this), COLUMNOCR);
      }
    }

    @Override
    public String getFormat()
    {
      return dataNode.getFormat();
    }
  }
  
  /**
   * Row for one element of a double[] node; index picks the element's name, description and format
   * from the node.
   */
  private class ElementEntry implements Entry
  {

    private final InputTemplateTableModel tableModel;
    private final DataNode dataNode;
    private final int index;
    private boolean check;
    private int occurrences;

    public ElementEntry(InputTemplateTableModel tableModel, DataNode dataNode, int index)
    {
      this.tableModel = tableModel;
      this.dataNode = dataNode;
      this.index = index;
    }

    @Override
    public DataNode getDataNode()
    {
      return dataNode;
    }

    @Override
    public boolean isCheck()
    {
      return check;
    }

    @Override
    public void setCheck(boolean check)
    {
      if (this.check != check)
      {
        this.check = check;
        tableModel.fireTableCellUpdated(tableModel.rowIndex(this), COLUMNCHECK);
      }
    }

    @Override
    public int getOccurrences()
    {
      return occurrences;
    }

    @Override
    public void setOccurrences(int occurrences)
    {
      if (this.occurrences != occurrences)
      {
        this.occurrences = occurrences;
        tableModel.fireTableCellUpdated(tableModel.rowIndex(this), COLUMNOCR);
      }
    }

    @Override
    public String getDescription()
    {
      return dataNode.getDescription(index);
    }

    @Override
    public String getName()
    {
      return dataNode.getName(index);
    }

    @Override
    public String getFormat()
    {
      return dataNode.getFormat(index);
    }
  }

  /**
   * Rows are the Double and double[] data nodes on the node's input 0, rebuilt by
   * setInputFileNode; the table has four columns, with no cell editing defined here.
   */
  private class InputTemplateTableModel extends AbstractTableModel
  {

    private InputFileNode inputFileNode;
    private final List<Entry> entries = new ArrayList<Entry>();

    /**
     * A null node leaves the model empty; either way fireTableDataChanged refreshes the table.
     */
    public void setInputFileNode(InputFileNode inputFileNode)
    {
      this.inputFileNode = inputFileNode;
      entries.clear();
      if (inputFileNode != null)
      {
        // Edges are sorted by source label, then stably by source index, since Collections.sort is
        // stable; sources with equal index stay in label order. Example: (index 2, b), (1, z), (2,
        // a) become z, a, b.
        ArrayList<Edge> edges = inputFileNode.getInEdges(0);
        Collections.sort(edges, new Comparator<Edge>()
        {
          @Override
          public int compare(Edge o1, Edge o2)
          {
            Node node1 = o1.getOriginalFromNode();
            Node node2 = o2.getOriginalFromNode();
            String name1 = node1.getLabel();
            String name2 = node2.getLabel();
            return name1.compareTo(name2);
          }
        });
        Collections.sort(edges, new Comparator<Edge>()
        {
          @Override
          public int compare(Edge o1, Edge o2)
          {
            Node node1 = o1.getOriginalFromNode();
            Node node2 = o2.getOriginalFromNode();
            return Double.compare(node1.getIndex(), node2.getIndex());
          }
        });
        for (Edge edge : edges)
        {
          Node node = edge.getOriginalFromNode();
          if (node instanceof DataNode)
          {
            DataNode dataNode = (DataNode) node;
            // Only Double nodes and double[] nodes with a known first dimension become rows; a
            // double[] of size 3 gives three ElementEntry rows.
            if (dataNode.getDataType() == Double.class)
            {
              entries.add(new ScalarEntry(this, dataNode));
            }
            else if ((dataNode.getDataType() == double[].class) && (dataNode.getDimensionSize(0) != null))
            {
              for (int i = 0; i < dataNode.getDimensionSize(0).intValue(); i++)
              {
                entries.add(new ElementEntry(this, dataNode, i));
              }
            }
          }
        }
      }
      ((ArrayList<Entry>)entries).trimToSize();
      fireTableDataChanged();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      Object value = null;
      // Unknown column indices give null.
      switch (columnIndex)
      {
        case COLUMNCHECK:
          value = entries.get(rowIndex).isCheck();
          break;
        case COLUMNVAR:
          value = entries.get(rowIndex).getName();
          break;
        case COLUMN_DESCRIPTION:
          value = entries.get(rowIndex).getDescription();
          break;
        case COLUMNOCR:
          value = entries.get(rowIndex).getOccurrences();
          break;
      }
      return value;
    }

    @Override
    public int getRowCount()
    {
      return entries.size();
    }

    @Override
    public int getColumnCount()
    {
      // COLUMNNUMBER is 4, matching the four cases in getValueAt and getColumnName.
      return COLUMNNUMBER;
    }

    @Override
    public String getColumnName(int column)
    {
      String name = null;
      switch (column)
      {
        case COLUMNCHECK:
          name = " ";
          break;
        case COLUMNVAR:
          name = VARIABLENAME;
          break;
        case COLUMN_DESCRIPTION:
          name = DESCRIPTION_LABEL;
          break;
        case COLUMNOCR:
          name = OCCURENCES;
          break;
      }
      return name;
    }

    /**
     * rowIndex is a model index; callers holding a view index convert it with getActualRowAt
     * first.
     */
    public Entry getEntry(int rowIndex)
    {
      return entries.get(rowIndex);
    }

    /**
     * Linear scan that returns the first row whose name matches, or -1; findTags and
     * currentlySelectedTags use -1 to skip unknown names.
     */
    public int rowIndex(String name)
    {
      int result = -1;
      for (int i = 0; i < entries.size(); i++)
      {
        Entry entry = entries.get(i);
        if (entry.getName().equals(name))
        {
          result = i;
          break;
        }
      }
      return result;
    }

    /**
     * Entry classes do not override equals, so indexOf matches by identity.
     */
    public int rowIndex(Entry entry)
    {
      return entries.indexOf(entry);
    }
  }

  /**
   * Common view of one table row: a variable's name, description and format from its data node,
   * plus the check flag and occurrence count that tagging keeps up to date.
   */
  private interface Entry
  {

    DataNode getDataNode();

    boolean isCheck();

    void setCheck(boolean check);

    String getName();

    String getDescription();

    int getOccurrences();

    void setOccurrences(int occurrences);

    String getFormat();
  }
}

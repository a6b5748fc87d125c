/*
 * Shows the parameters listed in an introspection XML as a two-column name/value table in a modal
 * dialog and lets the user pick one name. The constructor builds the panel and wraps it in a
 * dialog that is reused on every call. showSelectDialog loads or regenerates the introspection
 * through SFEIntrospector, fills the table model, preselects the row matching the text field, and
 * then blocks until OK, Cancel or a window close stores a code in the shared result field.
 * Selecting a row copies its name into the text field. Clicking a header changes the sort state in
 * the model, and the header renderer reads that state to draw the arrow icons.
 */
package it.velrotix.integration.sfe.workflow.swing;

import it.velrotix.integration.sfe.workflow.SFEIntrospector;
import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.plaf.PlainTableHeaderRenderer;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import nanoxml.XMLElement;

/**
 * The panel is the dialog's content and is also its own listener for window, button,
 * table-selection and header-mouse events, so every handler can reach the same fields.
 */
public class SFEParameterChooser
        extends
            JPanel
        implements
            WindowListener,
            ActionListener,
            ListSelectionListener,
            MouseListener
{
    /**
     * The label texts are resolved once, when the class loads, through SFENodeManager.getString.
     */
    private static final String INTROSPECTION_OF_LABEL =
            SFENodeManager.getString("sfe.intro.message.intro.of");

    private static final String REFRESH_INTROSPECTION_LABEL =
            SFENodeManager.getString("sfe.intro.label.refresh");

    private static final String SELECTED_PARAMETER_LABEL =
            SFENodeManager.getString("sfe.intro.label.selected");

    private static final String NAME_LABEL =
            SFENodeManager.getString("sfe.intro.label.name");

    private static final String VALUE_LABEL =
            SFENodeManager.getString("sfe.intro.label.value");





    /**
     * These are the codes returned by showSelectDialog; ERROR_OPTION stays in place when the
     * dialog goes away without the OK, Cancel or window-closing handler setting another code.
     */
    public static final int APPROVE_OPTION = 1;
    public static final int CANCEL_OPTION = 2;
    public static final int ERROR_OPTION = -1;

    /**
     * Created once in the constructor and shown again on every showSelectDialog call, so the text
     * field and table keep their state between calls.
     */
    private final JDialog dialog;

    private SFEParametersTableModel introTableModel;

    private JTable introspectionTable;

    private JButton refreshIntrospectionButton;

    private JButton okButton;
    private JButton cancelButton;

    private JTextField selectedParameter;

    /**
     * Set on each showSelectDialog call and read by refreshNodeData only to build the dialog
     * title.
     */
    private File dvFile;

    /**
     * Written by okAction, cancelAction and windowClosing, and read by showSelectDialog after the
     * modal dialog returns.
     */
    private int result;
    private XMLElement xmlIntro;

    /**
     * Created lazily on the first showSelectDialog call, so the refresh button handler relies on
     * that call having run first.
     */
    private SFEIntrospector introspector;

    private final static Color DARK_LINE_COLOR =
            LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;

    public SFEParameterChooser(Component parent)
    {
        // The components must exist before createDialog, because it adds this panel and packs the
        // dialog to the panel's preferred size.
        initComponents();
        dialog = createDialog(parent);

        // By default the window is closable and the window closing return a
        // cancel option
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    private JDialog createDialog(Component parent)
    {
        // If the parent has no window ancestor this is null, and JDialog then creates a dialog
        // with no owner.
        Window window = SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(window);
        // Being modal makes setVisible(true) in showSelectDialog block until one of the handlers
        // disposes the dialog.
        dialog.setModal(true);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());

        // The panel fills the whole content pane, and pack then sizes the dialog from the
        // preferred sizes of the components built in initComponents.
        contentPane.add(this, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        dialog.addWindowListener(this);

        return dialog;
    }

    @Override
    public void windowClosing(WindowEvent e)
    {
        // The default close operation does nothing, so this handler is what closes the window, and
        // it treats the close exactly like Cancel.
        result = CANCEL_OPTION;

        dialog.dispose();
    }

    @Override
    public void windowOpened(WindowEvent e)
    {
    }

    public void windowGainedFocus(WindowEvent e)
    {
    }

    @Override
    public void windowActivated(WindowEvent e)
    {
    }

    @Override
    public void windowClosed(WindowEvent e)
    {
    }

    @Override
    public void windowDeactivated(WindowEvent e)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent e)
    {
    }

    @Override
    public void windowIconified(WindowEvent e)
    {
    }

    /**
     * Only nodeUsrDir, conFile, dvFile and macFile drive the introspection. The method returns
     * APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION once the dialog is closed.
     */
    public int showSelectDialog(File nodeUsrDir, File conFile, File dvFile,
                                File macFile)
    {
        this.dvFile = dvFile;

        if (introspector == null)
            introspector = new SFEIntrospector(dialog);

        // The introspection result goes in introspection.xml inside the node's user directory.
        File introFile = new File(nodeUsrDir, "introspection.xml");

        try
        {
            // A failed load is only printed. The method goes on, and introspectionNeedsRefresh
            // decides whether the introspection is regenerated.
            introspector.loadIntroFile(conFile, dvFile, macFile, introFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (introspector.introspectionNeedsRefresh())
            introspector.refreshIntrospection();

        // The table must be filled before searchSelectedParameter, which walks the model's rows.
        refreshNodeData();
        searchSelectedParameter();

        // This value is reset before every display, so a code left over from an earlier call is
        // never returned.
        result = ERROR_OPTION;
        dialog.setVisible(true);

        return result;
    }

    /**
     * Selects the first row whose name column equals the text field. That selection fires
     * valueChanged, which writes the same name back into the field. When no row matches, the
     * selection is left unchanged.
     */
    private void searchSelectedParameter()
    {
        if (selectedParameter.getText() != null)
        {
            TableModel tableModel = introspectionTable.getModel();
            for (int i = 0; i < tableModel.getRowCount(); i++)
            {
                if (selectedParameter.getText().equals(tableModel.getValueAt(i, 0)))
                {
                    introspectionTable.getSelectionModel().setSelectionInterval(i,i);
                    return;
                }
            }
        }
    }

    /**
     * Call this before showSelectDialog to preselect a parameter. Afterwards getSelectedParameter
     * returns the text the dialog ended with, whether or not OK was pressed.
     */
    public void setSelectedParameter(String parameterName)
    {
        selectedParameter.setText(parameterName);
    }

    public String getSelectedParameter()
    {
        return selectedParameter.getText();
    }

    private void initIntrospectionTable()
    {
        introTableModel = new SFEParametersTableModel();
        // The table starts without the custom model; refreshNodeData installs it once data has
        // been loaded.
        introspectionTable = new JTable();
        introspectionTable.setBorder(BorderFactory.createEmptyBorder());

        introspectionTable.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(-1, -1, 0, 0),
                BorderFactory.createLineBorder(DARK_LINE_COLOR)));

        JTableHeader tableHeader = introspectionTable.getTableHeader();
        // The header listener drives sorting through mouseReleased.
        tableHeader.addMouseListener(this);
        tableHeader.setDefaultRenderer(new TableHeaderRenderer(DARK_LINE_COLOR));

        // With single selection, getSelectedRow in valueChanged identifies the one chosen
        // parameter.
        introspectionTable.getSelectionModel().setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);

        introspectionTable.getSelectionModel().addListSelectionListener(this);
    }

    private void initComponents()
    {
        setLayout(new BorderLayout());

        // first we create the button panels and we attach it to the south of
        // the container
        refreshIntrospectionButton = new JButton(REFRESH_INTROSPECTION_LABEL);
        refreshIntrospectionButton.addActionListener(this);

        // One row with any number of columns, so the three buttons get equal widths and 10-pixel
        // gaps.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));

        // The ok button
        okButton = new JButton(SwingUtils.OK_LABEL);
        okButton.addActionListener(this);

        // The cancel button
        cancelButton = new JButton(SwingUtils.CANCEL_LABEL);
        cancelButton.addActionListener(this);

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(refreshIntrospectionButton);
        add(buttonPanel, BorderLayout.SOUTH);

        JPanel mainPanel = new JPanel(new GridBagLayout());

        JPanel filterPanel = new JPanel(new GridBagLayout());
        JLabel selectedParameterLabel =
                new JLabel(SELECTED_PARAMETER_LABEL + ":");
        selectedParameter = new JTextField();

        selectedParameter.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DARK_LINE_COLOR),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // The label column has zero weight and keeps its natural width, while the text field
        // beside it has weightx 1 and takes the remaining width.
        filterPanel.add(selectedParameterLabel, new GridBagConstraints(
                0,
                0,
                1,
                1,
                0,
                0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(4, 8, 10, 10),
                0,
                0));

        filterPanel.add(selectedParameter, new GridBagConstraints(
                1,
                0,
                1,
                1,
                1,
                0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(4, 0, 10, 8),
                0,
                0));

        // The filter row sits at gridy 2, below the table at gridy 0, so the text field appears
        // under the table.
        mainPanel.add(filterPanel, new GridBagConstraints(
                0,
                2,
                1,
                1,
                1,
                0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0));

        initIntrospectionTable();

        JScrollPane js = new JScrollPane(introspectionTable);

        // Create row headers
        LineNumberRowHeader rowView =
                new LineNumberRowHeader(introspectionTable, 0);
        rowView.setWidth(25);
        js.setRowHeaderView(rowView);

        // Create a label for the view
        JLabel idLabel = new JLabel();
        idLabel.setForeground(introspectionTable.getTableHeader().getForeground());
        idLabel.setBackground(introspectionTable.getTableHeader().getBackground());
        idLabel.setFont(introspectionTable.getTableHeader().getFont());
        idLabel.setBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR));

        // Set UPPER_LEFT_CORNER with the custom label

        js.setCorner(JScrollPane.UPPER_LEFT_CORNER, idLabel);
        js.setBorder(BorderFactory.createEmptyBorder());

        // The scroll pane is the only component with a vertical weight, so it takes any extra
        // height when the dialog is resized.
        mainPanel.add(
                js,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        1,
                        0.5,
                        GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH,
                        new Insets(4, 8, 8, 8),
                        0,
                        0));

        add(mainPanel, BorderLayout.CENTER);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // The action is chosen by comparing the event source with each button.
        if (evt.getSource() == okButton)
            okAction();
        else if (evt.getSource() == cancelButton)
            cancelAction();
        else if (evt.getSource() == refreshIntrospectionButton)
        {
            // The refresh regenerates the introspection and reloads the rows. setData rebuilds
            // them in document order, while the model's sort fields keep their values.
            introspector.refreshIntrospection();
            refreshNodeData();
        }
    }

    private void okAction()
    {
        result = APPROVE_OPTION;

        dialog.dispose();
    }

    private void cancelAction()
    {
        result = CANCEL_OPTION;

        dialog.dispose();
    }

    /**
     * Updates the title and reloads the table from the introspector's current XML.
     */
    private void refreshNodeData()
    {
        try
        {
            // getCanonicalPath can throw an IOException, and a null dvFile throws as well; both
            // end in the "unknown" title.
            dialog.setTitle(INTROSPECTION_OF_LABEL + ": "
                    + dvFile.getCanonicalPath());
        }
        catch (Exception ex)
        {
            dialog.setTitle(INTROSPECTION_OF_LABEL + ": "
                    + "unknown");
        }

        xmlIntro = introspector.getXMLIntrospection();

        introTableModel.setData(xmlIntro);
        // The same model instance is set each time; setData has already fired the change for its
        // rows.
        introspectionTable.setModel(introTableModel);
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent)
    {
        // Events fired while the selection is still adjusting are ignored, so the field is written
        // only once per change.
        if (!listSelectionEvent.getValueIsAdjusting())
        {
            int row = introspectionTable.getSelectedRow();
            // The row is -1 when no row is selected, and then the text field keeps its previous
            // content.
            if (row != -1)
            {
                // Column 0 holds the name strings from the XML name attributes.
                String name =
                        (String) introspectionTable.getModel().getValueAt(row,
                                0);
                selectedParameter.setText(name);
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent mouseEvent)
    {
    }

    @Override
    public void mouseEntered(MouseEvent mouseEvent)
    {
    }

    @Override
    public void mouseExited(MouseEvent mouseEvent)
    {
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent)
    {
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent)
    {
        // Only releases on the table header matter here.
        if (introspectionTable.getTableHeader() == mouseEvent.getSource())
        {
            JTableHeader tableHeader = introspectionTable.getTableHeader();

            int columnIndex = tableHeader.columnAtPoint(mouseEvent.getPoint());

            // columnAtPoint returns -1 when the point lies outside every column.
            if (columnIndex != -1)
                introTableModel.setColumnOrdering(columnIndex);
        }
    }

    /**
     * Keeps the parameter names in display order and looks each value up in the XML when it is
     * needed. The model is its own comparator, so sorting rearranges only the name list.
     */
    private static class SFEParametersTableModel
            extends
                AbstractTableModel
            implements
                Comparator<String>
    {
        public final static int NAME_COLUMN = 0;
        public final static int VALUE_COLUMN = 1;

        private XMLElement xmlData;

        /**
         * The row order of the table. Sorting permutes this list, and setData rebuilds it.
         */
        private final ArrayList<String> currentList;

        private final String[] columnName;

        private final Class<?>[] columnClass;

        public SFEParametersTableModel()
        {
            currentList = new ArrayList<String>();
            columnName = new String[]{NAME_LABEL, VALUE_LABEL};
            columnClass = new Class[]{String.class, String.class};
        }

        public void clear()
        {
            currentList.clear();
            fireTableDataChanged();
        }

        /**
         * Only the children of the INPUT_INTRO element become rows, one for each child, keyed by
         * its name attribute. The list is cleared first, so earlier rows never remain.
         */
        public void setData(XMLElement xmlIntro)
        {
            currentList.clear();

            xmlData = xmlIntro.getChildByTagName("INPUT_INTRO");

            for (XMLElement variableXML : xmlData.getChildren())
                currentList.add(variableXML.getStringAttribute("name"));

            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int column)
        {
            return columnName[column];
        }

        @Override
        public Class<?> getColumnClass(int column)
        {
            return columnClass[column];
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public int getRowCount()
        {
            return currentList.size();
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            Object result = null;

            switch (column)
            {
                case NAME_COLUMN :
                    result = currentList.get(row);
                    break;
                case VALUE_COLUMN :
                    // The value is found again by name on every call. An INPUT_VARIABLE element
                    // yields a Double, with NaN when the attribute is missing, and any other
                    // element yields its value string.
                    XMLElement xml =
                            xmlData.getChildbyAttributeValue("name",
                                    currentList.get(row));
                    if (xml.getName().equals("INPUT_VARIABLE"))
                        result = xml.getDoubleAttribute("value", Double.NaN);
                    else
                        result = xml.getStringAttribute("value");
                    break;
                default :
                    throw new IllegalArgumentException("Invalid column: "
                            + column);
            }

            return result;
        }

        /**
         * At most one of the two fields is set to a column index; -1 means no sort in that
         * direction.
         */
        private int ascendingColumn = -1;
        private int descendingColumn = -1;

        /**
         * Clicking the ascending column makes it descending, and any other click sorts ascending.
         * For example, clicking column 0 three times gives ascending 0, then descending 0, then
         * ascending 0 again, because ascendingColumn is -1 on the third click.
         */
        public void setColumnOrdering(int column)
        {
            if (ascendingColumn == column)
            {
                descendingColumn = column;
                ascendingColumn = -1;
                reorderCurrentList();
            }
            else
            {
                ascendingColumn = column;
                descendingColumn = -1;
                reorderCurrentList();
            }
        }

        public int getAscendingHeader()
        {
            return ascendingColumn;
        }

        public int getDescendingHeader()
        {
            return descendingColumn;
        }

        private void reorderCurrentList()
        {
            // Collections.sort is stable, so names with equal values keep their relative order.
            Collections.sort(currentList, this);
            fireTableDataChanged();
        }

        @Override
        public int compare(String a, String b)
        {
            int result = 0;

            // The active column is whichever sort field is set. If neither is set, no case matches
            // and the result stays 0.
            switch (ascendingColumn != -1 ? ascendingColumn : descendingColumn)
            {
                case NAME_COLUMN :
                    result = a.compareTo(b);
                    break;
                case VALUE_COLUMN :
                    Object valuea = null;
                    Object valueb = null;
                    XMLElement xmla =
                            xmlData.getChildbyAttributeValue("name", a);
                    if (xmla.getName().equals("INPUT_VARIABLE"))
                        valuea = xmla.getDoubleAttribute("value", Double.NaN);
                    else
                        valuea = xmla.getStringAttribute("value");

                    XMLElement xmlb =
                            xmlData.getChildbyAttributeValue("name", b);
                    if (xmlb.getName().equals("INPUT_VARIABLE"))
                        valueb = xmlb.getDoubleAttribute("value", Double.NaN);
                    else
                        valueb = xmlb.getStringAttribute("value");

                    // Numeric values come before text values, and null text comes before non-null
                    // text. For example, null against "x" gives 0 - 1 = -1. Double.compareTo
                    // places NaN after every number.
                    if (valuea instanceof Double && valueb instanceof Double)
                        result = ((Double) valuea).compareTo((Double) valueb);
                    else if (valuea instanceof Double)
                        result = -1;
                    else if (valueb instanceof Double)
                        result = 1;
                    else if (valuea == null || valueb == null)
                        result = (valuea == null ? 0 : 1) - (valueb == null ? 0 : 1);
                    else
                        result = ((String) valuea).compareTo((String) valueb);
                    break;
            }
            // A descending sort negates the comparison. "a" against "b" gives -1 ascending but 1
            // descending, which also moves the numeric values after the text values.
            result *= ascendingColumn != -1 ? 1 : -1;

            return result;
        }
    }

    private class TableHeaderRenderer extends PlainTableHeaderRenderer
    {
        /**
         * Each renderer instance loads both icons through SwingUtils.getURL, and the strings
         * passed in become the icons' descriptions.
         */
        private final Icon DESCENDING_ICON = new ImageIcon(SwingUtils
                .getURL("sortdes.icon.12"), "des");
        private final Icon ASCENDING_ICON = new ImageIcon(SwingUtils
                .getURL("sortasc.icon.12"), "asc");

        public TableHeaderRenderer(Color borderColor)
        {
            super(borderColor);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column)
        {
            JLabel label =
                    (JLabel) super
                            .getTableCellRendererComponent(table,
                                    value,
                                    isSelected,
                                    hasFocus,
                                    row,
                                    column);

            // The view column is converted to a model index before it is compared with the sort
            // fields, which hold model column numbers.
            int index = table.convertColumnIndexToModel(column);

            // The sort state is read from the table's current model, which is cast to
            // SFEParametersTableModel; the same header is then marked with one arrow, or with
            // none.
            SFEParametersTableModel introspectionResults =
                    (SFEParametersTableModel) introspectionTable.getModel();

            if (index == introspectionResults.getAscendingHeader())
                label.setIcon(ASCENDING_ICON);
            else if (index == introspectionResults.getDescendingHeader())
                label.setIcon(DESCENDING_ICON);
            else
                label.setIcon(null);

            return label;
        }
    }
}

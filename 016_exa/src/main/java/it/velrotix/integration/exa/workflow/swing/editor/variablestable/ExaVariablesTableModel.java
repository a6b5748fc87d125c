/*
 * Keeps variables as an ordered list of name/value rows and presents them as a two-column Swing
 * table model, with the name column first and the value column second. Rows are found by name with
 * a linear scan. setVariable either updates the matching row or appends a new one, and fires the
 * matching table event so that attached tables refresh. Every cell reports String as its class and
 * uses JIDE's default converter and editor contexts, and getVariables copies the rows back out in
 * row order.
 */
package it.velrotix.integration.exa.workflow.swing.editor.variablestable;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;

import it.velrotix.util.swing.SwingUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

public class ExaVariablesTableModel extends AbstractTableModel implements ContextSensitiveTableModel
{
    private static final int NAME_COLUMN = 0;
    private static final int VALUE_COLUMN = 1;

    /**
     * Returned by getVariableIndex when no row has the name; variableExists tests against it.
     */
    private static final int INDEX_OUT_OF_RANGE = -1;
    private static final int NUMBER_OF_COLUMNS = 2;

    private LinkedList<TableRowBean> rows;

    public ExaVariablesTableModel()
    {
        rows = new LinkedList<TableRowBean>();
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return NUMBER_OF_COLUMNS;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        switch (columnIndex)
        {
        case NAME_COLUMN:
            return SwingUtils.NAME_LABEL;
        case VALUE_COLUMN:
            return SwingUtils.VALUE_LABEL;
        default:
            return "";
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Row indices at or past the row count yield null instead of reaching rows.get.
        if (rowIndex < getRowCount())
        {
            switch (columnIndex)
            {
            case NAME_COLUMN:
                return rows.get(rowIndex).getName();
            case VALUE_COLUMN:
                return rows.get(rowIndex).getValue();
            default:
                return null;
            }
        }
        return null;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        // aValue must be non-null, since equals is called on it, and a String, since it is cast
        // before storing.
        TableRowBean rowBean = rows.get(rowIndex);

        switch (columnIndex)
        {
        case NAME_COLUMN:
            // The event fires only when the text actually changes, so writing back an equal value
            // notifies no listeners.
            if (!aValue.equals(rowBean.getName()))
            {
                rowBean.setName((String) aValue);
                fireTableCellUpdated(rowIndex, columnIndex);
            }
            break;
        case VALUE_COLUMN:
            if (!aValue.equals(rowBean.getValue()))
            {
                rowBean.setValue((String) aValue);
                fireTableCellUpdated(rowIndex, columnIndex);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Only the value column can be edited.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return columnIndex == VALUE_COLUMN;
    }

    /**
     * @see com.jidesoft.grid.ContextSensitiveTableModel#getConverterContextAt(int, int)
     */
    public ConverterContext getConverterContextAt(int rowIndex, int columnIndex)
    {
        return ConverterContext.DEFAULT_CONTEXT;
    }

    /**
     * @see com.jidesoft.grid.ContextSensitiveTableModel#getEditorContextAt(int, int)
     */
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex)
    {
        return EditorContext.DEFAULT_CONTEXT;
    }

    /**
     * @see com.jidesoft.grid.ContextSensitiveTableModel#getCellClassAt(int, int)
     */
    public Class<?> getCellClassAt(int rowIndex, int columnIndex)
    {
        return String.class;
    }

    /**
     * @param name the variable name
     * @return the row index of the variable, or -1 if there is none
     */
    public int getVariableIndex(String name)
    {
        // The first match wins, so if names repeat, the lowest index is returned. indexOf then
        // scans from the head again and finds the same bean object.
        for (TableRowBean rowBean : rows)
        {
            if (rowBean.getName().equals(name))
            {
                return rows.indexOf(rowBean);
            }
        }

        return INDEX_OUT_OF_RANGE;
    }

    public Object getValueForName(String name)
    {
        if (variableExists(name))
        {
            // Two linear scans run here, one in variableExists and one in getVariableIndex.
            return getValueAt(getVariableIndex(name), VALUE_COLUMN);
        }
        return null;
    }

    /**
     * Updates the value of an existing variable, or appends a new row.
     * 
     * @param varName the variable name
     * @param value the value, expected to be a String
     */
    public void setVariable(String varName, Object value)
    {
        // With rows "a" and "b", setVariable("b", "x") updates row 1 and fires an update for rows
        // 1 to 1. setVariable("c", "y") appends at index 2 and fires an insert for rows 2 to 2.
        if (variableExists(varName))
        {
            int variableIndex = getVariableIndex(varName);
            TableRowBean rowBean = rows.get(variableIndex);
            rowBean.setValue((String) value);

            fireTableRowsUpdated(variableIndex, variableIndex);
        }
        else
        {
            // add new row
            rows.add(new TableRowBean(varName, (String) value));

            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }
    }

    public LinkedHashMap<String, String> getVariables()
    {
        // LinkedHashMap keeps row order. If two rows share a name, the later value replaces the
        // earlier one, while the key keeps the position of the first row.
        LinkedHashMap<String, String> variables = new LinkedHashMap<String, String>();

        for (TableRowBean rowBean : rows)
        {
            variables.put(rowBean.getName(), rowBean.getValue());
        }

        return variables;
    }

    public void setVariables(HashMap<String, String> variables)
    {
        // New rows are appended in the map's iteration order, which HashMap does not specify.
        // Names already present are updated in place instead.
        for (String name : variables.keySet())
        {
            setVariable(name, variables.get(name));
        }
    }

    /**
     * @param columnIndex the column index
     * @return the values of the column, or null if the index is past the last column
     */
    public LinkedList<String> getValuesOfColumn(int columnIndex)
    {
        // Any index below the column count passes this check. Every index except the name column,
        // negative ones included, collects the value column.
        if (columnIndex < getColumnCount())
        {
            LinkedList<String> values = new LinkedList<String>();

            for (TableRowBean rowBean : rows)
            {
                String value = columnIndex == NAME_COLUMN ? rowBean.getName() : rowBean.getValue();
                values.add(value);
            }

            return values;
        }

        return null;
    }

    public void removeRow(int rowIndex)
    {
        // Later rows shift down by one, so row indices obtained before this call no longer point
        // at the same variables.
        rows.remove(rowIndex);

        fireTableRowsDeleted(rowIndex, rowIndex);
    }

    public boolean variableExists(String name)
    {
        return getVariableIndex(name) != INDEX_OUT_OF_RANGE;
    }

    /**
     * Inner class holding one mutable row. setValueAt and setVariable change its fields in place,
     * and the model then fires the event itself.
     */
    private class TableRowBean
    {

        private String name;
        private String value;

        TableRowBean(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        /**
         * @return the name
         */
        public String getName()
        {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName(String name)
        {
            this.name = name;
        }

        /**
         * @return the value
         */
        public String getValue()
        {
            return value;
        }

        /**
         * @param value the value to set
         */
        public void setValue(String value)
        {
            this.value = value;
        }
    }
}

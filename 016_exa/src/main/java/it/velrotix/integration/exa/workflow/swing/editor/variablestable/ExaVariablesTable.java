package it.velrotix.integration.exa.workflow.swing.editor.variablestable;

import com.jidesoft.grid.ContextSensitiveTable;

import it.velrotix.util.swing.StringCellEditor;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ExaVariablesTable extends ContextSensitiveTable
{

    /**
     * Stays null until setCellRenderer is called; after that every cell is rendered with this one
     * shared instance.
     */
    private DefaultTableCellRenderer cellRenderer;

    /**
     * Creates the table for the given model.
     * 
     * @param tableModel The ExaVariablesTableModel for the table.
     */
    public ExaVariablesTable(ExaVariablesTableModel tableModel)
    {
        super(tableModel);
    }

    /**
     * Every cell is edited as a plain string.
     */
    @Override
    protected TableCellEditor getCellEditorFromManager(int rowIndex, int columnIndex)
    {
        // A new editor is built on every request, so no editor instance is shared between cells.
        return new StringCellEditor();
    }

    /**
     * Every cell uses the renderer set through {@link #setCellRenderer}.
     */
    @Override
    protected TableCellRenderer getCellRendererFromManager(int rowIndex, int columnIndex)
    {
        return cellRenderer;
    }

    public void setCellRenderer(DefaultTableCellRenderer cellRenderer)
    {
        this.cellRenderer = cellRenderer;
    }

}

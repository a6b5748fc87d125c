/*
 * Presents every ExpressionBufferNode of the workflow as a row of a three-column summary table:
 * the node name, a localized label for its data type, and its expression text. Rows are reached
 * through nodeAt. The plain and the localized-string getters and setters switch on the same column
 * constants, so both paths read and write a node the same way. Name changes that the workflow
 * vetoes surface as IllegalArgumentException for the table to report, and the type column is
 * display-only. newNode turns a property map keyed by the type label back into a node with the
 * matching data type.
 */
package it.velrotix.integration.expressionbuffer.gui.swing;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.expressionbuffer.workflow.ExpressionBufferNode;
import it.velrotix.integration.expressionbuffer.workflow.library.ExpressionBufferNodeManager;
import it.velrotix.procint.workflow.gui.swing.SummaryAbstractTableModel;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.WorkflowUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

/**
 * Table model used for summary of the node ExpressionBufferNode in ExpressionBuffer
 * 
 *
 */
public class ExpressionBufferSummaryTableModel extends
        SummaryAbstractTableModel<ExpressionBufferNode> implements
        Comparator<Integer> {

	
	 //--------------------------------------------------------------------------
    // Public Constant Fields
    //--------------------------------------------------------------------------
    public static final int NAME_INDEX = 0;
    /**
     * These indices are shared with the summary panel, which picks its renderers and the
     * expression cell editor by them; COLUMN_COUNT must stay one past the highest index because it
     * sizes columnNames.
     */
    public static final int TYPE_INDEX = 1;
    public static final int EXPRESSION_INDEX = 2;
    public static final int COLUMN_COUNT = 3;

	
    /* Local Constants */
    private static final String NAME_LABEL = ExpressionBufferNodeManager
        .getString("parametric.node.name.label");
    private static final String EXPRESSION_LABEL = ExpressionBufferNodeManager
        .getString("parametric.node.expression.label");
    private static final String TYPE_LABEL = ExpressionBufferNodeManager
        .getString("parametric.node.type.label");
    /**
     * These labels are used in both directions: decodeDataType shows them in the type column, and
     * newNode matches them against incoming text, so each label must stand for exactly one data
     * type.
     */
    private static final String SCALAR_LABEL = ExpressionBufferNodeManager
        .getString("parametric.node.scalar.type");
    private static final String VECTOR_LABEL = ExpressionBufferNodeManager
    .getString("parametric.node.vector.type");
    private static final String MATRIX_LABEL = ExpressionBufferNodeManager
    .getString("parametric.node.matrix.type");
    private static final String STRING_LABEL = ExpressionBufferNodeManager
    .getString("parametric.node.string.type");
    private static final String DESIGNDB_LABEL = ExpressionBufferNodeManager
    .getString("parametric.node.designdb.type");

    private static final String NODE_NAME_CHANGE_VETOED = WorkflowUtils
    .getString("node.name.change.vetoed");



    /**
     * Filled by the constructor in column-index order; getColumnName reads it directly, so an
     * index at or above COLUMN_COUNT fails with ArrayIndexOutOfBoundsException.
     */
    private final String[] columnNames = new String[COLUMN_COUNT];

    /** Constructor. */
    public ExpressionBufferSummaryTableModel() {
        columnNames[NAME_INDEX] = NAME_LABEL;
        columnNames[TYPE_INDEX] = TYPE_LABEL;
        columnNames[EXPRESSION_INDEX] = EXPRESSION_LABEL;

    }

    @Override
    public boolean belongs(Node node) {
        Class<? extends Node> nodeClass = node.getClass();
        // Exact class comparison, so instances of a subclass of ExpressionBufferNode do not count
        // as belonging.
        return nodeClass == ExpressionBufferNode.class;
    }

    @Override
    public Collection<Node> belongingNodes() {
        ArrayList<Node> nodes = new ArrayList<Node>();
        // Copied into a new list typed as Node, so the caller gets a collection of its own.
        nodes.addAll(getWorkflowGeometry().getNodeSet(ExpressionBufferNode.class));
        return nodes;
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }
	
	/* Decode the data type class into its label */
    private String decodeDataType(Class<?> klass) {
        // Starts from the fully qualified class name as a fallback: a node whose type is Integer
        // would show java.lang.Integer, since only the five listed classes have labels.
        String result = klass.getName();
        if (klass == Double.class) {
            result = SCALAR_LABEL;
        } else if (klass == double[].class) {
            result = VECTOR_LABEL;
        } else if (klass == double[][].class) {
            result = MATRIX_LABEL;
        } else if (klass == String.class) {
            result = STRING_LABEL;
        } else if (klass == FrontierDesignDB.class) {
            result = DESIGNDB_LABEL;
        }
        return result;
    }
    
	public Object getValueAt(int rowIndex, int columnIndex) {
		ExpressionBufferNode node = nodeAt(rowIndex);
        Object result = null;

        switch (columnIndex) {
        case NAME_INDEX:
            result = node.getName();
            break;
        case TYPE_INDEX:
        	// The type column shows a label rather than the Class object, which matches the String
        	// class reported by getColumnClass.
        	result = decodeDataType(node.getDataType());
        	break;
        case EXPRESSION_INDEX:
        	result = node.getExpression();
        	break;
        default:
            throw new IllegalArgumentException("Column index out of bounds: "
                + columnIndex);
        }
        return result;
	}
	
    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<String> getColumnClass(int columnIndex) {
        // Every valid column reports String, so the table uses string rendering and editing for
        // all three.
        switch (columnIndex) {
        case NAME_INDEX:
            return String.class;
        case TYPE_INDEX:
        	return String.class;
        case EXPRESSION_INDEX:
        	return String.class;
        default:
            throw new IllegalArgumentException("Column index out of bounds: "
                + columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        boolean editable = false;

        // When the project is not editable, every cell is read-only and the column index is never
        // checked, so an invalid column returns false instead of throwing.
        if (getWorkflowProject().isEditable()) {
        	ExpressionBufferNode node = nodeAt(rowIndex);
            switch (columnIndex) {
            case NAME_INDEX:
                editable = true;
                break;
            case TYPE_INDEX:
                editable = false;
                break;
            case EXPRESSION_INDEX:
                editable = true;
                break;
            default:
                throw new IllegalArgumentException(
                    "Column index out of bounds: " + columnIndex);
            }
        }
        return editable;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    	// Each branch writes only when the new value differs from the node's current one, so
    	// committing an unchanged cell calls neither setName nor setExpression.
    	ExpressionBufferNode node = nodeAt(rowIndex);
        switch (columnIndex) {
        case NAME_INDEX:
            String name = (String) aValue;
            // A vetoed rename is rethrown as an IllegalArgumentException with the localized veto
            // message; the summary panel's table catches it in editingStopped, shows the message
            // and cancels the edit.
            if (!node.getName().equals(name)) {
                try {
                    node.setName(name);
                } catch (WorkflowModelVetoException ex) {
                    /*
                     * The name change was vetoed, report it to the table
                     */
                    throw new IllegalArgumentException(
                        NODE_NAME_CHANGE_VETOED, ex);
                }
            }
            break;
        case TYPE_INDEX:
        	// Values for the type column are dropped, because isCellEditable never allows editing
        	// it.
        	break;
        case EXPRESSION_INDEX:
        	String expression = (String) aValue;
            if (!node.getExpression().equals(expression)) {
                node.setExpression(expression);
            }
            break;
        default:
            throw new IllegalArgumentException("Column index out of bounds: "
                + columnIndex);
        }
    }

    /**
     * Same column mapping as getValueAt, but typed as String: the type column yields its label,
     * and the other columns yield the node's own text.
     */
    public String getValueAsLocalizedStringAt(int rowIndex, int columnIndex) {
        ExpressionBufferNode node = nodeAt(rowIndex);
        String result = null;

        switch (columnIndex) {
            case NAME_INDEX:
                result = node.getName();
                break;
            case TYPE_INDEX:
                result = decodeDataType(node.getDataType());
                break;
            case EXPRESSION_INDEX:
            	result = node.getExpression();
            	break;
            default:
                throw new IllegalArgumentException(
                    "Column index out of bounds: " + columnIndex);
        }
        return result;
    }

    /** Sets the value of a cell from its localized string. */
    public void setValueAsLocalizedStringAt(String aValue, int rowIndex,
                                            int columnIndex) {
    	// Mirrors setValueAt for values that arrive as text, including the skip when nothing
    	// changed and the translation of a vetoed rename.
    	ExpressionBufferNode node = nodeAt(rowIndex);

        switch (columnIndex) {
            case NAME_INDEX:
                if (!node.getName().equals(aValue)) {
                    try {
                        node.setName(aValue);
                    } catch (WorkflowModelVetoException ex) {
                        /*
                         * The name change was vetoed, report it to the table
                         */
                        throw new IllegalArgumentException(
                            NODE_NAME_CHANGE_VETOED, ex);
                    }
                }
                break;
            case TYPE_INDEX:
                break;
            case EXPRESSION_INDEX:
            	if (!node.getExpression().equals(aValue)) {
                    node.setExpression(aValue);
                }
            	break;
            default:
                throw new IllegalArgumentException(
                    "Column index out of bounds: " + columnIndex);
        }
    }

    /**
     * The name column serves as the index column of the summary.
     */
    @Override
    public String getIndexColumnName() {
        return NAME_LABEL;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public ExpressionBufferNode newNode(Map<String, String> properties,
    									int subsystem, 
    									int x, int y) {
    	// The node starts with the default data type set by its constructor; only a recognized
    	// non-scalar label below replaces it.
    	ExpressionBufferNode node = new ExpressionBufferNode(getWorkflowGeometry(), 
    														 subsystem, x, y);
 	    /*
         * Adding datatype if needed
         */
        String type = properties.get(TYPE_LABEL);
        try {
            // Putting the label first tolerates a missing entry: a null type, the scalar label or
            // any unknown text matches no branch and keeps the default. For example, a map whose
            // type-label key holds the matrix label gives a node of type double[][].
            if (VECTOR_LABEL.equals(type)) {
                node.setDataType(double[].class);
            } else if (MATRIX_LABEL.equals(type)) {
                node.setDataType(double[][].class);
            } else if (STRING_LABEL.equals(type)) {
                node.setDataType(String.class);
            } else if (DESIGNDB_LABEL.equals(type)) {
                node.setDataType(FrontierDesignDB.class);
            }
        } catch (WorkflowModelVetoException e) {
            /*
             * The data type change was vetoed, the node keeps its default type
             */
            e.printStackTrace();
        }
        // If setDataType was vetoed, the stack trace has been printed and the node is still
        // returned with its default type.
        return node;
    }

}

/*
 * Workflow node that holds one Excel step's settings: workbook URI, macro, run flags, five
 * spreadsheet addresses, an exception port value and a formula calculation mode. The XMLElement
 * constructor reads these settings, and toXMLElement writes them back, so a saved node loads with
 * the same values. Missing attributes stay null or take their defaults. validate checks that the
 * workbook file exists. It also checks that each connected data node has a port with a non-blank
 * cell range, and that a double[] range covers a single row or a single column.
 */
package it.velrotix.integration.excel.workflow;

import it.velrotix.integration.excel.workflow.gui.swing.ExcelGNodeEditor;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.net.URI;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Excel Node of the integration application
 */
public class ExcelNode
		extends ConditionalExitApplicationNode {

	/**
	 * Icons are loaded once, when the class is initialised; getIcon chooses among these four.
	 */
	public static final ImageIcon ICON16 =
	    ExcelNodeManager.getIcon("excel.icon.16");

	public static final ImageIcon ICON24 =
	    ExcelNodeManager.getIcon("excel.icon.24");

	public static final ImageIcon ICON36 =
	    ExcelNodeManager.getIcon("excel.icon.36");

	public static final ImageIcon ICON48 =
	    ExcelNodeManager.getIcon("excel.icon.48");

	/**
	 * XML attribute names shared by the XML constructor and toXMLElement; renaming one stops
	 * earlier saved nodes from loading that value.
	 */
	public static final String WORKBOOK_ATTR = "workbook";

	public static final String DIR_ADDRESS_ATTR = "diraddress";
	public static final String ID_ADDRESS_ATTR = "idaddress";
	public static final String USER_ADDRESS_ATTR = "useraddress";
	public static final String PRJ_ADDRESS_ATTR = "prjaddress";
	public static final String EXIT_ADDRESS_ATTR = "exitaddress";
	public static final String EXCEPTION_PORT_VALUE_ATTR = "exceptionportvalue";

	private static final String PREFIX = "Excel";

	private static final String MISSING_EXCEL_CELL =
	    ExcelNodeManager.getString("excel.error.missing.address.cell");

	private static final String RANGE_NOT_VALID =
	    ExcelNodeManager.getString("excel.message.range.not.valid");

	public static final String MACRO_ATTR = "macro";

	public static final String AUTO_RUN_ATTR = "autorun";
	public static final String STORE_IN_DIR_ATTR = "storeindir";
	public static final String FORMULA_CALCULATION_MODE_ATTR = "formulaCalculationMode";
	// excel only attributes
	private URI workbook;
	private String macro;
	private boolean autoRun = false;
	private boolean storeInDir = false;

	private SpreadsheetAddress dirAddress;
	private SpreadsheetAddress idAddress;
	private SpreadsheetAddress userAddress;
	private SpreadsheetAddress prjAddress;
	private SpreadsheetAddress exitAddress;
	/**
	 * Null when no exception port value has been set; in that case toXMLElement writes no
	 * attribute for it.
	 */
	private Integer exceptionPortValue = null;
	/**
	 * Defaults to 0, which is also the value used when the XML has no such attribute.
	 */
	private int formulaCalculationMode = 0;

	/**
	 * Creates a new node at x, y with the fixed prefix; all Excel settings start as null, false or
	 * 0.
	 */
	public ExcelNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);

		setUseGrid(true);
	}

	/**
	 * Reads the Excel attributes after the superclass has read the shared node data; absent
	 * attributes leave the field defaults as they are.
	 */
	public ExcelNode(final WorkflowGeometry workflowGeometry, final XMLElement nodeElement)
			throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);

		// A workbook is parsed only when the attribute is present, so a node saved without one
		// loads with a null workbook.
		if (nodeElement.getStringAttribute(WORKBOOK_ATTR) != null) {
			this.workbook = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(WORKBOOK_ATTR));
		}
		this.macro = nodeElement.getStringAttribute(MACRO_ATTR);
		this.autoRun = nodeElement.getBooleanAttribute(AUTO_RUN_ATTR, false);
		this.storeInDir = nodeElement.getBooleanAttribute(STORE_IN_DIR_ATTR, false);
		// When the attribute is absent, the value falls back to 0, the same as the field default.
		this.formulaCalculationMode = nodeElement.getIntAttribute(FORMULA_CALCULATION_MODE_ATTR, 0);

		String dirAddressAttribute = nodeElement.getStringAttribute(DIR_ADDRESS_ATTR);
		if (dirAddressAttribute != null) {
			// Each address is built with the same fixed first argument that ExcelPort uses when it
			// creates addresses.
			this.dirAddress = new SpreadsheetAddress(2, dirAddressAttribute);
		}
		String idAddressAttribute = nodeElement.getStringAttribute(ID_ADDRESS_ATTR);
		if (idAddressAttribute != null) {
			this.idAddress = new SpreadsheetAddress(2, idAddressAttribute);
		}
		String userAddressAttribute = nodeElement.getStringAttribute(USER_ADDRESS_ATTR);
		if (userAddressAttribute != null) {
			this.userAddress = new SpreadsheetAddress(2, userAddressAttribute);
		}
		String prjAddressAttribute = nodeElement.getStringAttribute(PRJ_ADDRESS_ATTR);
		if (prjAddressAttribute != null) {
			this.prjAddress = new SpreadsheetAddress(2, prjAddressAttribute);
		}
		String exitAddressAttribute = nodeElement.getStringAttribute(EXIT_ADDRESS_ATTR);
		if (exitAddressAttribute != null) {
			this.exitAddress = new SpreadsheetAddress(2, exitAddressAttribute);
		}
		String exceptionPortValueAttribute = nodeElement.getStringAttribute(EXCEPTION_PORT_VALUE_ATTR);
		if (exceptionPortValueAttribute != null) {
			// Integer parsing throws NumberFormatException on non-numeric text, and the node then
			// fails to load.
			this.exceptionPortValue = new Integer(exceptionPortValueAttribute);
		}
	}

	public URI getWorkbook() {
		return workbook;
	}

	/**
	 * Unlike the other setters, this one also calls invalidate after storing the value.
	 */
	public void setWorkbook(URI workbook) {
		this.workbook = workbook;
		invalidate();
	}

	public double getIndex() {
		return 130.0;
	}

	public String getMacro() {
		return macro;
	}

	public void setMacro(String macro) {
		this.macro = macro;
	}

    /**
     * Matches Class objects by identity, so only these four exact types are accepted; primitive
     * double.class or any other type returns false.
     */
    public boolean acceptInputData(Class dataType) {
        return dataType == Double.class
        || dataType == String.class
        || dataType == double[][].class
        || dataType == double[].class;
    }

    public boolean acceptOutputData(Class dataType) {
        return dataType == Double.class
        || dataType == String.class
        || dataType == double[][].class
        || dataType == double[].class;
    }

	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	public void setStoreInDir(boolean storeInDir) {
		this.storeInDir = storeInDir;
	}

	public void setDirAddress(SpreadsheetAddress dirAddress) {
		this.dirAddress = dirAddress;
	}

	public void setIdAddress(SpreadsheetAddress idAddress) {
		this.idAddress = idAddress;
	}

	public void setUserAddress(SpreadsheetAddress userAddress) {
		this.userAddress = userAddress;
	}

	public void setPrjAddress(SpreadsheetAddress prjAddress) {
		this.prjAddress = prjAddress;
	}

	public void setExitAddress(SpreadsheetAddress exitAddress) {
		this.exitAddress = exitAddress;
	}

    public void setExceptionPortValue(Integer exceptionPortValue) {
        this.exceptionPortValue = exceptionPortValue;
    }

    public Integer getExceptionPortValue() {
        return exceptionPortValue;
    }

	public boolean isAutoRun() {
		return autoRun;
	}

	public boolean isStoreInDir() {
		return storeInDir;
	}

	public SpreadsheetAddress getDirAddress() {
		return dirAddress;
	}

	public SpreadsheetAddress getIdAddress() {
		return idAddress;
	}

	public SpreadsheetAddress getUserAddress() {
		return userAddress;
	}

	public SpreadsheetAddress getPrjAddress() {
		return prjAddress;
	}

	public SpreadsheetAddress getExitAddress() {
		return exitAddress;
	}

	/**
	 * Transform data in an XML element
	 * 
	 * @return An XML element holding data.
	 */
	public XMLElement toXMLElement() {
		// Adds Excel attributes to the element built by the superclass; a null workbook or macro
		// is simply left out.
		final XMLElement nodeElement = super.toXMLElement();
		if (workbook != null) {
			nodeElement.setStringAttribute(WORKBOOK_ATTR, workbook.toString());
		}
		if (macro != null) {
			nodeElement.setAttribute(MACRO_ATTR, macro);
        }
		// The flags and the calculation mode are always written, so a reload never falls back to
		// their defaults.
		nodeElement.setBooleanAttribute(AUTO_RUN_ATTR, autoRun);
		nodeElement.setBooleanAttribute(STORE_IN_DIR_ATTR, storeInDir);
		nodeElement.setIntAttribute(FORMULA_CALCULATION_MODE_ATTR, formulaCalculationMode);

		// Addresses that are null or have an empty address string are left out; such an address
		// reloads as null rather than as an empty address.
		if (dirAddress != null && dirAddress.getAddress().length() > 0) {
			nodeElement.setStringAttribute(DIR_ADDRESS_ATTR, dirAddress.getAddress());
		}
		if (idAddress != null && idAddress.getAddress().length() > 0) {
			nodeElement.setStringAttribute(ID_ADDRESS_ATTR, idAddress.getAddress());
		}
		if (userAddress != null && userAddress.getAddress().length() > 0) {
			nodeElement.setStringAttribute(USER_ADDRESS_ATTR, userAddress.getAddress());
		}
		if (prjAddress != null && prjAddress.getAddress().length() > 0) {
			nodeElement.setStringAttribute(PRJ_ADDRESS_ATTR, prjAddress.getAddress());
		}
		if (exitAddress != null && exitAddress.getAddress().length() > 0) {
			nodeElement.setStringAttribute(EXIT_ADDRESS_ATTR, exitAddress.getAddress());
		}
		// Written as an int, which the XML constructor parses back with new Integer.
		if (exceptionPortValue != null) {
			nodeElement.setIntAttribute(EXCEPTION_PORT_VALUE_ATTR, exceptionPortValue);
		}
		return nodeElement;
	}

	/**
	 * Runs the superclass checks first, then checks the workbook file, then the ports of the data
	 * nodes on the input side and then on the output side. Every problem is reported to the
	 * validator as an error; nothing is thrown.
	 */
	public void validate(final LogicValidator validator) {
		super.validate(validator);

		// The editor's WORKBOOK value is passed along so the check can be linked to that field.
		checkFileExistance(workbook, validator, ExcelGNodeEditor.WORKBOOK);
 
		// Only DataNode neighbours are checked; any other connected node is skipped.
		for (Node node : getInNodes(getOtherInputConnector())) {
			if (node instanceof DataNode) {
				// A port that is missing, or whose name is blank after trimming, is reported as a
				// missing cell; only a named port goes on to the range check.
				ExcelPort namePort = (ExcelPort) getPort(1, node.getIdObj());
				if (namePort == null || namePort.getName().trim().length() == 0) {
					validator.addLogicError(String.format(MISSING_EXCEL_CELL, node.getName()), this);
				} else {
					validateExcelRange(validator, node, namePort);
				}
			}
		}
		// Same checks as for the inputs, applied to data nodes on the output side and their ports.
		for (Node node : getOutNodes(getOtherOutputConnector())) {
			if (node instanceof DataNode) {
				ExcelPort namePort = (ExcelPort) getPort(3, node.getIdObj());
				if (namePort == null || namePort.getName().trim().length() == 0) {
					validator.addLogicError(String.format(MISSING_EXCEL_CELL, node.getName()), this);
				} else {
					validateExcelRange(validator, node, namePort);
				}
			}

		}
	}

	/**
	 * For an absolute or relative cell such as "$AB$12" or "AB12", this gives "AB".
	 */
	private String getLetters(String range) {
		String rangeCopy = range.replace("$", "");
		return rangeCopy.substring(0, letterCount(rangeCopy));
	}

	/**
	 * For "$AB$12" or "AB12" this gives "12".
	 */
	private String getNumbers(String range) {
		String rangeCopy = range.replace("$", "");
		return rangeCopy.substring(letterCount(rangeCopy));
	}

	/**
	 * Counts the leading letters. For example, "AB12" gives 2, "12" gives 0 and an empty string
	 * gives 0.
	 */
	private static int letterCount(String cell) {
		int i = 0;
		while (i < cell.length() && Character.isLetter(cell.charAt(i))) {
			i++;
		}
		return i;
	}

	/**
	 * Only ranges with a colon whose port type is double[] are checked. Such a range must keep
	 * either the same column letters or the same row numbers. For example, "Sheet1!$A$1:$A$5"
	 * gives A/1 and A/5, the letters match, and there is no error. "A1:B2" differs in both letters
	 * and numbers, so it is reported.
	 */
	private void validateExcelRange(LogicValidator validator, Node node, ExcelPort port) {
		String range = port.getName();
		Class type = port.getDataClass();

		// With no '!', indexOf returns -1, so substring(0) keeps the whole text as the cell part.
		int index = range.indexOf('!');
		// substring contains the properly range without sheetname
		String cells = range.substring(index + 1);
		// A single cell with no colon is never checked, whatever its type.
		int colonIndex = cells.indexOf(':');
		if (colonIndex != -1) {
			String first = cells.substring(0, colonIndex);
			String second = cells.substring(colonIndex + 1);

			String lettersFirst = getLetters(first);
			String numbersFirst = getNumbers(first);

			String lettersSecond = getLetters(second);
			String numbersSecond = getNumbers(second);

			// Ranges for other types, such as double[][], pass without a shape check.
			if (type.equals(double[].class)) {
				// An error is added only when both parts differ: two different columns and two
				// different rows.
				if (!lettersFirst.equals(lettersSecond)) {
					if (!numbersFirst.equals(numbersSecond)) {
						validator.addLogicError(String.format(RANGE_NOT_VALID, range, type
								.getCanonicalName(), node.getName()), this);
					}
				}
			}
		}
	}

	/**
	 * return the icon based on the icon size
	 * 
	 * @param iconSize size of the icon
	 * @return ImageIcon
	 */
	public ImageIcon getIcon(int iconSize) {
		ImageIcon icon;

		// Sizes 16, 24, 36 and 48 map to their own icons; any other size, such as 32, gets the 24
		// icon.
		switch (iconSize) {

			case 16:
				icon = ICON16;

				break;
			case 24:
				icon = ICON24;

				break;
			case 36:
				icon = ICON36;

				break;
			case 48:
				icon = ICON48;

				break;
			default:

				icon = ICON24;

				break;

		}

		return icon;

	}

    /**
     * The value is unboxed into the int field, so passing null throws NullPointerException.
     */
    public void setFormulaCalculationMode(Integer formulaCalculationMode) {
        this.formulaCalculationMode = formulaCalculationMode;
    }
    
    public Integer getFormulaCalculationMode() {
    	return this.formulaCalculationMode;
    }
}

package it.velrotix.excel;

import it.velrotix.util.props.SpreadsheetAddress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

/**
 * Host stand-in: Excel of the workflow platform, which drives Microsoft Excel through COM. This one works
 * on the workbook file itself through Apache POI: cells, names, vectors and matrices are read and
 * written in the workbook, formulas are recalculated by POI's evaluator (in automatic mode before a value
 * is read, in manual mode only by calculateFullRebuild). There is no VBA engine: a macro is not run, and
 * the workbook's automatic macros are not either.
 */
public class Excel
{
	/** The shape of a range. */
	public enum RangeType
	{
		CELL, ROW_VECTOR, COLUMN_VECTOR, MATRIX
	}

	/** The calculation mode in which formulas are recalculated only on request. */
	private static final int MANUAL = 1;

	private final boolean visible;
	private File currentDir = new File(System.getProperty("user.dir"));
	private org.apache.poi.ss.usermodel.Workbook workbook;
	private int calculationMode;
	private boolean dirty;
	private boolean alive = true;

	/** @param visible whether Excel's window shows (the stand-in has none) */
	public Excel(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		return visible;
	}

	/** @return the name and version of the spreadsheet engine */
	public String getVersion()
	{
		return "Excel stand-in on Apache POI " + org.apache.poi.Version.getVersion();
	}

	/** @return the id of the process that works on the workbooks (this one) */
	public long getPid()
	{
		return ProcessHandle.current().pid();
	}

	/** @return the names of the installed add-ins: the stand-in has none */
	public List<String> getAddInsNames()
	{
		return Collections.emptyList();
	}

	/** @return the functions registered by add-ins (library, name, type), none here */
	public String[][] getRegisteredFunctions()
	{
		return new String[0][];
	}

	public File getCurrentDir()
	{
		return currentDir;
	}

	/** Makes the directory the one that relative workbook paths are read against. */
	public void changeDir(File dir) throws IOException
	{
		if (dir == null || !dir.isDirectory())
			throw new FileNotFoundException("No such directory: " + dir);
		currentDir = dir.getCanonicalFile();
	}

	/** Opens the workbook file (a relative path is read against the current directory). */
	public void openWorkbook(File file, boolean autoRun) throws IOException
	{
		File f = file.isAbsolute() ? file : new File(currentDir, file.getPath());
		closeWorkbook();
		workbook = WorkbookFactory.create(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
		// as Excel does with a workbook saved by another program, formulas are calculated once opened
		dirty = true;
	}

	public void closeWorkbook() throws IOException
	{
		if (workbook != null)
			workbook.close();
		workbook = null;
	}

	/** Saves the open workbook under the file's name (the binary .xlsb form can't be written). */
	public void saveWorkbook(File file) throws IOException
	{
		if (file.getName().toLowerCase().endsWith(".xlsb"))
			throw new UnsupportedOperationException("The binary workbook form can't be written: " + file);
		recalculateIfDue();
		try (OutputStream out = new FileOutputStream(file))
		{
			open().write(out);
		}
	}

	/** @param mode 0 automatic, 1 manual, 2 automatic except tables */
	public void setFormulaCalculationMode(int mode)
	{
		calculationMode = mode;
	}

	/** Recalculates every formula of the workbook. */
	public void calculateFullRebuild()
	{
		FormulaEvaluator evaluator = open().getCreationHelper().createFormulaEvaluator();
		evaluator.clearAllCachedResultValues();
		evaluator.evaluateAll();
		dirty = false;
	}

	/** Runs the macro; the stand-in has no VBA engine, so a named macro fails. */
	public void evaluateMacro(String macro)
	{
		if (macro != null && !macro.trim().isEmpty())
			throw new UnsupportedOperationException("The Excel stand-in runs no VBA: macro " + macro + " was not run");
	}

	/** @return the address that a workbook's name refers to, else the address itself */
	public SpreadsheetAddress resolveNamedAddress(SpreadsheetAddress address)
	{
		Name name = findName(address);
		return name == null ? address : new SpreadsheetAddress(2, name.getRefersToFormula());
	}

	/** @return the single-area named ranges of the workbook */
	public List<ExcelNamedRange> getNamedRanges()
	{
		List<ExcelNamedRange> list = new ArrayList<ExcelNamedRange>();
		for (Name name : open().getAllNames())
		{
			if (name.isFunctionName() || name.isDeleted() || name.getRefersToFormula() == null
					|| !AreaReference.isContiguous(name.getRefersToFormula()))
				continue;
			AreaReference area;
			try
			{
				area = new AreaReference(name.getRefersToFormula(), open().getSpreadsheetVersion());
			}
			catch (RuntimeException notAReference)
			{
				continue;
			}
			String sheet = area.getFirstCell().getSheetName();
			String scoped = name.getSheetIndex() < 0 ? name.getNameName()
					: SpreadsheetAddress.encode(2, open().getSheetName(name.getSheetIndex()), name.getNameName(), null);
			String range = area.getFirstCell().formatAsString(false)
					+ (area.isSingleCell() ? "" : ":" + area.getLastCell().formatAsString(false));
			list.add(new ExcelNamedRange(new SpreadsheetAddress(2, scoped), sheet, range, typeOf(area)));
		}
		return list;
	}

	public void setDoubleValue(SpreadsheetAddress address, Double value)
	{
		for (Cell cell : cells(address, 1, 1, true))
			cell.setCellValue(value);
		dirty = true;
	}

	public void setStringValue(SpreadsheetAddress address, String value)
	{
		for (Cell cell : cells(address, 1, 1, true))
			cell.setCellValue(value);
		dirty = true;
	}

	/** Writes the vector along the range (from a single cell: along its row). */
	public void setDoubleVector(SpreadsheetAddress address, double[] value)
	{
		List<Cell> cells = cells(address, 1, value.length, false);
		if (cells.size() != value.length)
			throw new IllegalArgumentException(address.getAddress() + " holds " + cells.size() + " cells, the vector "
					+ value.length + " values");
		for (int i = 0; i < value.length; i++)
			cells.get(i).setCellValue(value[i]);
		dirty = true;
	}

	/** Writes the matrix into the range (from a single cell: the block starting there). */
	public void setDoubleMatrix(SpreadsheetAddress address, double[][] value)
	{
		int rows = value.length;
		int cols = rows == 0 ? 0 : value[0].length;
		AreaReference area = area(address);
		if (!area.isSingleCell() && (rows != rowsOf(area) || cols != colsOf(area)))
			throw new IllegalArgumentException(address.getAddress() + " holds " + rowsOf(area) + "x" + colsOf(area)
					+ " cells, the matrix " + rows + "x" + cols);
		List<Cell> cells = cells(address, rows, cols, false);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				cells.get(r * cols + c).setCellValue(value[r][c]);
		dirty = true;
	}

	/** @return the number in the range's first cell: NaN for a text or an error, 0 for an empty cell */
	public double getDoubleValue(SpreadsheetAddress address)
	{
		recalculateIfDue();
		return number(cells(address, 1, 1, false).get(0));
	}

	/** @return the range's first cell as Excel shows it */
	public String getStringValue(SpreadsheetAddress address)
	{
		recalculateIfDue();
		Cell cell = cells(address, 1, 1, false).get(0);
		return new DataFormatter().formatCellValue(cell, open().getCreationHelper().createFormulaEvaluator());
	}

	/** @return the range's numbers, row by row */
	public double[] getDoubleVector(SpreadsheetAddress address)
	{
		recalculateIfDue();
		List<Cell> cells = cells(address, 1, 1, false);
		double[] values = new double[cells.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = number(cells.get(i));
		return values;
	}

	public double[][] getDoubleMatrix(SpreadsheetAddress address)
	{
		recalculateIfDue();
		AreaReference area = area(address);
		List<Cell> cells = cells(address, 1, 1, false);
		double[][] values = new double[rowsOf(area)][colsOf(area)];
		for (int r = 0; r < values.length; r++)
			for (int c = 0; c < values[r].length; c++)
				values[r][c] = number(cells.get(r * values[r].length + c));
		return values;
	}

	/** Lets the workbook go without saving it. */
	public void dispose() throws IOException
	{
		closeWorkbook();
		alive = false;
	}

	public void kill() throws IOException
	{
		dispose();
	}

	public boolean isAlive()
	{
		return alive;
	}

	private org.apache.poi.ss.usermodel.Workbook open()
	{
		if (workbook == null)
			throw new IllegalStateException("No workbook is open");
		return workbook;
	}

	private void recalculateIfDue()
	{
		if (dirty && calculationMode != MANUAL)
			calculateFullRebuild();
	}

	private Name findName(SpreadsheetAddress address)
	{
		String sheet = address.getWorksheet();
		for (Name name : open().getAllNames())
		{
			boolean scope = sheet.isEmpty() ? name.getSheetIndex() < 0
					: name.getSheetIndex() >= 0 && open().getSheetName(name.getSheetIndex()).equals(sheet);
			if (scope && name.getNameName().equalsIgnoreCase(address.getCell()))
				return name;
		}
		return null;
	}

	private AreaReference area(SpreadsheetAddress address)
	{
		SpreadsheetAddress resolved = resolveNamedAddress(address);
		String text = resolved.getAddress();
		if (text.isEmpty() || resolved.isName())
			throw new IllegalArgumentException("No cell or name " + text + " in the workbook");
		if (resolved.getWorksheet().isEmpty())
			text = SpreadsheetAddress.encode(2, "'" + open().getSheetName(open().getActiveSheetIndex()) + "'", text, null);
		return new AreaReference(text, open().getSpreadsheetVersion());
	}

	/** @return the cells of the range row by row; a single cell stands for a rows x cols block, or the cell alone when fill */
	private List<Cell> cells(SpreadsheetAddress address, int rows, int cols, boolean fill)
	{
		AreaReference area = area(address);
		Sheet sheet = open().getSheet(area.getFirstCell().getSheetName());
		if (sheet == null)
			throw new IllegalArgumentException("No sheet " + area.getFirstCell().getSheetName() + " in the workbook");
		CellReference first = area.getFirstCell();
		int lastRow = area.isSingleCell() && !fill ? first.getRow() + rows - 1 : area.getLastCell().getRow();
		int lastCol = area.isSingleCell() && !fill ? first.getCol() + cols - 1 : area.getLastCell().getCol();
		List<Cell> cells = new ArrayList<Cell>();
		for (int r = first.getRow(); r <= lastRow; r++)
		{
			Row row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
			for (int c = first.getCol(); c <= lastCol; c++)
				cells.add(row.getCell(c) == null ? row.createCell(c) : row.getCell(c));
		}
		return cells;
	}

	private static double number(Cell cell)
	{
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type)
		{
			case NUMERIC:
				return cell.getNumericCellValue();
			case BOOLEAN:
				return cell.getBooleanCellValue() ? 1 : 0;
			case BLANK:
				return 0;
			default:
				return Double.NaN;
		}
	}

	private static int rowsOf(AreaReference area)
	{
		return area.getLastCell().getRow() - area.getFirstCell().getRow() + 1;
	}

	private static int colsOf(AreaReference area)
	{
		return area.getLastCell().getCol() - area.getFirstCell().getCol() + 1;
	}

	private static RangeType typeOf(AreaReference area)
	{
		if (area.isSingleCell())
			return RangeType.CELL;
		if (rowsOf(area) == 1)
			return RangeType.ROW_VECTOR;
		return colsOf(area) == 1 ? RangeType.COLUMN_VECTOR : RangeType.MATRIX;
	}
}

package it.velrotix.integration.openoffice.job;

import com.sun.star.beans.PropertyState;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.document.MacroExecMode;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.script.provider.XScript;
import com.sun.star.script.provider.XScriptProvider;
import com.sun.star.script.provider.XScriptProviderSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import it.velrotix.integration.openoffice.CalcUtils;
import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.openoffice.OpenOfficeUtils;
import it.velrotix.openoffice.uno.Cell;
import it.velrotix.openoffice.uno.CellRange;
import it.velrotix.openoffice.uno.Desktop;
import it.velrotix.openoffice.uno.NamedRange;
import it.velrotix.openoffice.uno.NamedRanges;
import it.velrotix.openoffice.uno.Spreadsheet;
import it.velrotix.openoffice.uno.SpreadsheetDocument;
import it.velrotix.openoffice.uno.Spreadsheets;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class allows the manipulation of a spreadsheet.
 */
public class Calc {

  public enum RangeType {
    CELL, ROW_VECTOR, COLUMN_VECTOR, MATRIX
  };

  private static final String NO_CELL = CalcNodeManager
      .getString("calc.job.error.nocell");

  private static final String NO_INPUT_VALUE = CalcNodeManager
      .getString("calc.job.error.noinputvalue");

  private static final String ILLEGAL_TYPE_IN_CELL_LABEL = CalcNodeManager
      .getString("calc.job.error.illegal.type");

  private static final String EXPECTED_LABEL = CalcNodeManager
      .getString("calc.job.error.expected");

  private static final String FOUND_LABEL = CalcNodeManager.getString("calc.job.error.found");

  private static final String RANGE_IS_NOT_A_VECTOR_MSG = CalcNodeManager
      .getString("calc.job.error.range.is.not.a.vector");

  private static final String CANNOT_FIND_OO_EXECUTABLE = CalcNodeManager
      .getString("calc.job.error.executable.not.found");
  
  private static final String CANNOT_CONNECT = CalcNodeManager.getString("calc.job.error.cannot.connect");

  /** the Spreadsheet desktop */
  private final Desktop desktop;

  /** the spreadsheet document */
  private SpreadsheetDocument document;

  /** the native process running the server */
  private NativeProcess nativeProcess;

  /** the port on which the server is listening */
  private final int port = IOUtils.getAvailablePort(10000, 10000);

  /** the temporary directory (home) */
  private File tmpDir;

  /**
   * Constructor to start a new Server on an available port, starting the
   * search from port 10000.
   * 
   * @throws Exception
   */
  public Calc() throws Exception {
    try {
      desktop = getDesktop(true);
    } catch (Exception ex) {
      dispose();
      throw ex;
    }
  }

  /**
   * Starts the Open Office server.
   * 
   * @param forkServer
   *          if true, the server uses a temporary directory as its home
   * @throws IOException
   */
  private void startServer(boolean forkServer) throws IOException {
    File ooExecutable = OpenOfficeUtils.getExecutable();
    if (ooExecutable == null) {
      throw new IOException(CANNOT_FIND_OO_EXECUTABLE);
    }

    ProcessBuilder pb = new ProcessBuilder();
    pb.directory(IOUtils.getSystemIOTmp());
    Map<String, String> env = pb.environment();
    if (forkServer) {
      tmpDir = IOUtils.createTempDir(IOUtils.getSystemIOTmp(), "soffice", true);
      tmpDir.deleteOnExit();
      if (ShellEnvironment.isWindowsSystem()) {
        env.put("USERPROFILE", tmpDir.getCanonicalPath());
      } else {
        env.put("HOME", tmpDir.getCanonicalPath());
      }
    }

    // add command list, consisting of:
    //
    // <instdir>/soffice -accept=socket,port=<portNumber>,tcpNoDelay=1;urp;StarOffice.ServiceManager
    // -nologo -nofirststartwizard -nodefault -nocrashreport
    // -norestart -nolockcheck -headless

    List<String> args = pb.command();
    args.add(ooExecutable.getAbsolutePath());

    // leave the whole quoted argument together
    if (ShellEnvironment.isWindowsSystem()) {
      args.add("\"-accept=socket,port=" + port
          + ",tcpNoDelay=1;urp;StarOffice.ServiceManager\"");
    } else {
      args.add("-accept=socket,port=" + port
          + ",tcpNoDelay=1;urp;StarOffice.ServiceManager");
    }

    args.add("-nologo");
    args.add("-nofirststartwizard");
    args.add("-nodefault");
    args.add("-nocrashreport");
    args.add("-norestart");
    args.add("-nolockcheck");
    args.add("-headless");

    nativeProcess = new NativeProcess(pb, null, null);
  }

  /**
   * Gets a Desktop instance running a Server. If <code>forkServer</code> is
   * true, the server is started with a temporary directory as its home.
   * 
   * @param forkServer
   * @return the Desktop of the started server
   * @throws Exception
   */
  public Desktop getDesktop(boolean forkServer) throws Exception {
    startServer(forkServer);
    XComponentContext defaultContext = getDefaultContext();
    Object desktop = defaultContext.getServiceManager()
        .createInstanceWithContext("com.sun.star.frame.Desktop", defaultContext);
    return new Desktop(desktop);
  }

  /**
   * Connects to the remote server using the listening <code>port</code> and
   * gets the context.
   * 
   * @return xRemoteContext the remote context
   * @throws Exception
   *           if no connection succeeds within the configured attempts
   */
  public XComponentContext getDefaultContext() throws Exception {
    int i = 0;
    CalcNodeManager.getNodePreferences();
    while (i < CalcUtils.getAttemptsNumber()) {
      try {
        XComponentContext xRemoteContext = tryRemoteContext();
        if (xRemoteContext != null) {
          System.err.println("Connection succeeded on port " + port);
          return xRemoteContext;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      CalcNodeManager.getNodePreferences();
      Thread.sleep(1000L * CalcUtils.getAttemptTimeout());
      System.err.println("Connection attempt number: " + i++);
    }
    throw new Exception(CANNOT_CONNECT);
  }

  private XComponentContext tryRemoteContext() throws Exception {
    // Get the local office component context
    XComponentContext xLocalContext = Bootstrap
        .createInitialComponentContext(null);
    // Initial service manager
    XMultiComponentFactory xLocalServiceManager = xLocalContext
        .getServiceManager();
    // Create UnoUrlResolver object
    Object urlResolver = xLocalServiceManager.createInstanceWithContext(
        "com.sun.star.bridge.UnoUrlResolver", xLocalContext);
    // Query for the XUnoUrlResolver interface
    XUnoUrlResolver xUnoUrlResolver = UnoRuntime
        .queryInterface(XUnoUrlResolver.class, urlResolver);
    // Resolve the component context from the office, the port must match!
    Object serviceManager = xUnoUrlResolver
        .resolve("uno:socket,host=localhost,port=" + port
            + ";urp;StarOffice.ServiceManager");

    // Query for the XPropertySet interface
    XPropertySet xPropertySet = UnoRuntime.queryInterface(
        XPropertySet.class, serviceManager);
    // Get the default context from the office server
    Object defaultContext = xPropertySet.getPropertyValue("DefaultContext");

    // Query for the interface XComponentContext
    return UnoRuntime.queryInterface(
        XComponentContext.class, defaultContext);
  }

  /**
   * Forced disposal of this object.
   */
  public void kill() {
    dispose();
  }

  /**
   * Dispose the server and destroy all resources (for instance, the temporary
   * directory). Calling dispose is equivalent to calling <code>kill()</code>.
   */
  public void dispose() {
    if (nativeProcess != null) {
      nativeProcess.destroy();
    }
    if (tmpDir != null) {
      IOUtils.deleteAll(tmpDir);
    }
  }

  /**
   * Tests if this server is running.
   * 
   * @return true if the server is running.
   */
  public boolean isAlive() {
    if (desktop != null) {
      return true;
    }
    return false;
  }

  /**
   * Opens the given <code>spreadsheet</code>.
   * 
   * @param spreadsheet
   *          the Spreadsheet File to be opened.
   * @throws Exception
   */
  public void openSpreadsheet(File spreadsheet) throws Exception {
    PropertyValue[] loadProps = new PropertyValue[3];

    loadProps[0] = new PropertyValue("Hidden", -1, Boolean.TRUE,
        PropertyState.DIRECT_VALUE);
    loadProps[1] = new PropertyValue("AsTemplate", -1, Boolean.TRUE,
        PropertyState.DIRECT_VALUE);
    loadProps[2] = new PropertyValue("MacroExecutionMode", -1, Short
        .valueOf(MacroExecMode.ALWAYS_EXECUTE_NO_WARN), PropertyState.DIRECT_VALUE);

    document = desktop.loadSpreadsheetFromURL(spreadsheet, loadProps);
  }

  /**
   * Closes the current opened spreadsheet.
   * 
   * @throws Exception
   */
  public void closeSpreadsheet() throws Exception {
    if (document != null) {
      document.dispose();
    }
  }

  /**
   * Retrieves all named ranges in the current spreadsheet.
   * 
   * @return a list of <code>CalcNamedRange</code> objects.
   * @throws Exception
   */
  public List<CalcNamedRange> getNamedRanges() throws Exception {
    ArrayList<CalcNamedRange> list = new ArrayList<CalcNamedRange>();
    NamedRanges namedRanges = document.getNamedRanges();
    String[] names = namedRanges.getElementNames();
    for (String name : names) {
      NamedRange namedRange = namedRanges.getByName(name);
      String content = namedRange.getContent();
      SpreadsheetAddress spreadsheetAddress = new SpreadsheetAddress(1, content);
      CellRange cellRange = namedRange.getCellRange();
      RangeType type = getRangeType(cellRange);
      list.add(new CalcNamedRange(name, spreadsheetAddress.getWorksheet(),
          spreadsheetAddress.getRange(), type));
    }
    return list;
  }

  private CellRange getNamedRange(SpreadsheetAddress address) throws Exception {
    NamedRanges namedRanges = document.getNamedRanges();
    NamedRange namedRange = namedRanges.getByName(address.getAddress());
    return namedRange.getCellRange();

  }

  private CellRange getA1StyleRange(SpreadsheetAddress address)
      throws Exception {
    Spreadsheets spreadsheets = document.getSheets();
    String worksheet = address.getWorksheet();
    Spreadsheet spreadsheet = spreadsheets.getByName(worksheet);
    return spreadsheet.getCellRangeByName(address.getAddress());
  }

  private CellRange getCellRange(SpreadsheetAddress address) throws Exception {

    CellRange cellRange;
    try {
      cellRange = getNamedRange(address);
    } catch (Exception ex) {
      // not a named range: fall back to an A1-style address
      cellRange = getA1StyleRange(address);
    }
    return cellRange;
  }

  private CellRange getCellRange(String address) throws Exception {
    return getCellRange(new SpreadsheetAddress(1, address));
  }

  private RangeType getRangeType(CellRange cellRange) throws Exception {
    int rows = cellRange.getXColumnRowRange().getRows().getCount();
    int columns = cellRange.getXColumnRowRange().getColumns().getCount();

    if ((columns == 1) && (rows > 1)) {
      return RangeType.COLUMN_VECTOR;
    }
    if ((columns > 1) && (rows == 1)) {
      return RangeType.ROW_VECTOR;
    }
    if ((columns > 1) && (rows > 1)) {
      return RangeType.MATRIX;
    }

    // single cell value
    return RangeType.CELL;
  }

  /************************************
   * GET/SET METHODS
   ***********************************/

  /**
   * Sets the double <code>value</code> in the given spreadsheet
   * <code>address</code>; the address could be an A1-like address or a named
   * range; an <code>Exception</code> is thrown if the address is invalid or if
   * the value is null.
   * 
   * @param address
   *          the address of the cell
   * @param value
   *          the value to be set
   * @throws Exception
   */
  public void setDoubleValue(SpreadsheetAddress address, Double value)
      throws Exception {
    if ((value != null) && (!value.isNaN())) {
      try {
        CellRange cellRange = getCellRange(address);
        Cell cell = cellRange.getCellByPosition(0, 0); // it returns
        // the cell even if
        // the range is a
        // named one
        cell.setValue(value);
      } catch (Exception ex) {
        throw new Exception(NO_CELL + ": " + address.getAddress(), ex);
      }
    } else {
      throw new Exception(NO_INPUT_VALUE + ": " + address.getAddress());
    }
  }

  /**
   * Sets the String <code>value</code> in the given spreadsheet
   * <code>address</code>; the address could be an A1-like address or a named
   * range; an <code>Exception</code> is thrown if the address is invalid or if
   * the value is null.
   * 
   * @param address
   *          the address of the cell
   * @param value
   *          the value to be set
   * @throws Exception
   */
  public void setStringValue(SpreadsheetAddress address, String value)
      throws Exception {
    if (value != null) {
      try {
        CellRange cellRange = getCellRange(address);
        Cell cell = cellRange.getCellByPosition(0, 0);// it returns the cell
        // even if the range is a
        // named one
        cell.setString(value);
      } catch (Exception ex) {
        throw new Exception(NO_CELL + ": " + address.getAddress(), ex);
      }
    } else {
      throw new Exception(NO_INPUT_VALUE + ": " + address.getAddress());
    }
  }

  /**
   * Sets the double array <code>value</code> in the given spreadsheet
   * <code>address</code>; the address could be an A1-like address or a named
   * range; the value is set according to the address range type (column or row
   * vector).
   * 
   * @param address
   *          the address of the cell
   * @param value
   *          the value to be set
   * @throws Exception
   */
  public void setDoubleVector(SpreadsheetAddress address, double[] value)
      throws Exception {
    if ((value != null) && (value.length != 0)) {
      try {
        CellRange cellRange = getCellRange(address);
        RangeType type = getRangeType(cellRange);

        if (type == RangeType.ROW_VECTOR) {
          int dataColumnsCount = value.length;
          int columnCount = Math.min(dataColumnsCount, cellRange
              .getColumnsCount());
          for (int c = 0; c < columnCount; c++) {
            Cell cell = cellRange.getCellByPosition(c, 0);// it returns the cell
            // even if the range is a
            // named one
            cell.setValue(value[c]);
          }

        } else if (type == RangeType.COLUMN_VECTOR) {
          int rowCount = Math.min(value.length, cellRange.getRowsCount());
          for (int r = 0; r < rowCount; r++) {
            Cell cell = cellRange.getCellByPosition(0, r);// it returns the cell
            // even if the range is a
            // named one
            cell.setValue(value[r]);
          }
        } else {
          throw new Exception(RANGE_IS_NOT_A_VECTOR_MSG + ": "
              + address.getAddress());
        }

      } catch (com.sun.star.uno.RuntimeException ex) {
        throw new Exception(NO_CELL + ": " + address.getAddress(), ex.getCause());
      } catch (Exception ex) {
        throw new Exception(NO_CELL + ": " + address.getAddress(), ex);
      }
    } else {
      throw new Exception(NO_INPUT_VALUE + ": " + address.getAddress());
    }
  }

  /**
   * Sets the double matrix <code>value</code> in the given spreadsheet
   * <code>address</code>; the address could be an A1-like address or a named
   * range.
   * 
   * @param address
   *          the address of the cell
   * @param value
   *          the value to be set
   * @throws Exception
   */
  public void setDoubleMatrix(SpreadsheetAddress address, double[][] value)
      throws Exception {
    if ((value != null) && (value.length != 0) && (value[0].length != 0)) {
      try {
        CellRange cellRange = getCellRange(address);
        int rangeRowsCount = cellRange.getRowsCount();
        int rangeColumnsCount = cellRange.getColumnsCount();
        int dataRowsCount = value.length;
        int rowCount = Math.min(dataRowsCount, rangeRowsCount);

        for (int r = 0; r < rowCount; r++) {
          int dataColumnsCount = value[r].length;
          int columnCount = Math.min(dataColumnsCount, rangeColumnsCount);
          for (int c = 0; c < columnCount; c++) {
            Cell cell = cellRange.getCellByPosition(c, r); // it returns the
            // cell even if the range
            // is a named one
            cell.setValue(value[r][c]);
          }
        }

      } catch (com.sun.star.uno.RuntimeException ex) {
        throw new Exception(NO_CELL + ": " + address, ex.getCause());
      } catch (Exception ex) {
        throw new Exception(NO_CELL + ": " + address, ex);
      }
    } else {
      throw new Exception(NO_INPUT_VALUE + ": " + address.getAddress());
    }
  }

  /**
   * Returns the double value in the given spreadsheet <code>address</code>; the
   * address could be an A1-like address or a named range; an
   * <code>Exception</code> is thrown if the address is invalid or if the cell
   * content is not of double type.
   * 
   * @param address
   *          the address of the cell
   * @return the double value in the given spreadsheet address.
   * @throws Exception
   */
  public double getDoubleValue(SpreadsheetAddress address) throws Exception {
    CellRange cellRange = getCellRange(address);
    Cell cell = cellRange.getCellByPosition(0, 0); // returns the cell even if
    // the range is a named one
    return cell.getValue();
  }

  /**
   * Returns the String value in the given spreadsheet <code>address</code>; the
   * address could be an A1-like address or a named range; an
   * <code>Exception</code> is thrown if the address is invalid or if the cell
   * content is not of String type.
   * 
   * @param address
   *          the address of the cell
   * @return the String value in the given spreadsheet address.
   * @throws Exception
   */
  public String getStringValue(SpreadsheetAddress address) throws Exception {
    CellRange cellRange = getCellRange(address);
    Cell cell = cellRange.getCellByPosition(0, 0); // returns the cell even if
    // the range is a named one
    return cell.getString();
  }

  /**
   * Returns the double array in the given spreadsheet <code>address</code>; the
   * address could be an A1-like address or a named range. The given Range can
   * be a single cell or a column vector or a row vector. An Exception is thrown
   * if the address is invalid or if the cell content is not of double type.
   * 
   * @param address
   *          the address of the cell
   * @return the double value in the given spreadsheet address.
   * @throws Exception
   */
  public double[] getDoubleVector(SpreadsheetAddress address) throws Exception {
    CellRange cellRange = getCellRange(address);
    Object rangeData[][] = cellRange.getXCellRangeData().getDataArray();
    double value[] = null;

    if ((rangeData.length > 1) && (rangeData[0].length == 1)) { // column
      // vector
      value = new double[rangeData.length];
      for (int r = 0; r < rangeData.length; r++) {
        if (rangeData[r][0] instanceof Double) {
          value[r] = ((Double) rangeData[r][0]).doubleValue();
        } else {
          throw new ClassCastException(ILLEGAL_TYPE_IN_CELL_LABEL + ": [" + r
              + "][" + 0 + "], Double " + EXPECTED_LABEL + " " + rangeData[r][0]
              + " " + FOUND_LABEL);
        }
      }
    } else if (rangeData.length == 1) { // row vector
      value = new double[rangeData[0].length];
      for (int c = 0; c < rangeData[0].length; c++) {
        if (rangeData[0][c] instanceof Double) {
          value[c] = ((Double) rangeData[0][c]).doubleValue();
        } else {
          throw new ClassCastException(ILLEGAL_TYPE_IN_CELL_LABEL + ": [" + 0
              + "][" + c + "], Double " + EXPECTED_LABEL + " "
              + rangeData[0][c] + " " + FOUND_LABEL);
        }
      }
    } else {
      throw new Exception(RANGE_IS_NOT_A_VECTOR_MSG + ": "
          + address.getAddress());
    }
    return value;
  }

  /**
   * Returns the double matrix in the given spreadsheet <code>address</code>;
   * the address could be an A1-like address or a named range.
   * 
   * @param address
   *          the address of the cell
   * @return the double value in the given spreadsheet address.
   * @throws Exception
   */
  public double[][] getDoubleMatrix(SpreadsheetAddress address)
      throws Exception {
    CellRange cellRange = getCellRange(address);
    Object rangeData[][] = cellRange.getXCellRangeData().getDataArray();
    double value[][] = new double[rangeData.length][rangeData[0].length];

    for (int r = 0; r < rangeData.length; r++) {
      for (int c = 0; c < rangeData[r].length; c++) {
        if (rangeData[r][c] instanceof Double) {
          value[r][c] = ((Double) rangeData[r][c]).doubleValue();
        } else {
          throw new ClassCastException(ILLEGAL_TYPE_IN_CELL_LABEL + ": [" + r
              + "][" + c + "], Double " + EXPECTED_LABEL + " "
              + rangeData[r][c] + " " + FOUND_LABEL);
        }
      }
    }
    return value;
  }

  /************************************
   * END OF GET/SET METHODS
   ***********************************/

  /**
   * Executes the given UNO <code>macro</code>; the language used in the
   * <code>macroLanguage</code> parameter must match the given macro.
   * 
   * @param macro
   *          the full name of the UNO macro to execute
   * @param macroLanguage
   *          the genuine macro language (for instance "Java", "StarBasic",
   *          "BeanShell", "JavaScript" or "Rhino").
   */
  public void evaluateMacro(String macro, String macroLanguage)
      throws Exception {
    if (macro != null && macro.trim().length() > 0) {
      XModel xModel = document.getXModel();
      // obtain the XScriptProviderSupplier interface from the xModel object
      XScriptProviderSupplier xScriptPS = UnoRuntime
          .queryInterface(XScriptProviderSupplier.class, xModel);
      // obtain the script provider
      XScriptProvider xScriptProvider = xScriptPS.getScriptProvider();
      // obtain the script
      XScript xScript = xScriptProvider
          .getScript("vnd.sun.star.script:" + macro + "?language="
              + macroLanguage + "&location=document");
      // prepare the invoke args and call it
      short[][] aOutParamIndex = new short[1][1];
      Object[][] aOutParam = new Object[1][1];
      xScript.invoke(null, aOutParamIndex, aOutParam);
    }
  }

  /**
   * Save the current spreadsheet in the given <code>spreadsheet</code> file.
   * 
   * @param spreadsheet
   *          the spreadsheet file.
   * @throws Exception
   */
  public void saveSpreadsheet(File spreadsheet) throws Exception {
    XStorable xStorable = document.getXStorable();
    xStorable.storeAsURL(spreadsheet.toURI().toURL().toString(), null);
  }

  /*** LOGGING *****/
  private static Logger consoleLogger = null;

  public static synchronized Logger getConsoleLogger() {
    if (consoleLogger == null) {
      removeRootHandlers();
      consoleLogger = Logger.getLogger("it.velrotix");
      consoleLogger.setLevel(Level.ALL);

      ConsoleHandler ch = new ConsoleHandler();
      ch.setLevel(Level.ALL);

      consoleLogger.addHandler(ch);
    }
    return consoleLogger;
  }

  private static void removeRootHandlers() {
    Logger root = Logger.getLogger("");
    Handler[] handlers = root.getHandlers();
    for (int i = 0; i < handlers.length; i++) {
      root.removeHandler(handlers[i]);
    }

  }

}

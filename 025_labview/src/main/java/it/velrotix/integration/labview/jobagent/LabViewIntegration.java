/*
 * Runs LabVIEW virtual instruments as an integration job over ActiveX. It attaches to the LabVIEW
 * application, resolves the model file, writes input port values into VI controls, runs a chosen
 * VI and reads output controls back into the job's output ports. Values cross the boundary as
 * Variant and SafeArray objects, and the nested static helper classes convert Java Double,
 * double[], double[][] and String values into Variants for each LabVIEW type and back again. A
 * LabViewItem root, built from the project file and the attached application, locates VIs by
 * slash-separated paths; start(), introspect() and the test run each build it and release it in a
 * finally block. Introspection builds an XML DOM describing inputs, outputs and VIs and writes it
 * as UTF-16.
 */
package it.velrotix.integration.labview.jobagent;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;
import it.velrotix.integration.labview.jobagent.com.LabviewApplication;
import it.velrotix.integration.labview.jobagent.com.VirtualInstrument;
import it.velrotix.integration.labview.props.LabViewPort;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * LabView integration.
 */
public class LabViewIntegration extends IntegrationJob<LabViewJobBean> {

	public final static String VALUE_TAG = "VALUE";
	public final static String LABVIEW_TAG = "LABVIEW";
	public final static String INPUTS_TAG = "INPUTS";
	public final static String OUTPUTS_TAG = "OUTPUTS";
	public final static String NODE_TAG = "NODE";

	/**
	 * Attribute names read from each LabViewPort: activex names the control, parentpath gives the
	 * slash-separated VI sequence and index gives the dotted cluster position.
	 */
	public final static String ACTIVEX_NAME_ATTR = "activex";
	public final static String KEY_ATTR = "key";
	public final static String PARENT_PATH_ATTR = "parentpath";
	public final static String INDEX_ATTR = "index";
	public final static String TYPE_STRING_ATTR = "TypeString";

	public final static String TYPE_STRING_VI = "VI";

	// LabView executable name
	private static final String appName = LabViewNodeManager.getString("labview.file.executable");
	
 	//***parameterType declaration errors
	private static final String ERROR_SERVER_UNKOWN_PARAMETER_TYPE = LabViewNodeManager.getString("labview.server.error.unknowntype");
	/**
	 * Messages are loaded once when the class initialises; the converters append the offending
	 * Java class, type name or dimension to them.
	 */
	private static final String ERROR_SERVER_BOOLEAN_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.boolean_expected");
	private static final String ERROR_SERVER_UNSIGNED_BYTE_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.unsigned_byte_expected");
	private static final String ERROR_SERVER_BYTE_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.byte_expected");  
	private static final String ERROR_SERVER_SHORT_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.short_expected");
	private static final String ERROR_SERVER_INT_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.int_expected");
	private static final String ERROR_SERVER_LONG_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.long_expected");
	private static final String ERROR_SERVER_FLOAT_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.float_expected");
	private static final String ERROR_SERVER_DOUBLE_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.double_expected");
	private static final String ERROR_SERVER_STRING_EXPECTED = LabViewNodeManager.getString("labview.server.error.string_expected");
	private static final String ERROR_SERVER_COMPLEX_SINGLE_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.complex_single_expected");
	private static final String ERROR_SERVER_COMPLEX_DOUBLE_TYPE_EXPECTED = LabViewNodeManager.getString("labview.server.error.complex_double_expected");
	private static final String ERROR_SERVER_PARAMETER_DIMENSION = LabViewNodeManager.getString("labview.server.error.wrong_dimension");
	/**
	 * Raised for unsigned 16, 32 and 64-bit values in both directions, since neither conversion
	 * path accepts those types.
	 */
	private static final String ERROR_SERVER_PARAMETER_TYPE_U16 = LabViewNodeManager.getString("labview.parser.warning.parameter.type.u16");
	private static final String ERROR_SERVER_PARAMETER_TYPE_U32 = LabViewNodeManager.getString("labview.parser.warning.parameter.type.u32");
	private static final String ERROR_SERVER_PARAMETER_TYPE_U64 = LabViewNodeManager.getString("labview.parser.warning.parameter.type.u64");
	
	private static final String SET_INPUT_ERROR_LABEL = LabViewNodeManager.getString("labview.job.error.setinput");
	private static final String SETTING_INPUT_LABEL = LabViewNodeManager.getString("labview.job.message.setting.input");
	
	private static final String GET_OUTPUT_PARAMETER = LabViewNodeManager.getString("labview.messages.get_output");
	private static final String RUNNING_COMPLETE = LabViewNodeManager.getString("labview.messages.run_ok");
	private static final String CANNOT_SAVE_INTRO = LabViewNodeManager.getString("labview.messages.save_ko");
	private static final String STARTING_TO_RUN = LabViewNodeManager.getString("labview.messages.run_start");
	private static final String SET_INPUT_PARAMETER = LabViewNodeManager.getString("labview.messages.set_input");
	private static final String KILLING_LABVIEW = LabViewNodeManager.getString("labview.messages.kill");
	private static final String LOADED_LABVIEW_VERSION = LabViewNodeManager.getString("labview.messages.load_ok");
	private static final String CANNOT_START_LABVIEW_APPLICATION = LabViewNodeManager
	.getString("labview.messages.load_ko");
	private static final String DISPOSING_LABVIEW_APPLICATION = LabViewNodeManager.getString("labview.messages.dispose");
	
	/**
	 * Followed by the expected class name and then the actual one.
	 */
	private static final String MESSAGE_MISMATCH_DATA_CLASS = LabViewNodeManager.getString("labview.error.dataclass");
	private static final String NOT_SUPPORTED_VERSION = LabViewNodeManager.getString("labview.messages.old.version");

	// test
	private static final String RUN_MESSAGE = LabViewNodeManager.getString("labview.test.run.model");
	/**
	 * TEST_FILE_NAME is the target file inside processDir; TEST_FILE is the classpath resource
	 * copied there by performTest.
	 */
	private static final String TEST_FILE_NAME = LabViewNodeManager.getString("labview.test.file.name");
	private static final String TEST_FILE = LabViewNodeManager.getString("labview.test.file");
	/**
	 * Compared against the major version number parsed in runTest.
	 */
	private static final Integer TEST_SUPPORTED_VERSION = 11;

	/**
	 * Assigned by getLabViewApplicationObject and null until then, which dispose and isAlive test
	 * for.
	 */
	private LabviewApplication labViewApplication;
	private File projectFile;

	/**
	 * Read from the node preferences once per instance; it decides whether kill and dispose end
	 * the whole LabVIEW process.
	 */
	private boolean killOnExit = LabViewNodeManager.getNodePreferences().isKillOnExit();

	/**
	 * Cleared at the start of run and set by kill, so run reports a kill made after it began.
	 */
	private boolean isKilled;

	/**
	 * Built by createXMLIntro and serialised by saveToFile, so the two must run in that order.
	 */
	private Document introDocument;

	/**
	 * Set by setup; used as the base for introspection trees and for the copied test model.
	 */
	private File processDir;

	/**
	 * Rebuilt by initRoot for each job, introspection or test run and released afterwards.
	 */
	private LabViewItem root;

	private boolean visible;

	/**
	 * Sends each message both to standard output and to the integration logger; logSevere does the
	 * same with standard error.
	 */
	private void logInfo(String message) {
		System.out.println(message);
		getIntegrationLogger().info(message);
	}

	private void logSevere(String message) {
		System.err.println(message);
		getIntegrationLogger().severe(message);
	}

	/**
	 * Releases the COM application object and every item held by root. When killOnExit is set it
	 * then terminates the LabVIEW process by executable name. A failed kill is printed and logged,
	 * not rethrown, so it does not make dispose throw.
	 */
	public void dispose() {
		if (labViewApplication != null) {
			labViewApplication.safeRelease();
		}
		if (root != null) {
			root.safeReleaseAll();
		}
		if (killOnExit) {
			try {
				logInfo(DISPOSING_LABVIEW_APPLICATION);
				WindowsUtils.killByName(appName);
			} catch (Exception e) {
				e.printStackTrace();
				getIntegrationLogger().severe(e.getMessage());
			}
		}
	}

	/**
	 * Attaches to the LabView application through ActiveX and logs its version.
	 * 
	 * @throws Exception if the application cannot be attached
	 */
	public void getLabViewApplicationObject() throws Exception {
		// The field is assigned before the attachment check, so it stays set even when the
		// exception is thrown.
		labViewApplication = new LabviewApplication();
		if (!labViewApplication.isAttached()) {
			throw new Exception(CANNOT_START_LABVIEW_APPLICATION);
		}
		// The version query is also the first remote call; if it fails, its exception propagates
		// from here.
		logInfo(LOADED_LABVIEW_VERSION + getVersion());
	}

	private String getVersion() throws Exception {
		return labViewApplication.getVersion();
	}

	public void setup() throws Exception {
		// mkdirs leaves an existing directory as it is; processDir is later the base for
		// introspection output trees and the test model copy.
		processDir = getUriHandler().resolve(getJobBean().getJobDir());
		processDir.mkdirs();
	}

	/**
	 * Sets isKilled first so that a run in progress returns true. With killOnExit the whole
	 * LabVIEW process is ended by name; otherwise only the VIs under root are aborted, and nothing
	 * happens if no root has been built.
	 */
	public void kill() throws Exception {
		isKilled = true;
		if (killOnExit) {
			try {
				logInfo(KILLING_LABVIEW);
				WindowsUtils.killByName(appName);
			} catch (Exception e) {
				e.printStackTrace();
				getIntegrationLogger().severe(e.getMessage());
			}
		} else {
			if (root != null) {
				root.abortAll();
			}
		}
	}

	public void setModel(URI projectURI) throws Exception {
		// Only resolves the URI; the file is opened later when initRoot builds the LabViewItem
		// tree from it.
		projectFile = getUriHandler().resolve(projectURI);
	}

	/**
	 * Compares fully qualified runtime class names exactly, with no allowance for subclasses. A
	 * converted vector has the name "[D" and a scalar is java.lang.Double, so the port's declared
	 * class must yield the same string or a RemoteException naming both is thrown.
	 */
	private void checkDataClass(Object result, String dataClass) throws RemoteException {
		if (!result.getClass().getName().equals(dataClass)) {
			throw new RemoteException(MESSAGE_MISMATCH_DATA_CLASS + dataClass + ", " + result.getClass().getName());
		}
	}

	/**
	 * Only records the flag; run reads it to decide whether to open the front panel.
	 */
	public void setVIVisible(boolean visible) throws RemoteException {
		this.visible = visible;
	}

	/**
	 * Writes each input port value into its VI control. For each port, parentpath selects the VI,
	 * activex names the control, the dotted index locates an element inside nested clusters and
	 * datatypepath lists one type per nesting level. The first port that fails is logged with its
	 * details and rethrown as a RemoteException, so later ports are not set.
	 */
	public void setInputVariables(HashMap<DataPort, Object> inputPorts) throws Exception {
		for (DataPort dataPort : inputPorts.keySet()) {
			LabViewPort labViewPort = (LabViewPort) dataPort;
			String parentPath = labViewPort.getAttribute(PARENT_PATH_ATTR);
			String parameterIndex = labViewPort.getAttribute(INDEX_ATTR);
			String activexName = labViewPort.getAttribute(ACTIVEX_NAME_ATTR);
			String datatypes = labViewPort.getAttribute("datatypepath");
			
			logInfo(SET_INPUT_PARAMETER + ": " + labViewPort.toString());
			// Without a parentpath the list stays empty; "a/b.vi" gives ["a", "b.vi"].
			ArrayList<String> viSequenceList = new ArrayList<String>();
			if (parentPath != null) {
				String[] viSequenceSplit = parentPath.split("/");
				for (String labviewItemName : viSequenceSplit) {
					viSequenceList.add(labviewItemName);
				}
			}
			VirtualInstrument vi = root.loadBySequence(viSequenceList);
			Variant startVariant = null;
			Variant resultVariant = null;
			try {
				// The control's current value is read first so that a cluster can be rebuilt with
				// only the addressed element replaced.
				startVariant = vi.getControlValue(activexName);
				// The first dotted segment is skipped: "1.3.2" splits to ["1","3","2"] and yields
				// [3, 2], the 1-based positions in the outer and inner cluster, while "1" alone
				// yields an empty list for a plain control.
				String[] splitIndex = parameterIndex.split("\\.");
				ArrayList<Integer> splitIntIndex = new ArrayList<Integer>();
				for (int i = 1; i < splitIndex.length; i++) {
					splitIntIndex.add(new Integer(splitIndex[i]));
				}	
				
				// For example, "cluster/cluster/dbl" pairs with index list [3, 2]: one "cluster"
				// entry per level, followed by the leaf type, consumed together by
				// setRecursiveInputParameter.
				String[] splitTypes = datatypes.split("/");
				ArrayList<String> dataTypeList = new ArrayList<String>();
				for (int i = 0; i < splitTypes.length; i++) {
					dataTypeList.add(splitTypes[i]);
				}

				Object value = inputPorts.get(dataPort);
				// setRecursiveInputParameter removes entries from both lists as it descends, which
				// is why they are built fresh for every port.
				resultVariant = setRecursiveInputParameter(startVariant, splitIntIndex, dataTypeList, value);
				vi.setControlValue(activexName, resultVariant);
				logInfo(SETTING_INPUT_LABEL + ": " + activexName);
			} catch (Exception setInputException) {
				logSevere(SET_INPUT_ERROR_LABEL + " - <" 
						+ activexName + ">" 
						+ ",\n\t parameter name: <" + activexName + ">" 
						+ ",\n\t index: " + parameterIndex 
						+ ",\n\t path: " + labViewPort.getPath()
						+ ",\n\t data Types: " + datatypes 
						+ ", ERROR: " + setInputException.getMessage());
				throw new RemoteException(SET_INPUT_ERROR_LABEL + ": " + activexName, setInputException);
			} finally {
				// Both Variants are released whether or not the set succeeded; resultVariant is
				// still null when the failure came before conversion.
				if (startVariant != null) {
					startVariant.safeRelease();
				}
				if (resultVariant != null) {
					resultVariant.safeRelease();
				}
			}
		}
	}

	/**
	 * Needs projectFile from setModel or performTest and labViewApplication from
	 * getLabViewApplicationObject.
	 */
	private void initRoot() throws Exception {
		root = new LabViewItem(projectFile, labViewApplication, getIntegrationLogger());
	}

	/**
	 * Does nothing when no root has been built; the reference is kept after release, so dispose
	 * and kill still see it.
	 */
	private void releaseRoot() throws Exception {
		if (root != null) {
			root.safeReleaseAll();
		}
	}


	/**
	 * Attaches to LabVIEW before any job method builds a root from labViewApplication.
	 */
	protected void init() throws Exception {
		getLabViewApplicationObject();
	}

	/**
	 * Builds the Variant to store in a control. When the head of dataTypeList is "cluster", the
	 * current value is opened as a SafeArray, the element at the head index is replaced by
	 * recursing on it with both list heads removed, and the array is wrapped in a new Variant. Any
	 * other head selects a leaf converter for value. Example: types ["cluster","dbl"], indexes [2]
	 * and value 4.0 turn cluster element 1 into a double 4.0.
	 */
	private Variant setRecursiveInputParameter(Variant startVariant, ArrayList<Integer> indexList, ArrayList<String> dataTypeList, Object value) throws RemoteException {
		
		if (dataTypeList.get(0).equals("cluster")) {
			SafeArray result = startVariant.toSafeArray();
			// Indexes are 1-based, so index 2 becomes array position 1; an index list shorter than
			// the number of cluster levels makes get(0) throw.
			int index = indexList.get(0).intValue() - 1;
			indexList.remove(0);
			dataTypeList.remove(0);
			Variant changedElement = setRecursiveInputParameter(result.getVariant(index), indexList, dataTypeList, value);
			if (changedElement == null) {
				return null;
			}
			result.setVariant(index, changedElement);
			return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
		}
		
		// Each numeric leaf accepts a Double, double[] or double[][] and gives a scalar, 1-D or
		// 2-D Variant. Strings and paths need a String and complex types need a double[][]. Every
		// converter calls value.getClass() first, so a null value throws NullPointerException.
		if ("boolean".equals(dataTypeList.get(0))) {
			return  BooleanUtility.getBooleanVariantFromDouble(value);
		}

		//Signed byte
		if ("i8".equals(dataTypeList.get(0))) {
			return ByteUtility.getByteVariantFromDouble(value);
		}
		//Unsigned byte
		if ("u8".equals(dataTypeList.get(0))) {
			return UnsignedByteUtility.getUnsignedByteVariantFromDouble(value);
		}

		if ("i16".equals(dataTypeList.get(0))) {
			return ShortUtility.getShortVariantFromDouble(value);
		}

		if ("i32".equals(dataTypeList.get(0))) {
			return IntegerUtility.getIntegerVariantFromDouble(value);
		}

		// i64 values go through LongUtility, which truncates each double to a long.
		if ("i64".equals(dataTypeList.get(0))) {
			return LongUtility.getLongVariantFromDouble(value);
		}
		
		// Unsigned 16, 32 and 64-bit controls are rejected with their own messages instead of
		// being converted.
		if ("u16".equals(dataTypeList.get(0))) {
			throw new RemoteException(ERROR_SERVER_PARAMETER_TYPE_U16);
		}
		
		if ("u32".equals(dataTypeList.get(0))) {
			throw new RemoteException(ERROR_SERVER_PARAMETER_TYPE_U32);
		}
		
		if ("u64".equals(dataTypeList.get(0))) {
			throw new RemoteException(ERROR_SERVER_PARAMETER_TYPE_U64);
		}

		if ("single".equals(dataTypeList.get(0))) {
			return FloatUtility.getFloatVariantFromDouble(value);
		}

		// "ext" shares the double conversion below, so extended-precision controls receive a
		// double Variant.
		if ("dbl".equals(dataTypeList.get(0))) {
			return DoubleUtility.getDoubleVariantFromDouble(value);
		}
		if ("ext".equals(dataTypeList.get(0))) {
			return DoubleUtility.getDoubleVariantFromDouble(value);
		}
		if ("string".equals(dataTypeList.get(0))) {
			return StringUtility.getStringVariantFromString(value);
		}	
		// Paths are written as plain String Variants, the same as "string".
		if ("path".equals(dataTypeList.get(0))) {
			return StringUtility.getStringVariantFromString(value);
		}

		if ("csg".equals(dataTypeList.get(0))) {
			return ComplexFloatUtility.getComplexFloatVariantFromMatrixDouble(value);
		}

		if ("cdb".equals(dataTypeList.get(0))) {
			return ComplexDoubleUtility.getComplexDoubleVariantFromMatrixDouble(value);
		}

		// "cxt" shares the complex double conversion, so its parts are written as doubles.
		if ("cxt".equals(dataTypeList.get(0))) {
			return ComplexDoubleUtility.getComplexDoubleVariantFromMatrixDouble(value);
		}

		// Any other type name, including an empty one, ends here with that name in the message.
		throw new RemoteException(ERROR_SERVER_UNKOWN_PARAMETER_TYPE + " " + dataTypeList.get(0));
	}

	/**
	 * Converts between LabVIEW booleans and doubles. On input any nonzero value is true, so 0.5
	 * and NaN give true while 0.0 and -0.0 give false; on output true becomes 1.0 and false 0.0.
	 * The matrix helpers size every row by the first row.
	 */
	private static class BooleanUtility {
		public static Variant getBooleanVariantFromDouble(Object value) throws RemoteException {
			if (value.getClass().equals(Double.class)) {
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(castToBoolean((Double)value));
			}
			else if (value.getClass().equals(double[].class)) {
				// The vector is converted twice: once to size the array with element code 11 and
				// once to fill it.
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 11, 
						castToBooleanVector((double[])value).length);
				result.fromBooleanArray(castToBooleanVector((double[])value));
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			else if (value.getClass().equals(double[][].class)) {
				boolean[][] valueCasted = castToBooleanMatrix((double[][])value); 
				// A matrix with no rows throws at valueCasted[0].
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 11, 
						valueCasted.length,
						valueCasted[0].length);
				for (int i = 0; i < valueCasted.length; i++) {
					for (int j = 0; j < valueCasted[0].length; j++) {
						result.setBoolean(i,j,valueCasted[i][j]);
					}
				}
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}

			throw new RemoteException(ERROR_SERVER_BOOLEAN_TYPE_EXPECTED + " " + value.getClass().toString());
		}

		public static Object getDoubleFromBooleanVariant(Variant variant) throws RemoteException {
			// 8203 is 8192 plus the boolean code 11 and marks a boolean array; any other code is
			// read as a single boolean.
			if (variant.getvt() == 8203) {
				SafeArray safeArray = variant.toSafeArray();
				if (safeArray.getNumDim() == 1) {
					return castToDoubleVector(safeArray.toBooleanArray());
				} 
				if (safeArray.getNumDim() == 2) {
					// getUBound numbers dimensions from 1 and returns the last index, so a 3x4
					// array has upper bounds 2 and 3 and yields a 3x4 matrix; the loops start at
					// 0, so they rely on lower bounds of 0.
					boolean[][] boolMatrix = new boolean[safeArray.getUBound(1) + 1][safeArray.getUBound(2) + 1];
					for (int i = 0; i <= safeArray.getUBound(1); i++){
						for (int j = 0; j <= safeArray.getUBound(2); j++){
							boolMatrix[i][j] = safeArray.getBoolean(i, j);
						}
					}
					return castToDoubleMatrix(boolMatrix);
				}
				throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + safeArray.getNumDim());
			} 
			else {
				if (variant.getBoolean()) {
					return 1.0;
				} else {
					return 0.0;
				} 
			}
		}

		private static double[] castToDoubleVector(boolean[] boolVector) {
			double[] doubleArray = new double[boolVector.length];
			for (int i = 0; i < doubleArray.length; i++) {
				if (boolVector[i]) {
					doubleArray[i] = 1.0;
				}
				else {
					doubleArray[i] = 0.0;
				}
			}
			return doubleArray;
		}

		private static double[][] castToDoubleMatrix(boolean[][] boolMatrix) {
			double[][] doubleMatrix = new double[boolMatrix.length][boolMatrix[0].length];
			for (int i = 0; i < doubleMatrix.length; i++) {
				for (int j = 0; j < doubleMatrix[0].length; j++) {
					if (boolMatrix[i][j]) {
						doubleMatrix[i][j] = 1.0;
					}
					else {
						doubleMatrix[i][j] = 0.0;
					}
				}
			}
			return doubleMatrix;
		}

		private static boolean castToBoolean(Double value) {
			return value.doubleValue() != 0;
		}

		private static boolean[] castToBooleanVector(double[] value) {
			boolean[] result = new boolean[value.length];
			for (int i = 0; i < value.length; i++) {
				result[i] = value[i] != 0;
			}
			return result;
		}

		private static boolean[][] castToBooleanMatrix(double[][] value) {
			boolean[][] result = new boolean[value.length][value[0].length];
			for (int i = 0; i < value.length; i++) {
				for (int j = 0; j < value[0].length; j++) {
					result[i][j] = value[i][j] != 0;
				}			
			}
			return result;
		}
	}      

	/**
	 * Converts doubles in both directions with element code 5, the code
	 * getRecursiveOutputParameter routes here; nothing is narrowed, so values round-trip exactly.
	 * It also serves the "ext" input type.
	 */
	private static class DoubleUtility {

		public static Variant getDoubleVariantFromDouble(Object value) throws RemoteException {
			if (value.getClass().equals(Double.class)) {
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(((Double)value).doubleValue());
			}
			else if (value.getClass().equals(double[].class)) {
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 5, 
						((double[])value).length);
				result.fromDoubleArray((double[])value);
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			else if (value.getClass().equals(double[][].class)) {
				double[][] castedValue = (double[][])value; 
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 5, 
						castedValue.length,
						castedValue[0].length);
				for (int i = 0; i < castedValue.length; i++) {
					for (int j = 0; j < castedValue[0].length; j++) {
						result.setDouble(i,j,castedValue[i][j]);
					}
				}
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			throw new RemoteException(ERROR_SERVER_DOUBLE_TYPE_EXPECTED + " " + value.getClass().toString());
		}

		public static Object getDoubleFromDoubleVariant(Variant variant) throws RemoteException {
			// 8197 is 8192 plus 5: 1-D arrays come back as double[], 2-D arrays as double[][], and
			// any other dimension count is rejected.
			if (variant.getvt() == 8197) {	
				SafeArray safeArray = variant.toSafeArray();
				if (safeArray.getNumDim() == 1) {
					return safeArray.toDoubleArray();
				} 
				if (safeArray.getNumDim() == 2) {
					double[][] doubleArray = new double[safeArray.getUBound(1) + 1][safeArray.getUBound(2) + 1];
					for (int i = 0; i <= safeArray.getUBound(1); i++){
						for (int j = 0; j <= safeArray.getUBound(2); j++){
							doubleArray[i][j] = safeArray.getDouble(i, j);
						}
					}
					return doubleArray;
				}
				throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + safeArray.getNumDim());
			} 
			else {
				// The scalar is autoboxed, so its class is java.lang.Double, which matters for
				// checkDataClass.
				return variant.getDouble();
			}
		}
	}

	/**
	 * Narrowing uses Double.intValue, which truncates toward zero and clamps to the int range: 2.9
	 * gives 2, -2.9 gives -2, 3e10 gives 2147483647 and NaN gives 0. Output values widen to double
	 * exactly. Element code 3 is used for arrays.
	 */
	private static class IntegerUtility {

		public static Variant getIntegerVariantFromDouble(Object value) throws RemoteException {
			if (value.getClass().equals(Double.class)) {
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(((Double)value).intValue());
			}
			else if (value.getClass().equals(double[].class)) {
				double[] castedValue = (double[])value;
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 3, 
						((double[])value).length);
				for (int i = 0; i < castedValue.length; i++) {
					result.setInt(i, Double.valueOf(castedValue[i]).intValue());
				}	
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			else if (value.getClass().equals(double[][].class)) {
				double[][] castedValue = (double[][])value; 
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 3, 
						castedValue.length,
						castedValue[0].length);
				for (int i = 0; i < castedValue.length; i++) {
					for (int j = 0; j < castedValue[0].length; j++) {
						result.setInt(i,j,Double.valueOf(castedValue[i][j]).intValue());
					}
				}
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}	
			throw new RemoteException(ERROR_SERVER_INT_TYPE_EXPECTED + " " + value.getClass().toString());
		}

		public static Object getDoubleFromIntegerVariant(Variant variant) throws RemoteException {
			// 8195 is 8192 plus 3, an integer array.
			if (variant.getvt() == 8195) {
				SafeArray safeArray = variant.toSafeArray();
				if (safeArray.getNumDim() == 1) {
					return castToDoubleVector(safeArray.toIntArray());
				} 
				if (safeArray.getNumDim() == 2) {
					double[][] doubleArray = new double[safeArray.getUBound(1) + 1][safeArray.getUBound(2) + 1];
					for (int i = 0; i <= safeArray.getUBound(1); i++){
						for (int j = 0; j <= safeArray.getUBound(2); j++){
							doubleArray[i][j] = safeArray.getInt(i, j);
						}
					}
					return doubleArray;
				}
				throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + safeArray.getNumDim());
			} 
			else {
				return (double)variant.getInt();
			}
		}

		private static double[] castToDoubleVector(int[] intArray) {
			double[] doubleArray = new double[intArray.length];
			for (int i = 0; i < intArray.length; i++) {
				doubleArray[i] = intArray[i];
			}
			return doubleArray;
		}
	}

	/**
	 * Handles signed 8-bit "i8". Narrowing from double to byte passes through int, so 300.0
	 * becomes 300 and then 44, while -1.0 stays -1. Scalars have their type changed to 16 after
	 * creation, and arrays are filled under code 17 and then reinterpreted as 16, so every shape
	 * carries code 16, the code the output switch routes to this class.
	 */
	private static class ByteUtility {

		public static Variant getByteVariantFromDouble(Object value) throws RemoteException {
			if (value.getClass().equals(Double.class)) {
				Variant variant = ActiveXObjectBuilderFactory.defaultBuilder().newVariant(((Double)value).byteValue());
				variant.changeType((short) 16);
				return variant;
			}
			else if (value.getClass().equals(double[].class)) {
				double[] castedValue = (double[])value;
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 17, 
						((double[])value).length);
				for (int i = 0; i < castedValue.length; i++) {
					result.setByte(i, (byte)Double.valueOf(castedValue[i]).byteValue());
				}
				result.reinterpretType((short)16);

				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			else if (value.getClass().equals(double[][].class)) {
				double[][] castedValue = (double[][])value; 
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 17, 
						castedValue.length,
						castedValue[0].length);
				for (int i = 0; i < castedValue.length; i++) {
					for (int j = 0; j < castedValue[0].length; j++) {
						result.setByte(i, j, (byte)Double.valueOf(castedValue[i][j]).byteValue());
					}
				}
				result.reinterpretType((short)16);
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			throw new RemoteException(ERROR_SERVER_BYTE_TYPE_EXPECTED + " " + value.getClass().toString());
		}

		public static Object getDoubleFromByteVariant(Variant variant) throws RemoteException {
			// 8208 is 8192 plus 16.
			if (variant.getvt() == 8208) {
				SafeArray safeArray = variant.toSafeArray();
				if (safeArray.getNumDim() == 1) {
					return castToDoubleVector(safeArray.toByteArray());
				} 
				if (safeArray.getNumDim() == 2) {
					// The 2-D case copies all bytes in one block and reads element (i, j) from
					// offset i * columns + j; in a 2x3 array, (1, 2) reads offset 1*3+2 = 5.
					byte[] byteA = new byte[(safeArray.getUBound(1) + 1) * (safeArray.getUBound(2) + 1)];
					double[][] doubleArray = new double[safeArray.getUBound(1) + 1][safeArray.getUBound(2) + 1];
					safeArray.getBytes(0, (safeArray.getUBound(1) + 1) * (safeArray.getUBound(2) + 1), byteA, 0);
					for (int i = 0; i <= safeArray.getUBound(1); i++){
						for (int j = 0; j <= safeArray.getUBound(2); j++){
							doubleArray[i][j] = byteA[i * (safeArray.getUBound(2) + 1) + j];
						}
					}
					return doubleArray;
				}
				throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + safeArray.getNumDim());
			} 
			else {
				// getByte yields a signed Java byte, so the returned double keeps the sign.
				variant.changeType((short) 17);
				return (double)variant.getByte();
			}
		}  

		private static double[] castToDoubleVector(byte[] byteArray) {
			double[] doubleArray = new double[byteArray.length];
			for (int i = 0; i < byteArray.length; i++) {
				doubleArray[i] = byteArray[i];
			}
			return doubleArray;
		}    

	}

	/**
	 * Handles unsigned 8-bit "u8". Input uses the same byteValue narrowing as the signed case, so
	 * 200.0 is stored as the bit pattern of (byte) -56 and arrays keep code 17. On output the &
	 * 0xFF mask restores the unsigned range, so that pattern reads back as 200.0.
	 */
	private static class UnsignedByteUtility {

		public static Variant getUnsignedByteVariantFromDouble(Object value) throws RemoteException {
			if (value.getClass().equals(Double.class)) {
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(((Double)value).byteValue());
			}
			else if (value.getClass().equals(double[].class)) {
				double[] castedValue = (double[])value;
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 17, 
						((double[])value).length);
				for (int i = 0; i < castedValue.length; i++) {
					result.setByte(i, (byte)Double.valueOf(castedValue[i]).byteValue());
				}	
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			else if (value.getClass().equals(double[][].class)) {
				double[][] castedValue = (double[][])value; 
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 17, 
						castedValue.length,
						castedValue[0].length);
				for (int i = 0; i < castedValue.length; i++) {
					for (int j = 0; j < castedValue[0].length; j++) {
						result.setByte(i, j, (byte)Double.valueOf(castedValue[i][j]).byteValue());
					}
				}
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			throw new RemoteException(ERROR_SERVER_UNSIGNED_BYTE_TYPE_EXPECTED + " " + value.getClass().toString());
		}

		public static Object getDoubleFromShortVariant(Variant variant) throws RemoteException {
			// 8209 is 8192 plus 17.
			if (variant.getvt() == 8209) {
				SafeArray safeArray = variant.toSafeArray();
				if (safeArray.getNumDim() == 1) {
					return castToDoubleVector(safeArray.toByteArray());
				} 
				if (safeArray.getNumDim() == 2) {
					double[][] doubleArray = new double[safeArray.getUBound(1) + 1][safeArray.getUBound(2) + 1];
					for (int i = 0; i <= safeArray.getUBound(1); i++) {
						for (int j = 0; j <= safeArray.getUBound(2); j++) {
							doubleArray[i][j] = safeArray.getByte(i, j) & 0xFF;
						}
					}
					return doubleArray;
				}
				throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + safeArray.getNumDim());
			} 
			else {
				return (double)(variant.getByte() & 0xFF);
			}
		}  
		
		private static double[] castToDoubleVector(byte[] array) {
			double[] doubleArray = new double[array.length];
			for (int i = 0; i < array.length; i++) {
				doubleArray[i] = array[i] & 0xFF;
			}
			return doubleArray;
		}   

	}

	/**
	 * Handles "i16" with element code 2. shortValue narrows through int, so 40000.0 becomes 40000
	 * and then -25536, while 2.7 becomes 2.
	 */
	private static class ShortUtility {

		public static Variant getShortVariantFromDouble(Object value) throws RemoteException {
			if (value.getClass().equals(Double.class)) {
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(((Double)value).shortValue());
			}
			else if (value.getClass().equals(double[].class)) {
				double[] castedValue = (double[])value;
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 2, 
						((double[])value).length);
				for (int i = 0; i < castedValue.length; i++) {
					result.setShort(i, Double.valueOf(castedValue[i]).shortValue());
				}	
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			else if (value.getClass().equals(double[][].class)) {
				double[][] castedValue = (double[][])value; 
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 2, 
						castedValue.length,
						castedValue[0].length);
				for (int i = 0; i < castedValue.length; i++) {
					for (int j = 0; j < castedValue[0].length; j++) {
						result.setShort(i,j,Double.valueOf(castedValue[i][j]).shortValue());
					}
				}
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}

			throw new RemoteException(ERROR_SERVER_SHORT_TYPE_EXPECTED + " " + value.getClass().toString());
		}

		public static Object getDoubleFromShortVariant(Variant variant) throws RemoteException {
			// 8194 is 8192 plus 2.
			if (variant.getvt() == 8194) {
				SafeArray safeArray = variant.toSafeArray();
				if (safeArray.getNumDim() == 1) {
					return castToDoubleVector(safeArray.toShortArray());
				} 
				if (safeArray.getNumDim() == 2) {
					double[][] doubleArray = new double[safeArray.getUBound(1) + 1][safeArray.getUBound(2) + 1];
					for (int i = 0; i <= safeArray.getUBound(1); i++){
						for (int j = 0; j <= safeArray.getUBound(2); j++){
							doubleArray[i][j] = safeArray.getShort(i, j);
						}
					}
					return doubleArray;
				}
				throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + safeArray.getNumDim());
			} 
			else {
				return (double)variant.getShort();
			}
		}

		private static double[] castToDoubleVector(short[] array) {
			double[] doubleArray = new double[array.length];
			for (int i = 0; i < array.length; i++) {
				doubleArray[i] = array[i];
			}
			return doubleArray;
		}    
	}

	/**
	 * Handles "i64" with element code 20. longValue truncates toward zero and clamps to the long
	 * range. On output, longs above 2^53 lose precision when widened, so 2^53+1 reads back as
	 * 2^53.
	 */
	private static class LongUtility {

		public static Variant getLongVariantFromDouble(Object value) throws RemoteException {
			if (value.getClass().equals(Double.class)) {
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(((Double)value).longValue());
			}
			else if (value.getClass().equals(double[].class)) {
				double[] castedValue = (double[])value;
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 20, 
						((double[])value).length);
				for (int i = 0; i < castedValue.length; i++) {
					result.setLong(i, Double.valueOf(castedValue[i]).longValue());
				}	
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			else if (value.getClass().equals(double[][].class)) {
				double[][] castedValue = (double[][])value; 
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 20, 
						castedValue.length,
						castedValue[0].length);
				for (int i = 0; i < castedValue.length; i++) {
					for (int j = 0; j < castedValue[0].length; j++) {
						result.setLong(i,j,Double.valueOf(castedValue[i][j]).longValue());
					}
				}
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}

			throw new RemoteException(ERROR_SERVER_LONG_TYPE_EXPECTED + " " + value.getClass().toString());
		}

		public static Object getDoubleFromLongVariant(Variant variant) throws RemoteException {
			// 8212 is 8192 plus 20.
			if (variant.getvt() == 8212) {
				SafeArray safeArray = variant.toSafeArray();
				if (safeArray.getNumDim() == 1) {
					return castToDoubleVector(safeArray.toLongArray());
				} 
				if (safeArray.getNumDim() == 2) {
					double[][] doubleArray = new double[safeArray.getUBound(1) + 1][safeArray.getUBound(2) + 1];
					for (int i = 0; i <= safeArray.getUBound(1); i++){
						for (int j = 0; j <= safeArray.getUBound(2); j++){
							doubleArray[i][j] = safeArray.getLong(i, j);
						}
					}
					return doubleArray;
				}
				throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + safeArray.getNumDim());
			} 
			else {
				return (double)variant.getLong();
			}
		}

		private static double[] castToDoubleVector(long[] array) {
			double[] doubleArray = new double[array.length];
			for (int i = 0; i < array.length; i++) {
				doubleArray[i] = array[i];
			}
			return doubleArray;
		}

	}

	/**
	 * Handles "single" with element code 4. floatValue rounds to the nearest float, so 0.1 is
	 * stored as 0.10000000149011612, and that widened value is what the output side returns.
	 */
	private static class FloatUtility {

		public static Variant getFloatVariantFromDouble(Object value) throws RemoteException {
			if (value.getClass().equals(Double.class)) {
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(((Double)value).floatValue());
			}
			else if (value.getClass().equals(double[].class)) {
				double[] castedValue = (double[])value;
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 4, 
						((double[])value).length);
				for (int i = 0; i < castedValue.length; i++) {
					result.setFloat(i, Double.valueOf(castedValue[i]).floatValue());
				}	
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			else if (value.getClass().equals(double[][].class)) {
				double[][] castedValue = (double[][])value; 
				SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
						(short) 4, 
						castedValue.length,
						castedValue[0].length);
				for (int i = 0; i < castedValue.length; i++) {
					for (int j = 0; j < castedValue[0].length; j++) {
						result.setFloat(i,j,Double.valueOf(castedValue[i][j]).floatValue());
					}
				}
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
			}
			throw new RemoteException(ERROR_SERVER_FLOAT_TYPE_EXPECTED + " " + value.getClass().toString());
		}

		public static Object getDoubleFromFloatVariant(Variant variant) throws RemoteException {
			// 8196 is 8192 plus 4.
			if (variant.getvt() == 8196) {
				SafeArray safeArray = variant.toSafeArray();
				if (safeArray.getNumDim() == 1) {
					return castToDoubleVector(safeArray.toFloatArray());
				} 
				if (safeArray.getNumDim() == 2) {
					double[][] doubleArray = new double[safeArray.getUBound(1) + 1][safeArray.getUBound(2) + 1];
					for (int i = 0; i <= safeArray.getUBound(1); i++) {
						for (int j = 0; j <= safeArray.getUBound(2); j++) {
							doubleArray[i][j] = safeArray.getFloat(i, j);
						}
					}
					return doubleArray;
				}
				throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + safeArray.getNumDim());
			} 
			else {
				return (double)variant.getFloat();
			}
		}    

		private static double[] castToDoubleVector(float[] floatArray) {
			double[] doubleArray = new double[floatArray.length];
			for (int i = 0; i < floatArray.length; i++) {
				doubleArray[i] = floatArray[i];
			}
			return doubleArray;
		}

	}

	/**
	 * Accepts a complex series as a double[][] in either orientation: two rows, with row 0 real
	 * and row 1 imaginary and one column per value, or two columns, with one row per value. The
	 * row test runs first, so [[1,2],[3,4]] gives 1+3i and 2+4i. One value becomes a two-element
	 * array of code 5; several become a code 12 array holding one such pair Variant each.
	 */
	private static class ComplexDoubleUtility {

		public static Variant getComplexDoubleVariantFromMatrixDouble(Object value) throws RemoteException {
			if (value.getClass().equals(double[][].class)) {
				double [][] castedValue = (double[][])value;
				int valueCount = 0;
				boolean inColumns = false;
				if (castedValue.length == 2) {
					valueCount = castedValue[0].length;
					inColumns = false;
				}
				else if (castedValue[0].length == 2) {
					valueCount = castedValue.length;
					inColumns = true;
				}
				else {
					// A matrix with neither dimension equal to 2, such as 3x3, is rejected with
					// both sizes; a matrix with no rows fails earlier at castedValue[0].
					throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + castedValue.length + "," + castedValue[0].length);
				}

				// Both a 2x1 and a 1x2 matrix reach this branch and give the single pair taken
				// from their two cells.
				if (valueCount == 1) {
					SafeArray pair = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 5, 2);
					if (inColumns) {
						pair.setDouble(0, castedValue[0][0]);
						pair.setDouble(1, castedValue[0][1]);
					}
					else {
						pair.setDouble(0, castedValue[0][0]);
						pair.setDouble(1, castedValue[1][0]);
					}
					return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(pair);
				}
				else {
					SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
							(short) 12, 
							valueCount);
					// The pair Variants are built first and then copied into result in one
					// fromVariantArray call.
					Variant[] variantArray = new Variant[valueCount];

					for (int i = 0; i < valueCount; i++) {
						SafeArray pair = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 5, 2);
						if (inColumns) {
							pair.setDouble(0, castedValue[i][0]);
							pair.setDouble(1, castedValue[i][1]);
						}
						else {
							pair.setDouble(0, castedValue[0][i]);
							pair.setDouble(1, castedValue[1][i]);
						}
						variantArray[i] = ActiveXObjectBuilderFactory.defaultBuilder().newVariant(pair);
					}	
					result.fromVariantArray(variantArray);
					return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
				}
			}
			// Scalars and vectors are rejected, because only double[][] is accepted.
			throw new RemoteException(ERROR_SERVER_COMPLEX_DOUBLE_TYPE_EXPECTED + " " + value.getClass());
		}
	}

	/**
	 * Builds the introspection DOM. After root.loadAll(), mode 0 builds input and output trees,
	 * either for one VI of a project or for the whole root; the VI tree is built in every mode.
	 * The trees are renamed INPUT_INTRO, OUTPUT_INTRO and VI_INTRO under an INTROSPECTION element,
	 * whose dataclassname attributes are merged upward before it becomes the document element.
	 * initRoot must run first.
	 */
	public void createXMLIntro(String signature, int introMode, String introVI) throws Exception  {
		introDocument = XMLUtils.safeNewDocument();
		Element treeInput = null;
		Element treeOutput = null;
		root.loadAll();
		if (introMode == 0) {
			if (LabViewNode.isProject(projectFile) && introVI != null) {
				String[] introVIPath = introVI.split("/");
				// Only the last path segment is used, so "lib/sub/main.vi" looks up "main.vi".
				LabViewItem selectedVI = root.getSelectedItem(introVIPath[introVIPath.length - 1]);
				treeInput = selectedVI.toInputTree(introDocument, processDir);
				treeOutput = selectedVI.toOutputTree(introDocument, processDir);
			}
			else {
				treeInput = root.toInputTree(introDocument, processDir);
				treeOutput = root.toOutputTree(introDocument, processDir);
			}
		}
		Element viTree = root.toVITree(introDocument);
		Element intro = introDocument.createElement("INTROSPECTION");
		if (treeInput != null) {
			// Under DOM a Document node's namespace URI is null, so the renamed elements carry no
			// namespace.
			introDocument.renameNode(treeInput, introDocument.getNamespaceURI(), "INPUT_INTRO");
			intro.appendChild(treeInput);
		}
		if (treeOutput != null) {
			introDocument.renameNode(treeOutput, introDocument.getNamespaceURI(), "OUTPUT_INTRO");
			intro.appendChild(treeOutput);
		}
		if (viTree != null) {
			introDocument.renameNode(viTree, introDocument.getNamespaceURI(), "VI_INTRO");
			intro.appendChild(viTree);
		}
		// Runs after the trees are appended, so the merge sees every child.
		setClassForNode(intro);
		introDocument.appendChild(intro);
		XMLUtils.setStringAttribute(intro, "signature", signature);
		XMLUtils.setIntAttribute(intro, "intromode", introMode);
		if (introMode == 0) {
			// introvi is recorded only for mode 0; other modes record just the signature and the
			// mode.
			XMLUtils.setStringAttribute(intro, "introvi", introVI);
		}
	}

	/**
	 * Serialises introDocument with an identity Transformer. The declared encoding and the
	 * writer's charset are both UTF-16, so the XML declaration matches the bytes written. The
	 * writer is closed in finally even when transform fails.
	 */
	public void saveToFile(URI introURI) throws Exception {
		File introFile = getUriHandler().resolve(introURI);
		DOMSource source = new DOMSource(introDocument);
		StreamResult result = new StreamResult();
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.setOutputProperty(OutputKeys.ENCODING,"UTF-16");
		// The writer is opened before the try, so a failure to open the file propagates with
		// nothing to close.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(introFile), "UTF-16"));
		try {
			result.setWriter(writer);
			xformer.transform(source, result);
		} finally {
			writer.close();
		}
		// A file that cannot be read after writing raises an IOException naming it.
		if (!introFile.canRead()){
			throw new IOException(CANNOT_SAVE_INTRO + introFile);
		}
	}

	/**
	 * Follows the same layout rules as ComplexDoubleUtility, but casts each part to float and
	 * builds pairs with element code 4; used for "csg". A 2x1 matrix [[1.5],[2.5]] gives the
	 * single pair (1.5, 2.5).
	 */
	private static class ComplexFloatUtility {
		public static Variant getComplexFloatVariantFromMatrixDouble(Object value) throws RemoteException {	
			if (value.getClass().equals(double[][].class)) {
				double [][] castedValue = (double[][])value;
				int valueCount = 0;
				boolean inColumns = false;
				if (castedValue.length == 2) {
					valueCount = castedValue[0].length;
					inColumns = false;
				}
				else if (castedValue[0].length == 2) {
					valueCount = castedValue.length;
					inColumns = true;
				}
				else {
					throw new RemoteException(ERROR_SERVER_PARAMETER_DIMENSION + " " + castedValue.length + "," + castedValue[0].length);
				}

				if (valueCount == 1) {
					SafeArray pair = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 4, 2);
					if (inColumns) {
						pair.setFloat(0, (float)castedValue[0][0]);
						pair.setFloat(1, (float)castedValue[0][1]);
					}
					else {
						pair.setFloat(0, (float)castedValue[0][0]);
						pair.setFloat(1, (float)castedValue[1][0]);
					}
					return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(pair);
				}
				else {
					SafeArray result = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(
							(short) 12, 
							valueCount);
					Variant[] variantArray = new Variant[valueCount];

					for (int i = 0; i < valueCount; i++) {
						SafeArray pair = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 4, 2);
						if (inColumns) {
							pair.setFloat(0, (float)castedValue[i][0]);
							pair.setFloat(1, (float)castedValue[i][1]);
						}
						else {
							pair.setFloat(0, (float)castedValue[0][i]);
							pair.setFloat(1, (float)castedValue[1][i]);
						}
						variantArray[i] = ActiveXObjectBuilderFactory.defaultBuilder().newVariant(pair);
					}	
					result.fromVariantArray(variantArray);
					return ActiveXObjectBuilderFactory.defaultBuilder().newVariant(result);
				}
			}
			throw new RemoteException(ERROR_SERVER_COMPLEX_SINGLE_TYPE_EXPECTED + " " + value.getClass());
		}
	}

	private static class StringUtility {

		public static Variant getStringVariantFromString(Object value) throws RemoteException {	
			// Only exact String instances pass; any other class ends in the exception below.
			if (value.getClass().equals(String.class)) {
				return ActiveXObjectBuilderFactory.defaultBuilder().newVariant((String)value);
			}
			throw new RemoteException(ERROR_SERVER_STRING_EXPECTED + " " + value.getClass().toString());
		}

		/**
		 * Performs no type check and returns whatever getString yields.
		 */
		public static Object getStringFromStringVariant(Variant variant) throws RemoteException {
			return variant.getString();
		}
	}

	/**
	 * Splits runningVIPath on "/" to locate the VI through root, opens its front panel first when
	 * visible, and logs completion after the VI's run call returns. Because isKilled is cleared
	 * first, the returned flag is true only if kill set it after this call began.
	 */
	public boolean run(String runningVIPath) throws Exception {
		logInfo(STARTING_TO_RUN + runningVIPath);
		isKilled = false;
		String[] runningVISplit = runningVIPath.split("/");
		ArrayList<String> runningVIList = new ArrayList<String>();
		for (String runningVIItemName : runningVISplit) {
			runningVIList.add(runningVIItemName);
		}
		VirtualInstrument runningVI = root.loadBySequence(runningVIList);
		if (visible) {
			runningVI.openFrontPanel();
		}
		runningVI.run();
		logInfo(RUNNING_COMPLETE);
		return isKilled;
	}

	/**
	 * Converts a control's Variant to Java data. Code 8204, which is 8192 plus 12, marks a
	 * cluster: while indexes remain, it descends into element index - 1 with the head index
	 * removed. Other codes above 8192 lose the 8192 offset, so arrays and scalars of one type
	 * reach the same converter, which checks the full code to tell them apart. Example: an int
	 * array reports 8195, becomes 3 and goes to IntegerUtility.
	 */
	private Object getRecursiveOutputParameter(Variant outputVariant, ArrayList<Integer> splitIntIndex) throws RemoteException {
		short type = outputVariant.getvt();
		//if is cluster
		if (type == 8204) {
			if (!splitIntIndex.isEmpty()) {
				SafeArray array = outputVariant.toSafeArray();
				int index = splitIntIndex.get(0) - 1;
				splitIntIndex.remove(0);
				return getRecursiveOutputParameter(array.getVariant(index), splitIntIndex);
			}
			// A cluster with no index left becomes code 12, which no case handles, so it ends at
			// the unknown-type exception.
			type = (short) (type - 8192);
		}
		else {
			if (outputVariant.getvt() > 8192) {
				type = (short) (type - 8192);
			}
		}

		switch (type) {
		//boolean
		case 11:
			return BooleanUtility.getDoubleFromBooleanVariant(outputVariant);
			
			//Unsigned byte
		case 17:
			return UnsignedByteUtility.getDoubleFromShortVariant(outputVariant);

		//Signed byte
		case 16:
				return ByteUtility.getDoubleFromByteVariant(outputVariant);
		
		case 2:
				return ShortUtility.getDoubleFromShortVariant(outputVariant);
		
		case 3:
			return IntegerUtility.getDoubleFromIntegerVariant(outputVariant);

		case 20:
				return LongUtility.getDoubleFromLongVariant(outputVariant);
				
		// Codes 18, 19 and 21 are rejected with the same unsigned messages used on input.
		case 18:
				throw new RemoteException(ERROR_SERVER_PARAMETER_TYPE_U16);
		
		case 19:
				throw new RemoteException(ERROR_SERVER_PARAMETER_TYPE_U32);
		
		case 21:
				throw new RemoteException(ERROR_SERVER_PARAMETER_TYPE_U64);
		
		case 4:
				return FloatUtility.getDoubleFromFloatVariant(outputVariant);
				
		case 5:
			return DoubleUtility.getDoubleFromDoubleVariant(outputVariant);
		
		// A string array reduces to 8 as well and reaches the same getString call.
		case 8:
			return StringUtility.getStringFromStringVariant(outputVariant);
		}

		// The message carries the reduced code, for example 12 for a cluster with no index left.
		throw new RemoteException(ERROR_SERVER_UNKOWN_PARAMETER_TYPE + " " + type);
	}

	/**
	 * Merges dataclassname attributes bottom-up, depth first. An element with no child elements is
	 * left untouched. Otherwise the node's own entries come first, then each child's after that
	 * child is merged, with duplicates dropped, order kept and ";" after every entry. Example: a
	 * node without the attribute whose children carry "A;B;" and "B;C;" gets ";A;B;C;", because
	 * the empty default splits into one empty entry.
	 */
	private void setClassForNode(Element node) {
		if (XMLUtils.countChildElements(node) == 0) {
			return;
		}
		ArrayList<String> result = new ArrayList<String>();
		String dataClasses = XMLUtils.getStringAttribute(node, "dataclassname", "");
		for (String dataClass : dataClasses.split(";")) {
			if (!result.contains(dataClass)) {
				result.add(dataClass);
			}
		}

		for (Element child : XMLUtils.getChildElements(node)) {
			setClassForNode(child);
			if (XMLUtils.hasAttribute(child, "dataclassname")) {
				String childDataClasses = XMLUtils.getStringAttribute(child, "dataclassname", "");
				for (String childDataClass : childDataClasses.split(";")) {
					if (!result.contains(childDataClass)) {
						result.add(childDataClass);
					}
				}
			}
		}		
		dataClasses = "";
		for (String dataClass : result) {
			dataClasses = dataClasses + dataClass + ";"; 
		}
		XMLUtils.setStringAttribute(node, "dataclassname", dataClasses);
	}

	/**
	 * Reads each output control using the same parentpath, activex and dotted index rules as
	 * setInputVariables; no type list is used, because the Variant's own code picks the converter.
	 * The result must match the port's data class name exactly, and it then replaces the port's
	 * value in the same map; the key already exists, so only values change while iterating.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getOutputVariables() throws Exception {
		for (DataPort port : getJobBean().getOutputPorts().keySet()) {
			LabViewPort labViewPort = (LabViewPort) port;
			logInfo(GET_OUTPUT_PARAMETER + ": " + labViewPort.toString());
			String parentPath = labViewPort.getAttribute(PARENT_PATH_ATTR);
			String parameterIndex = labViewPort.getAttribute(INDEX_ATTR);
			String activexName = labViewPort.getAttribute(ACTIVEX_NAME_ATTR);
			String dataClass = labViewPort.getDataClass().getName();
			ArrayList<String> viSequenceList = new ArrayList<String>();
			if (parentPath != null) {
				String[] viSequenceSplit = parentPath.split("/");
				for (String labviewItemName : viSequenceSplit) {
					viSequenceList.add(labviewItemName);
				}
			}
			VirtualInstrument vi = root.loadBySequence(viSequenceList);
			Variant variant = vi.getControlValue(activexName);
			String[] splitIndex = parameterIndex.split("\\.");
			ArrayList<Integer> splitIntIndex = new ArrayList<Integer>();
			for (int i = 1; i < splitIndex.length; i++) {
				splitIntIndex.add(new Integer(splitIndex[i]));
			}
			Object result;
			try {
				result = getRecursiveOutputParameter(variant, splitIntIndex);
			} finally {
				// The Variant is released even when conversion throws; the result is already held
				// as Java values.
				variant.safeRelease();
			}
			checkDataClass(result, dataClass);
			getJobBean().getOutputPorts().put(labViewPort, result);
		}
	}

	/**
	 * Runs one job in order: resolve the model, set visibility, build root, write inputs, run the
	 * VI and read outputs. Root is released in finally even on failure, and any failure propagates
	 * as an exception; success returns 0.
	 */
	public int start() throws Exception {
		setModel(getJobBean().getModel());
		setVIVisible(getJobBean().isVIVisible());
		initRoot();
		try {
			setInputVariables(getJobBean().getInputPorts());
			run(getJobBean().getRunningVI());
			getOutputVariables();
			return 0;
		} finally {
			releaseRoot();
		}
	}

	/**
	 * Builds root, creates the introspection XML from the job's signature, mode and VI, and writes
	 * it to the introspection file. Root is released in finally whether or not this succeeds.
	 */
	public int introspect() throws Exception {
		setModel(getJobBean().getModel());
		initRoot();
		try {
			createXMLIntro(getJobBean().getIntrospectionSignature(), getJobBean().getIntroMode(), getJobBean().getIntroVI());
			saveToFile(getJobBean().getIntrospectionFile());
			return 0;
		} finally {
			releaseRoot();
		}
	}


	/**
	 * Uses getVersion as a liveness probe: it returns false before attachment, when the version is
	 * null, or when the call throws anything, Errors included.
	 */
	public boolean isAlive() {
		if (labViewApplication != null) {
			// we perform a simple remote call in order to ensure the server is alive
			try {
				String ver = getVersion();
				if (ver == null)
					return false;
				else
					return true;
			} catch (Throwable e) {
				// the remote call has failed, so the server is considered dead
				return false;
			}
		}
		return false;	
	}

	/**
	 * Copies the bundled test model into processDir, so setup must have run, and sets projectFile
	 * directly without setModel. The copy happens for every step. Step 0 returns the version
	 * string, step 1 returns the test run's log or error message, and any other step throws
	 * IllegalArgumentException.
	 */
	public String performTest(int step) throws Exception {
		projectFile = new File(processDir, TEST_FILE_NAME); 
		IOUtils.binFileFromInputStream(getClass().getClassLoader().getResourceAsStream(TEST_FILE), projectFile);
		setVIVisible(getJobBean().isVIVisible());
		switch (step) {
		case 0: 
			// get version			
			return getVersion();
		case 1:	
			// run model
			return runTest();
		default:
			throw new IllegalArgumentException("No such test");
		}
	}

	/**
	 * Runs the bundled test VI end to end with fixed names: it writes 5.0 as "dbl" into control
	 * "input", runs "labview_test.vi" and reads control "output". Any exception in that sequence,
	 * including the rethrown input error, is caught, and its message is returned in place of the
	 * log.
	 */
	private String runTest() throws Exception {
		String out = "";
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);

		// The major version is the text before the first dot, so "12.0" gives 12; a version
		// without a leading number throws NumberFormatException here, outside the try.
		Integer version = new Integer(getVersion().split("\\.")[0]);
		if (version >= TEST_SUPPORTED_VERSION) {
			Variant variant = null;
			try {
				String parentPath = "";
				// Index "1" yields no cluster indexes, so the control is set directly.
				String parameterIndex = "1";
				String activexName = "input";
				String dataClass = null;
				String datatypes = "dbl";
				
				//set input variable
				buffer.println(SET_INPUT_PARAMETER + ": " + "input:1 = " + 5);
				ArrayList<String> viSequenceList = new ArrayList<String>();
				// "" splits into one empty string, so loadBySequence receives [""] rather than an
				// empty list.
				if (parentPath != null) {
					String[] viSequenceSplit = parentPath.split("/");
					for (String labviewItemName : viSequenceSplit) {
						viSequenceList.add(labviewItemName);
					}
				}
				// Root is built only after the version check passes and is released in the outer
				// finally.
				initRoot();
				VirtualInstrument vi = root.loadBySequence(viSequenceList);
				Variant startVariant = null;
				Variant resultVariant = null;
				try {
					startVariant = vi.getControlValue(activexName);
					String[] splitIndex = parameterIndex.split("\\.");
					ArrayList<Integer> splitIntIndex = new ArrayList<Integer>();
					for (int i = 1; i < splitIndex.length; i++) {
						splitIntIndex.add(new Integer(splitIndex[i]));
					}	
					
					String[] splitTypes = datatypes.split("/");
					ArrayList<String> dataTypeList = new ArrayList<String>();
					for (int i = 0; i < splitTypes.length; i++) {
						dataTypeList.add(splitTypes[i]);
					}

					Object value = new Double(5);
					resultVariant = setRecursiveInputParameter(startVariant, splitIntIndex, dataTypeList, value);
					vi.setControlValue(activexName, resultVariant);
				} catch (Exception setInputException) {
					logSevere(SET_INPUT_ERROR_LABEL + " - <" 
							+ activexName + ">" 
							+ ",\n\t parameter name: <" + activexName + ">" 
							+ ",\n\t index: " + parameterIndex 
							+ ",\n\t path: " + "input:1"
							+ ",\n\t data Types: " + datatypes 
							+ ", ERROR: " + setInputException.getMessage());
					throw new RemoteException(SET_INPUT_ERROR_LABEL + ": " + activexName, setInputException);
				} finally {
					if (startVariant != null) {
						startVariant.safeRelease();
					}
					if (resultVariant != null) {
						resultVariant.safeRelease();
					}
				}

				//run model
				buffer.println(RUN_MESSAGE);
				run("labview_test.vi"); 
				//get result variable
				parentPath = "";
				parameterIndex = "1";
				activexName = "output";
				dataClass = "java.io.File;";
				viSequenceList = new ArrayList<String>();
				if (parentPath != null) {
					String[] viSequenceSplit = parentPath.split("/");
					for (String labviewItemName : viSequenceSplit) {
						viSequenceList.add(labviewItemName);
					}
				}
				vi = root.loadBySequence(viSequenceList);
				variant = vi.getControlValue(activexName);
				String[] splitIndex = parameterIndex.split("\\.");
				ArrayList<Integer> splitIntIndex = new ArrayList<Integer>();
				for (int i = 1; i < splitIndex.length; i++) {
					splitIntIndex.add(new Integer(splitIndex[i]));
				}
				// Uses the same conversion as getOutputVariables, but without a class check; the
				// result is only printed into the log.
				Object result = getRecursiveOutputParameter(variant, splitIntIndex);
				buffer.println(GET_OUTPUT_PARAMETER + " output:1 = " + result);
				out = sw.toString();
			} catch (Exception e) {
				// On failure only the message is returned; any lines already written to the buffer
				// are dropped.
				out = e.getMessage();
				getIntegrationLogger().severe(e.getMessage());
			} finally {
				if (buffer != null) {
					buffer.close();
				}
				if (sw != null) {
					sw.close();
				}
				if (variant != null) {
					variant.safeRelease();
				}
				// Runs after the writers are closed and the output Variant is released, also when
				// an exception was caught.
				releaseRoot();
			}
		} else {
			// For versions below 11 nothing beyond the version query touches LabVIEW.
			out = NOT_SUPPORTED_VERSION;
		}
		return out;
	}
}

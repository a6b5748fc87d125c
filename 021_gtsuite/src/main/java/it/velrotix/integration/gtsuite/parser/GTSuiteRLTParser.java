/*
 * Reads a text file of named numeric series into a two-level map, keyed first by part name and
 * then by variable name, so that callers can look up the values of one variable. The constructor
 * stores the file and the version string. parse() opens a reader and picks one of three line
 * formats by version. Each format routine builds GTSuiteRLTVariables objects from the lines and
 * hands them to addToVariableHashMap. The reader field is shared by parse() and the three
 * routines, so the routines only work while parse() holds it open. Lookups return results only
 * after parse() has run.
 */
package it.velrotix.integration.gtsuite.parser;

import it.velrotix.integration.gtsuite.job.GTSuiteIntegration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class parse a rlt file
 * 
 */
public class GTSuiteRLTParser {

	private File				resultFile;

	/**
	 * Open only during parse(). The format routines read from it, and parse() closes it in its
	 * finally block.
	 */
	private BufferedReader		resultFileStream	= null;

	/**
	 * US symbols make '.' the decimal separator whatever the default locale is.
	 */
	private static final DecimalFormatSymbols	US_DFS			= new DecimalFormatSymbols(
																			Locale.US);

	/**
	 * Shared by every instance. DecimalFormat.parse reads a leading number and returns a Long or a
	 * Double, which is why callers use doubleValue().
	 */
	public static final DecimalFormat			format			= new DecimalFormat(
																			"",
																			US_DFS);

	/**
	 * The outer key is the part name and the inner key is the variable name. A later variable with
	 * the same pair replaces the earlier one.
	 */
	private HashMap<String, HashMap<String,GTSuiteRLTVariables> > hashMapVariables;

	/**
	 * Decides in parse() which line format is read.
	 */
	private String						version;

	

	/**
	 * This class represents all data parsed from a *.rlt string
	 * 
	 */
	public class GTSuiteRLTVariables {
		private String							variable_name;
		private String							description			= "";
		/**
		 * Null until setValuesSize is called. getValues returns this array itself, not a copy.
		 */
		private double[]						values;
		private String							part_name;
		/**
		 * Set together with values by setValuesSize, so it stays 0 while values is null.
		 */
		private int								size;

		public String getVariableName() {
			return variable_name;
		}

		public void setVariableName(String name) {
			this.variable_name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Autoboxes the element. An index outside 0..size-1 throws ArrayIndexOutOfBoundsException,
		 * and a call before setValuesSize throws NullPointerException.
		 */
		public Double getValueAt(int num) {
			return values[num];
		}
		
		public double[] getValues(){
			return values;
		}

		/**
		 * Replaces any earlier array with a new array of zeros, so values must be set after
		 * sizing. A negative num throws NegativeArraySizeException.
		 */
		public void setValuesSize(int num) {
			values = new double[num];
			size=num;
		}
		
		public int getValuesSize() {
			return size;
		}
		
		public void setValueAt(double value, int num) {
			values[num] = value;
		}

		public String getPartName() {
			return part_name;
		}

		public void setPartName(String part_name) {
			this.part_name = part_name;
		}

		public String toString() {
			return "variable_name " + variable_name + ", part_name: "
					+ part_name + " values " + Arrays.toString(values);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param resultFile
	 * @param version
	 */
	public GTSuiteRLTParser(File resultFile, String version) {
		this.resultFile = resultFile;
		this.version = version;
		hashMapVariables = new HashMap<String, HashMap<String, GTSuiteRLTVariables>>();
	}

	/**
	 * Parses the rlt file
	 * 
	 * @throws IOException
	 */
	public void parse() throws IOException {

		// Any failure, including a missing file or a ParseException from a format routine, is
		// logged at SEVERE and swallowed. The caller then returns normally with whatever variables
		// were added before the failure. Only an IOException from close() reaches the caller.
		try {
			resultFileStream = new BufferedReader(new FileReader(resultFile));
			// The format choice rests on the version checks in GTSuiteIntegration. A version
			// matched by neither check goes to parseVersionLast.
			if (GTSuiteIntegration.is620Version(this.version)) {
				parseVersion620();
			} else if (GTSuiteIntegration.is700Version(this.version)) {
				parseVersion700();
			} else {
				parseVersionLast();
			}
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					e.getMessage(), e);
			return;
		} finally {
			if (resultFileStream != null) {
				resultFileStream.close();
			}
		}
	}

	/**
	 * Parses a rlt file from GT-Suite 7
	 * 
	 * @throws ParseException
	 */
	private void parseVersion700() throws ParseException {

		// Declared outside the loop so that the ParseException reports the line that failed.
		String lastLineRead = "";
		String[] splitLine;

		try {
			while (resultFileStream.ready()) {
				lastLineRead = resultFileStream.readLine();

				// Splitting on a single space turns runs of spaces into empty tokens, which
				// format.parse rejects, so the whole parse fails.
				splitLine = lastLineRead.split(" ");
				// Only lines whose first token holds a colon are data lines, and other lines are
				// skipped. For example, 'Speed:Engine 1.5 2.0' gives variable Speed, part Engine
				// and values [1.5, 2.0].
				if (splitLine[0].contains(":")) {
					GTSuiteRLTVariables variableTmp = new GTSuiteRLTVariables();
					String[] parameterNamePart = splitLine[0].split(":");
					variableTmp.setVariableName(parameterNamePart[0].trim());
					variableTmp.setPartName(parameterNamePart[1].trim());
					// One value is stored per token after the name token, and the variable name
					// doubles as the description.
					variableTmp.setValuesSize(splitLine.length - 1);
					variableTmp.setDescription(parameterNamePart[0].trim());
					for (int i = 1; i < splitLine.length; i++) {
						variableTmp.setValueAt(
								format.parse(splitLine[i]).doubleValue(), i - 1);
					}
					addToVariableHashMap(variableTmp);
				}
			}

		} catch (Exception e) {
			throw new ParseException(e, lastLineRead);
		}

	}
	
	
	private void parseVersionLast() throws ParseException {

		String lastLineRead = "";
		String[] splitLine;

		try {
			while (resultFileStream.ready()) {
				lastLineRead = resultFileStream.readLine();

				// A line must split into exactly two non-empty-ended fields around one ';'. Any
				// other line is logged and skipped.
				splitLine = lastLineRead.split(";");
				
				if(splitLine.length != 2) {
					Logger.getLogger(getClass().getName()).warning("skipped output rlt: " + lastLineRead);
					continue;
				}
				
				GTSuiteRLTVariables variableTmp = new GTSuiteRLTVariables();
				
				variableTmp.setVariableName(splitLine[0].trim());
				variableTmp.setDescription(splitLine[0].trim());
				
				// In the second field, token 0 is not read, token 1 is the part name and tokens
				// from index 2 onward are values. Fewer than two tokens throws out of the loop and
				// aborts the whole parse.
				String[] partNameAndValues = splitLine[1].trim().split(" ");
				
				// When a '%' is present, the part name is the text after the first '%' and before
				// any second '%'. For example, 'Engine%Crank' gives 'Crank', while 'Engine%'
				// throws and aborts the parse.
				if (partNameAndValues[1].contains("%"))
					variableTmp.setPartName(partNameAndValues[1].split("%")[1]);
				else
					variableTmp.setPartName(partNameAndValues[1]);
				
				// For example, the line 'Speed; x Crank 1.0 NaN' yields variable Speed, part Crank
				// and values [1.0, NaN].
				variableTmp.setValuesSize(partNameAndValues.length-2);
				// A bad value skips only this line. Variables stored from earlier lines stay in
				// the map.
				try {
					for (int i = 2; i < partNameAndValues.length; i++) {
						// The literal NaN, in any letter case, is stored as Double.NaN without
						// going through format.
						if (partNameAndValues[i].trim().equalsIgnoreCase("NaN")) {
							variableTmp.setValueAt(Double.NaN, i - 2);
						} else {
							variableTmp.setValueAt(
									format.parse(partNameAndValues[i]).doubleValue(), i - 2);
						}
					}
				} catch(Exception e) {
					Logger.getLogger(getClass().getName()).warning("skipped output rlt: " + lastLineRead);
					continue;
				}
				
				addToVariableHashMap(variableTmp);
				

			}

		} catch (Exception e) {
			throw new ParseException(e, lastLineRead);
		}

	}
	

	/**
	 * Parses a rlt file from GT-Suite 6.2.0
	 * 
	 * @throws ParseException
	 */
	private void parseVersion620() throws ParseException {

		String lastLineRead = "";
		int lineNum = 0;
		int variableNum = 0;

		try {

			while (resultFileStream.ready()) {

				lastLineRead = resultFileStream.readLine();

				lineNum++;
				variableNum++;

				GTSuiteRLTVariables variableTmp = new GTSuiteRLTVariables();

				// reads the header of the RLT file
				final int waitForVariableName = 0;
				final int waitForPartName = 1;
				final int waitForValueSize = 2;
				final int waitForComment = 3;
				int status = waitForVariableName;
				String charBuffer = "";

				// A header has the form name:part size, optionally followed by a quoted comment,
				// and is read one character at a time. For example, 'Speed:Engine 3 "rpm"' sets
				// the name Speed at the colon, the part Engine at the next space and the size 3 at
				// the following space, then gathers the rest as the comment.
				for (int i = 0; i < lastLineRead.length(); i++) {

					// parse header
					switch (status) {
					case waitForVariableName:
						if (lastLineRead.charAt(i) == ':') {
							variableTmp.setVariableName(charBuffer.trim());
							charBuffer = "";
							status = waitForPartName;
						} else
							charBuffer += lastLineRead.charAt(i);
						break;
					case waitForPartName:
						if (lastLineRead.charAt(i) == ' ') {
							variableTmp.setPartName(charBuffer.trim());
							charBuffer = "";
							status = waitForValueSize;
						} else
							charBuffer += lastLineRead.charAt(i);
						break;
					case waitForValueSize:
						if (lastLineRead.charAt(i) == ' ') {
							// Extra spaces before the size are skipped, because an empty buffer
							// does not end this state.
							if (!charBuffer.trim().isEmpty()) {
								variableTmp.setValuesSize(Integer
										.parseInt(charBuffer.trim()));
								charBuffer = "";
								status = waitForComment;
							}
						} else
							charBuffer += lastLineRead.charAt(i);
						break;
					case waitForComment:
						charBuffer += lastLineRead.charAt(i);
						break;
					}
				}

				// last char has been evaluated. But it could be a value
				if (status == waitForValueSize) {
					variableTmp.setValuesSize(Integer.parseInt(charBuffer
							.trim()));
				}

				if (status == waitForComment) {
					String desc = charBuffer.trim();
					if (!desc.isEmpty()) {
						// Drops the first and last characters, which are the quotes around the
						// comment.
						desc = desc.substring(1, desc.length() - 1);
						variableTmp.setDescription(desc);
					}
				}

				status = waitForVariableName;

				// reads all values
				for (int i = 0; i < variableTmp.getValuesSize()
						&& resultFileStream.ready(); i++) {

					// Reads the next size lines as one value each. The loop stops early if the
					// reader has nothing more ready, leaving the remaining values at 0.
					lastLineRead = resultFileStream.readLine();

					if (lastLineRead != null) {
						lineNum++;
						variableTmp.setValueAt(
								format.parse(lastLineRead.trim()).doubleValue(), i);
					}
				}
				// A header without a colon never sets the size, so no values are read and the
				// variable is stored with a null name and a null part.
				addToVariableHashMap(variableTmp);
			}
		} catch (Exception e) {
			throw new ParseException(e, lastLineRead);
		}
	}

	/**
	 * Creates the inner map for a new part on first use, then stores the variable under its name,
	 * replacing any earlier variable with the same part and name.
	 */
	private void addToVariableHashMap(GTSuiteRLTVariables variableTmp) throws Exception {
		if ( !hashMapVariables.containsKey(variableTmp.getPartName()) ) {
			HashMap<String, GTSuiteRLTVariables> partVariables = new HashMap<String, GTSuiteRLTVariables>();
			hashMapVariables.put(variableTmp.getPartName(), partVariables);		
		}
		HashMap<String, GTSuiteRLTVariables> partVariables = hashMapVariables.get(variableTmp.getPartName());
		partVariables.put(variableTmp.getVariableName(), variableTmp); 
	}
	
	/**
	 * Returns a parsed RLTVariables object by variable name and partName
	 * 
	 * @param partName
	 * @param variableName
	 * @return null if not found
	 */
	public GTSuiteRLTVariables getRLTVariable(String partName, String variableName) {
		
		// Returns null both when the part is unknown and when the part has no variable of that
		// name.
		HashMap<String, GTSuiteRLTVariables> partVariables = hashMapVariables.get(partName);
		return partVariables == null ? null : partVariables.get(variableName);

	}
	
	
	/**
	 * Returns a new list in HashMap order, so adding to or removing from it leaves the map
	 * unchanged. Returns null when the part is unknown.
	 */
	public ArrayList<GTSuiteRLTVariables> getVariableList(String partName) {
		return hashMapVariables.get(partName) == null ? null : 
				new ArrayList<GTSuiteRLTVariables>(hashMapVariables.get(partName).values());
	}
}

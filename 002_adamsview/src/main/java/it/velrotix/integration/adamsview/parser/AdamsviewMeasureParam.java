package it.velrotix.integration.adamsview.parser;

import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Class for parsing a MEASURE definition block
 * 
 *
 */
public class AdamsviewMeasureParam extends AdamsviewParam{

	
	/**
	 * -1 means no recognised TYPE line yet. It is turned into an error once the block has been
	 * read.
	 */
	private int measureType = -1;
	
	public static final int MEASURE_POINT_POINT = 0;		// type = Measure_POINT_POINT
	public static final int MEASURE_RANGE = 1;				// type = Measure_Range
	public static final int MEASURE_SOLVER_COMPUTED = 2;	// type = Measure_Solver_Computed
	public static final int MEASURE_OBJECT = 3;				// type = Measure_Object
	public static final int MEASURE_VIEW_COMPUTED = 4;		// type = Measure_View_Computed
	public static final int MEASURE_ANGLE = 5;				// type = Measure_Angle
	public static final int MEASURE_ORIENTATION = 6;		// type = Measure_Orientation
	
	public static final String MEASURE_POINT_POINT_KEY		= "Measure_POINT_POINT";
	public static final String MEASURE_RANGE_KEY 			= "Measure_Range";
	public static final String MEASURE_SOLVER_COMPUTED_KEY	= "Measure_Solver_Computed";
	public static final String MEASURE_OBJECT_KEY			= "Measure_Object";
	public static final String MEASURE_VIEW_COMPUTED_KEY 	= "Measure_View_Computed";
	public static final String MEASURE_ANGLE_KEY			= "Measure_Angle";
	public static final String MEASURE_ORIENTATION_KEY 		= "Measure_Orientation";
	public static final String MEASURE_TYPE_KEY 			= "Measure_.+";	// general type
		
	private static final String ERROR_GENERIC 		=		AdamsviewNodeManager.getString("adamsview.parser.error.generic");
	private static final String ERROR_NO_TYPE 		=		AdamsviewNodeManager.getString("adamsview.parser.error.notype");
	private static final String ERROR_CANNOT_READ			= AdamsviewNodeManager.getString("adamsview.parser.error.read");
	private static final String ERROR_MEASURE_LABEL 		= AdamsviewNodeManager.getString("adamsview.tree.label.measure");
	private static final String ERROR_NONAME 				= AdamsviewNodeManager.getString("adamsview.parser.error.noname");
	
	
	/**
	 * Parsing happens in the constructor. Results go only to the status, the fields and the two
	 * buffers.
	 */
	public AdamsviewMeasureParam(String block, StringBuffer logBuffer, StringBuffer errorBuffer) {
		super(logBuffer, errorBuffer);
		parseMeasureBlock(block);
	}
	  
	/**
	 * Parse a MEASURE definition block:<br> 
	 * <br>
	 * <code>
	 * 	!----------------------------------------<br>
	 *	!---- Measure Statements ------------------<br>
	 *	!------------------------------------------<br>
	 *	!<br>
	 *	!---------------------<br>
	 *	! BEGIN SAMPLE_MEASURE_OBJECT1 MEASURE_OBJECT<br>
	 *	!---------------------<br>
	 *	MEASURE/ 000001,&<br>
    										DESCRIPTION = " ",&<br>
    										FUNCTION = MEASURE,ANGLE,&<br>
    										CHARACTERISTIC = ANGLE,&<br>
											COMPONENT = 1,&<br>
											TYPE = Measure_Object,&<br>
											OF = OBJECT,&<br>
										OBJECT = 1&<br>
	!--- END SAMPLE_MEASURE_OBJECT1 MEASURE_OBJECT ---<br>
	</code><br>	
	 * Meaningful values:
	 * <li><code>MEASURE</code> followed by <code>number</code> = Measure names
	 * <li><code>DESCRIPTION</code> = description
	 * <li><code>TYPE</code> = Measure type names: can be any equal to "Measure_.*"
	 * 
	 * @param	block
	 */
	private void parseMeasureBlock(String block) {
		BufferedReader reader = null;
		String readLine = "";
		ArrayList<String> splittedLine;
		// Remembers where this block's errors begin, so a header naming the measure can be
		// inserted before them later.
		int startOfErrorBuffer = errorBuffer.length();
		
		logBuffer.append("-------------------------------\n");
		
		try {
			reader = new BufferedReader(new StringReader(block));
			while (reader.ready()) {
				readLine = reader.readLine();
				if (readLine == null)
					break;
				splittedLine = AdamsviewParser.split(readLine);
				// Log
				for (String s : splittedLine)
					logBuffer.append("<" + s + "> ");
				logBuffer.append("\n");
				parseName(splittedLine);
				parseValuesType(splittedLine);
				// Description parsing runs last on each line because it receives the reader and
				// may read continuation lines from it.
				parseDescription(splittedLine, reader);
			}
			
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			resultStatus = ERROR;	// error
			errorBuffer.append("\t" + ERROR_CANNOT_READ + "\n");
			errorBuffer.append("\t" + e + "\n");
		}
		
		// A block with no recognised TYPE is an error even when it was read without an
		// IOException.
		if (measureType == -1) {
			resultStatus = ERROR;	// error
			errorBuffer.append("\t" + ERROR_NO_TYPE + " " + ERROR_MEASURE_LABEL + "\n");
		}
		
		if (resultStatus == ERROR) {	// error
			errorBuffer.append("\n");
			// The header is inserted at the remembered position, so it comes before the detail
			// lines for this block. Without a name, a generic no-name header is used.
			if (name.isEmpty())
				errorBuffer.insert(startOfErrorBuffer, ERROR_NONAME + " " + ERROR_MEASURE_LABEL+"\n");
			else 
				errorBuffer.insert(startOfErrorBuffer, ERROR_GENERIC + " " + ERROR_MEASURE_LABEL+" \"" + name + "\":\n");
		}
		else 
			if ((!name.isEmpty())&&(measureType!=-1)) 
				resultStatus = VALID;	// valid
	}
  
	/**
	 * Parse a MEASURE DESCRIPTION:<br>
	 * <br>
	 * Two possible descriptions:
	 * <br>
	 * 1. One line<br>
	 * <code><pre>
	 * DESCRIPTION = " "
	 * </pre></code>
	 * <br>
	 * 2. Multiple lines<br>
	 * <code><pre>
	 * DESCRIPTION = "!CONFIGURATION RESULTS FOR:&
	 * ! basic_sus_mdi.mdi.3"
	 * </pre></code>
	 * <br>
	 * Function, characteristics, and others
	 * are described in one line 
	 * 
	 */
	private void parseDescription(ArrayList<String> splittedLine, BufferedReader reader) {
		
		// A description whose value is "None" is not recorded. The value starts at the fourth
		// token and may run over several lines.
		if (startsWithPattern(splittedLine,patternMeasureDesc) && !splittedLine.get(3).matches("None")) {
			// if there is a DESCRIPTION of one or more lines
			addDescription("Description",getAllValues(splittedLine,3,".+",reader));
			return;
		}
		
		if (startsWithPattern(splittedLine,patternMeasureFunction)) {
			// function
			addDescription("Function",getAllValues(splittedLine,2,".+",reader));
			return;
		}
		
		if (matchPattern(splittedLine,patternMeasureCharac)) {
			// characteristic
			addDescription("Characteristic",splittedLine.get(2));
			return;
		}
		
		if (matchPattern(splittedLine,patternMeasureComponent)) {
			// component
			addDescription("Component",splittedLine.get(2));
			return;
		}
		
		if (matchPattern(splittedLine,patternMeasureType)) {
			// type
			addDescription("Type",splittedLine.get(2));
			return;
		}
		
		// The "Of" value is taken from the fourth token, while characteristic, component and type
		// use the third.
		if (matchPattern(splittedLine,patternMeasureOfMeasure)) {
			// "of"
			addDescription("Of",splittedLine.get(3));
			return;
		}
		
		return;

	}
	
	/**
	 * Parse the TYPE of the value(s) using {@linkplain #patternType}
	 * @param		splittedLine
	 */
	private void parseValuesType(ArrayList<String> splittedLine) {
		
		String type;
		
		if (startsWithPattern(splittedLine,patternType)) {	// TYPE definition
			logBuffer.append("parseValuesType\n");
			// Too few tokens is an error, and returning here keeps get(3) from running out of
			// range.
			if (splittedLine.size()<patternType.length) {
				resultStatus = ERROR;	// error
				errorBuffer.append("\t" + ERROR_NO_VALUES + " " + splittedLine.toString() + "\n");
				return;
			}
			// The "Measure" prefix must match case exactly here. Only the key comparisons below
			// ignore case.
			if (!splittedLine.get(3).matches("Measure.*")) {
				resultStatus = ERROR;	// error
				errorBuffer.append("\t" + ERROR_NO_PARAMTYPE + ": " +splittedLine.get(0)+"\n");
				return;
			}
			
			type = splittedLine.get(3);
			// Only the seven known keys map to codes 0 to 6. Any other Measure_ value is an error
			// and leaves measureType unchanged.
			if (type.equalsIgnoreCase(MEASURE_POINT_POINT_KEY))
				measureType = MEASURE_POINT_POINT;
			else if (type.equalsIgnoreCase(MEASURE_RANGE_KEY))
				measureType = MEASURE_RANGE;
			else if (type.equalsIgnoreCase(MEASURE_SOLVER_COMPUTED_KEY))
				measureType = MEASURE_SOLVER_COMPUTED;
			else if (type.equalsIgnoreCase(MEASURE_OBJECT_KEY))
				measureType = MEASURE_OBJECT;
			else if (type.equalsIgnoreCase(MEASURE_VIEW_COMPUTED_KEY))
				measureType = MEASURE_VIEW_COMPUTED;
			else if (type.equalsIgnoreCase(MEASURE_ANGLE_KEY))
				measureType = MEASURE_ANGLE;
			else if (type.equalsIgnoreCase(MEASURE_ORIENTATION_KEY))
				measureType = MEASURE_ORIENTATION;
			else {	// type not identified
				resultStatus = ERROR;	// error
				errorBuffer.append("\t" + ERROR_NO_PARAMTYPE + " <"+ type + ">\n");
			}
			// Logs the numeric code, for example 3 for Measure_Object.
			if (measureType!=-1)
				logBuffer.append("\tValue type = "+measureType+"\n");
		}
	}
		
	public int getValueType() {
		return measureType;
	}
}

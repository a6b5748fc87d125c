/*
 * Shared groundwork for parsers of one text block describing a model parameter: regex constants
 * and token arrays describe the expected line shapes, and subclasses test each line of a block,
 * already split into tokens by AdamsviewParser.split, with matchPattern or startsWithPattern.
 * Recognised lines fill the name, the description and type-specific fields in subclasses. Progress
 * goes to logBuffer and problems go to errorBuffer. getAllValues lets a parser take continuation
 * lines from the same reader, so the caller's own read loop never sees those lines.
 */
package it.velrotix.integration.adamsview.parser;

import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Base Parameter parser class
 * 
 *
 */
public abstract class AdamsviewParam {
	/**
	 * Codes for resultStatus, as reported by getResultStatus; -1 means no verdict yet.
	 */
	public static final int VALID=0;
	public static final int IGNORE=1;
	public static final int ERROR=2;
	
	public static final String PARENT_KEY="Parent";
	
	/**
	 * Each constant used in a pattern array is a regular expression that String.matches tests
	 * against one whole token, so "Measure.*" accepts "Measure" or "Measures", and escaped
	 * punctuation such as \, or \( stands for the literal character.
	 */
	public static final String OBJECT_PTRN="Object";
	public static final String TYPE_KEY="Type";
	public static final String NAME_KEY="Name";
	public static final String COLON=":";
	public static final String COMMA="\\,";
	public static final String MEASURE_KEY="Measure.*";
	public static final String VARIABLE_KEY="Variable";
	public static final String REQUEST_KEY="Request";
	
	/**
	 * A name value must start with a dot: ".model.part" matches, "model" does not.
	 */
	public static final String NAMEVALUE_PTRN="(\\..+)+";
	public static final String TYPEVALUE_PTRN="Measure.*|Variable|Request";
	
	public static final String COMMENT_KEY="Comment";
	
	public static final String REAL_KEY="Real";
	public static final String INTEGER_KEY="Integer";
	public static final String STRING_KEY="String";
	public static final String ENTITY_KEY="Entity";
	public static final String VARIABLE_TYPE_KEY=""+
		ENTITY_KEY+"|"+
		REAL_KEY+"|"+
		STRING_KEY+"|"+
		INTEGER_KEY;
	
	public static final String VALUES_KEY="Value\\(s\\)";
	public static final String REAL_SIMPLE_PTRN = "\\-?\\d+\\.\\d+";
	/**
	 * The scientific form needs one leading digit and exactly three exponent digits, so
	 * "-1.25E+003" matches but "1.2E+3" does not; a plain "5" fits neither real form and is
	 * covered by INTEGER_VALUE_PTRN.
	 */
	public static final String REAL_SCINOT_PTRN = "\\-?\\d\\.\\d+E(\\+|\\-)\\d{3}";
	public static final String REAL_VALUE_PTRN=""+
		REAL_SIMPLE_PTRN+
		"|"+REAL_SCINOT_PTRN;
	public static final String INTEGER_VALUE_PTRN="\\-?\\d+";
	public static final String STRING_VALUE_PTRN=".+";
	
	public static final String UNITS_KEY="Units|UNITS";
	public static final String NO_KEY="NO";
	public static final String UNITS_VALUE_PTRN=".+";
	
	public static final String ADAMS_EXPR_PTRN="\\(.+\\)";
	
	public static final String DELTA_KEY="Delta";
	public static final String DELTA_VALUE_PTRN="Absolute|Relative|Percent_Relative";
	public static final String RANGE_KEY="Range";
	
	public static final String OUTPUT_KEY="Output";
	public static final String VELOCITY_KEY="Velocity";
	public static final String DISPLACEMENT_KEY="Displacement";
	public static final String ACCELERATION_KEY="Acceleration";
	public static final String FORCE_KEY="Force";
	public static final String REQUEST_TYPEVALUE_KEY="Velocity|Displacement|Acceleration|Force";
	public static final String IJ_KEY="I|J";
	public static final String MARKER_KEY="Marker";
	public static final String RESULTS_KEY="Results";
	public static final String FUNCTIONS_KEY="Function.*";
	public static final String VARIABLES_KEY="Variables";
	public static final String NAMES_KEY="(Names)|(Name\\(s\\))";
	/**
	 * One digit only, so "f3" matches and "f10" does not.
	 */
	public static final String FN_KEY="f\\d";
	public static final String COMPONENT_VALUE_KEY="'.+'";
	public static final String ACTIVE_KEY="Active";
	public static final String ON_KEY="ON|NO_OPINION";
	public static final String OFF_KEY="OFF";
	
	public static final String DESC_KEY="Description";
	public static final String CHARACTERISTIC_KEY="Characteristic";
	public static final String COMPONENT_KEY="Component";
	public static final String FUNCTION_KEY="Function";
	public static final String OF_KEY="Of";
	public static final String NONE_KEY="None";
	
	/**
	 * Each array gives one regex per token in order, and split keeps ':' and ',' as their own
	 * tokens, so "Object Name : .model.part" becomes four tokens that match patternName element by
	 * element.
	 */
	public static final String[] patternType={OBJECT_PTRN,TYPE_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternName={OBJECT_PTRN,NAME_KEY,COLON,NAMEVALUE_PTRN};
	public static final String[] patternParent={PARENT_KEY,TYPE_KEY,COLON,STRING_VALUE_PTRN};
	
	public static final String[] patternCommentString={COMMENT_KEY,STRING_KEY,COLON,STRING_VALUE_PTRN};
	/**
	 * With only three elements, matchPattern accepts a bare header like "Real Value(s) :"; values
	 * on the same line make the line longer, so only startsWithPattern would accept it.
	 */
	public static final String[] patternVariableType={VARIABLE_TYPE_KEY,VALUES_KEY+"|"+NAMES_KEY,COLON};
	public static final String[] patternString={STRING_KEY,VALUES_KEY,COLON};
	public static final String[] patternInteger={INTEGER_KEY,VALUES_KEY,COLON};
	public static final String[] patternReal={REAL_KEY,VALUES_KEY,COLON};
	public static final String[] patternRange={RANGE_KEY,COLON,STRING_VALUE_PTRN,COMMA,STRING_VALUE_PTRN};
	public static final String[] patternDelta={DELTA_KEY,TYPE_KEY,COLON,STRING_VALUE_PTRN};
	
	public static final String[] patternMeasureDesc={MEASURE_KEY,DESC_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternMeasureFunction={FUNCTION_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternMeasureCharac={CHARACTERISTIC_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternMeasureComponent={COMPONENT_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternMeasureType={TYPE_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternMeasureOfMeasure={OF_KEY,MEASURE_KEY,COLON,STRING_VALUE_PTRN};
	
	public static final String[] patternIJMarkerReq={IJ_KEY,MARKER_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternResultNameReq={RESULTS_KEY,NAME_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternRequestOutput={OUTPUT_KEY,TYPE_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternRequestFunction={FUNCTIONS_KEY,COLON};
	public static final String[] patternRequestVariable={VARIABLES_KEY,COLON,STRING_VALUE_PTRN};
	public static final String[] patternRequestFn={FN_KEY,COLON};
	public static final String[] patternRequestComponent={COMPONENT_KEY,NAMES_KEY,COLON,COMPONENT_VALUE_KEY};
	public static final String[] patternRequestActive={ACTIVE_KEY,COLON,STRING_VALUE_PTRN};
	
	/**
	 * Supplied by the caller and only appended to here, so messages from several parameters can
	 * pile up in one buffer.
	 */
	protected StringBuffer logBuffer,errorBuffer;
	
	protected String name;
	protected String type;
	protected String description;
	protected int resultStatus;
	
	protected static final String ERROR_CANNOT_READ=AdamsviewNodeManager.getString("adamsview.parser.error.read");
	protected static final String ERROR_NO_PARAMTYPE=AdamsviewNodeManager.getString("adamsview.parser.error.paramtype");
	protected static final String ERROR_NO_NAME=AdamsviewNodeManager.getString("adamsview.parser.error.name");
	protected static final String ERROR_NO_VALUES=AdamsviewNodeManager.getString("adamsview.parser.error.values");
	
	/**
	 * Initialize log/error buffers and result status ({@link #VALID}, {@link #IGNORE} or {@link #ERROR}) to -1
	 * @param logBuffer
	 * @param errorBuffer
	 */
	public AdamsviewParam(StringBuffer logBuffer, StringBuffer errorBuffer) {
		this.logBuffer = logBuffer;
		this.errorBuffer = errorBuffer;
		
		name="";
		type="";
		description="";
		// -1 equals none of VALID, IGNORE or ERROR.
		resultStatus=-1;
	}
	
	/**
	 * Parse and set parameter name
	 * 
	 * @param splittedLine
	 */
	protected void parseName(ArrayList<String> splittedLine) {
		// Lines that are not "Object Name : ..." lines leave the state unchanged, so this can run
		// on every line of a block; a later name line replaces an earlier name.
		if(matchPattern(splittedLine, patternName)){
			logBuffer.append("parseName = {OBJECT_PTRN, NAME_PTRN, COLON, STRINGVALUE_PTRN}\n");
			if(splittedLine.size()<patternName.length){
				errorBuffer.append("\t"+ERROR_NO_NAME+": "+splittedLine.toString()+"\n");
				resultStatus=ERROR;
			}
			else if(!splittedLine.get(3).matches(NAMEVALUE_PTRN)){
				errorBuffer.append("\t"+ERROR_NO_NAME+": "+splittedLine.get(3)+"\n");
				resultStatus=ERROR;
			}
			else{
				name=splittedLine.get(3);
				logBuffer.append("\tset name: <"+name+">\n");
			}
		}
	}
	
	/**
	 * Check if a given line matches a specific pattern exactly (same number of elements)
	 * 
	 * @param splittedLine
	 * @param pattern
	 * @return
	 */
	protected static boolean matchPattern(ArrayList<String> splittedLine, String[] pattern) {
		try{
			if(splittedLine.isEmpty()) return false;
			// The token count must be equal, so a line with extra trailing tokens fails here;
			// startsWithPattern is the variant that tolerates them.
			if(pattern.length!=splittedLine.size()) return false;
			
			boolean result=true;
			for(int i=0; result && i<pattern.length; i++) {
				result = result && splittedLine.get(i).matches(pattern[i]);
			}
			return result;
		}
		catch (Exception e) {
			return false;
		}
	}
	/**
	 * Starts with a pattern (but could be also longer)
	 * @param splittedLine
	 * @param pattern
	 * @return If the given line start with the pattern
	 */
	protected static boolean startsWithPattern(ArrayList<String> splittedLine, String[] pattern) {
		try{
			if(splittedLine.isEmpty()) return false;
			
			boolean result=true;
			// If the line has fewer tokens than the pattern, get throws IndexOutOfBoundsException,
			// which is caught below, so a too-short line is reported as not matching.
			for(int i=0; result && i<pattern.length; i++) {
				result = result && splittedLine.get(i).matches(pattern[i]);
			}
			return result;
		}
		catch (Exception e) {
			return false;
		}
	}
	public String getName() {
		return name;
	}
	
	/* DESCRIPTION */
	/**
	 * Add a description text
	 * 
	 * @param label
	 * @param desc
	 */
	protected void addDescription(String label, String desc) {
		// Each entry has the form " <label> : text;" plus a newline and follows earlier entries;
		// the log receives the whole accumulated description every time.
		description+=" <"+label+"> : "+desc+";\n";
		logBuffer.append("Add description: <"+description+"\n");
	}
	
	/**
	 * Add a list of descriptions
	 * 
	 * @param label
	 * @param descs
	 */
	protected void addDescription(String label, ArrayList<String> descs) {
		logBuffer.append("Add description: <");
		description+=" <"+label+"> : ";
		for (String desc : descs) {
			description+=" "+desc+"\n";
			logBuffer.append(" "+desc);
		}
		logBuffer.append(">\n");
		// The trim drops the leading space and the final newline before the ';'. With an empty
		// description, the label Comment and the items a and b produce "<Comment> :  a\n b;".
		description=description.trim()+";";
	}
	public String getDescription() {
		return description;
	}
	
	/**
	 * Retrieve all values matching a specific pattern 
	 * 
	 * @param splittedLine
	 * @param startIndex index of the starting point
	 * @param matchPattern pattern to match for all values
	 * @param reader
	 * @return estracted values
	 */
	protected ArrayList<String> getAllValues(ArrayList<String> splittedLine, int startIndex, String matchPattern, BufferedReader reader) {
		String readLine;
		ArrayList<String> results=new ArrayList<String>();
		try{
			for(int i=startIndex; i<splittedLine.size(); i++)	{
				if(splittedLine.get(i).matches(matchPattern)) results.add(splittedLine.get(i));
			}
			try {
				// Following lines are read until a blank line or end of input and filtered the
				// same way; they are consumed, so the caller's loop will not parse them again.
				while(reader.ready()){
					readLine=reader.readLine();
					if(readLine==null || readLine.isEmpty()) break;
					
					splittedLine=AdamsviewParser.split(readLine);
					for(int i=0; i<splittedLine.size(); i++)	{
						if(splittedLine.get(i).matches(matchPattern)) results.add(splittedLine.get(i));
					}
				}
			}
			catch (IOException e) {
				// A read failure marks the whole parameter as ERROR, but the values gathered so
				// far are still returned.
				resultStatus=ERROR;
				errorBuffer.append("\t"+ERROR_CANNOT_READ+"\n\t");
				errorBuffer.append("\t"+e+"\n");
			}
		}
		catch (Exception e) {
			errorBuffer.append("\t"+ERROR_NO_VALUES+"\n\t"+splittedLine.toString()+"\n\t"+matchPattern+"\n");
		}
		return results;
	}
	/**
	 * 
	 * @return parameter status (0=valid, 1=ignored, 2=error)
	 */
	public int getResultStatus() {
		return resultStatus;
	}
}

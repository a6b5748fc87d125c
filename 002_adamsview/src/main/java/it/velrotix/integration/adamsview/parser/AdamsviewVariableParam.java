/*
 * Parses one variable-parameter block line by line, splitting each line with AdamsviewParser.split
 * and passing the tokens through a fixed chain of steps for name, value type, values, range, delta
 * and description. The value-type step must run before the values step on the same line, because
 * the values step dispatches on the type just set. The value steps share the block's reader with
 * the main loop and read continuation lines through the next blank line, so the main loop never
 * sees those lines. Each step writes progress to the inherited log buffer and problems to the
 * error buffer, and the constructor ends with a status of ERROR, IGNORE or VALID.
 */
package it.velrotix.integration.adamsview.parser;

import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class AdamsviewVariableParam extends AdamsviewParam {
	
	/**
	 * Value tokens kept as text in the order they are found; only the integer, real and string
	 * parsers add to it, so it stays empty for entity blocks.
	 */
	private ArrayList<String> values = new ArrayList<String>();
	// integer, real , string, entity
	private int valueType = -1;

	// solo per VariableParam
	private String minRange = "";

	// solo per VariableParam
	private String maxRange = "";

	// solo per VariableParam
	private String delta = "";

	/**
	 * Codes stored in valueType; -1 means no type line was recognized, which the constructor turns
	 * into an ERROR status.
	 */
	public static final int TYPE_INTEGER = 0;
	public static final int TYPE_REAL = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_ENTITY = 3;

		
	/**
	 * Message texts are looked up once when the class loads; the label texts name the kind of
	 * value in error lines.
	 */
	private static final String ERROR_NONAME = AdamsviewNodeManager.getString(
	"adamsview.parser.error.noname");
	
	private static final String IGNORE_PARAMETER_NONAME = AdamsviewNodeManager.getString(
	"adamsview.parser.ignore.noname");
	
	private static final String IGNORE_PARAMETER = AdamsviewNodeManager.getString(
	"adamsview.parser.ignore.parameter");
	
	private static final String IGNORE_ENTITY = AdamsviewNodeManager.getString(
	"adamsview.parser.ignore.entity");
	
	private static final String ERROR_GENERIC = AdamsviewNodeManager.getString(
	"adamsview.parser.error.generic");
	
	private static final String ERROR_DELTA = AdamsviewNodeManager.getString(
	"adamsview.parser.error.delta");

	private static final String ERROR_RANGE = AdamsviewNodeManager.getString(
	"adamsview.parser.error.range");
	
	private static final String ERROR_MINRANGE = AdamsviewNodeManager.getString(
	"adamsview.parser.error.minrange");
	
	private static final String ERROR_MAXRANGE = AdamsviewNodeManager.getString(
	"adamsview.parser.error.maxrange");


	private static final String ERROR_VALUESTYPE = AdamsviewNodeManager.getString(
	"adamsview.parser.error.valuestype");
	
	private static final String ERROR_INTEGER_LABEL = AdamsviewNodeManager.getString(
	"adamsview.tree.label.integer");
	
	private static final String ERROR_STRING_LABEL = AdamsviewNodeManager.getString(
	"adamsview.tree.label.string");
	
	private static final String ERROR_REAL_LABEL = AdamsviewNodeManager.getString(
	"adamsview.tree.label.real");
	
	private static final String ERROR_VARIABLE_LABEL = AdamsviewNodeManager.getString(
	"adamsview.tree.label.variable");
	
	
	/**
	 * All parsing happens during construction, so the getters reflect the block as soon as the
	 * object exists.
	 */
	public AdamsviewVariableParam(String block, StringBuffer buff, StringBuffer error) {
		super(buff,error);
		parseVariableBlock(block);
	}

	
	
	private void parseVariableBlock(String block) {
		
		BufferedReader reader = null;
		
		String readLine = "";
		ArrayList<String> splittedLine;
		
		// Saved so that, on failure, a heading can be inserted before just this block's messages,
		// after the messages already in the buffer.
		int startOfErrorBuffer = errorBuffer.length();

		reader = new BufferedReader(new StringReader(block));
		logBuffer.append("-------------------------------\n");
		
		try {
			while (reader.ready()) {
				// Read next line.
				readLine = reader.readLine();
				if (readLine == null) break;
				// Split the line in pieces.
				splittedLine = AdamsviewParser.split(readLine);
				for (String s : splittedLine)
					logBuffer.append("<" + s + "> ");
				logBuffer.append("\n");

				// Do parsing...
				parseName(splittedLine);

				// Must come before parseValues, which reads getValueType for this same line.
				parseValuesType(splittedLine);
				// May read further lines from reader, so the loop resumes after the value list.
				parseValues(splittedLine, reader);

				parseRange(splittedLine);
				parseDelta(splittedLine);

				// Looks for descriptions. (in some case, comments are
				// contained
				// in type-parameter)
				parseDescription(splittedLine, reader);
			}

			if (reader != null)
				reader.close();// Close buffers.

		} catch (IOException e) {
			// A read failure ends the loop early, but the checks below still run, so a missing
			// type is reported as well.
			resultStatus = ERROR;
			errorBuffer.append(ERROR_CANNOT_READ + "\n");
			errorBuffer.append("\t"+e+"\n");
		}
		
		// A block with no recognized type line is an error even if every other line parsed.
		if (valueType == -1) {
			resultStatus = ERROR;
			errorBuffer.append("\t" + ERROR_NO_PARAMTYPE + "\n");
		}
				
		// set the final resultStatus
		if(resultStatus != ERROR){// if status is not the worst possibility
			// A missing name or an entity type lowers the result to IGNORE rather than VALID.
			if(name.isEmpty() || valueType==TYPE_ENTITY ){
				resultStatus = IGNORE;// work will continue but the parameter will be ignored
				
				if(name.isEmpty()){
					errorBuffer.append(IGNORE_PARAMETER_NONAME + "\n");
				}else
					errorBuffer.append(IGNORE_PARAMETER + " \"" + name + "\".\n");
			
				if (valueType == -1) {
					errorBuffer.append("\t" + ERROR_NO_PARAMTYPE + "\n");
				}
				
				if (valueType== TYPE_ENTITY) {
					errorBuffer.append("\t" + IGNORE_ENTITY + "\n");
				}
				
				
				errorBuffer.append("\n");
			}else
				resultStatus = VALID;// all ok

		}		
		else {
			errorBuffer.append("\n");
			if(name.isEmpty()){
								
				// Inserting at the saved offset puts the heading, here the no-name text followed
				// by the variable label, ahead of this block's detail lines.
				errorBuffer.insert(startOfErrorBuffer, ERROR_NONAME + " " + ERROR_VARIABLE_LABEL +  "\n");
			}
			else
				errorBuffer.insert(startOfErrorBuffer, ERROR_GENERIC + " " + ERROR_VARIABLE_LABEL + " " 
						+ "\"" + name + "\":\n");
		}
		
	}

	/**
	 * Takes the delta from token index 3, which must be exactly Absolute, Relative or
	 * Percent_Relative; a short line or any other word sets ERROR and leaves delta unchanged.
	 */
	private void parseDelta(ArrayList<String> splittedLine) {
		if (matchPattern(splittedLine, patternDelta)) {
			logBuffer.append("	parseDelta" + "\n");
			if (splittedLine.size() < patternDelta.length) {
				resultStatus = ERROR;
				errorBuffer.append("\t" + ERROR_DELTA + ": " + "<"
						+ splittedLine.toString() + " :" + splittedLine.size()
						+ ">" + "\n");
			} else {
				if (!splittedLine.get(3).matches(
						"Absolute|Relative|Percent_Relative")) {
					resultStatus = ERROR;
					errorBuffer.append("\t" + ERROR_DELTA + " " + "<"
							+ splittedLine.get(3) + ">" + "\n");
				} else {
					this.delta = splittedLine.get(3);
					logBuffer.append("	delta : <" + this.delta + ">" + "\n");
				}
			}
		}
		return;
	}

	/**
	 * Reads the minimum from index 2 and the maximum from index 4; each must be a decimal with a
	 * fraction, such as -1.5, or a one-digit mantissa with a three-digit exponent, such as
	 * 2.5E+003. An integer such as 7 is rejected. Only the first bad bound is reported, and
	 * neither bound is stored unless both pass.
	 */
	private void parseRange(ArrayList<String> splittedLine) {
		// int min, int max
		if (matchPattern(splittedLine, patternRange)) {
			logBuffer.append("	parseRange" + "\n");
			if (splittedLine.size() < patternRange.length) {
				resultStatus = ERROR;
				errorBuffer.append("\t" + ERROR_RANGE + ": " + "<"
						+ splittedLine.toString() + " :" + splittedLine.size()
						+ ">" + "\n");
			} else if (!splittedLine.get(2).matches(
					"\\-?\\d+\\.\\d+|\\-?\\d\\.\\d+E(\\+|\\-)\\d{3}")) {
				resultStatus = ERROR;
				errorBuffer.append("\t" + ERROR_MINRANGE + ": "
						+ "<" + splittedLine.get(2) + ">" + "\n");
			} else if (!splittedLine.get(4).matches(
					"\\-?\\d+\\.\\d+|\\-?\\d\\.\\d+E(\\+|\\-)\\d{3}")) {
				resultStatus = ERROR;
				errorBuffer.append("\t" + ERROR_MAXRANGE + ": "
						+ "<" + splittedLine.get(4) + ">" + "\n");
			} else {
				this.minRange = splittedLine.get(2);
				this.maxRange = splittedLine.get(4);
				logBuffer.append("range: <" + this.minRange + ">,  <"
						+ this.maxRange + ">" + "\n");

			}
		}
	}

	

	/**
	 * Sets valueType from the first token, which must match Entity, Real, String or Integer
	 * exactly, since the regex is case-sensitive. A short line sets ERROR without changing
	 * valueType.
	 */
	private void parseValuesType(ArrayList<String> splittedLine) {

		if (startsWithPattern(splittedLine,
				patternVariableType)) {

			logBuffer.append("	parseValuesType" + "\n");
			if (splittedLine.size() < patternVariableType.length) {
				resultStatus = ERROR;
				errorBuffer.append("\t" + ERROR_VALUESTYPE + ": " + "<"
						+ splittedLine.toString() + " :" + splittedLine.size()
						+ ">" + "\n");
			} else if (!splittedLine.get(0).matches(
					"Entity|Real|String|Integer")) {
				resultStatus = ERROR;
				errorBuffer.append("\t" + ERROR_VALUESTYPE + ": " + "<"
						+ splittedLine.get(0) + ">" + "\n");
			} else {
				if (splittedLine.get(0).equalsIgnoreCase("Integer"))
					valueType = TYPE_INTEGER;
				else if (splittedLine.get(0).equalsIgnoreCase("Real"))
					valueType = TYPE_REAL;
				else if (splittedLine.get(0).equalsIgnoreCase("String"))
					valueType = TYPE_STRING;
				else if (splittedLine.get(0).equalsIgnoreCase("Entity"))
					valueType = TYPE_ENTITY;
				else{
					resultStatus = ERROR;
					errorBuffer.append("\t" + ERROR_VALUESTYPE + ": " + "<"
							+ splittedLine.get(0) + ">" + "\n");}
			}
			if (valueType == -1){
				// already done
			}
			else
				logBuffer.append("Value type = " + valueType + "\n");

		}
		return;
	}
	

	/**
	 * Runs on the same lines as parseValuesType and switches on the type that call just set; if it
	 * is still -1, missing values are reported. Entity values are skipped.
	 */
	private void parseValues(ArrayList<String> splittedLine, BufferedReader reader) {
		if (startsWithPattern(splittedLine,
				patternVariableType)) {
			logBuffer.append("parseValues" + "\n");

			switch (getValueType()) {
			case TYPE_INTEGER:
				this.parseIntegerValues(splittedLine, reader);
				break;
			case TYPE_REAL:
				this.parseRealValues(splittedLine, reader);
				break;
			case TYPE_STRING:
				this.parseStringValues(splittedLine, reader);
				break;
			case TYPE_ENTITY:
				break;// ignored
			default:
				resultStatus = ERROR;
				errorBuffer.append("\t" + ERROR_NO_VALUES + ": " + "<"
						+ splittedLine.toString() + ">" + "\n");
			}
		}
	}

	/**
	 * Looks for descriptions in ACF file.
	 * 
	 * @param splittedLine the string splitted
	 */
	private void parseDescription(ArrayList<String> splittedLine, BufferedReader reader) {
		// Description text starts at token index 2 of the matching line and is stored under the
		// Comment key.
		if (startsWithPattern(splittedLine, patternCommentString)) {
			ArrayList<String> comments = getAllValues(splittedLine, 2, ".+", reader);
			addDescription("Comment", comments);
		}
	}
	
	/**
	 * Takes integer tokens from index 3 of the type line, then from each following line until a
	 * blank line or the end of input. Tokens that are not an optional minus and digits, such as
	 * commas or 1.0, are skipped without error.
	 */
	private void parseIntegerValues(ArrayList<String> splittedLine, BufferedReader reader){ 
		String readLine;
		
		logBuffer.append("parseIntegerValuesType" + "\n");
		
		if(splittedLine.size()<patternInteger.length){// it means: value of integers not yet defined
			resultStatus = ERROR;
			errorBuffer.append("\t" + ERROR_NO_VALUES + ": " + ERROR_INTEGER_LABEL 
					+ " <" + splittedLine.size() + ">" + "\n");
		}else{
			for(int j=3; j<splittedLine.size(); j++)
				if(splittedLine.get(j).matches("\\-?\\d+")){
					values.add(splittedLine.get(j));
					logBuffer.append("Add a integer value: " +splittedLine.get(j)+"\n");
				}
		
			
			try{
			while(reader.ready()){
				readLine = reader.readLine();
				if (readLine == null ||readLine.isEmpty()) break;
				
				splittedLine = AdamsviewParser.split(readLine);
				
				for(int j=0; j<splittedLine.size(); j++){
					if(splittedLine.get(j).matches("\\-?\\d+")){
						values.add(splittedLine.get(j));
						logBuffer.append("Add a integer value: " + splittedLine.get(j) +"\n");
							
						}
					}
				}
			}catch (IOException e) {
					resultStatus = ERROR;
					errorBuffer.append(ERROR_CANNOT_READ + "\n");
					errorBuffer.append("\t"+e+"\n");				
				}
		
		}
	}
	
	
	/**
	 * Builds string values from tokens: plain tokens are joined with spaces, a colon token is
	 * attached to the text before it, and a comma token ends the current value. For example,
	 * tokens a, b, :, c, ",", d give "a b:c" and "d".
	 */
	private void parseStringValues(ArrayList<String> splittedLine, BufferedReader reader){
		String readLine;
		int j=3; // the first value is at position 3 in the pattern
		String str = "";
		
		logBuffer.append("parseStringValuesType" + "\n");
		if(splittedLine.size()<patternString.length){// it means: string value not yet defined
			resultStatus = ERROR;
			errorBuffer.append("\t" + ERROR_NO_VALUES + ": " + ERROR_STRING_LABEL 
					+ " <" + splittedLine.size() + ">" + "\n");
		}else{
			try{
				
				while(reader.ready()){
					
					while(j<splittedLine.size()){
						if(splittedLine.get(j).matches(":"))// a colon is joined to the preceding text
							str=str.trim()+splittedLine.get(j);
						else
							if(splittedLine.get(j).matches("\\,")){
								values.add(str.trim());
								str="";
							}else if(splittedLine.get(j).matches(".+"))
								str=str+splittedLine.get(j) + " ";	
						j++;
					}
					
					//at the end of the line, close the string, if not
					if(!str.isEmpty()){
						values.add(str.trim());
						logBuffer.append("Add a string value: " +str.trim() +"\n");
						str = "";
					}
					// Continuation lines carry no leading pattern tokens, so scanning restarts at
					// index 0.
					j=0;
					
					readLine = reader.readLine();
					// A blank line ends the list and is consumed here, so the main loop continues
					// after it.
					if (readLine == null ||readLine.isEmpty()) break;
					
					splittedLine = AdamsviewParser.split(readLine);
					
				}
				
				}catch (IOException e) {
					resultStatus = ERROR;
					errorBuffer.append(ERROR_CANNOT_READ + "\n");
					errorBuffer.append("\t"+e+"\n");				
				}
			
		}
	}
	
	/**
	 * Same flow as parseIntegerValues, but accepts only the number forms parseRange accepts, so an
	 * integer such as 3 is skipped.
	 */
	private void parseRealValues(ArrayList<String> splittedLine, BufferedReader reader){
		String readLine;
		
		logBuffer.append("parseRealValuesType" + "\n");
		if(splittedLine.size()<patternReal.length){// it means: value of real not yet defined
			resultStatus = ERROR;
			errorBuffer.append("\t" + ERROR_NO_VALUES + ": " + ERROR_REAL_LABEL 
					+ " <" + splittedLine.size() + ">" + "\n");
		}else{
			for(int j=3; j<splittedLine.size(); j++)
			if(splittedLine.get(j).matches("\\-?\\d+\\.\\d+|\\-?\\d\\.\\d+E(\\+|\\-)\\d{3}")){
				values.add(splittedLine.get(j));
				logBuffer.append("Add a real value: " + splittedLine.get(j)+"\n");
			}
			
			try{
				
			while(reader.ready()){
				readLine = reader.readLine();
				if (readLine == null ||readLine.isEmpty()) break;
				
				splittedLine = AdamsviewParser.split(readLine);
				
				for(int j=0; j<splittedLine.size(); j++){
					if(splittedLine.get(j).matches("\\-?\\d+\\.\\d+|\\-?\\d\\.\\d+E(\\+|\\-)\\d{3}")){
						values.add(splittedLine.get(j));
						logBuffer.append("Add a real value: " +splittedLine.get(j)+"\n");
						}
					}
			}
			
			}catch (IOException e) {
				resultStatus = ERROR;
				errorBuffer.append(ERROR_CANNOT_READ + "\n");
				errorBuffer.append("\t"+e+"\n");				
			}
		
		}
	}
	
	/**********************************************************************
	 * getters
	 * */
	
	/**
	 * Returns values.
	 * 
	 * @return values
	 */
	public ArrayList<String> getValues() {
		return values;
	}
	
	/**
	 * @return the valueType
	 */
	public int getValueType() {
		// -1 until a valid type line has been parsed.
		return valueType;
	}

	/**
	 * @return the minRange
	 */
	public String getMinRange() {
		// Empty string unless a range line passed both checks; the same holds for getMaxRange.
		return minRange;
	}

	/**
	 * @return the maxRange
	 */
	public String getMaxRange() {
		return maxRange;
	}

	/**
	 * @return the delta
	 */
	public String getDelta() {
		// Empty string unless a delta line with an accepted word was parsed.
		return delta;
	}
	
	

}

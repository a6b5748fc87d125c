/*
 * Parses one request block into a request type, a list of component or function names, an active
 * flag, a name and a description. The constructor reads the block line by line and runs the name,
 * type, values, active and description steps on each line, in that order. The block ends as ERROR
 * without a type, IGNORE without a name or when not active, and VALID otherwise.
 */
package it.velrotix.integration.adamsview.parser;

import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * REQUEST parameter parser
 * 
 *
 */
public class AdamsviewRequestParam extends AdamsviewParam{
	/**
	 * Holds one of the TYPE_ codes, or -1 until a type line is seen; a later type line overrides
	 * an earlier one.
	 */
	private int requestType;
	private ArrayList<String> values;
	/**
	 * Starts false, so a block without an Active line is ignored.
	 */
	private boolean isActive=false;

	public static final int TYPE_FORCE=0;
	public static final int TYPE_VELOCITY=1;
	public static final int TYPE_ACCELERATION=2;
	public static final int TYPE_DISPLACEMENT=3;
	public static final int TYPE_FUNCTION=4;
	public static final int TYPE_VARIABLE=5;
	
	private static final String ERROR_NO_TYPE=AdamsviewNodeManager.getString("adamsview.parser.error.notype");
	private static final String ERROR_CANNOT_READ=AdamsviewNodeManager.getString("adamsview.parser.error.read");
	private static final String ERROR_NONAME=AdamsviewNodeManager.getString("adamsview.parser.error.noname");
	private static final String ERROR_GENERIC=AdamsviewNodeManager.getString("adamsview.parser.error.generic");
	private static final String IGNORE_PARAMETER_NONAME=AdamsviewNodeManager.getString("adamsview.parser.ignore.noname");
	private static final String IGNORE_PARAMETER=AdamsviewNodeManager.getString("adamsview.parser.ignore.parameter");
	private static final String IGNORE_NOTACTIVE=AdamsviewNodeManager.getString("adamsview.parser.ignore.active");
	private static final String ERROR_REQUEST_LABEL=AdamsviewNodeManager.getString("adamsview.tree.label.request");
	
	
	public AdamsviewRequestParam(String block, StringBuffer logBuffer, StringBuffer errorBuffer){
		super(logBuffer, errorBuffer);
		requestType=-1;
		values=new ArrayList<String>();
		
		parseRequestBlock(block);
	}
	
	private void parseRequestBlock(String block){
		ArrayList<String> splittedLine;
		BufferedReader reader=null;
		String readLine="";
		// Remembered so that, on ERROR, a header naming this request can be inserted ahead of
		// exactly the messages this block produced.
		int startOfErrorBuffer=errorBuffer.length();
		logBuffer.append("-------------------------------\n");
		
		reader= new BufferedReader(new StringReader(block));
		try {
			// On a StringReader, ready stays true at end of input, so the null returned by
			// readLine is what ends the loop.
			while(reader.ready()) {
				readLine = reader.readLine();
				if(readLine==null) break;
				
				splittedLine=AdamsviewParser.split(readLine);

				for(String s : splittedLine) logBuffer.append("<"+s+"> ");
				logBuffer.append("\n");
				
				// Every step sees every line and skips lines that don't fit its pattern, so a
				// "Variables : x" line both sets TYPE_VARIABLE and adds a description.
				parseName(splittedLine);
				parseValuesType(splittedLine);
				parseValues(splittedLine, reader);
				parseActive(splittedLine);
				parseDescription(splittedLine, reader);
			}
			if(reader!=null) reader.close();
		}
		catch (IOException e) {
			resultStatus=ERROR;
			errorBuffer.append("\t"+ERROR_CANNOT_READ+"\n");
			errorBuffer.append("\t"+e+"\n");
		}
		
		// CHECK
		if(requestType==-1) {
			resultStatus=ERROR;
			errorBuffer.append("\t"+ERROR_NO_PARAMTYPE+"\n");
		}
		
		if(resultStatus!=ERROR){
			// The conditions short-circuit, so updateValues, which fills in the default
			// components, runs only when the name, type and active checks all pass.
			if(name.isEmpty() || requestType==-1 || !isActive || !updateValues()){
				resultStatus=IGNORE;
				if(name.isEmpty()) errorBuffer.append(IGNORE_PARAMETER_NONAME);
				else errorBuffer.append(IGNORE_PARAMETER+"\""+name+"\":\n");
				
				if(!isActive) errorBuffer.append("\t"+IGNORE_NOTACTIVE+"\n");
				
				errorBuffer.append("\n");
			}
			else
				resultStatus=VALID;
		}
		else{
			errorBuffer.append("\n");
			
			// Inserting at the remembered offset puts the header before this block's messages,
			// even though those messages were appended first.
			if(name.isEmpty()) errorBuffer.insert(startOfErrorBuffer, ERROR_NONAME+" "+ERROR_REQUEST_LABEL+"\n");
			else errorBuffer.insert(startOfErrorBuffer, ERROR_GENERIC+" "+ERROR_REQUEST_LABEL+"\""+name+"\":\n");
		}
	}

	private void parseActive(ArrayList<String> splittedLine) {
		if(matchPattern(splittedLine,patternRequestActive)){
			// Token 2 is the setting: ON or NO_OPINION activates, OFF deactivates, and any other
			// word leaves the flag unchanged.
			if(splittedLine.get(2).matches(ON_KEY)) {
				isActive=true;
				logBuffer.append("Request is Active\n");
			}
			else if(splittedLine.get(2).matches(OFF_KEY)) isActive=false;
		}
	}

	/*
	 * 	Falls back to the standard component names when no values were found
	 */
	private boolean updateValues() {
		if(values.isEmpty()){
			String standardValues[]={"MAG","X","Y","Z","AMAG","R1","R2","R3"};
			for(String s : standardValues) values.add(s);
		}
		return true;
	}

	/*
	 * 	Collects function values (fN -> UN) or quoted component names
	 */
	private void parseValues(ArrayList<String> splittedLine,
			BufferedReader reader) {
		if(matchPattern(splittedLine, patternRequestFn)){
			// A function header "f3 :" becomes the value "U3".
			values.add("U"+splittedLine.get(0).substring(1));
		}
		else if(matchPattern(splittedLine, patternRequestComponent)){
			// A component list replaces anything collected earlier, function values included.
			values.clear();
			
			// The header must end with exactly one quoted token, as in "Component Names : 'X'";
			// more quoted tokens come from the following lines up to a blank line, and their
			// quotes are stripped.
			ArrayList<String> results=getAllValues(splittedLine, 3, COMPONENT_VALUE_KEY, reader);
			for(String r : results)	if(!r.substring(1, r.length()-1).isEmpty())	values.add(r.substring(1, r.length()-1));
		}
	}

	private void parseDescription(ArrayList<String> splittedLine,
			BufferedReader reader) {
		// These lines may carry extra tokens; the results name keeps token 3, variables keep token
		// 2, and a comment takes its continuation lines too.
		if(startsWithPattern(splittedLine,patternResultNameReq))
				addDescription("Results Name", splittedLine.get(3));
		else if(startsWithPattern(splittedLine,patternRequestVariable))
				addDescription("Variables", splittedLine.get(2));
		else if(startsWithPattern(splittedLine,patternCommentString)) 
				addDescription("Comment", getAllValues(splittedLine,2,STRING_VALUE_PTRN,reader));
	}

	/*
	 * 	Determines the request type from the output type, function or variables line
	 */
	private void parseValuesType(ArrayList<String> splittedLine) {
		if(matchPattern(splittedLine, patternRequestOutput)){
			// "Output Type : Force" gives TYPE_FORCE; any unknown output word makes the block an
			// ERROR.
			if(splittedLine.get(3).matches(FORCE_KEY))
				requestType=TYPE_FORCE;
			else if(splittedLine.get(3).matches(ACCELERATION_KEY))
				requestType=TYPE_ACCELERATION;
			else if(splittedLine.get(3).matches(DISPLACEMENT_KEY))
				requestType=TYPE_DISPLACEMENT;
			else if(splittedLine.get(3).matches(VELOCITY_KEY))
				requestType=TYPE_VELOCITY;
			else{
				resultStatus=ERROR;
				errorBuffer.append("\t"+ERROR_NO_TYPE+" "+ERROR_REQUEST_LABEL+" "+splittedLine.get(3)+">\n");
			}
		}
		else if(startsWithPattern(splittedLine, patternRequestFunction))
			requestType=TYPE_FUNCTION;
		else if(startsWithPattern(splittedLine, patternRequestVariable))
			requestType=TYPE_VARIABLE;
	}

	public int getValueType() {
		return requestType;
	}

	public ArrayList<String> getValues() {
		return values;
	}
	
}

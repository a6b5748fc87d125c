/*
 * Classifies one block of Adams/View definition text as a measure, request or variable and hands
 * it to the matching param class for parsing. The constructor scans for the first TYPE line,
 * builds the matching parser, keeps it as the component and copies its result status. Parsers
 * write into the caller's log and error buffers. isValid, isError and isIgnore compare the copied
 * status with the AdamsviewParam constants.
 */
package it.velrotix.integration.adamsview.parser;

import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class AdamsviewBlockData {

	public static final int MEASURE_BLOCK_TYPE = 1;
	public static final int REQUEST_BLOCK_TYPE = 2;
	public static final int VARIABLE_BLOCK_TYPE = 3;
	private static final String ERROR_NO_TYPE 		=		AdamsviewNodeManager.getString("adamsview.parser.error.notype");
	private static final String PARAMETER_TYPE 		=		AdamsviewNodeManager.getString("adamsview.parser.error.parameter");
	
	private Object component;
	private int type;
	private int resultStatus;
	
	public AdamsviewBlockData(String block, StringBuffer logBuffer, StringBuffer errorBuffer){
		
		// Reset before scanning; it stays -1 when no TYPE line appears or its value is not
		// recognised, which leads to the default branch.
		type = -1;
		switch(getType(block)) {
		case(MEASURE_BLOCK_TYPE):	// block contains a MEASURE
			  AdamsviewMeasureParam measure = new AdamsviewMeasureParam(block,logBuffer,errorBuffer);
			  component = measure;
			  resultStatus = measure.getResultStatus();
			  break;
		case(REQUEST_BLOCK_TYPE):	// block contains a REQUEST
			  AdamsviewRequestParam request = new AdamsviewRequestParam(block,logBuffer,errorBuffer);
			  component = request;
			  resultStatus = request.getResultStatus();
			  break;
		case(VARIABLE_BLOCK_TYPE): // block contains a VARIABLE
			  AdamsviewVariableParam variable = new AdamsviewVariableParam(block,logBuffer,errorBuffer);
			  component = variable;
			  resultStatus = variable.getResultStatus();
			  break;
		default:	// no correct type for the block
			  resultStatus = AdamsviewParam.ERROR;	// error
			  // The whole block text follows the message so the unclassified block can be found;
			  // component stays null in this case.
			  errorBuffer.append(ERROR_NO_TYPE + " " + PARAMETER_TYPE + "\n\n" + block + "\n");
			  break;
		}
	}

	public Object getComponent(){
		return component;
	}
	
	/**
	 * Stops at the first line whose tokens match patternType, recognised or not, and reads the
	 * fourth token. "Measure.*" is a prefix match, so Measure_Object gives 1. Request and Variable
	 * must match the whole token, so "Requests" leaves -1.
	 */
	private int getType(String block) {
		BufferedReader reader = null;
		String readLine = "";
		ArrayList<String> splittedLine;
		String typeString;
		reader = new BufferedReader(new StringReader(block));
		try {
			// StringReader.ready() stays true until the reader is closed, so the loop actually
			// ends when readLine returns null or on the break.
			while ((reader.ready()) && ((readLine = reader.readLine()) != null)) {
				splittedLine = AdamsviewParser.split(readLine);
				if (AdamsviewParam.matchPattern(splittedLine,AdamsviewParam.patternType)) { // TYPE definition
					typeString = splittedLine.get(3);
					if (typeString.matches("Measure.*")){
						type = MEASURE_BLOCK_TYPE;
					} else if (typeString.matches("Request")){
						type = REQUEST_BLOCK_TYPE;
					} else if (typeString.matches("Variable")){
						type = VARIABLE_BLOCK_TYPE;
					}
					break;
				}
			} //while
		} catch (IOException e) {
		// The exception can only occur before type is assigned, so type stays -1 and the
		// constructor's default branch also reports ERROR.
		resultStatus = AdamsviewParam.ERROR;	// error
	}
	
	return type;
}
	
	/**
	 * Returns the classification stored by the constructor: one of the three block constants, or
	 * -1.
	 */
	public int getType(){
		return type;
	}
	
	/**
	 * The three checks are mutually exclusive, and all are false when the copied status equals
	 * none of the three constants.
	 */
	public boolean isValid(){
		return (resultStatus == AdamsviewParam.VALID);
	}
	
	public boolean isError(){
		return (resultStatus == AdamsviewParam.ERROR);
	}
	
	public boolean isIgnore(){
		return (resultStatus == AdamsviewParam.IGNORE);
	}
	
}

package it.velrotix.integration.adamsview.parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Parser that splits an input file into parameter blocks
 * (variables, measures and requests).
 * 
 *
 */
public class AdamsviewParser {
	private File inputFile;
	private BufferedReader inputFileStream=null;
	
	private File logFile=null;
	public StringBuffer logBuffer=new StringBuffer();
	public StringBuffer errorBuffer=new StringBuffer();
	
	private ArrayList<AdamsviewVariableParam> variables;
	private ArrayList<AdamsviewMeasureParam> measures;
	private ArrayList<AdamsviewRequestParam> requests;
	
	/**
	 * US symbols keep '.' as the decimal separator whatever the default locale is. With grouping
	 * off, 1234.5 formats as "1234.5", not "1,234.5".
	 */
	private static final DecimalFormatSymbols US_DFS=new DecimalFormatSymbols(Locale.US);
	public static final DecimalFormat format=new DecimalFormat("",AdamsviewParser.US_DFS);
	static{
		format.setGroupingUsed(false);
	}
	
	/**
	 * Initialize Parser 
	 * 
	 * @param inputFile file to parse
	 */
	public AdamsviewParser(File inputFile) {
		this.inputFile=inputFile;
		variables=new ArrayList<AdamsviewVariableParam>();
		measures=new ArrayList<AdamsviewMeasureParam>();
		requests=new ArrayList<AdamsviewRequestParam>();
	}
	
	/**
	 * Parse only the {@link #inputFile} and park the valid parameters
	 * 
	 * @throws Exception
	 */
	public void parse() throws Exception{
		// This stream stays open after parse(), and close() releases it.
		inputFileStream= new BufferedReader(new FileReader(inputFile));
		
		ArrayList<AdamsviewBlockData> blocks=getBlocks();
		
		// block types: 3=variable, 1=measure, 2=request
		for(AdamsviewBlockData block : blocks ){
			if(block.getType()==AdamsviewBlockData.VARIABLE_BLOCK_TYPE) variables.add((AdamsviewVariableParam) block.getComponent());
			if(block.getType()==AdamsviewBlockData.MEASURE_BLOCK_TYPE) measures.add((AdamsviewMeasureParam) block.getComponent());
			if(block.getType()==AdamsviewBlockData.REQUEST_BLOCK_TYPE) requests.add((AdamsviewRequestParam) block.getComponent());
		}
	}

	/**
	 * 
	 * @return valid parameters
	 * @throws Exception
	 */
	private ArrayList<AdamsviewBlockData> getBlocks() throws Exception {
		ArrayList<AdamsviewBlockData> blocks=new ArrayList<AdamsviewBlockData>();
		StringBuffer buffer=new StringBuffer();
		String line;
		ArrayList<String> splittedLine;
		
		AdamsviewBlockData data;
		BufferedWriter logErrStream=null;
		// An empty file produces no blocks.
		if(inputFileStream.ready())
		do{
			line = inputFileStream.readLine();
			splittedLine=split(line);
			
			// A block is closed when an "Object Name :" line follows some buffered content, or
			// once the reader reports no more input, with the last line in it.
			boolean startsBlock=AdamsviewParam.matchPattern(splittedLine,AdamsviewParam.patternName) && buffer.length()!=0;
			if(!startsBlock && !inputFileStream.ready()) buffer.append(line+"\n");
			if(startsBlock || !inputFileStream.ready()){
				data=new AdamsviewBlockData(buffer.toString(), logBuffer, errorBuffer);
				if(data.isValid()) blocks.add(data);
				else if(data.isError()) {
					try{
				        // logFile must have been set through setErrorLogFile before any block is
				        // rejected. FileWriter overwrites the file each time, and the shared
				        // buffers hold the messages of every block so far.
				        logErrStream = new BufferedWriter(new FileWriter(logFile));
				        
				        logErrStream.append(errorBuffer.toString());
				        logErrStream.append(logBuffer.toString());
					}
					finally{
						if(logErrStream!=null) logErrStream.close();
					}
				}
				else if(data.isIgnore()) {
					try{
				        logErrStream= new BufferedWriter(new FileWriter(logFile));
				        logErrStream.append(errorBuffer.toString());
				        logErrStream.append(logBuffer.toString());
					}
					finally{
						if(logErrStream!=null) logErrStream.close();
					}
				}
				// The buffer is reset before the current line is appended, so the name line opens
				// the next block.
				buffer=new StringBuffer();
			}
			buffer.append(line+"\n");
		}while(inputFileStream.ready());
		
		return blocks;
	}

	/**
	 * Close all opened inputStreams
	 */
	public void close() {
		try {
			if(inputFileStream!=null) inputFileStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 		Simple parsing of the given string. Empty space or ':' and ',' are used
	 * as delimiter for further analysis; ':' and ',' are also kept as
	 * separate elements.
	 * 
	 * @param readLine String to be splitted
	 * @return Resulting list of strings (if any) 
	 */
	public static ArrayList<String> split(String readLine){
		// Only spaces separate tokens; tabs do not. For example, "Range: 1.0,2.0" becomes
		// ["Range",":","1.0",",","2.0"]. An empty line gives an empty list.
		ArrayList<String> result=new ArrayList<String>();
		String s="";
		char delimiters[]={' '};
		char specialDelimiters[]={':',','};
		boolean foundDelimiter=false;
		boolean foundSpecialDelimiter=false;
		
		for(int i=0; i<readLine.length(); i++){
  
			for(int j=0; j<delimiters.length; j++){
				if(readLine.charAt(i)==delimiters[j]){
					foundDelimiter=true;
					
					if(!s.isEmpty()){
						result.add(s);
						s="";
					}
				}
			}
			for(int j=0; j<specialDelimiters.length; j++){
				if(readLine.charAt(i)==specialDelimiters[j]){
					foundSpecialDelimiter=true;
					
					if(!s.isEmpty()){
						result.add(s);
						s="";
					}
					result.add(specialDelimiters[j]+"");
				}
			}
			if(!foundDelimiter && !foundSpecialDelimiter) {
				s+=readLine.charAt(i);
			}
			else{
				// The flags are reset for every character, so only delimiter characters are kept
				// out of the token.
				foundDelimiter=false;
				foundSpecialDelimiter=false;
			}
		}
		if(!s.isEmpty()) result.add(s);
		return result;
	}
	

	public ArrayList<AdamsviewVariableParam> getVariables() {
		return variables;
	}
	
	public ArrayList<AdamsviewMeasureParam> getMeasures() {
		return measures;
	}
	
	public ArrayList<AdamsviewRequestParam> getRequests() {
		return requests;
	}
	
	/**
	 * 
	 * @param logFile file to write the error and log output of rejected blocks
	 */
	public void setErrorLogFile(File logFile) {
		this.logFile=logFile;
	}
	
}

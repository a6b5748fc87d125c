/*
 * Reads a parameter report text file and turns the section between the controls/indicators heading
 * and the SUBVI_LIST_KEY heading into lists of control and indicator DOM elements. parse drives
 * the flow in a fixed order. It detects the report language from a localized last-modified line,
 * then loadLocalizedParserKeys fills the keyword and pattern fields for that language. It then
 * copies the section, rejoins wrapped entries with correctBuffer and hands the text to
 * LabViewParameterDataBlock along with names read from the companion XML report. The pattern
 * fields are arrays of regular expressions that matchPattern and getMatchPatternKeyAtIndex apply
 * piece by piece from the start of a line, and they stay null until parse has run.
 */
package it.velrotix.integration.labview.parser;

import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LabViewParser {

	public static final String DIESIS_KEY = "#";
	/**
	 * Dotted index such as "3" or "3.1.2", expected right after the # in parameter lines.
	 */
	public static final String PARAMETER_MULTIINDEX_KEY = "(\\d)+(\\.(\\d)+)*";
	public static final String PARAMETER_SINGLE_INDEX_KEY = "(\\d)+";
	public static final String COLON_KEY = ":";
	/**
	 * Because the matchers keep the longest matching prefix, ".*" here swallows the rest of the
	 * line.
	 */
	public static final String NAME_KEY = ".*";
	public static final String PADDING_KEY = ".*";
	/**
	 * Zero or more spaces. The matchers compare pieces with this exact string and treat a piece
	 * equal to it as optional, so an optional gap must use this constant rather than an equivalent
	 * regex.
	 */
	public static final String SP_KEY = " *";
	/**
	 * One opening bracket of any kind: [, { or (.
	 */
	public static final String END_DATA_TYPE_KEY = "\\[|\\{|\\(";
	/**
	 * Accepts "1D" or "1-D"; the ND form accepts any digit count, e.g. "3D" or "12-D".
	 */
	public static final String ONED_ARRAY_KEY = "1(\\-)?D";
	public static final String TWOD_ARRAY_KEY = "2(\\-)?D";
	public static final String ND_ARRAY_KEY = "(\\d)+(\\-)?D";
	public static final String ROUND_BRAKET_OPEN="\\(";
	
	public static final String THREELINE_SEPARATOR [] = {"---"};

	/**
	 * The same last-modified keyword looked up in each language; parseLabViewLanguage identifies
	 * the report language by which of these, followed by a colon, begins a line.
	 */
	public static final String JAPAN_KEY = LabViewNodeManager.getKeyword("labview.parse.key.last_modified", "jap");
	public static final String ENGLISH_KEY = LabViewNodeManager.getKeyword("labview.parse.key.last_modified", "eng");
	

	/**
	 * These keyword and pattern fields are null until loadLocalizedParserKeys fills them for the
	 * detected language inside parse.
	 */
	public String CONTROL_KEY;
	public String INDICATOR_KEY;
	public String SUBVI_LIST_KEY;
	public String DATA_TYPE_KEY;
	public String ARRAY_OF_KEY;
	
	private String INFORMATION_KEY;
	private String CONTROLS_INDICATORS_KEY;
	
	public String BOOLEAN_KEY;
	public String CLUSTER_KEY;
	public String COMPLEX_KEY;
	public String SINGLE_KEY;
	public String DOUBLE_KEY;
	public String EXTENDED_KEY;
	public String FIXED_KEY;
	public String BYTE_KEY;
	public String WORD_KEY;
	public String LONG_KEY;
	public String QUAD_KEY;
	public String FILE_PATH_KEY;
	public String STRING_KEY;
	public String UNSIGNED_KEY;
	public String UNSIGNED_WORD_KEY;
	public String EXTENDED_COMPLEX_KEY;
	
	public String PARAMETER_KEY;
	
	public String [] DATA_TYPE_BOOLEAN_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_BOOLEAN_PATTERN;
	public String [] DATA_TYPE_CLUSTER_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_CLUSTER_PATTERN;
	public String [] DATA_TYPE_COMPLEX_SINGLE_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_COMPLEX_SINGLE_PATTERN;
	public String [] DATA_TYPE_COMPLEX_DOUBLE_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_COMPLEX_DOUBLE_PATTERN;
	public String [] DATA_TYPE_COMPLEX_EXTENDED_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_COMPLEX_EXTENDED_PATTERN;
	public String [] DATA_TYPE_SINGLE_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_SINGLE_PATTERN;
	public String [] DATA_TYPE_DOUBLE_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_DOUBLE_PATTERN;
	public String [] DATA_TYPE_EXTENDED_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_EXTENDED_PATTERN;
	public String [] DATA_TYPE_FIXEDPOINT_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_FIXEDPOINT_PATTERN;
	public String [] DATA_TYPE_BYTE_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_BYTE_PATTERN;
	public String [] DATA_TYPE_WORD_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_WORD_PATTERN;
	public String [] DATA_TYPE_LONG_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_LONG_PATTERN;
	public String [] DATA_TYPE_QUAD_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_QUAD_PATTERN;
	public String [] DATA_TYPE_PATH_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_PATH_PATTERN;
	public String [] DATA_TYPE_STRING_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_STRING_PATTERN;
	public String [] DATA_TYPE_UNSIGNED_QUAD_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_UNSIGNED_QUAD_PATTERN;
	public String [] DATA_TYPE_UNSIGNED_LONG_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_UNSIGNED_LONG_PATTERN;
	public String [] DATA_TYPE_UNSIGNED_WORD_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_UNSIGNED_WORD_PATTERN;
	public String [] DATA_TYPE_UNSIGNED_BYTE_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_UNSIGNED_BYTE_PATTERN;
	
	public String [] DATA_TYPE_PATTERN;
	public String [] DATA_TYPE_TO_FIX_PATTERN;
	
	public String [] DATA_TYPE_1D_ARRAY_PATTERN;
	public String [] DATA_TYPE_2D_ARRAY_PATTERN;
	public String [] DATA_TYPE_ND_ARRAY_PATTERN;

	public String [] START_OF_PARAMETER_PATTERN;
	public String [] END_OF_PARAMETER_PATTERN;

	public String [] FILE_INFORMATION_TITLE;

	public String [] PARAMETER_LINE_PATTERN;
	public String [] CONTROL_LINE_PATTERN;
	public String [] INDICATOR_LINE_PATTERN;
	
	/**
	 * Built at construction from the static keys, so they can be used before the language is
	 * known, unlike the fields above.
	 */
	public String [] ENGLISH_PATTERN ={ENGLISH_KEY, COLON_KEY};
	public String [] JAPANESE_PATTERN ={JAPAN_KEY, COLON_KEY};

	private File parameterReportTxt;
	private File parameterReportXML;
	public StringBuffer logBuffer =new StringBuffer();
	public StringBuffer errorBuffer =new StringBuffer();
	private ArrayList<Element> controlElementList;
	private ArrayList<Element> indicatorElementList;

	private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
	/**
	 * Shared formatter with US symbols: a dot as decimal separator and exactly one fraction digit,
	 * e.g. 3.14159 becomes "3.1" and 2 becomes "2.0".
	 */
	public static final DecimalFormat format=new DecimalFormat("0.0", US_DFS);

	private static final String ERROR_CANNOT_FIND_LABVIEW_LANGUAGE =   LabViewNodeManager.getString("labview.parser.error.language");

	/**
	 * Stays "unk" when no language line is found, and loadLocalizedParserKeys then looks keywords
	 * up with this value.
	 */
	private String languageKey="unk";

	public LabViewParser(File parameterReportTxt, File parameterReportXML) {
		super();
		this.parameterReportTxt=parameterReportTxt;
		this.parameterReportXML=parameterReportXML;
	}




	/**
	 * Scans the text report from the top and stops at the first line that begins with the English
	 * or Japanese last-modified keyword followed by a colon, setting languageKey to "eng" or "jap"
	 * and returning true. If no line qualifies or reading fails, it prints the localized error to
	 * standard error and returns false, leaving languageKey unchanged.
	 */
	public boolean parseLabViewLanguage() throws  IOException {
		BufferedReader inputFileStream=null;
		try{
			inputFileStream = new BufferedReader( new FileReader(parameterReportTxt));
			// ready() drives the loop, so an empty file goes straight to the error message.
			if (inputFileStream.ready()) {
				do{
					String readline= inputFileStream.readLine();
					if (matchPattern(readline,ENGLISH_PATTERN)){
						languageKey="eng";
						return true;
					}else if (matchPattern(readline,JAPANESE_PATTERN)){
						languageKey="jap";
						return true;
					}


				} while (inputFileStream.ready());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(inputFileStream!=null)
				inputFileStream.close();

		}
		System.err.println(ERROR_CANNOT_FIND_LABVIEW_LANGUAGE);
		return false;
	}



	/**
	 * Runs the whole pipeline for one report pair and stores the resulting control and indicator
	 * lists; introDoc and viSequence are passed through to LabViewParameterDataBlock. The text
	 * file is opened twice, once for language detection and once here for the section copy, and
	 * I/O errors in this second pass reach the caller.
	 */
	public void parse(Document introDoc, String viSequence) throws Exception {

		// The language must be known before the keys load, because every keyword lookup uses
		// languageKey; the boolean result is not checked, so a failed detection leaves it at
		// "unk".
		parseLabViewLanguage();
		loadLocalizedParserKeys();

		BufferedReader inputFileStream=null;
		StringBuffer parameterBuffer=new StringBuffer();
		StringBuffer fileBuffer=new StringBuffer();
		boolean parameterBlockBuffering=false;
		boolean fileBlockBuffering=false;
		String readline;
		try{
			inputFileStream = new BufferedReader( new FileReader(parameterReportTxt));
			if (inputFileStream.ready()) {
				do{
					readline= inputFileStream.readLine();

					// The end check runs before appending and the start check after, so neither
					// heading lands in the parameter buffer: the start line switches buffering on
					// only for the lines after it, while the end line stops buffering before it is
					// appended and becomes the first line of the file buffer.
					if (matchPattern(readline,END_OF_PARAMETER_PATTERN)){
						parameterBlockBuffering=false;
						fileBlockBuffering=true;
					}

					if(fileBlockBuffering)
						fileBuffer.append(readline+"\n");
					if(parameterBlockBuffering)
						parameterBuffer.append(readline+"\n");

					if (matchPattern(readline,START_OF_PARAMETER_PATTERN)){
						parameterBlockBuffering=true;
					}

				} while (inputFileStream.ready());

			} 
		}
		finally{
			if(inputFileStream!=null)
				inputFileStream.close();
		}



		// Rejoins wrapped entries so that each control or indicator arrives as one line before the
		// data block parses it.
		parameterBuffer=correctBuffer(parameterBuffer.toString());
		ArrayList<String> namesToCorrect=new LabViewParameterNameParser(parameterReportXML).getNames();
		LabViewParameterDataBlock controlsAndIndicators = new LabViewParameterDataBlock(this,parameterBuffer.toString(), introDoc, viSequence, "");
		// Name correction only runs when the XML report yielded names.
		if(!namesToCorrect.isEmpty())
			controlsAndIndicators.correctNames(namesToCorrect);
		this.controlElementList = controlsAndIndicators.getControlsTree();
		this.indicatorElementList=controlsAndIndicators.getIndicatorsTree();

	}





	/**
	 * Rebuilds the section so that every control or indicator entry becomes one line, running up
	 * to the next blank line. E.g. an entry line A followed by b and an empty line gives "\nA
	 * b\n". A new entry line that follows without a blank line is joined onto the previous one,
	 * because only an empty line ends a run.
	 */
	private StringBuffer correctBuffer(String parameterBuffer) throws IOException {

		BufferedReader blockStreamReader = new BufferedReader(new StringReader(parameterBuffer));
		StringBuffer result=new StringBuffer();
		String lastreadline="";
		String readline;
		boolean enqueue=false;
		while ((readline = blockStreamReader.readLine()) != null) {				

			if (enqueue){
				if(readline.isEmpty()){ 
					result.append("\n"+readline);
					enqueue=false;
				}else if(lastreadline.length()==60 && !lastreadline.contains(" ")){					
					result.append(readline);
				}else{
					result.append(" "+readline);
				}
			}else{
				// Every line outside a joined run is prefixed with a newline, so the result begins
				// with an empty line.
				result.append("\n"+readline);
			}

			// Checked after appending, so the control or indicator line itself starts a new line
			// and only the lines after it are joined.
			if((readline.startsWith(CONTROL_KEY))||(readline.startsWith(INDICATOR_KEY))){
				enqueue=true;
			}
			lastreadline=readline;
		}
		return result;

	}




	/**
	 * Tests whether a line is a sequence of regex pieces laid end to end from its first character.
	 * Example with {SP_KEY, DIESIS_KEY, PARAMETER_MULTIINDEX_KEY, COLON_KEY} on "  #12: x": the
	 * spaces take indices 0-1 and # takes index 2. The index piece keeps "12" because "12:" fails,
	 * and : takes index 5, so the result is true. A null line throws instead of returning false.
	 */
	protected static boolean matchPattern(String line,String [] pattern) throws Exception{
		String subLine="";
		int matchingIndex=-1;
		int startingIndex=0;
		for (int j=0;j<pattern.length;j++) {
			if(subLine.isEmpty() || !subLine.matches(pattern[j])){
				// Grows the candidate from startingIndex to the end of the line and keeps the last
				// index where it matches, i.e. the longest prefix. Matching is anchored at
				// startingIndex, so each piece must start exactly where the previous one ended.
				for (int i=startingIndex;i<line.length();i++) {
					subLine=subLine+line.charAt(i);

					if(subLine.matches(pattern[j]))
						matchingIndex=i;
				}
				// An optional-space piece that matches nothing is skipped; any other piece without
				// a match fails the whole line.
				if(matchingIndex==-1){
					if(pattern[j].equals(SP_KEY) )
						subLine="";
					else
						return false;
				}
				else{
					startingIndex=matchingIndex+1;
					subLine="";
					matchingIndex=-1;
				}
			} 
		}
		// Getting here means every piece matched in order. Text left after the last piece is
		// ignored, and an empty pattern array matches any line.
		return true;
	}

	/**
	 * Repeats the matchPattern walk up to piece index and returns the text that piece matched. It
	 * returns an empty string when an earlier non-space piece fails or the piece at index does not
	 * match, and index must lie within the pattern array. E.g. with {SP_KEY, DIESIS_KEY,
	 * PARAMETER_MULTIINDEX_KEY}, index 2 on "  #12: x" returns "12".
	 */
	protected static String  getMatchPatternKeyAtIndex(String line,String [] pattern, int index) throws Exception{
		String subLine="";
		String subLineMatching="";
		int matchingIndex=-1;
		int startingIndex=0;
		for (int j=0;j<=index;j++) {
			for (int i=startingIndex;i<line.length();i++) {
				subLine=subLine+line.charAt(i);

				if(subLine.matches(pattern[j])){
					matchingIndex=i;
					subLineMatching=subLine;
				}
			}
			if(matchingIndex==-1){
				if(pattern[j].equals(SP_KEY) )
					subLine="";
				else
					return "";
			}
			else{
				// Returns as soon as the requested piece matches, so pieces after index are never
				// tested.
				if(j==index)
					return subLineMatching;

				startingIndex=matchingIndex+1;
				subLine="";
				matchingIndex=-1;
			}
		}
		// Reached only when the piece at index is SP_KEY and no spaces were found there.
		return "";
	}


	/**
	 * Null until parse has completed; the same holds for the indicator list.
	 */
	public ArrayList<Element> getControlElementList() {
		return controlElementList;
	}


	public ArrayList<Element> getIndicatorElementList() {
		return indicatorElementList;
	}


	/**
	 * Resolves every localized keyword for languageKey through LabViewNodeManager and then builds
	 * the pattern arrays from them, so the keyword assignments must stay above the arrays that use
	 * them. Calling it again after languageKey changes rebuilds everything.
	 */
	private void loadLocalizedParserKeys(){
		CONTROL_KEY = LabViewNodeManager.getKeyword("labview.parse.key.control", languageKey);
		INDICATOR_KEY = LabViewNodeManager.getKeyword("labview.parse.key.indicator", languageKey);
		SUBVI_LIST_KEY = LabViewNodeManager.getKeyword("labview.parse.key.subvi_list", languageKey);
		DATA_TYPE_KEY = LabViewNodeManager.getKeyword("labview.parse.key.datatype", languageKey);
		ARRAY_OF_KEY = LabViewNodeManager.getKeyword("labview.parse.key.array_of", languageKey);
		INFORMATION_KEY = LabViewNodeManager.getKeyword("labview.parse.key.information", languageKey);
		CONTROLS_INDICATORS_KEY = LabViewNodeManager.getKeyword("labview.parse.key.controls_indicators", languageKey);
		BOOLEAN_KEY = LabViewNodeManager.getKeyword("labview.parse.key.boolean", languageKey);
		CLUSTER_KEY = LabViewNodeManager.getKeyword("labview.parse.key.cluster", languageKey);
		COMPLEX_KEY = LabViewNodeManager.getKeyword("labview.parse.key.complex", languageKey);
		SINGLE_KEY = LabViewNodeManager.getKeyword("labview.parse.key.single", languageKey);
		DOUBLE_KEY = LabViewNodeManager.getKeyword("labview.parse.key.double", languageKey);
		EXTENDED_KEY = LabViewNodeManager.getKeyword("labview.parse.key.extended", languageKey);
		FIXED_KEY = LabViewNodeManager.getKeyword("labview.parse.key.fixed", languageKey);
		BYTE_KEY = LabViewNodeManager.getKeyword("labview.parse.key.byte", languageKey);
		WORD_KEY = LabViewNodeManager.getKeyword("labview.parse.key.word", languageKey);
		LONG_KEY = LabViewNodeManager.getKeyword("labview.parse.key.long", languageKey);
		QUAD_KEY = LabViewNodeManager.getKeyword("labview.parse.key.quad", languageKey);
		FILE_PATH_KEY = LabViewNodeManager.getKeyword("labview.parse.key.file_path", languageKey);
		STRING_KEY = LabViewNodeManager.getKeyword("labview.parse.key.string", languageKey);
		UNSIGNED_KEY = LabViewNodeManager.getKeyword("labview.parse.key.unsigned", languageKey);
		UNSIGNED_WORD_KEY = LabViewNodeManager.getKeyword("labview.parse.key.unsigned_word", languageKey);
		EXTENDED_COMPLEX_KEY= LabViewNodeManager.getKeyword("labview.parse.key.extended_complex", languageKey);


		// Alternation of the two keywords, used as a single regex piece so that one pattern
		// accepts either kind of entry line.
		PARAMETER_KEY = CONTROL_KEY + "|" + INDICATOR_KEY;


		// Every data-type pattern starts with the data-type keyword and a colon, and SP_KEY pieces
		// between words allow any number of spaces, including none. The ND_ARRAY variants put a
		// dimension token and ARRAY_OF_KEY before the element type.
		DATA_TYPE_BOOLEAN_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,BOOLEAN_KEY} ;
		DATA_TYPE_ND_ARRAY_BOOLEAN_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,BOOLEAN_KEY} ;
		DATA_TYPE_CLUSTER_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,CLUSTER_KEY};
		DATA_TYPE_ND_ARRAY_CLUSTER_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,CLUSTER_KEY} ;
		DATA_TYPE_COMPLEX_SINGLE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,SINGLE_KEY,SP_KEY,COMPLEX_KEY};
		DATA_TYPE_ND_ARRAY_COMPLEX_SINGLE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,SINGLE_KEY,SP_KEY,COMPLEX_KEY};
		DATA_TYPE_COMPLEX_DOUBLE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,DOUBLE_KEY,SP_KEY,COMPLEX_KEY};
		DATA_TYPE_ND_ARRAY_COMPLEX_DOUBLE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,DOUBLE_KEY,SP_KEY,COMPLEX_KEY};
		DATA_TYPE_COMPLEX_EXTENDED_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,EXTENDED_COMPLEX_KEY,SP_KEY,COMPLEX_KEY};
		DATA_TYPE_ND_ARRAY_COMPLEX_EXTENDED_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,EXTENDED_COMPLEX_KEY,SP_KEY,COMPLEX_KEY};
		// Single, double and extended require one of [, { or ( after the size word, whereas the
		// complex patterns above require COMPLEX_KEY in that place.
		DATA_TYPE_SINGLE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,SINGLE_KEY,SP_KEY,END_DATA_TYPE_KEY};
		DATA_TYPE_ND_ARRAY_SINGLE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,SINGLE_KEY,SP_KEY,END_DATA_TYPE_KEY};
		DATA_TYPE_DOUBLE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,DOUBLE_KEY,SP_KEY,END_DATA_TYPE_KEY};
		DATA_TYPE_ND_ARRAY_DOUBLE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,DOUBLE_KEY,SP_KEY,END_DATA_TYPE_KEY};
		DATA_TYPE_EXTENDED_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,EXTENDED_KEY,SP_KEY,END_DATA_TYPE_KEY};
		DATA_TYPE_ND_ARRAY_EXTENDED_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,EXTENDED_KEY,SP_KEY,END_DATA_TYPE_KEY};
		// Fixed point is recognised by a literal ( immediately followed by FIXED_KEY, with no
		// space allowed between them.
		DATA_TYPE_FIXEDPOINT_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ROUND_BRAKET_OPEN,FIXED_KEY};
		DATA_TYPE_ND_ARRAY_FIXEDPOINT_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,ROUND_BRAKET_OPEN,FIXED_KEY};
		DATA_TYPE_BYTE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,BYTE_KEY};
		DATA_TYPE_ND_ARRAY_BYTE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,BYTE_KEY};
		DATA_TYPE_WORD_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,WORD_KEY};
		DATA_TYPE_ND_ARRAY_WORD_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,WORD_KEY};
		DATA_TYPE_LONG_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,LONG_KEY};
		DATA_TYPE_ND_ARRAY_LONG_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,LONG_KEY};
		DATA_TYPE_QUAD_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,QUAD_KEY};
		DATA_TYPE_ND_ARRAY_QUAD_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,QUAD_KEY};
		DATA_TYPE_PATH_PATTERN= new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,FILE_PATH_KEY};
		DATA_TYPE_ND_ARRAY_PATH_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,FILE_PATH_KEY};
		DATA_TYPE_STRING_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,STRING_KEY};
		DATA_TYPE_ND_ARRAY_STRING_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,STRING_KEY};
		DATA_TYPE_UNSIGNED_QUAD_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,UNSIGNED_KEY,SP_KEY,QUAD_KEY};
		DATA_TYPE_ND_ARRAY_UNSIGNED_QUAD_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,UNSIGNED_KEY,SP_KEY,QUAD_KEY};
		DATA_TYPE_UNSIGNED_LONG_PATTERN= new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,UNSIGNED_KEY,SP_KEY,LONG_KEY};
		DATA_TYPE_ND_ARRAY_UNSIGNED_LONG_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,UNSIGNED_KEY,SP_KEY,LONG_KEY};
		DATA_TYPE_UNSIGNED_WORD_PATTERN= new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,UNSIGNED_KEY,SP_KEY,UNSIGNED_WORD_KEY};
		DATA_TYPE_ND_ARRAY_UNSIGNED_WORD_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,UNSIGNED_KEY,SP_KEY,UNSIGNED_WORD_KEY};
		DATA_TYPE_UNSIGNED_BYTE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,UNSIGNED_KEY,SP_KEY,BYTE_KEY};
		DATA_TYPE_ND_ARRAY_UNSIGNED_BYTE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY,UNSIGNED_KEY,SP_KEY,BYTE_KEY};

		// Generic forms: PADDING_KEY swallows whatever follows, and the TO_FIX variant needs only
		// the keyword and the colon.
		DATA_TYPE_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,PADDING_KEY };
		DATA_TYPE_TO_FIX_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY};
		DATA_TYPE_1D_ARRAY_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ONED_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY} ;
		DATA_TYPE_2D_ARRAY_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,TWOD_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY} ;
		DATA_TYPE_ND_ARRAY_PATTERN = new String[] {DATA_TYPE_KEY,COLON_KEY,SP_KEY,ND_ARRAY_KEY,SP_KEY,ARRAY_OF_KEY,SP_KEY} ;

		// These two delimit the section that parse copies into the parameter buffer.
		START_OF_PARAMETER_PATTERN = new String[] {CONTROLS_INDICATORS_KEY,COLON_KEY};
		END_OF_PARAMETER_PATTERN = new String[] {SUBVI_LIST_KEY};

		FILE_INFORMATION_TITLE = new String[] {INFORMATION_KEY,COLON_KEY};

		// Entry headers: keyword, optional spaces, #, dotted index, colon, then the rest as the
		// name. E.g. after the keyword, " #2.1:x" splits into " ", "#", "2.1", ":" and "x". A
		// header with nothing after the colon fails, because NAME_KEY then has no character to
		// match.
		PARAMETER_LINE_PATTERN= new String[] {PARAMETER_KEY,SP_KEY,DIESIS_KEY,PARAMETER_MULTIINDEX_KEY,COLON_KEY,NAME_KEY};
		CONTROL_LINE_PATTERN= new String[] {CONTROL_KEY,SP_KEY,DIESIS_KEY,PARAMETER_MULTIINDEX_KEY,COLON_KEY,NAME_KEY};
		INDICATOR_LINE_PATTERN= new String[] {INDICATOR_KEY,SP_KEY,DIESIS_KEY,PARAMETER_MULTIINDEX_KEY,COLON_KEY,NAME_KEY};
	}

}

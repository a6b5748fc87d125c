package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * parse a text file in a hierarchical structure
 * example file format:
 * <pre> {@code
 * TASK 00001110
 * {
 *    STEEL "1334"    $  1
 *    POLI2 "93174.0" $  3
 *    DATE  "01.02.12"    "00:00"
 *    ECHO  "FALSE"
 *    TINI  0.000     $ [K]
 *    TUNI  9.000     $ [ ]
 *    MXIT  100
 *    TMIN  0.000     $ [K]
 *    TMAX  999.990   $ [K]
 *    TCLF  0
 *    ICLF  0
 *    IPCW  0
 *    TPAC  2.000     $ [ ]
 *    TIME  0.700     $ [S]
 * }
 *
 * } </pre>
 * Parsing results in a hierarchical structure TASK => child
 *
 */

public class BlockParser 
{
	public BlockParser(StringBuffer text) throws BlockParserException, EndBlockParserException
	{		
		keyword = parseKeyword(text);
		parseBlock(text);
	}

	public BlockParser(String keyword, StringBuffer text) throws BlockParserException
	{
		this.keyword = keyword;
		parseBlock(text);
	}


	public ArrayList<BlockParser> getChildren(String keyword)
	{
		ArrayList<BlockParser> result = new ArrayList<BlockParser>();
		for (BlockParser child : children)
		{
			if (child.getKeyword().equals(keyword))
				result.add(child);
		}
		return result;
	}

	public String getStringField(int index)throws BlockParserException
	{
		if (index < stringFields.size()) return stringFields.get(index);
		throw new BlockParserException("index out of range for string: "+index);		
	}

	public Element toXMLElement(Document doc)
	{

		Element result = doc.createElement(keyword);

		try
		{        				
			for (int i = 0; i < stringFields.size(); i++) 
			{
				XMLUtils.setStringAttribute(result, "s"+i, stringFields.get(i));
			}

			for (int i = 0; i < numberFields.size(); i++) 
			{
				if (numberFields.get(i) instanceof Integer)
					XMLUtils.setIntAttribute   (result, "ni"+i, numberFields.get(i).intValue());
				if (numberFields.get(i) instanceof Double)
					XMLUtils.setDoubleAttribute(result, "nd"+i, numberFields.get(i).doubleValue());

			}

			for (BlockParser child : children)
			{        
				Element childElement = child.toXMLElement(doc);
				result.appendChild(childElement);				
			}        	
		}
		catch (Exception e) 
		{        			System.err.println("error creating xml: "+keyword);
		e.printStackTrace();
		}

		return result;	
	}

	private void parseBlock(StringBuffer text) throws BlockParserException
	{
		stringFields  = new ArrayList<String>();
		numberFields  = new ArrayList<Number>();
		children      = new ArrayList<BlockParser>();

		// expects {
		parseOpenBracket(text);

		while (!parseCloseBracket(text))
		{
			boolean childOpened = false;
			try
			{
				// can be keyword ?
				String childKeyword = parseKeyword(text);
				// a keyword without a block of its own leaves its fields to this block
				childOpened = OPEN_BRACKET.matcher(text).lookingAt();

				BlockParser child = new BlockParser(childKeyword, text);
				children.add(child);

			}
			catch (Exception e)
			{
				if (childOpened)
					throw new BlockParserException("Error : "+e.getMessage()+ " key: "+keyword);
				try
				{       
					String field = parseStringField(text);
					stringFields.add(field);

				}catch (Exception e1) {

					try
					{
						Integer field = parseIntegerField(text);
						numberFields.add(field);

					}catch (Exception e2) {

						try
						{                                            
							Double field = parseDoubleField(text);
							numberFields.add(field);

						}catch (Exception e3) {

							e3.printStackTrace();
							throw new BlockParserException("Error : "+e3.getMessage()+ " key: "+keyword);
						}
					}
				}
			}
		}
	}

	private boolean parseCloseBracket(StringBuffer text) throws BlockParserException
	{
		while (text.length() != 0)
		{
			char nextChar = text.charAt(0);

			if (Character.isWhitespace(nextChar))
			{
				text.deleteCharAt(0);
				continue;
			}
			
			if (nextChar == '}') 
			{                                        
				text.deleteCharAt(0);
				return true;
			}
			return false;
		}	
		
		throw new BlockParserException("End of file reached!");
	}
	
	private void parseOpenBracket(StringBuffer text) throws BlockParserException
	{
		while (text.length() != 0)
		{
			char nextChar = text.charAt(0);

			if (Character.isWhitespace(nextChar))
			{
				text.deleteCharAt(0);
				continue;
			}

			if (nextChar == '{') 
			{                    			    
				text.deleteCharAt(0);
				return;
			}                    		

			throw new BlockParserException("Expecting \"{\" found:_\""+nextChar+"\u0002");
		}
	}   

	private String parseKeyword(StringBuffer text) throws BlockParserException, EndBlockParserException
	{
		String keyword = "";

		while (text.length() != 0)
		{
			if (keyword.length() == 4)
			{
				for (int i = 0; i < keyword.length(); i++) 
				{
					if (Character.isLetter(keyword.charAt(i)))
						return keyword;    					
				}        			
				text.insert(0, keyword);
				throw new BlockParserException("It's not a keyword!");
			}
			else if (keyword.length() > 4)
			{
				text.insert(0, keyword);
				throw new BlockParserException("Keyword is too long "+keyword);
			}
			else 
			{
				char nextChar = text.charAt(0);

				if (Character.isWhitespace(nextChar))
				{
					if (keyword.isEmpty()) 
					{
						text.deleteCharAt(0);
						continue;
					}
					text.insert(0, keyword);
					throw new BlockParserException("it's not a keyword "+keyword);
				}

				if (Character.isLetter(nextChar) && Character.isUpperCase(nextChar))
				{
					// ok it's a keyword: add to stirng and continue
					keyword += nextChar;
					text.deleteCharAt(0);
					continue;
				}

				if (Character.isDigit(nextChar))
				{
					// ok it's a keyword: add to stirng and continue
					keyword += nextChar;
					text.deleteCharAt(0);
					continue;
				}

				text.insert(0, keyword);
				throw new BlockParserException("It's not a keyword!");    			
			}    			
		}

		throw new EndBlockParserException("End of file reached!");
	}

	private static Double parseDoubleField(StringBuffer text) throws BlockParserException
	{
		String DoubleString = "";    	

		while (text.length() != 0)
		{
			char nextChar = text.charAt(0);

			if (Character.isDigit(nextChar) || 
					(nextChar == '-') || 
					(nextChar == '+'))                    
			{
				DoubleString += nextChar;
				text.deleteCharAt(0);
				continue;
			}

			// exponential ?
			if (Character.isLetter(nextChar))    			
			{
				if ((!DoubleString.isEmpty() && (nextChar == 'e')) ||
						(nextChar == 'E') )
				{
					DoubleString += nextChar;
					text.deleteCharAt(0);
					continue;	
				}
				text.insert(0, DoubleString);
				throw new BlockParserException("Error parsing Double field: expecting double, found: "+nextChar);
			}

			if (nextChar == '.')
			{
				if (!DoubleString.isEmpty())
				{
					DoubleString += nextChar;
					text.deleteCharAt(0);
					continue;    				        
				}
				throw new BlockParserException("Error parsing Double field: unexpected dot as first digit: "+nextChar);
			}

			if (!DoubleString.isEmpty())
			{
				try
				{
					return Double.parseDouble(DoubleString);
				}
				catch (NumberFormatException e)
				{
					throw new BlockParserException(e.getMessage());
				}
			}

			throw new BlockParserException("Error parsing Numeric field: expecting number, found: "+nextChar);
		}

		throw new BlockParserException("End of file reached!");
	}   

	private static Integer parseIntegerField(StringBuffer text) throws BlockParserException
	{

		String IntegerString = "";    	

		while (text.length() != 0)
		{

			char nextChar = text.charAt(0);

			if (Character.isDigit(nextChar) || (nextChar == '-'))
			{
				IntegerString += nextChar;
				text.deleteCharAt(0);
				continue;
			}

			// a '[' ends the number
			if (nextChar == '[')
			{                
				return parseIntegerFieldFromString(IntegerString);
			}

			if ( Character.isLetter(nextChar))
			{				
				text.insert(0, IntegerString);
				throw new BlockParserException("Error parsing Numeric field: expecting number, found: "+nextChar);
			}

			if (nextChar == '.')
			{
				text.insert(0, IntegerString);
				throw new BlockParserException("Error parsing Integer field: dot found, maybe it's a double "+nextChar);
			}

			// any other character ends the number
			return parseIntegerFieldFromString(IntegerString);
		}

		throw new BlockParserException("End of file reached!");		
	}

	private static Integer parseIntegerFieldFromString(String IntegerString) throws BlockParserException
	{
		if (!IntegerString.isEmpty())
		{
			try
			{
				return Integer.parseInt(IntegerString);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				throw new BlockParserException(e.getMessage());
			}
		}
		else
		{
			throw new BlockParserException("Error parsing Numeric field: expecting number, found: "+IntegerString);            		
		}
	}

	private String parseStringField(StringBuffer text) throws BlockParserException
	{
		String stringField = "";

		// more similar to parse keywrod, need a state to remove only the first and last qutoes:
		// Look:
		// MAA "string in a string" 5

		// string field MUST have " at the beginning:

		boolean stringIsStarted = false;

		while (text.length() != 0)
		{
			char nextChar = text.charAt(0);

			// starting or ending quote
			if (nextChar == '\"')
			{
				if (stringIsStarted)
				{
					text.deleteCharAt(0);                
					return stringField;                    
				}

				text.deleteCharAt(0);
				stringIsStarted = true;
				continue;
			}

			if (Character.isWhitespace(nextChar))
			{
				if (stringIsStarted)
				{
					stringField += nextChar;
					text.deleteCharAt(0);
					continue;
				}
				text.deleteCharAt(0);
				continue;
			}

			if (stringIsStarted)
			{
				stringField += nextChar;
				text.deleteCharAt(0);
				continue;
			}

			throw new BlockParserException("String Field : unexpected character: "+nextChar);
		}

		throw new BlockParserException("End of file reached!");
	}
	
	private String getKeyword()
	{
		return keyword;
	}

	public ArrayList<Number> getNumberFields()
	{
		return numberFields;
	}

	public Number getNumberField(int index)throws BlockParserException
	{
		if (index < numberFields.size()) return numberFields.get(index);
		throw new BlockParserException("index out of range for number: "+index);
	}

	public int countNumberField()
	{
		return numberFields.size();
	}
	
	public String parseOptionType(String optionsField)
	{
		StringBuffer text = new StringBuffer(optionsField);
		
		String type = "-1"; // -1 means not specified
		try
		{
			type = parseDataIndexBlock(text);
		}catch (Exception e) 
		{
			// It's not an index block
		}
		return type;
	}

	public LinkedHashMap<String, String> parseOptions(String optionsField) 
			throws BlockParserException
	{
		LinkedHashMap<String, String> optionMap = new LinkedHashMap<String, String>();
		StringBuffer text = new StringBuffer(optionsField);
		
		try
		{
			parseDataIndexBlock(text);
		}catch (Exception e) 
		{
			// It's not an Option block
			return optionMap;
		}
		// it is an option block:
		
		while (!parseSingleChar(text, '|'))
		{
			String label = parseDataStringBlock(text); 
			String index = parseDataIndexBlock (text);
			
			if (optionMap.containsKey(index))
			{
				String cloneLabel = optionMap.get(index);
				if (cloneLabel.trim().isEmpty())
				{
					optionMap.put(index, label);
				}
				else
				{
					throw new BlockParserException("What?!? two option with" +
							" the same index?! but label is empty? "+
							(cloneLabel.trim().isEmpty()));
				}
			}
			else
				optionMap.put(index, label);
		}			
		
		return optionMap;
	}
	
	private String parseDataStringBlock(StringBuffer strBuf) throws BlockParserException
	{
		// can be:
		// "block pricinpale b'iè"
		// "" = if is the default

		// parsing is like parsing a string field: just search for pipe |:
		String resultString = "";

		while (strBuf.length() != 0)
		{
			char c = strBuf.charAt(0);

			if (c == '|')
			{			
				return resultString;
			}

			resultString += c;
			strBuf.deleteCharAt(0);
		}

		throw new BlockParserException("Parsing data string block: end of file");
	}

	private String parseDataIndexBlock(StringBuffer strBuf) throws BlockParserException
	{
		parseSingleChar(strBuf, '|');
		Number n = parseNumberField(strBuf);
		parseDefaultKeyword(strBuf);
		parseSingleChar(strBuf, '|');

		return n.toString();
	}

	private void parseDefaultKeyword(StringBuffer strBuf)
	{
		if (strBuf != null)
		{
			if (strBuf.toString().startsWith("[DEFAULT]"))
			{
				int startIndex = strBuf.toString().indexOf("[DEFAULT]");
				int endIndex   = startIndex+"[DEFAULT]".length();
				strBuf.replace(startIndex, endIndex, "");
				
				System.err.println("Removing strange DEFAULT keyword in option key");
			}
		}
	}

	private Number parseNumberField(StringBuffer strBuf) throws BlockParserException
	{
		// tries an integer first, then a double
		try
		{
			return parseIntegerField(strBuf);
		}
		catch (BlockParserException e)
		{
		}
		try
		{
			return parseDoubleField(strBuf);
		}
		catch (BlockParserException e)
		{
		}	
		throw new BlockParserException("cannot parse number "+strBuf);
	}
	
	private boolean parseSingleChar(StringBuffer strBuf, char token) throws BlockParserException 
	{
		if (strBuf.length() != 0)
		{
			char c = strBuf.charAt(0);
			if (c == token)
			{
				strBuf.deleteCharAt(0);

				return true;
			}
			return false;
		}
		throw new BlockParserException("Data block: expecting "+token+" but end of file");
	}

	@Override
	public String toString()
	{
		String result      = "";

		String outputBegin="";
		try
		{
			outputBegin+=keyword+": "+getNumberField(0);        	
			outputBegin+=numberFields;
		}
		catch (BlockParserException e)
		{
			e.printStackTrace();
		}
		
		for (BlockParser child : children)
		{                    
			String getOutput = child.toString();			
			if (!getOutput.isEmpty())					
				result += outputBegin+" ----- "+child.toString(); 			
		}

		return outputBegin+"\n"+result;
	}

	private static final Pattern    OPEN_BRACKET = Pattern.compile("\\s*\\{");

	private String                  keyword;
	private ArrayList<String>       stringFields;
	private ArrayList<Number>       numberFields;
	private ArrayList<BlockParser>  children;
}

/*
 * Turns one text block cut from an xpk peak file into structured data. The constructor reads the
 * block's first line to decide whether it is a signal block or an injury-parameter block, then
 * hands the same reader to the matching parser. A signal block yields one hierarchical id, a
 * model/name/position triple and one MADYMOSignalComp per row, keyed by component name in file
 * order. An injury block yields one MADYMOInjuryParam per parameter, and its block-level id,
 * model, name and type fields end up holding the values of the last parameter read. Any parsing
 * failure comes out of the constructor as an exception that carries the full block text.
 */
package it.velrotix.integration.madymo.parser;

import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**Represents a block of data in the xpk file
 * 
 */
public class MADYMOBlockData {
	/**
	 * Values for blockType: parseBlockData sets one of them from the block's first line, and
	 * MADYMOParser uses them to sort blocks into signals and injuries.
	 */
	public static final int SIGNAL_BLOCK_TYPE = 1;
	public static final int INJURY_PARAM_BLOCK_TYPE = 2;
	
    /**
     * Every injury block gets this as its fullName, so every injury block has the same key in
     * MADYMOParser's injuries map.
     */
    public static final String INJURY_PARAM_LABEL = "INJURY PARAMETERS";
		
	private static final String MALFORMED_BLOCK_EXCEPTION = MADYMONodeManager
			.getString("madymo.parser.error.block.malformed");
	private static final String ON_BLOCK_LABEL = MADYMONodeManager
			.getString("madymo.parser.error.block.onblock");
	/**
	 * Prefix for placeholder model, name or position text, built from an id segment when the block
	 * gives no text of its own.
	 */
	private static final String ID_LABEL = MADYMONodeManager
			.getString("madymo.parser.label.id");					

	private int blockType; // block type
	private String[] id; // model hierarchical id
	private String name; // model name
	private String model; // model type
	
	private String position; // model position
							 
	private String fullName; // full identifier
	private String type; 	 // time value type
	
	/**
	 * For signal blocks the key is the component name and the value a MADYMOSignalComp; for injury
	 * blocks the key is the parameter header text and the value a MADYMOInjuryParam. Insertion
	 * order is kept, and a repeated key replaces the earlier value in its original position.
	 */
	private LinkedHashMap< String, Object > components; 
	
	public MADYMOBlockData( String block ) throws Exception 
	{
		parseBlockData( block );	
	}

	/**
	 * Puts '/' before each id segment, so ["1","",""] gives "/1//"; with no id the result is the
	 * empty string.
	 */
	public String getIDString( ) 
	{
		String idString = "";
		if ( id != null )
			for ( int i = 0; i < id.length; i++ ) {
				idString = idString + '/' + id[ i ];
			}
		return idString;
	}
	
	public String[ ] getID() { return id; }
	public String getName() { return name; }
	public String getModel() { return model; }
	public String getPosition() { return position; }
	public String getFullName() { return fullName; }
	public String getType() { return type; }
	public int getBlockType() { return blockType; }
	public LinkedHashMap< String, Object > getComponents() { return components; }
	
	
	/**	parses data on the block of data	 
	 */ 	
	private void parseBlockData( String block ) throws Exception {
		// Reset here so that a block only ever holds the components from its own text.
		components = new LinkedHashMap< String, Object >();
	
		BufferedReader reader = null;
		try{
			reader = new BufferedReader( new StringReader( block ) );
			String readLine;
		
			readLine = reader.readLine();
			// Only the first line decides the kind of block. An empty block makes readLine null,
			// so this test throws, and the catch below wraps that failure like any other.
			if ( !( readLine.startsWith( MADYMOParser.IDENTIFIER_STARTER ) ) &&
				 !( readLine.startsWith( MADYMOParser.INJURY_PARAMETER_STARTER ) ) ) 
			{
				throw new Exception( MALFORMED_BLOCK_EXCEPTION + ": " + readLine );
			}
			
			blockType = ( readLine.startsWith( MADYMOParser.IDENTIFIER_STARTER ) ) ? 
					SIGNAL_BLOCK_TYPE : INJURY_PARAM_BLOCK_TYPE;
			
			switch ( blockType ) {
			case SIGNAL_BLOCK_TYPE:
				parseSignalBlock( reader );
				break;
			case INJURY_PARAM_BLOCK_TYPE:
				parseInjuryParamBlock( reader, readLine );
				break;

			default:
				break;
			}
		}
		catch ( Exception e ) {
			// Any failure, including index and number errors from the column slicing below, is
			// rethrown with the whole block text so the caller can see which block broke.
			throw new Exception( ON_BLOCK_LABEL + ":\n" + block, e );
		}
		finally {
			if ( reader != null ) reader.close();
		}		
	}
	
	private void parseSignalBlock( BufferedReader reader ) throws Exception {	
		String[ ] fields;
		
		// The line after the identifier line is skipped, and the next one holds the full signal
		// title.
		String readLine = reader.readLine();
		
		readLine = reader.readLine();
		fullName = readLine.trim();
		
		String firstPart = "";
		// The title is split in four parts: text before the first '/' is an optional label, the
		// text from '/' up to '(' is the id path, the text inside the parentheses gives model and
		// name, and the text after ')' is the position. For "/1/2/3 ( /HEAD/ACC ) - LEFT" this
		// gives id ["1","2","3"], model "HEAD", name "ACC" and position "LEFT".
		int startIndex = fullName.indexOf( '/' );
		int firstIndex = -1;
		int lastIndex = -1;
		if ( startIndex != -1 ) {
			firstIndex = fullName.substring( startIndex ).indexOf( '(' ) + startIndex;
			lastIndex = fullName.substring( startIndex ).indexOf( ')' ) + startIndex;
			// The substring stops one character before '(' so that the separator in front of it is
			// left out.
			id = parseID( fullName.substring( startIndex, firstIndex - 1 ).trim() );
			if ( startIndex != 0 ) {
				firstPart = fullName.substring( 0, startIndex ).trim();
				// A label that ends in ':' loses its last two characters.
				if ( firstPart.endsWith( ":" ) ) {
					firstPart = firstPart.substring( 0, firstPart.length() - 2 ).trim();
				}
			}
		}
		else {
			id = null;
		}
		// firstIndex stays -1 only when the title has no '/', and then the whole title becomes the
		// model.
		if ( firstIndex != -1 ) {
			// The token skips '(' and the character after it. middleIndex is searched from the
			// token's second character, so a leading '/' on the model is not taken as the
			// model/name split; middleIndex + 1 is the split's position within the token.
			String token = fullName.substring( firstIndex + 2, lastIndex );
			int middleIndex = token.substring( 1 ).indexOf('/');
			model = ( middleIndex != -1 ) ? token.substring( 0, middleIndex + 1 ).trim() : token.trim();
			if ( model.startsWith( "/" ) ) {
				model = model.substring( 1 );
			}
			else if ( model.equals( "" ) && id[ 0 ].equals( "" ) && !firstPart.equals( "" ) ) {
				model = firstPart;
				firstPart = "";
			}
			else if ( model.equals( "" ) && !id[ 0 ].equals( "" ) ) {
				model = ID_LABEL + " " + id[ 0 ];
			}
            // The name keeps the leading '/' of the split, which the next check removes. Its
            // fallbacks follow the same order as the model's, using the second id segment.
            name = ( middleIndex != -1 ) ? token.substring( middleIndex + 1 ).trim() : "";
            if ( name.startsWith( "/" ) ) {
                name = name.substring( 1 );
            }
            else if ( name.equals( "" ) && id[ 1 ].equals( "" ) && !firstPart.equals( "" ) ) {
                name = firstPart;
                firstPart = "";
            }
            else if ( name.equals( "" ) && !id[ 1 ].equals( "" ) ) {
                name = ID_LABEL + " " + id[ 1 ];
            }               
            // The position fallbacks use the third id segment in the same way.
            position = fullName.substring( lastIndex + 1 ).trim();
            if ( position.startsWith( "- " ) ) {
                position = position.substring( 2 );
            }
            else if ( position.equals( "" ) && id[ 2 ].equals( "" ) && !firstPart.equals( "" ) ) {
                position = firstPart;
                firstPart = "";
            }
            else if ( position.equals( "" ) && !id[ 2 ].equals( "" ) ) {
                position = ID_LABEL + " " + id[ 2 ];
            }                 
		}
		else {
		    model = fullName;
		    name = "";
            position = "";
		}
		
		readLine = reader.readLine();
		// A limit of 5 leaves everything after the fourth run of spaces in fields[4]. The type is
		// that text up to the last ']', leaving out both the ']' and the character before it.
		fields = readLine.split( " +", 5 );
		type = fields[ 4 ].substring(0, fields[ 4 ].lastIndexOf(']') - 1).trim() ;
		
		// Component rows end at the first blank line or at the end of the block.
		while ( reader.ready() ) {
			readLine = reader.readLine();
			if ( readLine == null || readLine.trim().equals( "" ) )
				break;
			
			// Each value starts as NaN and stays NaN when its fixed column range is blank, is not
			// a number, or lies past the end of a short line.
			double maxTime = Double.NaN;
			double maxValue = Double.NaN;
			double minTime = Double.NaN;
			double minValue = Double.NaN;
			
			try {
				// Fixed columns: name 0–38, minimum value 38–50, its time 50–59, maximum value
				// 59–71, its time 71–80.
				minValue = Double.parseDouble( readLine.substring( 38, 50 ) );
			} catch ( Exception e ) {
				;
			}
			try {
				minTime = Double.parseDouble( readLine.substring( 50, 59 ) );
			} catch ( Exception e ) {
				;
			}
			try {
				maxValue = Double.parseDouble( readLine.substring( 59, 71 ) );
			} catch ( Exception e ) {
				;
			}
			try {
				maxTime = Double.parseDouble( readLine.substring( 71, 80 ) );
			} catch ( Exception e ) {
				;
			}
			
			// Unlike the value columns, this slice throws on a line shorter than 38 characters,
			// and that aborts the whole block.
			String componentName = readLine.substring( 0, 38 ).trim();
			// A component named "-" is stored under the signal's type instead.
			if ( componentName.equals( "-" ) )
			    componentName = type;
			
			MADYMOSignalComp signal = new MADYMOSignalComp( componentName,
					maxTime, maxValue, minTime, minValue );
			components.put( componentName, signal );
		}
	}
	
	/**
	 * Each parameter in the block is a header line, whose useful text starts at column 30, then a
	 * type line after ".: ", then detail lines up to a blank line.
	 */
	private void parseInjuryParamBlock( BufferedReader reader, String readLine ) throws Exception {		
		String[ ] fields;
		
		// A fixed label is used instead of a per-block title, so all injury blocks share one name.
		fullName = INJURY_PARAM_LABEL;
				
		while ( reader.ready() && !readLine.trim().equals( "" ) ) {					
			MADYMOInjuryParam param = null;
					
			// The whole rest of the line from column 30 on is the parameter's key and full name.
			// Id, model and name are cut from it as in the signal title, but without the label
			// fallback.
			String info = readLine.substring( 30 );
			String parameterName = info;
			int firstIndex = info.indexOf( '(' );
			int lastIndex = info.indexOf( ')' );			
			id = parseID( info.substring( 0, firstIndex - 1 ).trim() );						
			String token = info.substring( firstIndex + 2, lastIndex );
			int middleIndex = token.substring( 1 ).indexOf( '/' );
			model = ( middleIndex != -1 ) ? token.substring( 0, middleIndex + 1 ).trim() : token.trim();
			if ( model.startsWith( "/" ) ) {
				model = model.substring( 1 );
			}
			else if ( model.equals( "" ) && !id[ 0 ].equals( "" ) ) {
				model = ID_LABEL + " " + id[ 0 ];
			}				
			name = ( middleIndex != -1 ) ? token.substring( middleIndex + 1 ).trim() : "";
			if ( name.startsWith( "/" ) ) {
				name = name.substring( 1 );
			}				
			else if ( name.equals( "" ) && !id[ 1 ].equals( "" ) ) {
				name = ID_LABEL + " " + id[ 1 ];
			}
			readLine = reader.readLine();			
			type = readLine.substring( readLine.indexOf( ".: " ) + 3 ).trim();					
			
			param = new MADYMOInjuryParam( parameterName, model, name, id, type );
			while ( true ) {
				readLine = reader.readLine();
				if ( readLine == null ) {
					// end of input
					return;
				}
				// A blank line ends the current parameter. If the line after it is present and is
				// not the dash terminator, it becomes the header of the next parameter, and the
				// outer loop starts again with it.
				if ( readLine.trim().equals( "" ) && reader.ready() ) {
					// in case some blank lines in the file
					readLine = reader.readLine();
					if ( readLine != null && !readLine.equals( MADYMOParser.END_OF_FILE_STARTER ) ) {
						break;
					}
					else {
						return;
					}
				}
				else if ( readLine.trim().equals( "" ) && !reader.ready() ) {
					// end of file
					return;
				}				
				// Starting two characters after ".:" keeps a leading space, so the split gives an
				// empty first field and the numbers start at index 1.
				info = readLine.substring( readLine.indexOf( ".: " ) + 2 );				
				fields = info.split( " +" );				
				int len = fields.length;																
				if ( readLine.startsWith( MADYMOParser.VALUE_STARTER ) ) {
					// Two fields mean a plain value. Sixteen fields mean value, t1, t2 and window
					// at indexes 1, 5, 9 and 13, with the other tokens skipped. Any other count
					// rejects the block.
					if ( len == 2 ) {
						double value = Double.NaN;
						try {
							value = Double.parseDouble( fields[ 1 ] );
						} catch ( Exception e ) {
							; 
						}
						
						param.setValue( value );
					}
					else if ( len == 16 ) {						
						double value = Double.NaN, t1 = Double.NaN, t2 = Double.NaN, window = Double.NaN;
						try {
							value = Double.parseDouble( fields[ 1 ] );
						} catch ( Exception e ) {
							; 
						}
						try {
							t1 = Double.parseDouble( fields[ 5 ] );
						} catch ( Exception e ) {
							; 
						}
						try {
							t2 = Double.parseDouble( fields[ 9 ] );
						} catch ( Exception e ) {
							; 
						}
						try {
							window = Double.parseDouble( fields[ 13 ] );
						} catch ( Exception e ) {
							; 
						}						
						param.setValue( value );
						param.setT1( t1 );
						param.setT2( t2 );
						param.setWindow( window );
					}
					else {
						throw new Exception( MALFORMED_BLOCK_EXCEPTION + ": " + readLine );
					}
				}
				else if ( readLine.startsWith( MADYMOParser.MAXIMUM_VALUE_STARTER ) ) {
					double maxValue = Double.NaN;
					try {
						maxValue = Double.parseDouble( fields[ 1 ] );
					} catch ( Exception e ) {
						; 
					}
					param.setMaxValue( maxValue );
				}
				else if ( readLine.startsWith( MADYMOParser.TIME_STARTER ) ) {
					double time = Double.NaN;
					try {
						time = Double.parseDouble( fields[ 1 ] );
					} catch ( Exception e ) {
						; 
					}							
					param.setTime( time );
				}
				// The parameter is stored after its first detail line, whether or not that line
				// matched a starter, and is stored again on each later line. A parameter that has
				// no detail line before its blank line is never stored.
				if ( param != null ) {
					components.put( parameterName, param );
				}
			}
		}
	}
	
	/**	parses string with id elements of an object of the test
	 * 	@return -  array containing identifiers of an object
	 */ 	
	private static String[ ] parseID( String idString ) {
		// idString must be in the form /fir/sec/thi
		// where - fir - id of MADYMOComponent
		// sec - id of MADYMOComponent model
		// thi - id of simulation object which the MADYMOComponent belongs to
		
		String[ ] tokens = idString.split( "/" );
		// The three slots are pre-filled with "" so callers can test id[0], id[1] and id[2]
		// without null checks. Text before the first '/' is dropped and each later segment fills
		// the next slot, so "/5" gives ["5","",""].
		String[ ] id = new String[ 3 ];		
		Arrays.fill( id, "" );
				
		for ( int i = 1; i < tokens.length; i++ ) {
			id[ i - 1 ] = tokens[ i ].trim();
		}

		return id;
	}
}

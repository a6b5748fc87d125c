/*
 * Splits an xpk peak file into text blocks and turns each one into a MADYMOBlockData. parse opens
 * the file; getBlocks then reads the first line, scans injury blocks up to the peak-values header
 * and scans signal blocks to the end. Both scans and getBlockString share lastLineRead, which
 * always holds the line already read but not yet used, so each step starts where the previous one
 * stopped. Parsed blocks are kept in file order in one list and also sorted into a signal list and
 * an injury map, and the accessors return null until parse has run.
 */
package it.velrotix.integration.madymo.parser;

import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**Class, which parses data from xpk file 
 * 
 */
public class MADYMOParser {
	/**
	 * These prefixes are matched with startsWith, so leading spaces count: INJURY_STARTER has one
	 * space and does not match the INJURY_PARAMETER_STARTER line, which has five.
	 */
	public static final String INJURY_STARTER = " INJURY PARAMETERS";	
	public static final String INJURY_PARAMETER_STARTER = "     INJURY PARAMETER ID";
	public static final String SIGNAL_STARTER = " PEAK VALUES OF SIGNALS";
	public static final String IDENTIFIER_STARTER = "- identifier ";
	public static final String END_OF_FILE_STARTER = "-------------";
	public static final String VALUE_STARTER = "        VALUE";
	public static final String TIME_STARTER = "        TIME";
	public static final String MAXIMUM_VALUE_STARTER = "        MAXIMUM VALUE";		
	public static final String MADYMO_ERROR_FROM_LOG = MADYMONodeManager
			.getString("madymo.parser.error.identifier");
			
	private File peakFile;
	private BufferedReader peakFileStream = null;
	private String lastLineRead;
	private LinkedList< MADYMOBlockData > blockDataArray;
	private LinkedList< MADYMOBlockData > signals;
	private LinkedHashMap< String, MADYMOBlockData > injuries;
	
	public MADYMOParser( File peakFile ) {
		this.peakFile = peakFile;
	}
	
	/**
	 * parses data from the xpk file
	 */
	public void parse() throws Exception {		
		// parse opens its own reader, apart from open(); close() closes whichever reader the field
		// holds last.
		peakFileStream = new BufferedReader( new FileReader( peakFile ) );
		ArrayList< String > blocks = getBlocks();
		blockDataArray = new LinkedList< MADYMOBlockData >();
		signals = new LinkedList< MADYMOBlockData >();
		injuries = new LinkedHashMap< String, MADYMOBlockData >();
		for ( String block: blocks ) {
			// Empty block strings are skipped.
			if ( !block.equals( "" ) ) {
				MADYMOBlockData mbd = new MADYMOBlockData( block );
				blockDataArray.add( mbd );
				if ( mbd.getBlockType() == MADYMOBlockData.SIGNAL_BLOCK_TYPE ) {
					signals.add( mbd );
				}
				else if ( mbd.getBlockType() == MADYMOBlockData.INJURY_PARAM_BLOCK_TYPE ) {			
					// Every injury block has the same fullName, so a later injury block replaces
					// an earlier one and the map holds at most one entry.
					injuries.put( mbd.getFullName(), mbd );
				}					
			}				
		}
	}
	
	/*
	 * returns block data array
	 * 
	 */
	public LinkedList< MADYMOBlockData > getBlockDataArray() { return blockDataArray; }	
	public LinkedList< MADYMOBlockData > getSignals() { return signals; }
	public LinkedHashMap< String, MADYMOBlockData > getInjuries() { return injuries; }
	
	private ArrayList<String> getBlocks( ) throws IOException {
		ArrayList< String > blocks = new ArrayList< String >();		
		lastLineRead = peakFileStream.readLine();			
		blocks.addAll( parseInjuryBlocks() );			
		blocks.addAll( parseSignalBlocks() );
		
		return blocks;
	}
	
	private ArrayList< String > parseInjuryBlocks( ) throws IOException {
		ArrayList< String > blocks = new ArrayList< String >();
		// The scan stops at the signal header, or when ready() reports false; the header line
		// stays in lastLineRead for parseSignalBlocks.
		while ( peakFileStream.ready() && !( lastLineRead.startsWith( SIGNAL_STARTER ) ) ) {			
			if ( lastLineRead.startsWith( INJURY_STARTER ) ) {
				// After the injury header the next two lines are skipped, and the third line
				// starts the block.
				peakFileStream.readLine();
				peakFileStream.readLine();
				lastLineRead = peakFileStream.readLine();
				blocks.add( getBlockString( IDENTIFIER_STARTER, END_OF_FILE_STARTER ) );
			}
			else {
				lastLineRead = peakFileStream.readLine();
			}
		}
		return blocks;
	}
	
	private ArrayList< String > parseSignalBlocks( ) throws IOException {
		ArrayList< String > blocks = new ArrayList< String >();
		while ( peakFileStream.ready() ) {		
			// getBlockString leaves lastLineRead on the next identifier line, so consecutive
			// blocks are taken without an extra read; only lines outside a block move the reader
			// on here.
			if ( lastLineRead.startsWith( IDENTIFIER_STARTER ) ) {
				blocks.add( getBlockString( IDENTIFIER_STARTER, END_OF_FILE_STARTER ) );	
			}
			else {
				lastLineRead = peakFileStream.readLine();
			}
		}
		return blocks;
	}
	
	/**
	 * Collects lines, starting with lastLineRead and joined by '\n', up to the next line that
	 * starts with blockStart or blockFinish. That line is left out of the block and stays in
	 * lastLineRead, and such a line must appear before the input ends.
	 */
	private String getBlockString( String blockStart, String blockFinish ) throws IOException {		
		StringBuffer buffer = new StringBuffer( lastLineRead );		
		while ( true ) {
			lastLineRead = peakFileStream.readLine();
			if ( lastLineRead.startsWith( blockStart ) || lastLineRead.startsWith( blockFinish ) ) {
				break;
			}
			buffer.append( '\n' + lastLineRead );
		}
		
		return buffer.toString();	
	}

	
	/**
	 * Opens the file from which the parser reads info 
	 * 
	 * @throws IOException
	 */
	public void open( ) throws IOException {
		peakFileStream = new BufferedReader( new FileReader( peakFile ) );
	}
	
	/**
	 * Closes the file from which the parser reads info 
	 */
	public void close( ) {
		try {
			if ( peakFileStream != null ) peakFileStream.close(); 
		} 
		catch ( Exception e ) { e.printStackTrace(); }
	}
}

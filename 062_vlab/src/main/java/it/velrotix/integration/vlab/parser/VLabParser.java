package it.velrotix.integration.vlab.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class VLabParser {
	private File resultFile;
	private BufferedReader resultFileStream = null;
	private double[][] values;
    
    /**
     * US symbols keep '.' as the decimal separator whatever the default locale is.
     */
    private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
    public static final DecimalFormat format = new DecimalFormat("", US_DFS);

	public VLabParser(File resultFile) {
		this.resultFile = resultFile;
	}
	
	/**
	 * Skips the first line of an already opened stream.
	 */
	public void parseHeader() throws ParseException {
        try {
            resultFileStream.readLine(); // header
        } catch (Exception e) {
            throw new ParseException(e, "");
        }
	}
	
	private void parseValues(int dimension) throws Exception {
		String lastLineRead = "";
		int index = 0;
		String delimiter = "\\s+";
		try {
			// Blank lines are skipped here and not counted in dimension.
			values = new double[dimension][2];
			while(resultFileStream.ready()) {
				lastLineRead = resultFileStream.readLine();
				
				if (!lastLineRead.trim().equals("")) {
					// Limit 2 gives at most two tokens. "1.5 2.0 3.0" yields "1.5" and "2.0 3.0",
					// and parse reads the leading 2.0 and ignores the rest. A line with one token
					// fails on tokens[1].
					String[] tokens = lastLineRead.split(delimiter, 2);
					
					values[index][0] = format.parse(tokens[0]).doubleValue();
					values[index][1] = format.parse(tokens[1]).doubleValue();
					
					index++;
				}
			}
		} catch (Exception e) {
			throw new ParseException(e, lastLineRead);
		}
	}
	
	/**
	 * Expects open() to have been called. It closes the stream, so parse() reopens it.
	 */
	private int getLineCount() throws Exception {
		int index = 0;
		
		parseHeader();
		while(resultFileStream.ready()) {
			if (!resultFileStream.readLine().trim().equals("")) {
				index++;
			}
		}
		
		close();
		return index;
	}
	
	public void parse() throws Exception {
		int dimension;
		
		dimension = getLineCount();
		open();
		parseHeader();
		parseValues(dimension);
	}

	public void open() throws Exception {
		resultFileStream = new BufferedReader(new FileReader(resultFile));
	}
	
	public void close() {
		try {
			if (resultFileStream != null) {
				resultFileStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public File getResultFile() {
		return resultFile;
	}


	public BufferedReader getResultFileStream() {
		return resultFileStream;
	}

	public double[][] getValues() {
		return values;
	}
}

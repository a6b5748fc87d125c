/*
 * Reads a MetaPost result file and turns each keyword-headed block into a responses, history or
 * complex-history object. The calls must come in the order open, parse, close. open creates the
 * reader and the result lists. parse before open fails on the null reader, and the getters return
 * null until open succeeds. The current line and the block buffer are fields shared between parse
 * and parseBlock.
 */
package it.velrotix.integration.metapost.parser;

import it.velrotix.integration.metapost.workflow.library.MetaPostNodeManager;
import it.velrotix.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaPostParser {

	private static final String RESPONSES = "RESPONSES";
	private static final String HISTORY = "HISTORY";
	private static final String COMPLEX = "COMPLEX_HISTORY";
	private static final String END = "END";
	private static final String COMMENT = "#";
	
	

	private static final String MISSING_RESULT_FILE = MetaPostNodeManager.getString("metapost.error.missing.result");
	
	private static final Logger LOGGER = Logger.getLogger(MetaPostParser.class.getName());

	private final File resultFile;
	private BufferedReader resultFileReader = null;
	private final ArrayList<String> block = new ArrayList<String>();
	private String line = "";
	
	private ArrayList<MetaPostResponses> responses = null;
	private ArrayList<MetaPostHistory> history = null;
	private ArrayList<MetaPostComplex> complex = null;
	

	public MetaPostParser(File file) {
		this.resultFile = file;
	}

	public void parse() throws ParseException {
		try {

			// Reading stops when ready() reports no more input or readLine returns null.
			while (resultFileReader.ready()) {
				line = resultFileReader.readLine();
				if (null == line) {
					return;
				}

				// Keywords are matched anywhere in a non-comment line. COMPLEX_HISTORY is tested
				// before HISTORY because it contains HISTORY; in the other order, complex blocks
				// would be parsed as plain histories.
				if (!line.startsWith(COMMENT)) {
					if (line.contains(RESPONSES)) {
						responses.add(new MetaPostResponses(parseBlock()));
					} else if (line.contains(COMPLEX)) {
						// The keyword is removed and the rest of the header is parsed for the id
						// and name: "COMPLEX_HISTORY 3: curve" becomes id "3" and name "curve".
						String headerLine = line.replace(COMPLEX, "");
						MetaPostComplex mpc = new MetaPostComplex(parseBlock());
						mpc.setIdName(headerLine);
						complex.add(mpc);
					} else if (line.contains(HISTORY)) {
						String headerLine = line.replace(HISTORY, "");
						MetaPostHistory mph = new MetaPostHistory(parseBlock());
						mph.setIdName(headerLine);
						history.add(mph);
					}
				}
			}
		} catch (IOException ioe) {
			throw new ParseException(ioe, line);
		} catch (Exception e) {
			throw new ParseException(e, line);
		}
	}

	/**
	 * Collects trimmed, non-empty, non-comment lines up to the first line containing END, which is
	 * consumed but not stored. Any data line containing END also ends the block. The returned list
	 * is the shared field and is cleared on the next call. The block classes extract their values
	 * in their constructors before that happens.
	 */
	protected ArrayList<String> parseBlock(){

		if (!block.isEmpty()) {
			block.clear();
		}

		try {
			while (true) {

				// At end of file readLine returns null and trim throws. The catch below turns this
				// into IllegalStateException, and parse wraps that in ParseException.
				line = resultFileReader.readLine().trim();

				if (!line.startsWith(COMMENT)) {
					if (!line.contains(END)) {

						if (!line.isEmpty()) {
							block.add(line);
						}
					} else {
						break;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, String.format(e.getMessage()));
			throw new IllegalStateException(e);
		}

		return block;
	}

	/**
	 * Any failure to open is replaced by the localized missing-result message, and the original
	 * cause is dropped. Fresh result lists are created only after the reader opens.
	 */
	public void open() throws Exception {
		try {
			resultFileReader = new BufferedReader(new FileReader(resultFile));
		} catch (Exception e) {
			throw new Exception(MISSING_RESULT_FILE);
		}

		responses = new ArrayList<MetaPostResponses>();
		history = new ArrayList<MetaPostHistory>();
		complex = new ArrayList<MetaPostComplex>();
	}

	/**
	 * Errors while closing are logged, not thrown.
	 */
	public void close() {
		try {
			IOUtils.safeClose(resultFileReader);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, String.format(e.getMessage()));
		}
	}

	public ArrayList<MetaPostResponses> getResponses() {
		return responses;
	}
	
	public ArrayList<MetaPostHistory> getHistory() {
		return history;
	}
	
	public ArrayList<MetaPostComplex> getComplex() {
		return complex;
	}
}

/*
 * Reads a CST result file: a header of labelled lines followed by tab-separated x and y number
 * pairs. Callers call open, then parse, then close, and parse's header and value passes share the
 * same reader in sequence. The header's Npoints count sizes the two value arrays. Each number may
 * use a comma or a dot as its decimal mark and may carry an exponent. Any failure is rethrown as
 * ParseException with the last line read.
 */
package it.velrotix.integration.cst.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class parses the result file of CST simulation
 */
public class CSTParser {

	// Headers Start
	private static final String TITLE_STARTER = "Title";
	private static final String XLABEL_STARTER = "Xlabel";
	private static final String YLABEL_STARTER = "Ylabel";
	private static final String CURVELABEL_STARTER = "Curvelabel";
	private static final String NPOINTS_STARTER = "Npoints";
	private static final String TYPE_STARTER = "Type";
	private static final String SUBTYPE_STARTER = "Subtype";
	private static final String IMPEDANCE_STARTER = "Impedance";
	// End Headers Start

	// Member variables

	private final File resultFile;
	/**
	 * Null until open is called. If either parse pass runs before open, the resulting
	 * NullPointerException is wrapped in ParseException.
	 */
	private BufferedReader resultFileStream = null;

	private double[] xValues;
	private double[] yValues;

	private String title = "";
	private String xLabel = "";
	private String yLabel = "";
	private String curveLabel = "";
	private int pointsNum = 0;
	private String type = "";
	private String subType = "";
	private String impedance = "";

	private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
	private static final DecimalFormatSymbols IT_DFS = new DecimalFormatSymbols(Locale.ITALY);

	public static final DecimalFormat engFormat = new DecimalFormat("", US_DFS);
	public static final DecimalFormat itFormat = new DecimalFormat("", IT_DFS);
	/**
	 * Scientific-notation patterns, one for each decimal symbol set. The empty-pattern formats
	 * above are the fallbacks when these fail to parse.
	 */
	public static final DecimalFormat itFormatNoSign = new DecimalFormat("0.#E0;'-'0.#E0", IT_DFS);
	public static final DecimalFormat engFormatNoSign = new DecimalFormat("0.#E0;'-'0.#E0", US_DFS);

	// End Member variables

	public CSTParser(File resultFile) {
		this.resultFile = resultFile;
	}

	public void parseHeader() throws ParseException {
		String lastLineRead = "";
		int lineNum = 0;
		// Parse until reach the header end or the end of stream
		try {
			// Stops after the tenth non-blank line or once ready reports no buffered input. Any
			// lines among those first ten that are not recognised headers are consumed and
			// skipped.
			while (resultFileStream.ready() && lineNum != 10) {
				lastLineRead = resultFileStream.readLine();

				// Increase line number only if the new line is not blank
				if (!lastLineRead.trim().equals("")) {
					lineNum++;
				}

				if (lastLineRead.startsWith(TITLE_STARTER)) {
					title = parseLabel(lastLineRead, TITLE_STARTER);
				} else if (lastLineRead.startsWith(XLABEL_STARTER)) {
					xLabel = parseLabel(lastLineRead, XLABEL_STARTER);
				} else if (lastLineRead.startsWith(YLABEL_STARTER)) {
					yLabel = parseLabel(lastLineRead, YLABEL_STARTER);
				} else if (lastLineRead.startsWith(CURVELABEL_STARTER)) {
					curveLabel = parseLabel(lastLineRead, CURVELABEL_STARTER);
				} else if (lastLineRead.startsWith(NPOINTS_STARTER)) {
					// Npoints fixes the array size used by parseValues. A non-numeric value throws
					// NumberFormatException, which is wrapped below.
					pointsNum = Integer.parseInt(parseLabel(lastLineRead, NPOINTS_STARTER));
				} else if (lastLineRead.startsWith(TYPE_STARTER)) {
					type = parseLabel(lastLineRead, TYPE_STARTER);
				} else if (lastLineRead.startsWith(SUBTYPE_STARTER)) {
					subType = parseLabel(lastLineRead, SUBTYPE_STARTER);
				} else if (lastLineRead.startsWith(IMPEDANCE_STARTER)) {
					impedance = parseLabel(lastLineRead, IMPEDANCE_STARTER);
				}
			}
		} catch (Exception e) {
			throw new ParseException(e, lastLineRead);
		}
	}

	private void parseValues() throws Exception {
		String lastLineRead = "";
		int index = 0;
		// Parse until the end of stream
		try {
			// The arrays are sized from the header count. With no Npoints line the size is 0, so
			// the first data line, or any line beyond the count, throws an index error that is
			// wrapped below.
			xValues = new double[pointsNum];
			yValues = new double[pointsNum];

			while (resultFileStream.ready()) {
				lastLineRead = resultFileStream.readLine();
				if (!lastLineRead.trim().equals("")) {
					xValues[index] = parseValues(lastLineRead)[0];
					yValues[index] = parseValues(lastLineRead)[1];
					index++;
				}

			}
		} catch (Exception e) {
			throw new ParseException(e, lastLineRead);
		}

	}

	public void parse() throws Exception {
		parseHeader();
		parseValues();
	}

	/**
	 * Keeps everything from the third space-run-separated token onward and drops the key and the
	 * token after it. For example, "Xlabel : Frequency / GHz" splits, with a limit of 3, into
	 * "Xlabel", ":" and "Frequency / GHz", and the last part is returned. Lines with fewer than
	 * three tokens give "".
	 */
	private String parseLabel(String lineReaded, String starterString) {
		lineReaded = lineReaded.trim();
		String[] tokens = lineReaded.split(" +", 3);
		if (tokens.length >= 3) {
			return tokens[2];
		}
		return "";
	}

	/**
	 * Splits at the first run of tabs. x is the first token and y is everything after it, so
	 * "1.5\t-2,3E-2" yields 1.5 and -0.023. A line with no tab has only one token, and reading
	 * tokens[1] throws.
	 */
	private double[] parseValues(String lineReaded) throws Exception {
		lineReaded = lineReaded.trim();
		double[] result = new double[2];
		String[] tokens = lineReaded.split("\t+", 2);
		result[0] = parseValue(tokens[0]);
		result[1] = parseValue(tokens[1]);
		return result;
	}

	private double parseValue(String token) throws Exception {
		double result;
		// Upper-casing turns a lowercase exponent mark into E. Removing "+" lets "1.5e+03" parse
		// as 1.5E03, which is 1500.
		token = token.toUpperCase().replace("+", "");
		// A comma selects the Italian symbols, where the comma is the decimal mark. Otherwise the
		// US symbols with a dot decimal are used.
		if (token.contains(",")) {
			try {
				// The package-qualified name is needed here because this package has its own
				// ParseException.
				result = itFormatNoSign.parse(token.toUpperCase()).doubleValue();
			} catch (java.text.ParseException pe) {
				result = itFormat.parse(token.toUpperCase()).doubleValue();
			}
		} else {
			try {
				result = engFormatNoSign.parse(token.toUpperCase()).doubleValue();
			} catch (java.text.ParseException pe) {
				result = engFormat.parse(token.toUpperCase()).doubleValue();
			}
		}
		return result;
	}

	/**
	 * Must be called before parse. FileReader decodes the file with the platform default charset.
	 */
	public void open() throws Exception {
		resultFileStream = new BufferedReader(new FileReader(resultFile));
	}

	/**
	 * Does nothing when open was never called. Any error while closing is printed, not thrown.
	 */
	public void close() {
		try {
			if (resultFileStream != null) {
				resultFileStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// MEMBER METHODS START

	public File getResultFile() {
		return resultFile;
	}

	public BufferedReader getResultFileStream() {
		return resultFileStream;
	}

	public double[] getXValues() {
		return xValues;
	}

	public double[] getYValues() {
		return yValues;
	}

	public String getTitle() {
		return title;
	}

	public String getXLabel() {
		return xLabel;
	}

	public String getYLabel() {
		return yLabel;
	}

	public String getCurveLabel() {
		return curveLabel;
	}

	public int getPointsNum() {
		return pointsNum;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public String getImpedance() {
		return impedance;
	}

}

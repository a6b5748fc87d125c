/*
 * Turns a block of comma-separated lines into parallel X and Y arrays, one slot per line. A
 * separate header line supplies the id and name.
 */
package it.velrotix.integration.metapost.parser;

import java.util.ArrayList;

public class MetaPostHistory {

	private ArrayList<String> block = null;

	private static final String COMMA = ",";
	private static final String COLON = ":";
	private static final String SPACE = " ";
	private static final String EMPTY = "";
	
	private String identification;
	private String name;
	
	private double[] historyX = null;
	private double[] historyY = null;

	public MetaPostHistory(ArrayList<String> block) {
		this.block = block;

		final int size = block.size();
		this.historyX = new double[size];
		this.historyY = new double[size];

		resetIdNameFields();
		extractHistory();
	}

	/**
	 * The index advances for every line, blank ones included. Lines that are blank or have fewer
	 * than two fields keep 0.0 in both arrays at that position.
	 */
	private void extractHistory() {

		int index = -1;
		for (String str : block) {
			index++;
			if (!EMPTY.equals(str.trim())) {
				final String[] splitString = str.split(COMMA);

				if (splitString.length >= 2) {
					// Spaces are removed before parsing, and fields past the second are ignored.
					// Non-numeric text throws NumberFormatException from the constructor.
					historyX[index] = Double.valueOf(splitString[0].replace(SPACE, EMPTY)).doubleValue();
					historyY[index] = Double.valueOf(splitString[1].replace(SPACE, EMPTY)).doubleValue();
				}
			}
		}
	}
	
	/**
	 * Splits on colons into id and name, removing all spaces. Parts after the second are dropped,
	 * and an empty line leaves both as empty strings.
	 */
	public void setIdName(String line) {
		resetIdNameFields();

		if (!EMPTY.equals(line)) {
			final String[] splitHeaderString = line.split(COLON);

			if (splitHeaderString.length > 0) {
				identification = splitHeaderString[0].replace(SPACE, EMPTY);
			}
			if (splitHeaderString.length > 1) {
				name = splitHeaderString[1].replace(SPACE, EMPTY);
			}
		}
	}

	private void resetIdNameFields() {
		identification = EMPTY;
		name = EMPTY;
    }
	
	public String getId() {
		return identification;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns the internal arrays directly, not copies.
	 */
	public double[] getHistoryX() {
		return historyX;
	}

	public double[] getHistoryY() {
		return historyY;
	}
}

/*
 * Turns a block of comma-separated lines into parallel frequency, magnitude and phase arrays. A
 * separate header line supplies the id and name.
 */
package it.velrotix.integration.metapost.parser;

import java.util.ArrayList;

public class MetaPostComplex {

	private final ArrayList<String> block;

	private static final String COMMA = ",";
	private static final String COLON = ":";
	private static final String SPACE = " ";
	private static final String EMPTY = "";
	
	private String identification;
	private String name;
	
	private final double[] frequency;
	private final double[] magnitude;
	private final double[] phase;

	public MetaPostComplex(ArrayList<String> block) {
		this.block = block;

		final int size = block.size();
		// The arrays have one slot per block line, so the three arrays always have equal length.
		this.frequency = new double[size];
		this.magnitude = new double[size];
		this.phase = new double[size];


		resetIdNameFields();
		extractComplexHistory();
	}
	
	/**
	 * The index advances for every line, blank ones included. A blank line, or one with fewer than
	 * three fields, leaves 0.0 at its position instead of shifting later values: ["1,2,3", "",
	 * "4,5,6"] gives frequency [1.0, 0.0, 4.0].
	 */
	private void extractComplexHistory() {

		int index = -1;
		for (String str : block) {
			index++;
			if (!EMPTY.equals(str.trim())) {
				final String[] splitString = str.split(COMMA);

				if (splitString.length >= 3) {
					// Spaces are removed before parsing, and fields past the third are ignored.
					// Non-numeric text throws NumberFormatException out of the constructor.
					frequency[index] = Double.valueOf(splitString[0].replace(SPACE, EMPTY)).doubleValue();					
					magnitude[index] = Double.valueOf(splitString[1].replace(SPACE, EMPTY)).doubleValue();
					phase[index] = Double.valueOf(splitString[2].replace(SPACE, EMPTY)).doubleValue();
				}
			}
		}
	}
	
	/**
	 * Splits on colons: the first part becomes the id and the second the name, and later parts are
	 * ignored. All spaces are stripped, so " 3 : my curve" gives id "3" and name "mycurve".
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
	
	/**
	 * The getters return the internal arrays, so a caller's changes alter this object's data.
	 */
	public double[] getFrequency() {
		return frequency;
	}
	
	public double[] getMagnitude() {
		return magnitude;
	}

	public double[] getPhase() {
		return phase;
	}

	public String getId() {
		return identification;
	}

	public String getName() {
		return name;
	}	
}

/*
 * Parses lines of the form "id, name, value" into a table keyed by id. Each entry maps to a {name,
 * value} array.
 */
package it.velrotix.integration.metapost.parser;

import java.util.ArrayList;
import java.util.Hashtable;

public class MetaPostResponses {

	private final ArrayList<String> block;

	private static final String COMMA = ",";
	private static final String SPACE = " ";
	private static final String EMPTY = "";

	private final Hashtable<String, String[]> response;

	private String responseId;
	private String responseName;
	private String responseValue;
	


	public MetaPostResponses(ArrayList<String> block) {
		this.block = block;
		this.response = new Hashtable<String, String[]>();

		resetResponseFields();
		extractResponses();
	}

	private void extractResponses() {

		for (String str : block) {
			if (!EMPTY.equals(str.trim())) {

				// Fields are reset for every line, so missing columns become empty strings instead
				// of carrying values over from the previous line.
				resetResponseFields();

				final String[] splitString = str.split(COMMA);

				if (splitString.length > 0) {
					// All spaces are removed, including those inside names: "7, total mass ,12.5"
					// maps "7" to {"totalmass", "12.5"}.
					responseId = splitString[0].replace(SPACE, EMPTY);
				}
				if (splitString.length > 1) {
					responseName = splitString[1].replace(SPACE, EMPTY);
				}
				if (splitString.length > 2) {
					responseValue = splitString[2].replace(SPACE, EMPTY);
				}

				// A repeated id overwrites the earlier entry, so only the last line with that id
				// is kept.
				response.put(responseId, new String[] { responseName, responseValue });
			}
		}
	}
	
	private void resetResponseFields() {

		responseId = EMPTY;
		responseName = EMPTY;
		responseValue = EMPTY;
	}

	public Hashtable<String, String[]> getResponse() {
		return response;
	}

}

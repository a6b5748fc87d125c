/*
 * Base wrapper around a study-options ActiveX object; it stores the canonical path of a result
 * directory under the ResultFolder property.
 */
package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

import java.io.File;

public class CWStudyOptions extends ActiveXAdapter {

	public CWStudyOptions(Variant variant) {
		super(variant);
	}
	
	public void setResultFolder(File resultDir) throws Exception {
		putStringProperty("ResultFolder", resultDir.getCanonicalPath());
	}

}

/*
 * Wraps the static study options Variant; adds no members to the base class.
 */
package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.activex.Variant;

public class CWStudyStaticOptions extends CWStudyOptions {

	public CWStudyStaticOptions(Variant swStudyOption) {
		super(swStudyOption);
	}

}

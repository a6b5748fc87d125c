/*
 * A collection of open documents. Items are wrapped as CatiaDocument by index or by name. open
 * loads a file through "Open" using its absolute path and wraps the resulting document.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

import java.io.File;

public class Documents extends COMCollection {

	protected Documents(Variant variant) {
		super(variant);
	}

	public CatiaDocument getDocument(int index) throws Exception {
		return new CatiaDocument(getItem(index));
	}

	public CatiaDocument getDocument(String documentName) throws Exception {
		return new CatiaDocument(getItem(documentName));
	}
	
	public CatiaDocument open(File documentFile) throws Exception {
		return new CatiaDocument(callMethod("Open", documentFile.getAbsolutePath()));
	}
}

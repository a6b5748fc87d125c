/*
 * A collection of the documents linked to an analysis. It can update every linked product or part
 * document, in index order.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class LinkedDocuments extends COMCollection {


	public LinkedDocuments(Variant linkedDocuments) {
		super(linkedDocuments);
	}
	
	public void updateAllLinkedDocuments() throws Exception {

		int numDoc = getCount();
		// The loop runs from 1 to numDoc inclusive, matching the 1-based Item index. With 2 links
		// it fetches items 1 and 2.
		for (int i = 1; i <= numDoc; i++) {
			
			CatiaDocument document = getDocument(i);
			try {
				String documentName = document.geFullName();
				// The extension check ignores case: "Gear.CATPart" lowercases to "gear.catpart"
				// and takes the part branch. Documents with any other extension are fetched but
				// not updated.
				if (documentName.toLowerCase().endsWith(".catproduct")) {
					
					CATProduct product = document.getProduct();
					try {
						product.update();
					}
					finally {
						product.safeRelease();
					}
			
				}
				else if (documentName.toLowerCase().endsWith(".catpart")) {
					CATPart part = document.getPart();
					try {
						part.update();
					}
					finally {
						part.safeRelease();
					}
				}
			}
			finally {
				// Each document is released even when its update throws.
				document.safeRelease();
			}
		}
	}

	public CatiaDocument getDocument(int index) throws Exception {
		return new CatiaDocument(getItem(index));
	}
}

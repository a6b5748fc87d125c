/*
 * Connects a VarTree to Swing drag and drop, asking the tree to build the outgoing transferable,
 * decide whether a drop is allowed and do the import. Only real drops in IntroTreeTransfer's
 * flavor are considered.
 */
package it.velrotix.integration.utils.parameterchooser.trees.gui;

import it.velrotix.integration.utils.parameterchooser.trees.VarTree;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * TransferHandler per vartree. Consente la copia di nodi come link
 */
public class VarTreeTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;
	private final VarTree<?> tree;

	public VarTreeTransferHandler(VarTree<?> tree) {
		this.tree = tree;
	}

	@Override
	public int getSourceActions(JComponent c) {
		// Drags from this tree offer only the LINK action.
		return LINK;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		if (support.isDataFlavorSupported(IntroTreeTransfer.flavor)
				&& support.isDrop()) {
			// Unlike the intro handler, this passes the whole support object to the tree rather
			// than only the drop location.
			return tree.canImportVarNodeFromDrag(support);
		}
		return false;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return tree.createVarTransferForDrag();
	}

	@Override
	public boolean importData(TransferSupport support) {
		// The support is not read and success is always reported.
		tree.addSelectedLinksFromDrag();
		return true;
	}
}

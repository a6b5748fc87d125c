/*
 * Connects an IntroTree to Swing drag and drop by passing each decision to the tree: building the
 * outgoing transferable, judging a drop at a tree location, and doing the import. Only real drops,
 * not pastes, in VarTreeTransfer's flavor are accepted.
 */
package it.velrotix.integration.utils.parameterchooser.trees.gui;

import it.velrotix.integration.utils.parameterchooser.trees.IntroTree;
import it.velrotix.util.system.ShellEnvironment;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;

/**
 * TransferHandler per introtree. Consente la copia di nodi come link
 */
public class IntroTreeTransferHandler extends TransferHandler {

	private final IntroTree<?> tree;

	public IntroTreeTransferHandler(IntroTree<?> tree) {
		this.tree = tree;
	}

	@Override
	public int getSourceActions(JComponent c) {
		// su Mac solo COPY, altrimenti COPY e LINK
		return ShellEnvironment.isMacSystem() ? COPY : (COPY | LINK);
	}

	@Override
	public boolean importData(TransferSupport support) {
		// The support object is not read here; the tree does the work and the drop is always
		// reported as accepted.
		tree.addSelectedLinksFromDrag();
		return true;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		if (support.isDataFlavorSupported(VarTreeTransfer.flavor) && support.isDrop()) {
			// The cast assumes the handler is installed on a JTree, whose drops carry a
			// JTree.DropLocation.
			JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
			return tree.canImportIntroNodeFromDrag(dropLocation);
		}
		return false;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return tree.createIntroTransferForDrag();
	}
}

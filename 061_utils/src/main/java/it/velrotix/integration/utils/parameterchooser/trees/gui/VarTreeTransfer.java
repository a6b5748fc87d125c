/*
 * Carries one VarTreeNode through Swing drag and drop under a single class-level DataFlavor. The
 * transfer returns the same node object it was built with and refuses other flavors with
 * UnsupportedFlavorException.
 */
package it.velrotix.integration.utils.parameterchooser.trees.gui;

import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class VarTreeTransfer implements Transferable {

	/**
	 * IntroTreeTransferHandler.canImport accepts only drops offered in this flavor.
	 */
	public static final DataFlavor flavor = new DataFlavor(IntroTreeNode.class, "IntroTreeNode");

	private VarTreeNode varNode;

	public VarTreeTransfer(VarTreeNode varNode) {
		this.varNode = varNode;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(VarTreeTransfer.flavor)) {
			return varNode;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		try {
			// Returns a copy so callers cannot change the shared static flavor; if cloning fails,
			// null is returned instead.
			return new DataFlavor[] {(DataFlavor) VarTreeTransfer.flavor.clone()};
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(VarTreeTransfer.flavor);
	}
}

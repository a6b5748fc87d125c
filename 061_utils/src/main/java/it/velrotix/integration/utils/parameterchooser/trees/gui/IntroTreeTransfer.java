/*
 * Carries one IntroTreeNode through Swing drag and drop under a single class-level DataFlavor. The
 * transfer returns the same node object it was built with, and any other flavor is refused with
 * UnsupportedFlavorException.
 */
package it.velrotix.integration.utils.parameterchooser.trees.gui;

import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class IntroTreeTransfer implements Transferable {

	/**
	 * VarTreeTransferHandler.canImport accepts only drops offered in this flavor.
	 */
	public static final DataFlavor flavor = new DataFlavor(VarTreeNode.class, "VarTreeNode");

	private IntroTreeNode introNode;

	public IntroTreeTransfer(IntroTreeNode introNode) {
		this.introNode = introNode;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(IntroTreeTransfer.flavor)) {
			return introNode;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		try {
			// A clone is handed out so callers cannot change the shared static flavor.
			return new DataFlavor[] {(DataFlavor) IntroTreeTransfer.flavor.clone()};
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(IntroTreeTransfer.flavor);
	}
}

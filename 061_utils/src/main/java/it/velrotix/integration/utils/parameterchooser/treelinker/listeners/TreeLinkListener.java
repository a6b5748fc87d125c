/*
 * Single no-argument callback used to signal that the tree links changed; listeners must read the
 * new state themselves.
 */
package it.velrotix.integration.utils.parameterchooser.treelinker.listeners;

public interface TreeLinkListener {
	public void handleTreeLinkerChanged();
}

package it.velrotix.somo;

import javax.swing.tree.DefaultTreeCellRenderer;

/** Host stand-in: SomoDownloadTreeCellRendere, the renderer of the SOMO project tree: each node shows its DTO's name. */
public class SomoDownloadTreeCellRendere extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = 1L;
}

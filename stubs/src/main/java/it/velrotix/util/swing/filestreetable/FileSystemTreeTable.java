package it.velrotix.util.swing.filestreetable;

import java.io.File;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Host stand-in: FileSystemTreeTable of the workflow platform, a tree of the files and folders below one root
 * folder, read from disk each time the root is set. Each row shows a file's name; its user object is the File.
 */
public class FileSystemTreeTable extends JTree
{
	private static final long serialVersionUID = 1L;

	public FileSystemTreeTable()
	{
		super(new DefaultTreeModel(null));
	}

	/** Whether the root row shows a handle to open and close it. */
	public void setShowRootHandles(boolean show)
	{
		setShowsRootHandles(show);
	}

	/** Shows the tree of this folder, as it stands on disk now; null shows nothing. */
	public void setRoot(File root)
	{
		((DefaultTreeModel) getModel()).setRoot(root == null ? null : node(root));
	}

	private static DefaultMutableTreeNode node(File file)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(file);
		File[] children = file.listFiles();
		if (children != null)
		{
			Arrays.sort(children);
			for (File child : children)
				node.add(node(child));
		}
		return node;
	}

	/** Opens the root, so the files and folders right below it show. */
	public void expandFirstLevel()
	{
		Object root = getModel().getRoot();
		if (root != null)
			expandPath(new TreePath(root));
	}

	/** @return the files of the selected rows, empty when none is selected */
	public File[] getSelectedFiles()
	{
		TreePath[] paths = getSelectionPaths();
		if (paths == null)
			return new File[0];
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; i++)
			files[i] = (File) ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject();
		return files;
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
	{
		Object file = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		return file instanceof File ? ((File) file).getName() : String.valueOf(file);
	}
}

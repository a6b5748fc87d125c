/*
 * Adds find-as-you-type to a JTree whose nodes are DefaultMutableTreeNode objects carrying DOM
 * Element or nanoxml XMLElement user objects. getFinderPanel builds the search field and Next
 * button, and getFinderBar builds a narrow strip of match markers that refreshComponents redraws.
 * initTree then indexes the tree, so the order is getFinderPanel, getFinderBar, initTree, then
 * setNodeLabel for each node. Typing schedules a search that matches terms against the labels,
 * records matching paths in selectionPathList and flags the user objects with boolean attributes.
 * Expansion changes, marker clicks and Next move through the matches and redraw both the tree and
 * the bar.
 */
package it.velrotix.integration.utils;

import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class TreeFinder {

  // RESOURCES
  public static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.utils.resources.integration");

  // COLORS

  public static final Color CURRENT_OCCURENCY_TEXT_COLOR = Color.BLACK;

  /**
   * Fill of the marker for the match that currentIndex points at; CURRENT_OCCURENCY_BORDER_COLOR
   * outlines it.
   */
  public static final Color CURRENT_OCCURENCY_BACKGROUND_COLOR = new Color(108, 165, 229);

  public static final Color CURRENT_OCCURENCY_BORDER_COLOR = new Color(48, 138, 239);

  public static final Color OCCURENCY_TEXT_COLOR = Color.BLACK;

  /**
   * Fill, and below it the border, of the markers for every other match.
   */
  public static final Color OCCURENCY_BACKGROUND_COLOR = new Color(199, 226, 248);

  public static final Color OCCURENCY_BORDER_COLOR = new Color(145, 202, 251);


  public static final Color NOT_OCCURENCY_TEXT_COLOR = Color.BLACK;

  public static final Color NOT_OCCURENCY_BACKGROUND_COLOR = Color.WHITE;


  // ATTRIBUTES
  public static final String ON_FINDER_ATTR = "on_finder";

  /**
   * Set on the ancestors of a match by updatePath, while ON_FINDER marks the matched node itself;
   * resetPath clears both before each search.
   */
  public static final String ON_FINDER_PATH_ATTR = "on_finder_path";

  /**
   * Set on the user object of the match at currentIndex, and read back by the markers to pick
   * their colours.
   */
  public static final String CURRENT_SELECTION_ATTR = "current";


  private JTree tree;

  /**
   * Paths of the matches in the depth-first order of the search; currentIndex points into it and
   * wraps around in nextNode.
   */
  private ArrayList<TreePath> selectionPathList;

  private int currentIndex = 0;

  private JPanel barPanel;

  private JTextField jtextSearch;

  private Color jtextSearchBGColor;

  private JButton jtextSearchButton;

  private static final String BUTTON_NEXT_LABEL = RESOURCES.getString("integration.finder.label.next");

  /**
   * pathMap and nodeMap are inverse maps filled once by createMap for the whole tree, so nodes
   * added after initTree have no entry.
   */
  private LinkedHashMap<TreePath, DefaultMutableTreeNode> pathMap;

  private LinkedHashMap<DefaultMutableTreeNode, TreePath> nodeMap;

  /**
   * Marker cache, so a match keeps the same component across repaints and is only repositioned.
   */
  private HashMap<DefaultMutableTreeNode, OccurencyComponent> occurencyMap;

  /**
   * Tree row of each match, or of its nearest visible ancestor, rebuilt by refreshIndex whenever
   * rows can shift.
   */
  private HashMap<DefaultMutableTreeNode, Integer> treeRowsMap;

  /**
   * Labels set through setNodeLabel; TreePath compares its elements, so paths built separately for
   * the same node find the same entry.
   */
  private LinkedHashMap<TreePath, String> labelsMap;

  private TreeExpansionListener treeExpansionlistener;


  /**
   * Stores the tree only; the maps and the expansion listener are set up by initTree, which must
   * still run.
   */
  public TreeFinder(JTree tree) {
    this.tree = tree;
  }


  /**
   * Leaves the tree null until initTree supplies it.
   */
  public TreeFinder() {

  }


  /**
   * Runs on the java.util.Timer's own thread, which hands the search to the Swing event thread.
   */
  public class SearchTask extends TimerTask {

    private final Timer timer;

    /** @param timer the timer the task runs on once; its thread is ended after the search is handed on */
    public SearchTask(Timer timer) {
      this.timer = timer;
    }

    @Override
    public void run() {
      // The search updates the tree, the bar and the search field.
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          search();
        }
      });
      timer.cancel();
    }

  }


  /**
   * Clears the flag of the old current match first, while selectionPathList still holds the old
   * results, then rebuilds the list from the root and flags the first match, if any.
   */
  private void search(String searchStr) {
    setCurrentSelection(currentIndex, false);
    selectionPathList = new ArrayList<>();
    // reset path
    final DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    resetPath(root);

    if (!searchStr.isEmpty()) {
      // Splits on a single space or slash. Two separators in a row produce an empty term, which
      // the search skips.
      search((DefaultMutableTreeNode) tree.getModel().getRoot(), searchStr.split(" |/"));
    }
    currentIndex = 0;
    setCurrentSelection(currentIndex, true);
  }


  /**
   * Walks the whole subtree depth first and clears both finder flags; the current flag is left to
   * setCurrentSelection.
   */
  private void resetPath(TreeNode node) {
    final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
    if (treeNode.getUserObject() instanceof Element) {
      final Element introNode = (Element) treeNode.getUserObject();
      XMLUtils.setBooleanAttribute(introNode, ON_FINDER_ATTR, false);
      XMLUtils.setBooleanAttribute(introNode, ON_FINDER_PATH_ATTR, false);

    } else if (treeNode.getUserObject() instanceof XMLElement) {
      final XMLElement introNode = (XMLElement) treeNode.getUserObject();
      introNode.setBooleanAttribute(ON_FINDER_ATTR, false);
      introNode.setBooleanAttribute(ON_FINDER_PATH_ATTR, false);
    }

    for (int i = 0; i < treeNode.getChildCount(); i++) {
      resetPath(treeNode.getChildAt(i));
    }

  }


  /**
   * Joins the node's label with each ancestor label up to the root, without separators: labels
   * Beta, Alpha, Root give BetaAlphaRoot. A term can therefore match across the boundary between
   * two labels.
   */
  private String pathLabelsString(TreePath path) {
    String nodeLabel = labelsMap.get(path);
    TreePath parentPath = path.getParentPath();
    while (parentPath != null) {
      final String cLabel = labelsMap.get(parentPath);
      nodeLabel += cLabel;
      parentPath = parentPath.getParentPath();
    }

    return nodeLabel;
  }


  /**
   * Every non-empty term must occur in the joined path label, and at least one must occur in the
   * node's own label, ignoring case. A parent that matches is recorded only when no descendant
   * matches, so only the deepest hits are listed. Example with Root/Alpha/Beta and the text alpha
   * beta: Beta matches, Alpha lacks beta in its path and returns true only through its child. If
   * every term is empty, matchSingle stays false and nothing matches.
   */
  private boolean search(DefaultMutableTreeNode node, String[] searchStrings) {
    final TreePath path = nodeMap.get(node);
    final String pathLabel = pathLabelsString(path);
    final String nodeLabel = labelsMap.get(path);
    boolean matchAll = true;
    boolean matchSingle = false;

    for (final String searchString : searchStrings) {
      if (searchString.isEmpty()) {
        continue;
      }
      matchAll &= pathLabel.toLowerCase().contains(searchString.toLowerCase());
      matchSingle |= nodeLabel.toLowerCase().contains(searchString.toLowerCase());
    }
    // For a leaf this is its own result; for an inner node it is reset below to track the
    // children.
    boolean matchChildren = matchAll && matchSingle;

    if (!node.isLeaf()) {

      matchChildren = false;
      final Enumeration<?> e = node.children();
      while (e.hasMoreElements()) {
        final DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
        // Each child is searched even after one matches, so every hit below is recorded.
        matchChildren |= search(child, searchStrings);
      }

      final boolean match = matchAll && matchSingle && !matchChildren;
      if (match) {
        selectionPathList.add(path);
      }
      return match || matchChildren;
    } else {
      // Base case.

      final boolean match = matchAll && matchSingle;
      if (match) {
        selectionPathList.add(path);
      }
      return match;
    }
  }


  /**
   * Visits every node depth first and records its path from the root in both maps; the cast
   * expects a DefaultTreeModel.
   */
  private void createMap(DefaultMutableTreeNode node) {
    if (node != null) {
      // Creo l'id con l'oggetto precedente + l'id dell'oggetto
      final TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
      pathMap.put(path, node);
      nodeMap.put(node, path);
      final Enumeration<?> children = node.children();
      while (children.hasMoreElements()) {
        createMap((DefaultMutableTreeNode) children.nextElement());
      }
    }
  }


  /**
   * Needs a non-empty selectionPathList, since the modulo divides by its size; the Next button is
   * enabled only after a search with results. With three matches, index 2 moves to 0.
   */
  private void nextNode() {
    // rimuovo il precedente
    setCurrentSelection(currentIndex, false);
    currentIndex = (currentIndex + 1) % selectionPathList.size();
    // selezione x il prossimo
    setCurrentSelection(currentIndex, true);

  }


  /**
   * Writes the current flag onto the user object of the match at the given index; an index past
   * the list, such as 0 with no matches, does nothing.
   */
  private void setCurrentSelection(int currentIndex, boolean selected) {
    if (selectionPathList.size() > currentIndex) {
      final TreePath path = selectionPathList.get(currentIndex);
      final DefaultMutableTreeNode node = pathMap.get(path);
      if (node.getUserObject() instanceof Element) {
        final Element nodeElement = (Element) node.getUserObject();
        XMLUtils.setBooleanAttribute(nodeElement, CURRENT_SELECTION_ATTR, selected);
      } else if (node.getUserObject() instanceof XMLElement) {
        final XMLElement nodeElement = (XMLElement) node.getUserObject();
        nodeElement.setBooleanAttribute(CURRENT_SELECTION_ATTR, selected);
      }

    }
  }


  /**
   * Returns null when there are no matches.
   */
  private DefaultMutableTreeNode getCurrentSelectionNode() {
    if (selectionPathList.size() > currentIndex) {
      return pathMap.get(selectionPathList.get(currentIndex));
    }

    return null;
  }


  /**
   * Turns the matched paths into their nodes, in the same order as selectionPathList.
   */
  private ArrayList<DefaultMutableTreeNode> getResults() {
    final ArrayList<DefaultMutableTreeNode> results = new ArrayList<>();
    for (final TreePath treePath : selectionPathList) {
      results.add(pathMap.get(treePath));
    }
    return results;
  }


  /**
   * When the node's row is hidden because an ancestor is collapsed, getRowForPath gives -1 and the
   * lookup climbs to the parent, so the marker sits at the row of the nearest visible ancestor.
   */
  private Integer findIndex(DefaultMutableTreeNode nodeToFind) {
    final int pathRow = tree.getRowForPath(nodeMap.get(nodeToFind));
    if (pathRow != -1) {
      return pathRow;
    } else {
      return findIndex((DefaultMutableTreeNode) nodeToFind.getParent());
    }
  }

  /**
   * Clickable marker in the finder bar for one match, drawn as a small filled rectangle.
   */
  private class OccurencyComponent extends JComponent {

    protected static final int DEFAULT_WIDTH = 8;

    protected static final int DEFAULT_HEIGHT = 5;

    private final DefaultMutableTreeNode node;


    public OccurencyComponent(final DefaultMutableTreeNode node, int rowY) {
      this.node = node;
      // The y position is replaced by the bar's paintComponent on later repaints.
      setBounds(0, rowY, DEFAULT_WIDTH, DEFAULT_HEIGHT);
      addMouseListener(new MouseAdapter() {

        @Override
        public void mouseClicked(MouseEvent e) {
          // Makes this match the current one if it is still in the results, then scrolls and
          // expands the tree to it without forcing expansion.
          final TreePath path = nodeMap.get(node);
          tree.scrollPathToVisible(path);
          if (selectionPathList.contains(path)) {
            setCurrentSelection(currentIndex, false);
            currentIndex = selectionPathList.indexOf(path);
            setCurrentSelection(currentIndex, true);
          }
          showTreePath(node, false);

          refreshComponents();
        }


        @Override
        public void mouseEntered(MouseEvent e) {
          setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }


        @Override
        public void mouseExited(MouseEvent e) {
          setCursor(Cursor.getDefaultCursor());
        }

      });

    }


    @Override
    public void paintComponent(Graphics g) {
      final Graphics2D graphics2D = (Graphics2D) g;

      // One pixel smaller than the component so the outline drawn on the right and bottom edges
      // stays inside its bounds.
      final Rectangle2D.Double rectangle = new Rectangle2D.Double(0, 0, DEFAULT_WIDTH - 1, DEFAULT_HEIGHT - 1);
      boolean isCurrentSelection = false;
      if (node.getUserObject() instanceof Element) {
        final Element nodeElement = (Element) node.getUserObject();
        isCurrentSelection = XMLUtils.getBooleanAttribute(nodeElement, CURRENT_SELECTION_ATTR, false);
      } else if (node.getUserObject() instanceof XMLElement) {
        final XMLElement nodeElement = (XMLElement) node.getUserObject();
        isCurrentSelection = nodeElement.getBooleanAttribute(CURRENT_SELECTION_ATTR, false);
      }

      graphics2D.setPaint(isCurrentSelection ? CURRENT_OCCURENCY_BACKGROUND_COLOR : OCCURENCY_BACKGROUND_COLOR);
      graphics2D.fill(rectangle);

      graphics2D.setPaint(isCurrentSelection ? CURRENT_OCCURENCY_BORDER_COLOR : OCCURENCY_BORDER_COLOR);
      graphics2D.draw(rectangle);

    }
  }

  /**
   * Row numbers change when nodes open or close, so the cached rows and the markers are rebuilt on
   * either event.
   */
  private class CustomTreeExpansionListener implements TreeExpansionListener {

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
      refreshIndex();
      refreshComponents();
    }


    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
      refreshIndex();
      refreshComponents();
    }

  }


  /**
   * Recomputes the row of every match with findIndex; the containsKey check skips a node listed
   * twice.
   */
  private void refreshIndex() {
    treeRowsMap.clear();
    for (final DefaultMutableTreeNode node : getResults()) {
      if (!treeRowsMap.containsKey(node)) {
        treeRowsMap.put(node, findIndex(node));
      }
    }

  }


  public JPanel getFinderBar() {

    // Null layout: the markers are placed by explicit bounds in paintComponent.
    barPanel = new JPanel(null) {

      @Override
      public Dimension getMinimumSize() {
        final Dimension d = super.getMinimumSize();
        // Fixed to match the marker width.
        d.width = OccurencyComponent.DEFAULT_WIDTH;
        return d;
      }


      @Override
      public Dimension getPreferredSize() {

        final Dimension d = super.getPreferredSize();
        d.width = OccurencyComponent.DEFAULT_WIDTH;
        return d;
      }


      @Override
      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        final int panelHeight = barPanel.getHeight();
        // The rows' own heights: a look and feel may give the tree no fixed row height (0).
        final int treeHeight = tree.getPreferredSize().height;
        // Markers spread over the panel height, but not past the tree's own height when the tree
        // is shorter than the bar.
        final int height = panelHeight > treeHeight ? treeHeight : panelHeight;
        // Markers are removed and re-added on each paint so their places follow the current rows.
        barPanel.removeAll();
        final boolean[] indexAlreadyMarked = new boolean[height];
        final int rowCount = tree.getRowCount();
        for (final DefaultMutableTreeNode occurency : getResults()) {
          final Integer pathRowInt = treeRowsMap.get(occurency);
          if (pathRowInt != null) {
            final int pathRow = treeRowsMap.get(occurency);
            // Scales the row to a pixel offset: row 10 of 40 rows in a 200-pixel strip gives 50.
            // Since the row is below rowCount, the offset stays below height.
            final int index = (int) (((double) pathRow / (double) rowCount) * (double) height);
            // One marker per pixel offset; later matches mapping to the same offset are not drawn.
            if (!indexAlreadyMarked[index]) {
              if (occurencyMap.containsKey(occurency)) {
                occurencyMap.get(occurency).setBounds(0, index, OccurencyComponent.DEFAULT_WIDTH, OccurencyComponent.DEFAULT_HEIGHT);
                barPanel.add(occurencyMap.get(occurency));
              } else {
                final OccurencyComponent occ = new OccurencyComponent(occurency, index);
                occurencyMap.put(occurency, occ);
                barPanel.add(occ);
              }
              indexAlreadyMarked[index] = true;
            }
          } else {
            System.err.println("ERROR not found: " + occurency + " ,  " + treeRowsMap.size());
          }
        }

      }

    };

    return barPanel;
  }


  /**
   * Called after any change to the results, the current index or the expansion, so both the
   * markers and the node flags are redrawn; needs getFinderBar to have run.
   */
  private void refreshComponents() {
    barPanel.invalidate();
    barPanel.repaint();
    tree.invalidate();
    tree.repaint();
  }


  public JPanel getFinderPanel() {

    // Starts disabled; search enables it once a search finds matches.
    jtextSearchButton = new JButton(BUTTON_NEXT_LABEL, SwingUtils.ICON_SEARCH_SMALL);
    jtextSearchButton.setEnabled(false);

    jtextSearchButton.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        if (jtextSearchButton.isEnabled()) {
          // Advances to the next match, wrapping to the first, and reveals it without forcing its
          // path open again.
          nextNode();
          showTreePath(getCurrentSelectionNode(), false);
          refreshComponents();
        }
      }
    });

    jtextSearch = new JTextField();
    jtextSearchBGColor = jtextSearch.getBackground();
    jtextSearch.setBorder(BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR));
    jtextSearch.setEditable(true);

    // the search runs only after typing has paused for 500 ms
    jtextSearch.getDocument().addDocumentListener(new DocumentListener() {

      // One timer per field: each edit cancels the pending one, so only the last edit within 500
      // ms starts a search.
      private Timer timer;


      @Override
      public void removeUpdate(DocumentEvent e) {
        if (timer != null) {
          timer.cancel();
        }
        // A cancelled Timer cannot be scheduled again, so each edit makes a new one.
        timer = new Timer();
        final TimerTask task = new SearchTask(timer);
        timer.schedule(task, 500);
      }


      @Override
      public void insertUpdate(DocumentEvent e) {
        if (timer != null) {
          timer.cancel();
        }
        timer = new Timer();
        final TimerTask task = new SearchTask(timer);
        timer.schedule(task, 500);
      }


      // Attribute changes do not alter the text, so they start no search.
      @Override
      public void changedUpdate(DocumentEvent e) {
      }
    });

    final JPanel jtextSearchPanel = new JPanel(new GridBagLayout());
    jtextSearchPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    // The field takes the extra width; the button keeps its own.
    jtextSearchPanel.add(jtextSearch, new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
      GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jtextSearchPanel.add(jtextSearchButton, new GridBagConstraints(1, 0, 1, 1, 0, 1.0,
      GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    return jtextSearchPanel;
  }


  /**
   * Runs on the Swing event thread through SearchTask. With no matches the field turns pink unless
   * it is empty, and the button is disabled with a plain label.
   */
  private void search() {
    search(jtextSearch.getText());
    if (!getResults().isEmpty()) {
      jtextSearchButton.setEnabled(true);
      jtextSearch.setBackground(jtextSearchBGColor);
    } else {
      if (!jtextSearch.getText().isEmpty()) {
        jtextSearch.setBackground(Color.PINK);
      }
      jtextSearchButton.setText("Next");
      jtextSearchButton.setEnabled(false);
    }

    // Flags each match and its ancestors so they can be told apart from other nodes.
    for (final TreePath path : selectionPathList) {
      updatePath(path);
    }
    // isNewSearch true expands the path to the first match even if it is already expanded, and
    // rebuilds the marker rows.
    showTreePath(getCurrentSelectionNode(), true);
    refreshComponents();
  }


  /**
   * The expansion listener is taken off while the tree is expanded here, so it does not rebuild
   * rows on its own; refreshIndex is called directly instead and the listener is added back at the
   * end. For a leaf the parent path is expanded, for an inner match the match itself, so its
   * children show. The button text then shows the position, such as 2/5.
   */
  private void showTreePath(DefaultMutableTreeNode node, boolean isNewSearch) {
    tree.removeTreeExpansionListener(treeExpansionlistener);
    final ArrayList<DefaultMutableTreeNode> results = getResults();
    if (!results.isEmpty()) {
      final TreePath path = nodeMap.get(node);
      final TreePath parentPath = ((DefaultMutableTreeNode) path.getLastPathComponent()).isLeaf() ? path.getParentPath() : path;
      if (!tree.isExpanded(parentPath) || isNewSearch) {
        tree.expandPath(parentPath);
        refreshIndex();
      }
      tree.scrollPathToVisible(path);
      jtextSearchButton.setText(BUTTON_NEXT_LABEL + " (" + (currentIndex + 1) + "/" + results.size() + ")");
    }
    tree.addTreeExpansionListener(treeExpansionlistener);
  }


  /**
   * The last path element is the match and gets ON_FINDER; every element above it gets
   * ON_FINDER_PATH.
   */
  private void updatePath(TreePath treePath) {
    for (int i = 0; i < treePath.getPathCount(); i++) {
      final DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getPathComponent(i);
      if (node.getUserObject() instanceof Element) {
        final Element introNode = (Element) node.getUserObject();

        if (i == treePath.getPathCount() - 1) {
          XMLUtils.setBooleanAttribute(introNode, ON_FINDER_ATTR, true);

        } else {
          XMLUtils.setBooleanAttribute(introNode, ON_FINDER_PATH_ATTR, true);
        }
      } else if (node.getUserObject() instanceof XMLElement) {
        final XMLElement introNode = (XMLElement) node.getUserObject();

        if (i == treePath.getPathCount() - 1) {
          introNode.setBooleanAttribute(ON_FINDER_ATTR, true);

        } else {
          introNode.setBooleanAttribute(ON_FINDER_PATH_ATTR, true);
        }

      }

    }

  }


  /**
   * Must follow getFinderPanel, since it resets the field and the button. It replaces all maps, so
   * labels set earlier are dropped and setNodeLabel has to follow. The listener check keeps a
   * second call on the same tree from adding a second expansion listener, and the search field is
   * disabled when the tree has no root.
   */
  public void initTree(JTree tree) {
    this.tree = tree;
    // maps
    pathMap = new LinkedHashMap<>();
    nodeMap = new LinkedHashMap<>();
    // lists
    selectionPathList = new ArrayList<>();
    labelsMap = new LinkedHashMap<>();
    // ui
    currentIndex = 0;
    jtextSearch.setText("");
    jtextSearch.setBackground(jtextSearchBGColor);
    jtextSearchButton.setText(BUTTON_NEXT_LABEL);
    jtextSearchButton.setEnabled(false);
    jtextSearch.setEnabled((DefaultMutableTreeNode) tree.getModel().getRoot() != null);
    jtextSearch.requestFocus();
    // maps
    pathMap = new LinkedHashMap<>();
    // lists
    selectionPathList = new ArrayList<>();
    labelsMap = new LinkedHashMap<>();
    boolean found = false;
    for (final TreeExpansionListener tel : tree.getTreeExpansionListeners()) {
      if (tel instanceof CustomTreeExpansionListener) {
        found = true;
      }
    }
    if (!found) {
      treeExpansionlistener = new CustomTreeExpansionListener();
      tree.addTreeExpansionListener(treeExpansionlistener);
    }
    occurencyMap = new HashMap<>();
    treeRowsMap = new HashMap<>();

    // Builds pathMap and nodeMap for the whole tree; later changes to the tree need another
    // initTree.
    createMap((DefaultMutableTreeNode) tree.getModel().getRoot());
  }


  /**
   * The search reads a label for every node and every ancestor, so each node needs one after
   * initTree. Ignored while no tree is set.
   */
  public void setNodeLabel(DefaultMutableTreeNode node, String label) {
    if (node != null && tree != null) {
      final TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
      labelsMap.put(path, label);
    }
  }
}

/*
 * A workflow graph node that points at an NX part file and carries a set of boolean options for
 * storing, keeping alive, exporting and solving. A node is either created empty at a grid position
 * or rebuilt from an XML element. toXMLElement writes back the same attributes that the XML
 * constructor reads, so the two must stay in step. validate adds to the inherited checks: it looks
 * for the part file and checks that each data node wired to the extra input or output connector is
 * bound to a named UGSNXPort. Input and output data are limited to Double.
 */
package it.velrotix.integration.ugsnx.workflow;

import it.velrotix.integration.ugsnx.props.UGSNXPort;
import it.velrotix.integration.ugsnx.workflow.library.UGSNXNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Representation of a UGS NX node inside workflow graphs. The node refers to
 * an NX part file and carries the options for storing the part, keeping the
 * application alive, exporting to other formats and solving.
 */
public class UGSNXNode extends ExitApplicationNode {
	
		/**
		 * The icons and message strings are looked up from UGSNXNodeManager by key once, when the
		 * class is initialised, and are shared by every node.
		 */
		public static final ImageIcon ICON16 = UGSNXNodeManager
				.getIcon("ugsnx.icon.16");
	
		public static final ImageIcon ICON24 = UGSNXNodeManager
				.getIcon("ugsnx.icon.24");
	
		public static final ImageIcon ICON36 = UGSNXNodeManager
				.getIcon("ugsnx.icon.36");
	
		public static final ImageIcon ICON48 = UGSNXNodeManager
				.getIcon("ugsnx.icon.48");
	
		public static final String ILLEGAL_OS_WINDOWS_REQUIRED = UGSNXNodeManager
				.getString("ugsnx.error.os.windows.required");
	
		public static final String CHECK_PREFERENCES_LABEL = UGSNXNodeManager
				.getString("ugsnx.error.prefs.check");
	
		private static final String MISSING_NX_PART = UGSNXNodeManager
				.getString("ugsnx.error.part.file");

		private static final String MISSING_NX_RELATIVE_PART = UGSNXNodeManager
				.getString("ugsnx.error.part.relative.file");
		
		private static final String MISSING_NX_PARAMETERS = UGSNXNodeManager
		.getString("ugsnx.error.parameter");
	
		private static final String GRID_NOT_STARTED_ERROR = UGSNXNodeManager
				.getString("ugsnx.error.grid.started");
	
		private static final String NO_GRID_TASK_ERROR = UGSNXNodeManager
				.getString("ugsnx.error.grid.task.notfound");
	
		// XML attribute names
		public static final String PART_ATTR = "part";
		
		/**
		 * Each attribute name is read by the XML constructor and written by toXMLElement. Renaming
		 * one means that previously saved workflows lose that setting, and it falls back to its
		 * default.
		 */
		public static final String STORE_PART_ATTR = "storepart";
		
		public static final String RELATIVE_ATTR = "relative";
		
		public static final String KEEP_ALIVE_ATTR = "keepalive";

		public static final String EXPORT_IGES_ATTR = "exportiges";
		
		public static final String EXPORT_STEP203_ATTR = "exportstep203";

		public static final String EXPORT_STEP214_ATTR = "exportstep214";

		public static final String EXPORT_CATIA_ATTR = "exportcatia";
		
		public static final String EXPORT_PARASOLID_ATTR = "exportparasolid";
		
		public static final String EXPORT_DXF_ATTR = "exportdxf";

		public static final String EXPORT_DWG_ATTR = "exportdwg";

		public static final String ONLY_ACTIVE_SOLUTION_ATTR =
			"onlyActive";
		
		public static final String SKIP_SOLVER_ATTR =
			"skipSolver";
		
		// the name of the introspection file
		public static final String INTRO_FILE_NAME = "introspection.xml";
	
		/**
		 * Prefix passed to the superclass together with the index when a new empty node is
		 * created.
		 */
		public static final String PREFIX = "NX";
	
		/**
		 * Value used for storePart when the XML has no storepart attribute.
		 */
		private static final boolean DEFAULT_STORE_PART = false;
	
		// the model file
		private URI partFile;
		
		// whether the part is stored
		private boolean storePart;
		
		// determine the keep alive behavior
		private boolean keepAlive;

		// determine if exports to file
		private boolean exportIGES;

		private boolean exportSTEP203;

		private boolean exportSTEP214;
		
		private boolean exportDXF;

		private boolean exportDWG;

		private boolean exportCATIA;
		
		private boolean exportParasolid;
		
		/**
		 * The XML constructor overwrites these initial values. The values apply as written only to
		 * nodes built with the empty constructor.
		 */
		private boolean solveOnlyActive = false;
		
		private boolean skipSolver = false;

		/**
		 * Creates a new empty NX node.
		 */
		public UGSNXNode(WorkflowGeometry geometry, int index, int x, int y) {
			// A new node has no part file: partFile stays null until setPartFile is called, and
			// toXMLElement then leaves out the part attribute.
			super(geometry, PREFIX, index, x, y);
			setUseGrid(true);
		}
		
		public UGSNXNode(WorkflowGeometry geometry, XMLElement ele) throws IllegalArgumentException {
			super(geometry, ele);
			// If the part attribute is absent, partFile stays null. This mirrors toXMLElement,
			// which omits the attribute for a null part.
			if (ele.getStringAttribute(PART_ATTR) != null) {
				partFile = NodeFileURIHandler.fromString(ele
						.getStringAttribute(PART_ATTR));
			}
			
			// Every flag defaults to false when its attribute is missing, so XML without these
			// attributes loads with storing, exporting and solver options all off.
			storePart = ele.getBooleanAttribute(STORE_PART_ATTR,DEFAULT_STORE_PART);
			keepAlive = ele.getBooleanAttribute(KEEP_ALIVE_ATTR,false);
			exportIGES = ele.getBooleanAttribute(EXPORT_IGES_ATTR,false);
			exportSTEP203 = ele.getBooleanAttribute(EXPORT_STEP203_ATTR,false);
			exportSTEP214 = ele.getBooleanAttribute(EXPORT_STEP214_ATTR,false);
			exportDXF = ele.getBooleanAttribute(EXPORT_DXF_ATTR,false);
			exportDWG = ele.getBooleanAttribute(EXPORT_DWG_ATTR,false);
			exportCATIA = ele.getBooleanAttribute(EXPORT_CATIA_ATTR,false);
			exportParasolid = ele.getBooleanAttribute(EXPORT_PARASOLID_ATTR,false);
			solveOnlyActive = ele.getBooleanAttribute(ONLY_ACTIVE_SOLUTION_ATTR,false);
			skipSolver = ele.getBooleanAttribute(SKIP_SOLVER_ATTR, false);
		}

		/**
		 * Obtains the introspection file
		 * @return the intro file
		 */
		public File getIntroFile() {
			// The path is rebuilt from getUsrDataDir on every call. Only a File object is created
			// here, not the file on disk.
			return new File(getUsrDataDir(), INTRO_FILE_NAME);
		}

		/**
		 * Obtains the design file
		 * @return the part file
		 */
		public URI getPartFile() {
			return partFile;
		}
		
		/**
		 * Sets the design file
		 * @param partFile
		 */
		public void setPartFile(URI partFile) {
			this.partFile = partFile;
			// Only this setter calls invalidate after changing state. The boolean setters below
			// just assign the field.
			invalidate();
		}
		
		
		/**
		 * Validates the node.
		 *
		 * <p>
		 * Validation constraints:
		 * <ul>
		 * <li><i>The part file must exist.</i></li>
		 * <li><i>Every data node connected to the other input or output
		 * connector must be bound to a named port.</i></li>
		 * </ul>
		 *
		 * @param  validator the validator delegate
		 */
		@Override
		public void validate(LogicValidator validator) {
			super.validate(validator);
			
			// The part URI is checked with the relative-part message. A null partFile is handed to
			// the check as it is.
			checkFileExistance(partFile, validator, MISSING_NX_RELATIVE_PART);
			
			// Only DataNode instances feeding the extra input connector are checked; other node
			// types on that connector are ignored.
			for (Node node : getInNodes(getOtherInputConnector())) {
				if (node instanceof DataNode) {
					// The port is looked up with index 1 and the connected node's id. The cast
					// throws ClassCastException if a port of another type is stored under that
					// key.
					UGSNXPort stringPort = (UGSNXPort) getPort(1, node.
							getIdObj());
					// A missing port or one with an empty name adds one error per node. For
					// example, an unbound data node named "load" yields the parameter message
					// followed by ": load".
					if (stringPort == null ||	
							stringPort.getName().length() == 0) {
						validator.addLogicError(MISSING_NX_PARAMETERS
								+ ": " + node.getName(), this);
					}
					
				}
			}
			
			// Same check for DataNode targets of the extra output connector, using index 3 for the
			// port lookup.
			for (Node node : getOutNodes(getOtherOutputConnector())) {
				if (node instanceof DataNode) {
					UGSNXPort stringPort = (UGSNXPort) getPort(3, node.
							getIdObj());
					if (stringPort == null ||	
							stringPort.getName().length() == 0) {
						validator.addLogicError(MISSING_NX_PARAMETERS
								+ ": " + node.getName(), this);
					}
					
				}
			}
		}
		
		/**
		 * Checks if a file with the specified name is among the design
		 * files of the input file nodes.
		 *
		 * @param   file  the file to look for
		 * @return  <b>true</b> if the file exists,
		 *          <b>false</b> otherwise.
		 */
		private boolean existsFile(File file) {
			for (Node inNode : getInNodes()) {
				if (inNode instanceof FileNode) {
					ArrayList<String> filesList = ((FileNode) inNode).getDesignFiles();
					for (String df : filesList) {
						if (file.getName().equals(df))
							return true;
					}
					
				}
			}
			return false;
		}
		
		/**
		 * Returns a representation of this workflow node using the XML DTD.
		 * @return  an XML element compliant with the DTD of workflow
		 */
		@Override
		public XMLElement toXMLElement() {
			XMLElement ele = super.toXMLElement();
			// The part attribute is written only when a part is set, so a node without a part
			// round-trips back to a null partFile.
			if (partFile != null) {
				ele.setStringAttribute(PART_ATTR, partFile.toString());
			}
			// Every flag is written on each call, including false values, so saved XML always
			// states every option explicitly.
			ele.setBooleanAttribute(STORE_PART_ATTR,storePart);
			ele.setBooleanAttribute(KEEP_ALIVE_ATTR,keepAlive);
			ele.setBooleanAttribute(EXPORT_IGES_ATTR,exportIGES);
			ele.setBooleanAttribute(EXPORT_STEP203_ATTR,exportSTEP203);
			ele.setBooleanAttribute(EXPORT_STEP214_ATTR,exportSTEP214);
			ele.setBooleanAttribute(EXPORT_DXF_ATTR,exportDXF);
			ele.setBooleanAttribute(EXPORT_DWG_ATTR,exportDWG);
			ele.setBooleanAttribute(EXPORT_CATIA_ATTR,exportCATIA);
			ele.setBooleanAttribute(EXPORT_PARASOLID_ATTR,exportParasolid);
			ele.setBooleanAttribute(ONLY_ACTIVE_SOLUTION_ATTR, solveOnlyActive);
			ele.setBooleanAttribute(SKIP_SOLVER_ATTR,skipSolver);
				
			return ele;
		}
		
		public boolean isStorePart() {
			return storePart;
		}
		
		public void setStorePart(boolean storeModel) {
			this.storePart = storeModel;
		}
		
		public boolean isKeepAlive() {
			return keepAlive;
		}
		
		public void setKeepAlive(boolean keepAlive) {
			this.keepAlive = keepAlive;
		}
		
		public boolean isExportCATIA() {
			return exportCATIA;
		}

		public void setExportCATIA(boolean exportCATIA) {
			this.exportCATIA = exportCATIA;
		}

		public boolean isExportDWG() {
			return exportDWG;
		}

		public void setExportDWG(boolean exportDWG) {
			this.exportDWG = exportDWG;
		}

		public boolean isExportDXF() {
			return exportDXF;
		}

		public void setExportDXF(boolean exportDXF) {
			this.exportDXF = exportDXF;
		}

		public boolean isExportIGES() {
			return exportIGES;
		}

		public void setExportIGES(boolean exportIGES) {
			this.exportIGES = exportIGES;
		}

		public boolean isExportSTEP203() {
			return exportSTEP203;
		}

		public void setExportSTEP203(boolean exportSTEP203) {
			this.exportSTEP203 = exportSTEP203;
		}

		public boolean isExportSTEP214() {
			return exportSTEP214;
		}

		public void setExportSTEP214(boolean exportSTEP214) {
			this.exportSTEP214 = exportSTEP214;
		}

		public boolean acceptInputData(Class<?> dataType) {
			// The test is an identity comparison on the Class object, so only Double.class is
			// accepted. Primitive double.class, Integer or other Number subclasses are rejected.
			return dataType == Double.class;
		}

		public boolean acceptOutputData(Class<?> dataType) {
			// Output accepts exactly the same single type as input.
			return dataType == Double.class;
		}

		public ImageIcon getIcon(int iconSize) {
			switch (iconSize) {
			case 16:
				return ICON16;
			case 24:
				return ICON24;
			case 36:
				return ICON36;
			case 48:
				return ICON48;
			// Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon. For example, a
			// request for 32 returns ICON24.
			default:
				return ICON24;
			}
		}

		public boolean isExportParasolid() {
			return exportParasolid;
		}

		public void setExportParasolid(boolean exportParasolid) {
			this.exportParasolid = exportParasolid;
		}
		
		public boolean isSolveOnlyActive() {
			return solveOnlyActive;
		}
		
		public void setSolveOnlyActive(boolean solveOnlyActive) {
			this.solveOnlyActive = solveOnlyActive;
		}

		public boolean isSkipSolver() {
			return skipSolver;
		}

		public void setSkipSolver(boolean skipSolver) {
			this.skipSolver = skipSolver;
		}	
}

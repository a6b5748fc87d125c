/*
 * Provides the Swing property editor for a web service workflow node, where the user sets a
 * description, a WSDL URL and a timeout, and picks one operation. initJHead builds two property
 * categories in a CategoryTable and fills the toolbar. loadData copies the node into the
 * properties and saveData writes them back. The selectedOperation field is the state shared by the
 * load, the chooser dialog, the decorator and the save. A change to the WSDL property re-runs
 * refreshActions, and choosing an operation passes through SelectOperationAction and then
 * refreshAfterIntrospection.
 */
package it.velrotix.integration.webservice.workflow.gui.swing;

import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.webservice.WebServiceUtils;
import it.velrotix.integration.webservice.prop.WebServiceOperation;
import it.velrotix.integration.webservice.workflow.WebServiceNode;
import it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser.WebServiceOperationChooser;
import it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser.WebServiceParameterChooser;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.URLPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Registers itself on the WSDL property, so that the enabling of the actions follows edits to the
 * URL as they happen.
 */
public class WebServiceGNodeEditor extends IntegrationNodeEditor<WebServiceNode>
		implements PropertyChangeListener {

	/**
	 * Passed to the base constructor as the help page of this editor.
	 */
	private static final String HELP_PAGE = WebServiceNodeManager
			.getString("webservice.help");

	/**
	 * Serves both as the editor title and as the name of the first property category.
	 */
	private static final String CATEGORY = WebServiceNodeManager
			.getString("webservice.label.props");

	private static final String CATEGORY_OPERATION = WebServiceNodeManager
			.getString("webservice.label.operation.props");

	private static final String WSDL_LABEL = WebServiceNodeManager
			.getString("webservice.label.wsdl");

	private static final String OPERATION_LABEL = WebServiceNodeManager
	.getString("webservice.label.operation.name");

	private static final String OPERATION_NAMESPACE_LABEL = WebServiceNodeManager
	.getString("webservice.label.operation.namespace");

	private static final String SERVICE_LABEL = WebServiceNodeManager
	.getString("webservice.label.service");

	private static final String ENDPOINT_LABEL = WebServiceNodeManager
	.getString("webservice.label.endpoint");

	private static final String OPERATION_ADDRESS_LABEL = WebServiceNodeManager
	.getString("webservice.label.operation.address");

	private static final String OPERATION_TYPE_LABEL = WebServiceNodeManager
	.getString("webservice.label.operation.type");

	private static final String TIMEOUT_LABEL = WebServiceNodeManager
	.getString("webservice.label.timeout");

	private static final String PREFERENCES_LABEL = WebServiceNodeManager
	.getString("webservice.button.label.preferences");

	private static final String SELECT_OPERATION_LABEL = WebServiceNodeManager
	.getString("webservice.button.label.operation");
	private static final String SELECT_OPERATION_TITLE = WebServiceNodeManager
	.getString("webservice.dialog.label.operation");
	
	private static final Icon PREFERENCES_ICON = WebServiceNodeManager
			.getIcon("webservice.button.icon.preferences");
	
	private static final Icon SELECT_OPERATION_ICON = WebServiceNodeManager
	.getIcon("webservice.button.icon.operation");
	
	/**
	 * Editable properties that mirror the node's description, WSDL URL and timeout, which are the
	 * only values saveData reads back.
	 */
	private StringPropertyImpl descriptionProperty;
	
	private URLPropertyImpl wsdlProperty;
	
	private StringPropertyImpl operationProperty;
	
	private StringPropertyImpl operationNSProperty;
	
	private StringPropertyImpl serviceProperty;

	private StringPropertyImpl endPointProperty;

	private StringPropertyImpl operationAddressProperty;
	
	private StringPropertyImpl operationTypeProperty;

	private IntPropertyImpl timeoutProperty;

	private CategoryTable propertyPanel;
	
	private SelectOperationAction selectOperationAction;
	
	private IntegrationNodeEditor.PreferencesAction preferencesAction;

	/**
	 * Operation currently chosen. It is set by loadData and by an OK in the chooser, written to
	 * the node by saveData and wrapped by getDecorator. When it is null, the operation fields show
	 * empty strings and the chooser and link buttons stay disabled.
	 */
	private WebServiceOperation selectedOperation;

	public WebServiceGNodeEditor() {
		super(HELP_PAGE);

	}
	
	public String getTitle() {
		return CATEGORY;
	}

	/**
	 * Creates the toolbar actions. Select-operation starts disabled until refreshActions finds a
	 * WSDL URL, while preferences is always enabled.
	 */
	protected void initActions() {
		selectOperationAction = new SelectOperationAction();
		selectOperationAction.setEnabled(false);
		
		preferencesAction = new IntegrationNodeEditor.PreferencesAction(this, PREFERENCES_LABEL,
				WebServiceUtils.WEBSERVICE_LABEL, PREFERENCES_ICON);
		preferencesAction.setEnabled(true);
	}

	protected void initJHead() {
		super.initJHead();
		
		// Runs before the toolbar is filled, so the action fields are no longer null when they are
		// added.
		initActions();

		// Properties
		Category category = new Category(getTitle());
		
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

		wsdlProperty = new URLPropertyImpl("wsdl", WSDL_LABEL);
		
		// Created with 0 and Integer.MAX_VALUE as its range arguments.
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE,
				TIMEOUT_LABEL);
		
		category.addProperty(descriptionProperty);
		category.addProperty(wsdlProperty);
		category.addProperty(timeoutProperty);

		// Operation Category
		Category operationCategory = new Category(CATEGORY_OPERATION);
		
		// The operation properties are read-only displays. Their values come only from
		// selectedOperation, and saveData never reads them back.
		operationProperty = new StringPropertyImpl("OPERATION",
				OPERATION_LABEL);
		operationProperty.setEditable(false);
		
		operationNSProperty = new StringPropertyImpl("namespace",
				OPERATION_NAMESPACE_LABEL);
		operationNSProperty.setEditable(false);
		
		serviceProperty = new StringPropertyImpl("service",
				SERVICE_LABEL);
		serviceProperty.setEditable(false);

		endPointProperty = new StringPropertyImpl("endpoint",
				ENDPOINT_LABEL);
		endPointProperty.setEditable(false);
		
		operationAddressProperty = new StringPropertyImpl("address",
				OPERATION_ADDRESS_LABEL);
		operationAddressProperty.setEditable(false);
		
		operationTypeProperty = new StringPropertyImpl("type",
				OPERATION_TYPE_LABEL);
		operationTypeProperty.setEditable(false);

		operationCategory.addProperty(operationProperty);
		operationCategory.addProperty(operationNSProperty);
		operationCategory.addProperty(serviceProperty);
		operationCategory.addProperty(endPointProperty);
		operationCategory.addProperty(operationAddressProperty);
		operationCategory.addProperty(operationTypeProperty);

		// Properties Panel :
		propertyPanel = new CategoryTable();
		// Expands both categories so that the operation details show without a click.
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(operationCategory);

		
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1,
				10, 8);

		// Toolbar :
		addActionToToolbar(selectOperationAction);
		addActionToToolbar(getParameterChooserAction());
		addActionToToolbar(preferencesAction);
		
		// register this editor as a listener for wsdl property change
		wsdlProperty.addPropertyChangeListener(this);
	}

	/**
	 * Reacts to any event from the WSDL property without inspecting it, and simply re-checks which
	 * actions apply.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		refreshActions();		
	}

	/**
	 * Adds one rule to the base refresh: choosing an operation is possible only once a WSDL URL is
	 * present.
	 */
	protected void refreshActions() {
		super.refreshActions();
		
		selectOperationAction.setEnabled(isValidWSDL());
		
	}

	/**
	 * True only when a WSDL URL is set and an operation is selected. For example, a node loaded
	 * with a URL but no operation gives false.
	 */
	public boolean isParameterChooserButtonEnabled() {

		URL wsdlURL = wsdlProperty.getValue();
		if(wsdlURL == null)
			return false;
		
		 return isValidWSDL() && selectedOperation!=null;
	}

	/**
	 * Adds a third condition, checked first, that the node's ports are connected.
	 */
	public boolean isLinkVarsButtonEnabled() {
		if(!arePortsConnected()) return false;
		URL wsdlURL = wsdlProperty.getValue();
		if(wsdlURL == null)
			return false;
		
		return isValidWSDL() && selectedOperation != null;
	}
	
	/**
	 * Checks only that a URL value is present. It does not parse or fetch the WSDL.
	 */
	private boolean isValidWSDL() {
		URL wsdlURL = wsdlProperty.getValue();
		if(wsdlURL == null)
			return false;
		
		return true;
	}
	
	/**
	 * Calls the base load first, then copies the node's fields into the properties. It ends with
	 * refreshActions, so that the enabling uses the newly loaded URL and operation.
	 */
	@Override
	protected void loadData() {
		super.loadData();
		
		WebServiceNode node = getNode();
		
		descriptionProperty.setValue(node.getDescription());
		wsdlProperty.setValue(node.getWSDLURL());
		timeoutProperty.setValue(node.getTimeout());
		
		selectedOperation = node.getOperation();
		
		if(selectedOperation != null) {
			operationProperty.setValue(selectedOperation.getOperationName());
			operationNSProperty.setValue(selectedOperation.getOperationNameSpace());
			// A missing service or endpoint QName is shown as an empty string rather than "null".
			serviceProperty.setValue(selectedOperation.getServiceQName()!=null?selectedOperation.getServiceQName().toString():"");
			endPointProperty.setValue(selectedOperation.getEndPointQName()!=null?selectedOperation.getEndPointQName().toString():"");
			operationAddressProperty.setValue(selectedOperation.getLocation());
			operationTypeProperty.setValue(selectedOperation.getType());
		} else {
			operationProperty.setValue("");
			operationNSProperty.setValue("");
			serviceProperty.setValue("");
			endPointProperty.setValue("");
			operationAddressProperty.setValue("");
			operationTypeProperty.setValue("");
		}
		
		refreshActions();
	}
	
	/**
	 * Calls the base save first, then writes the editable values and the selected operation into
	 * the node.
	 */
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();

		WebServiceNode node = getNode();

		// Stops any cell edit still in progress, so that a value being typed is committed before
		// the getters below read it.
		propertyPanel.stopEditing();

		node.setDescription(descriptionProperty.getValue());
		node.setWSDLURL(wsdlProperty.getValue());
		node.setTimeout(timeoutProperty.getValue());
		// The operation is stored as the object itself, not rebuilt from the read-only display
		// fields.
		node.setOperation(selectedOperation);

	}
	
	
	/**
	 * Toolbar action that opens the operation chooser for the current node.
	 */
	private class SelectOperationAction extends AbstractAction {

		public SelectOperationAction() {
			super(SELECT_OPERATION_LABEL, SELECT_OPERATION_ICON);
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Saves first, so that the node handed to the chooser and its introspection carry
				// the current WSDL URL and timeout. A veto thrown here skips the dialog and is
				// reported in the catch block.
				WebServiceGNodeEditor.this.saveData();
				
				WebServiceOperationChooser operationChooser = new WebServiceOperationChooser(getDecorator(), SwingUtilities
						.getWindowAncestor(getWorkflowEditor()), SELECT_OPERATION_TITLE);

				// The dialog is modal, so this call blocks until it closes and then returns
				// OK_RESULT or CANCEL_RESULT.
				int result = operationChooser.showDialog(getNode(), selectedOperation);

				// On cancel or on closing the window, the earlier selection is kept.
				if (result == WebServiceOperationChooser.OK_RESULT) {
					selectedOperation = operationChooser.getSelectedOperation();
				}
				
				// Runs after both OK and cancel, redrawing the operation fields and action states
				// from whatever is selected now.
				refreshAfterIntrospection();

			} catch (Throwable th) {
				th.printStackTrace();
				// Falls back to toString when the throwable has no message, so the error dialog
				// never shows an empty text.
				SwingUtils.showErrorMessage(getWorkflowEditor(), th.getMessage() != null ? th.getMessage() : th.toString(), SELECT_OPERATION_TITLE);
			}
		}
	}

	/**
	 * Builds a new decorator on each call, wrapping the operation selected at that moment.
	 */
	public WebServiceParameterChooser getDecorator() {
		return new WebServiceParameterChooser(selectedOperation);
	}

	/**
	 * Maps selectedOperation into the read-only fields in the same way as loadData, using empty
	 * strings when nothing is selected, and then refreshes the actions.
	 */
	public void refreshAfterIntrospection() {
		if(selectedOperation != null) {
			operationProperty.setValue(selectedOperation.getOperationName());
			operationNSProperty.setValue(selectedOperation.getOperationNameSpace());
			serviceProperty.setValue(selectedOperation.getServiceQName()!=null?selectedOperation.getServiceQName().toString():"");
			endPointProperty.setValue(selectedOperation.getEndPointQName()!=null?selectedOperation.getEndPointQName().toString():"");
			operationAddressProperty.setValue(selectedOperation.getLocation());
			operationTypeProperty.setValue(selectedOperation.getType());
		} else {
			operationProperty.setValue("");
			operationNSProperty.setValue("");
			serviceProperty.setValue("");
			endPointProperty.setValue("");
			operationAddressProperty.setValue("");
			operationTypeProperty.setValue("");
		}
		
		refreshActions();
	}

}

/*
 * Keeps an MPIInjectionPoint as a property value, shown as text through the point's name and
 * parsed from text by the MPIInjectionPoint(String, true) constructor. The convenience
 * constructors only pick a storage (getter/setter on a target, a default string, or none) and then
 * delegate to the main one, which loads and sets the shared renderer.
 */
package it.velrotix.integration.mpi.props;

import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.util.props.AbstractProperty;
import it.velrotix.util.props.DefaultStorage;
import it.velrotix.util.props.GetSetStorage;
import it.velrotix.util.props.Storage;

import javax.swing.table.TableCellRenderer;

public class MPIParameterPropertyImpl extends AbstractProperty implements
		MPIParameterProperty {
	/**
	 * One renderer instance is shared by every property of this class.
	 */
	private static final TableCellRenderer DEFAULT_RENDERER = new MPIParameterRenderer();

	private MPIInjectionPoint value;

	public MPIParameterPropertyImpl(String id, Storage storage, String label) {
		super(id, storage, label);
		load(false);
		setRenderer(DEFAULT_RENDERER);
	}

	public MPIParameterPropertyImpl(String id, Object target,
			String propertyName, String label) {
		this(id, new GetSetStorage(target, propertyName, String.class), label);
	}

	public MPIParameterPropertyImpl(String id, String label) {
		this(id, (Storage) null, label);
	}

	public MPIParameterPropertyImpl(String id, String def, String label) {
		this(id, new DefaultStorage(def), label);
	}

	public MPIInjectionPoint getValue() {
		return (MPIInjectionPoint) getValueAsObject();
	}

	/**
	 * The old value is read before the store so listeners get both old and new values in the
	 * "value" change event.
	 */
	public void setValue(MPIInjectionPoint parameter) {
		MPIInjectionPoint oldPort = getValue();
		setValueAsObject(parameter);
		propertyChangeSupport.firePropertyChange("value", oldPort, parameter);
	}

	public Object getValueAsObject() {
		return value;
	}

	/**
	 * A null value shows as an empty string rather than throwing.
	 */
	public String getValueAsText() {
		if (value == null)
			return "";
		return value.getName();
	}

	protected void innerSetValueAsObject(Object object) {
		this.value = (MPIInjectionPoint) object;
	}

	protected void innerSetValueAsText(String text) {
		this.value = new MPIInjectionPoint(text, true);
	}

	public boolean isLegalObject(Object object) {
		return true;
	}

	/**
	 * Text is legal only if the MPIInjectionPoint constructor accepts it without throwing; the
	 * built point is discarded.
	 */
	public boolean isLegalText(String text) {
		try {
			new MPIInjectionPoint(text, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public TableCellRenderer getDefaultRenderer() {
		return DEFAULT_RENDERER;
	}
}

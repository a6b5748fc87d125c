package it.velrotix.integration.labview.props;

import it.velrotix.util.props.AbstractProperty;
import it.velrotix.util.props.Storage;

import javax.swing.table.TableCellRenderer;

/**
 * One renderer instance is shared by every property of this type.
 */
public class VIPropertyImpl extends AbstractProperty implements VIProperty {

	/** La sola istanza del renderer di default. */
	private static final TableCellRenderer DEFAULT_RENDERER = new VIRenderer();

	/** Valore della VIProperty. */
	private String value;
	
	   /**
	    * Costruttore della classe.
	    */
	   public VIPropertyImpl(String id, Storage storage, String label) {
	      super(id, storage, label);
	      load(false);
	      setRenderer(DEFAULT_RENDERER);
	   }

	   public VIPropertyImpl(final String id, final String label) {
	      // Builds the property with no Storage.
	      this(id, null, label);
	   }

	   
	   public Object getValueAsObject() {
	      return value;
	   }

	   public String getValueAsText() {
	      if(value == null) {
	         // A null value is shown as an empty string.
	         return "";
	      }
	      return value;
	   }

	   protected void innerSetValueAsObject(Object value) {
	      // A non-String argument throws ClassCastException here.
	      this.value = (String) value;
	   }

	   /**
	    * Neither inner setter fires a change event; only setValue does.
	    */
	   protected void innerSetValueAsText(String valueText) {
	      this.value = valueText;
	   }

	   /**
		 * Gestisce il setting di un valore Object, ovvero quasiasi (ex. Double, String, ecc.)
		 * 
		 * @param object - oggetto
		 * @return <code>true</code> se l'oggetto è valido; <code>false</code> altrimenti.
		 */
	   public boolean isLegalObject(Object object) {
		   // Every object is accepted.
		   return true;
	   }
		
	   /**
		 * Gestisce il setting di un valore testuale.
		 * 
		 * @param valueAsText - stringa con il valore testuale
		 * @return <code>true</code> se l'oggetto è valido; <code>false</code> altrimenti.
		 */
	   public boolean isLegalText(String valueAsText) {
		   // Every text is accepted.
		   return true;
	   }

	   /**
	    * Restituisce il renderer di default.
	    *
	    * @return il renderer di default per la classe
	    */
	   public TableCellRenderer getDefaultRenderer() {
	      return DEFAULT_RENDERER;
	   }



	public void setValue(String newValue) {
		// Compares references, so a distinct but equal string still replaces the value and fires
		// the event.
		if (newValue!=value) {
			String oldValue = value;
			value = newValue;
			propertyChangeSupport.firePropertyChange("value", oldValue, newValue);	
		}
	}

	public String getValue() {
		return value;
	}

	public Class<?> getValueClass() {
		return String.class;
	}
}

/*
 * Turns custom parameter definitions into editable properties of one property category and moves
 * values between those properties and the parameters. Each draw call wraps a string, boolean or
 * file value in a private property subclass, adds it to the category and records its key. Save and
 * load later find each property by its parameter's name and call the matching copy method. The
 * file handler must be set before any file parameter is drawn, because it is read when the file
 * property is built.
 */
package it.velrotix.integration.customnode.workflow.swing;

import it.velrotix.integration.customnode.customparameters.BooleanCustomParameter;
import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.integration.customnode.customparameters.FileURICustomParameter;
import it.velrotix.integration.customnode.customparameters.StringCustomParameter;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFilePropertyHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryCustomParameterUI implements CustomParameterUI {

  /**
   * Every drawn property is added here, and save and load look properties up here by parameter
   * name.
   */
  private Category category;

  /**
   * Keys of the added properties; they are used only to tell whether anything was drawn.
   */
  private List<String> names = new ArrayList<String>();

  /**
   * Handed to each file property when it is created, so it stays null unless setHandler was called
   * first.
   */
  private NodeFilePropertyHandler handler;

  public CategoryCustomParameterUI(Category category) {
    this.category = category;
  }

  public void drawStringCustomParameter(String name, String label) {
    addProperty(new CustomParameterStringProperty(name, label));
  }

  public void drawBooleanCustomParameter(String name, String label) {
    addProperty(new CustomParameterBooleanProperty(name, label));
  }

  /**
   * Builds a file property that accepts relative paths and skips the existence check. When
   * extensions are given, it is limited to one format labelled with them. For label "Data" with
   * csv and txt, the patterns become "*.csv" and "*.txt", Arrays.toString gives "[*.csv, *.txt]",
   * and swapping the brackets yields "Data (*.csv, *.txt)".
   */
  public void drawFileCustomParameter(String name, String label, boolean mandatory,
      List<String> acceptedExtensions) {
    CustomParameterNodeFileProperty property = new CustomParameterNodeFileProperty(
        handler, name, label, true, false);
    // With a null or empty list, no format restriction is set here.
    if (acceptedExtensions != null && !acceptedExtensions.isEmpty()) {
      String[] extensions = acceptedExtensions
          .toArray(new String[acceptedExtensions.size()]);
      String[] labeledExtensions = new String[extensions.length];
      for (int i = 0; i < extensions.length; i++) {
        labeledExtensions[i] = "*." + extensions[i];
      }
      String fileFormatLabel = label
          + " "
          + Arrays.toString(labeledExtensions).replace("[", "(").replace("]", ")");
      FileFormat fileFormats = new FileFormat(fileFormatLabel, extensions, null,
          false);
      property.setAcceptedFormats(new FileFormat[] { fileFormats });
    }
    addProperty(property);
  }

  /**
   * Adding to the category and recording the key together keeps isEmpty in step with what was
   * drawn.
   */
  protected void addProperty(Property property) {
    category.addProperty(property);
    names.add(property.getKey());
  }

  /**
   * Copies each property value into the parameter of the same name. The raw cast lets one loop
   * serve all three property types. If a parameter's type does not match its property's type, the
   * generic bridge method throws ClassCastException.
   */
  public void saveCustomParameters(List<CustomParameter> customParameters) {
    for (CustomParameter customParameter : customParameters) {
      @SuppressWarnings("unchecked")
      CustomParameterProperty p = (CustomParameterProperty) category
          .getProperty(customParameter.getName());
      p.saveToCustomParameter(customParameter);
    }
  }

  /**
   * Works in reverse of saveCustomParameters, pushing each parameter's stored value into the
   * property found by the same name lookup.
   */
  public void loadCustomParameters(List<CustomParameter> customParameters) {
    for (CustomParameter customParameter : customParameters) {
      @SuppressWarnings("unchecked")
      CustomParameterProperty p = (CustomParameterProperty) category
          .getProperty(customParameter.getName());
      p.loadFromCustomParameter(customParameter);
    }
  }

  public Category getCategory() {
    return category;
  }

  public boolean isEmpty() {
    return names.isEmpty();
  }

  public void setHandler(NodeFilePropertyHandler handler) {
    this.handler = handler;
  }

  private class CustomParameterStringProperty extends StringPropertyImpl implements
      CustomParameterProperty<StringCustomParameter> {
    public CustomParameterStringProperty(String id, String label) {
      super(id, label);
      // The id also serves as the description, here and in the other two property types.
      setDescription(id);
    }

    public void saveToCustomParameter(StringCustomParameter customParameter) {
      customParameter.setValue(getValue());
    }

    public void loadFromCustomParameter(StringCustomParameter customParameter) {
      setValue(customParameter.getValue());
    }
  }

  private class CustomParameterBooleanProperty extends BooleanPropertyImpl implements
      CustomParameterProperty<BooleanCustomParameter> {
    public CustomParameterBooleanProperty(String id, String label) {
      super(id, label);
      setDescription(id);
    }

    public void saveToCustomParameter(BooleanCustomParameter customParameter) {
      customParameter.setValue(getValue());
    }

    public void loadFromCustomParameter(BooleanCustomParameter customParameter) {
      // A parameter with no value yields null, which is shown as unchecked.
      Boolean value = customParameter.getValue();
      setValue(value == null ? false : value.booleanValue());
    }
  }

  private class CustomParameterNodeFileProperty extends NodeFileProperty implements
      CustomParameterProperty<FileURICustomParameter> {
    public CustomParameterNodeFileProperty(NodeFilePropertyHandler nodeEditor,
        String id, String label, boolean acceptRelative, boolean checkExistence) {
      super(nodeEditor, id, label, acceptRelative, checkExistence);
      setDescription(id);
    }

    public void saveToCustomParameter(FileURICustomParameter customParameter) {
      customParameter.setValue(getURI());
    }

    public void loadFromCustomParameter(FileURICustomParameter customParameter) {
      setValueFromURI(customParameter.getValue());
    }
  }

  /**
   * Lets save and load treat every property type alike, each one bound to the parameter type it
   * copies.
   */
  private interface CustomParameterProperty<CP extends CustomParameter> {
    public void saveToCustomParameter(CP customParameter);

    public void loadFromCustomParameter(CP customParameter);
  }
}

/*
 * Callbacks a custom parameter uses to draw itself as a string, boolean or file field, each given
 * a name and label.
 */
package it.velrotix.integration.customnode.workflow.swing;

import java.util.List;

public interface CustomParameterUI {

  public void drawStringCustomParameter(String name, String label);

  public void drawBooleanCustomParameter(String name, String label);

  public void drawFileCustomParameter(String name, String label, boolean mandatory,
      List<String> acceptedExtensions);
}

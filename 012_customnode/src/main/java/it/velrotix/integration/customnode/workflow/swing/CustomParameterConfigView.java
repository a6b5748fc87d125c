/*
 * Declares a view that can open an editor for a file URI custom parameter.
 */
package it.velrotix.integration.customnode.workflow.swing;

import it.velrotix.integration.customnode.customparameters.FileURICustomParameter;

public interface CustomParameterConfigView {

  public void showURIConfigEditor(FileURICustomParameter customParameter);

}

package it.velrotix.textfile.replacerule.gui.swing;

import it.velrotix.textfile.replacerule.InputTemplateVariable;

/** Host stand-in: InputTemplateSelectionModel, the variable chosen in an input template editor for one template. */
public class InputTemplateSelectionModel
{
	private InputTemplateVariable selectedVariable;

	public InputTemplateVariable getSelectedVariable()
	{
		return selectedVariable;
	}

	public void setSelectedVariable(InputTemplateVariable selectedVariable)
	{
		this.selectedVariable = selectedVariable;
	}
}

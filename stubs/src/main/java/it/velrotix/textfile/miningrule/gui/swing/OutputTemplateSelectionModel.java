package it.velrotix.textfile.miningrule.gui.swing;

import it.velrotix.textfile.miningrule.OutputTemplateModel.OutputTemplateVariable;

/** Host stand-in: OutputTemplateSelectionModel, the variable chosen in an output template editor for one template. */
public class OutputTemplateSelectionModel
{
	private OutputTemplateVariable selectedVariable;

	public OutputTemplateVariable getSelectedVariable()
	{
		return selectedVariable;
	}

	public void setSelectedVariable(OutputTemplateVariable selectedVariable)
	{
		this.selectedVariable = selectedVariable;
	}
}

package it.velrotix.util.props.gui.swing;

import it.velrotix.util.props.Category;
import it.velrotix.workflow.library.AbstractIntegrationUtils;

import java.awt.Frame;

/** Host stand-in: PreferencesDialog of the workflow platform, the preferences dialog; page 3 holds the external applications. */
public class PreferencesDialog extends OptionsPropertiesDialog
{
	private static final long serialVersionUID = 1L;

	public static final int EXTERNAL_APPLICATIONS_PAGE = 3;

	public PreferencesDialog(Frame owner, String title)
	{
		super(owner, title);
	}

	/** Shows the categories of these preferences as the external applications page. */
	public void setExternalApplicationsPreferences(AbstractIntegrationUtils preferences)
	{
		CategoryTable table = new CategoryTable();
		for (Category category : preferences.getCategories())
			table.addCategory(category);
		setPage(EXTERNAL_APPLICATIONS_PAGE, "External applications", table);
	}
}

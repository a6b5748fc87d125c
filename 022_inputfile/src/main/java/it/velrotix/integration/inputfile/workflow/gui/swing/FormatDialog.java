package it.velrotix.integration.inputfile.workflow.gui.swing;

import it.velrotix.integration.inputfile.workflow.library.InputFileNodeManager;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.FormatJTextField;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * 
 * This class is a graphical component that creates a modal dialog to edit
 * the format of a variable, its format type and its decimal separator.
 * 
 */
public class FormatDialog extends JPanel implements WindowListener, ActionListener 
{
    public static final String JAVA_FORMAT_LABEL = InputFileNodeManager.getString("inputfile.label.java.format");
    public static final String C_FORMAT_LABEL = InputFileNodeManager.getString("inputfile.label.c.format");
    public static final String COMMA_FORMAT_LABEL = InputFileNodeManager.getString("inputfile.label.comma.format");
    public static final String DOT_FORMAT_LABEL = InputFileNodeManager.getString("inputfile.label.dot.format");

    
	/**
	 * These defaults are what the getters return after a cancel, since only okAction() changes
	 * them.
	 */
	private String formatType = JAVA_FORMAT_LABEL;
	private String separatorType = ".";
	private final JPanel jPanelButton = new JPanel();
	private final JButton jButtonOk = new JButton();
	private final JButton jButtonCancel = new JButton();
	private final JButton jButtonHelp = new JButton();
	private JDialog dialog;
    private final JComboBox formatTypeCombo;
    private final JComboBox separatorTypeCombo;
    private final FormatJTextField textField;
    private String format;
    private String helpPageURL;
	
    /**
     * Constructor
     * 
     * @param parent the component the variable refers to
     * @param format the original format of the variable defined by the user
     * @param helpPageURL the URL string to the help of the component
     */
    public FormatDialog(Component parent, String format, String helpPageURL) 
    {

 	  // The dialog is modal, so setVisible(true) at the end blocks until it is disposed. Callers
 	  // read the getters after the constructor returns.
 	  super(new BorderLayout());
 	  
 	  this.format = format;
 	  this.helpPageURL = helpPageURL;
 	  // create components
 	  textField = new FormatJTextField("format", format, 30, true);
 	 
 	  // Pressing Enter in the field acts like OK.
 	  textField.addActionListener(this);
 	  formatTypeCombo = new JComboBox();
 	  formatTypeCombo.addItem(JAVA_FORMAT_LABEL);
 	  formatTypeCombo.addItem(C_FORMAT_LABEL);
 	  separatorTypeCombo = new JComboBox();
 	  separatorTypeCombo.addItem(DOT_FORMAT_LABEL);
 	  separatorTypeCombo.addItem(COMMA_FORMAT_LABEL);
      
 	  // initialize main panels
 	  initLabelPanel();
 	  // The panels must be built before createDialog(), because pack() sizes the dialog from them.
 	  initEditPanel();
 	  initButtonsPanel();
 	  
 	  // and create dialog
 	  dialog = createDialog(parent);
 	  // Overrides the packed size.
 	  dialog.setSize(450, 300);
 	  dialog.setVisible(true);
    }
    
    /**
     * This method initializes a new dialog ready to be shown
     * 
     * @param comp the component the dialog is refferred to
     * @return the dialog
     */
    protected JDialog createDialog(Component comp)
    {
        // set parent and title
    	Window parent = SwingUtilities.getWindowAncestor(comp);
    	// Also assigns the field, before the constructor assigns the result again.
    	dialog = new JDialog(parent, SwingUtils.FORMATDIALOG_TITLE_LABEL);
    	dialog.setModal(true);
        // Closing from the title bar goes through windowClosing(), which treats it as cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(this);
        // create the layout for the panel
        Container parentPanel = dialog.getContentPane();
        parentPanel.setLayout(new BorderLayout());
        parentPanel.add(this, BorderLayout.CENTER);
        // set OK as default button
        JRootPane rootPane = dialog.getRootPane();
        rootPane.setDefaultButton(jButtonOk);
        // pack the dialog and place it
        dialog.pack();
        dialog.setLocationRelativeTo(comp);
        return dialog; 
    	
    }
    
    /**
     * Set the help page URL
     * 
     * @param helpPageURL 
     */
    public void setHelpPageURL(String helpPageURL)
    {
      this.helpPageURL = helpPageURL;
    }
    
    /**
     * Get the definitive format
     * 
     * @return format the original format of the variable defined by the user
     */
    public String getFormat()
    {
      return format;
    }
    
    /**
     * Get the format type
     *  
     * @return the format type (c or java)
     */
    public String getFormatType()
    {
      // Returns the selected combo label, either JAVA_FORMAT_LABEL or C_FORMAT_LABEL.
      return formatType;	
    }

    /**
     * Get the separator type
     * 
     * @return the separator type ('.' or ',')
     */
    public String getSeparatorType()
    {
      return separatorType;    	
    }
    
    /**
     * The panel that display two readme text labels
     */
    private void initLabelPanel()
    {
      	JPanel labelPanel = new JPanel();
      	labelPanel.setLayout(new GridBagLayout());
      	
      	JTextArea jLabelCFormat;
        JTextArea jLabelJavaFormat = new JTextArea(SwingUtils.FORMATDIALOG_JAVA_FORMAT_LABEL);
        jLabelJavaFormat.setEditable(false);
        jLabelCFormat = new JTextArea(SwingUtils.FORMATDIALOG_C_FORMAT_LABEL);
        jLabelCFormat.setEditable(false);
        // two labels
        UIComponent.constrain(labelPanel, jLabelJavaFormat, 0, 0, 1, 1, 1, 0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 5, 1);
        UIComponent.constrain(labelPanel, jLabelCFormat, 1, 0, 1, 1, 1, 0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 5, 1);
        
        add(labelPanel, BorderLayout.NORTH);
    }
    
    /**
     * The panel with the format text field and the format and separator choices
     */
    private void initEditPanel()
    {	    
        // put the edit panel with a bordered around it
    	JPanel editPanel = new JPanel();
    	editPanel.setLayout(new GridBagLayout());
    	editPanel.setBorder(BorderFactory.createEtchedBorder());
    	
    	// text field and combo boxes
    	UIComponent.constrain(editPanel, textField, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 5);
    	UIComponent.constrain(editPanel, formatTypeCombo, 1, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, 5);
    	UIComponent.constrain(editPanel, separatorTypeCombo, 2, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, 5);

    	add(editPanel,BorderLayout.CENTER);
    }

    private void initButtonsPanel() 
    {
      jPanelButton.setLayout(new GridLayout(1, 3, 10, 10));
      initJButtonOk(this);
      initJButtonCancel(this);
      initJButtonHelp();
      add(jPanelButton,BorderLayout.SOUTH);
    }

    private void initJButtonOk(ActionListener listener) 
    {
      jPanelButton.add(jButtonOk);
      jButtonOk.setText(SwingUtils.OK_LABEL);
      jButtonOk.addActionListener(listener);
    }

    private void initJButtonCancel(ActionListener listener) 
    {
      jPanelButton.add(jButtonCancel);
      jButtonCancel.setText(SwingUtils.CANCEL_LABEL);
      jButtonCancel.addActionListener(listener);
    }

    private void initJButtonHelp() 
    {
      jPanelButton.add(jButtonHelp);
      jButtonHelp.setText(SwingUtils.HELP_LABEL);
      // helpPageURL is read here, during construction. A later setHelpPageURL call does not rebind
      // the button.
      Resources.shared.bindHelpPage(jButtonHelp, helpPageURL);
      jButtonHelp.setEnabled(true);
    }

	@Override
	public void windowOpened(WindowEvent evt)
	{
	}

	@Override
	public void windowIconified(WindowEvent evt)
	{
	}

	@Override
	public void windowDeiconified(WindowEvent evt)
	{
	}

	@Override
	public void windowDeactivated(WindowEvent evt)
	{
	}

	@Override
	public void windowClosing(WindowEvent evt)
	{
		// Closing the window means cancel: getFormat() then returns null.
		format = null;        
		dialog.dispose();		
        
	}

	@Override
	public void windowClosed(WindowEvent evt)
	{
	}

	@Override
	public void windowActivated(WindowEvent evt)
	{
	}

    private void okAction() 
    {
    	formatType = (String)formatTypeCombo.getSelectedItem();
    	// Maps the separator label to a character. Anything other than the comma label yields ".".
    	separatorType = COMMA_FORMAT_LABEL.equals(separatorTypeCombo.getSelectedItem())? "," : ".";
    	format = textField.getText();
        // close dialog
    	dialog.dispose();
    }
    
	@Override
	public void actionPerformed(ActionEvent evt)
	{
        Object source = evt.getSource();
        if (source == jButtonOk) {
           okAction();
        }
        else if (source == jButtonCancel) {
          format = null;        
          dialog.dispose();
        }
        else if (source == textField) {  
          okAction();
        }
	}

}

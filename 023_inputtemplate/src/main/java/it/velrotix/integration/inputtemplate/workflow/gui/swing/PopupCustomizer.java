/*
 * Callback that receives a component, a popup menu and an associated object so an implementation
 * can customize the menu.
 */
package it.velrotix.integration.inputtemplate.workflow.gui.swing;

import java.awt.Component;

import javax.swing.JPopupMenu;

public interface PopupCustomizer {

	void customizePopup(Component component, JPopupMenu popupMenu, Object object);

}

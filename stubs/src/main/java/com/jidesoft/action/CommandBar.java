package com.jidesoft.action;

import javax.swing.JToolBar;

/** Stand-in for com.jidesoft.action.CommandBar of the commercial JIDE Action Framework (not in jide-oss): a tool bar. */
public class CommandBar extends JToolBar
{
	private static final long serialVersionUID = 1L;
}

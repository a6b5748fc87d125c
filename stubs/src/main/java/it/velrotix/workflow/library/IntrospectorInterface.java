package it.velrotix.workflow.library;

import java.awt.Component;

import org.w3c.dom.Element;

/** Host stand-in: IntrospectorInterface, what reads the parameters of a node's model, for the parameter chooser. */
public interface IntrospectorInterface
{
	void setForceRefresh(boolean forceRefresh);

	/** Loads the introspection kept on disk. */
	void loadIntroFile() throws Exception;

	boolean introspectionNeedsRefresh();

	/** Introspects the model again, in a thread showing its progress over the parent. */
	void startIntrospectionThread(Component parent);

	/** @return the parameters found, or null */
	Element getXMLIntrospection();
}

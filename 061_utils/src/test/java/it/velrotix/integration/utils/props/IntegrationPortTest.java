/*
 * Checks that ports survive a write to XML and a read back. It checks that the design database
 * port reads its model from the introspection's parameter element, and that data-class aliases
 * convert both ways.
 */
package it.velrotix.integration.utils.props;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.utils.ExtendedIntegrationPort;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.io.StringReader;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** How the ports a parameter chooser maps are written, read back and matched. */
class IntegrationPortTest
{
	@Test
	void portReadBackFromItsXmlKeepsItsAttributesAndEqualsIt() throws Exception
	{
		XMLElement xml = new XMLElement();
		xml.parseString("<PORT classname='" + IntegrationPort.class.getName()
			+ "' dataclassname='java.lang.Double' name='x' datatype='scalar' id='a.b'/>");
		IntegrationPort port = new IntegrationPort(xml);
		// Writes the port back to XML and reads it again; equality and hash must hold across that
		// round trip, with the id attribute kept.
		IntegrationPort again = new IntegrationPort(port.toXMLElement());
		assertEquals(port, again);
		assertEquals(port.hashCode(), again.hashCode());
		assertEquals("a.b", again.getAttributes().get("id"));
		// a port made from a name alone carries fewer attributes, so it is another port
		assertNotEquals(port, new IntegrationPort(Double.class, "x"));
	}

	@Test
	void designDbPortReadsTheModelItsIntrospectionWritesAndKeepsItsPathOnceWritten() throws Exception
	{
		// as the trainer's introspection writes it: the model is the only child of DATA_MODEL
		Element parameter = XMLUtils.read(new StringReader("<PARAMETER name='all' dataclassname='" + FrontierDesignDB.class.getName()
			+ "' node_path='DB/Database Values/all'><DATA_MODEL><GOALS><INPUT name='x'/></GOALS></DATA_MODEL></PARAMETER>")).getDocumentElement();
		ExtendedIntegrationPort port = new ExtendedIntegrationPort(parameter);
		// The model under DATA_MODEL has one input, x, so the count is 1.
		assertEquals(1, port.getDbModel().getInputVarsCount());
		port.setParameterPath(new String[] { "DB", "all" });
		// After the path is set, writing and reading again must still give an equal port.
		assertEquals(port, new ExtendedIntegrationPort(port.toXMLElement()));
	}

	@Test
	void dataClassAliasesGoBothWays()
	{
		for (Class<?> dataClass : new Class<?>[] { Double.class, double[].class, double[][].class, String.class,
			File.class, FrontierDesignDB.class })
		{
			// Each of the six classes must map to an alias and back to itself.
			assertEquals(dataClass, IntegrationPort.lookupDataClass(IntegrationPort.dataClassString(dataClass)));
		}
		// An unknown alias and a class without one both give null.
		assertNull(IntegrationPort.lookupDataClass("tensor"));
		assertNull(IntegrationPort.dataClassString(Integer.class));
	}
}

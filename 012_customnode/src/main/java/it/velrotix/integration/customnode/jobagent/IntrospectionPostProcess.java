/*
 * Rewrites an introspection XML element in place and writes it out.
 * `convertMatrixAndVectorValuesFormat` reparses each parameter's value through `ParameterElement`
 * and reserializes vectors and matrices, `applySignature` adds a missing signature attribute, and
 * `write` saves the element to a file.
 */
package it.velrotix.integration.customnode.jobagent;

import it.velrotix.util.StringUtils;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

public class IntrospectionPostProcess
{

	private Element xmlIntrospection;

	public IntrospectionPostProcess(Element xmlIntrospection)
	{
		this.xmlIntrospection = xmlIntrospection;
	}

	/**
	 * Check if output parameter contains a vector or matrix and replace the values with a standard PEV format
	 * @throws Exception
	 */
	public void convertMatrixAndVectorValuesFormat() throws Exception
	{
		// `PARAMETER` elements are collected at any depth, but only those with a direct `VALUE`
		// child are converted.
		List<Element> parameters = XMLUtils.getElementsByTagNameRecursively(xmlIntrospection, "PARAMETER");
	
		for (Element parameter : parameters)
		{
			Element valueTag = XMLUtils.getChildElementByTagName(parameter, "VALUE");
	
			if (valueTag != null)
			{
				ParameterElement parameterElement = new ParameterElement(parameter);
				// String and scalar values are left as written. An unknown or missing datatype
				// throws and stops the whole conversion, leaving earlier parameters already
				// rewritten.
				Object parseValue = parameterElement.parseValue();
				if (parseValue instanceof double[])
				{
					valueTag.setTextContent(StringUtils.serializeVector((double[]) parseValue));
				}
				else if (parseValue instanceof double[][])
				{
					valueTag.setTextContent(StringUtils.serializeMatrix((double[][]) parseValue));
				}
			}
		}
	}

	/**
	 * Add a signature to XML introspecion if not present
	 * @param introspectionSignature
	 */
	public void applySignature(String introspectionSignature)
	{
		// An existing signature is never overwritten.
		if(XMLUtils.getStringAttribute(xmlIntrospection, "signature") == null)
		{
			xmlIntrospection.setAttribute("signature", introspectionSignature);
		}
	}

	public void write(File introFile) throws TransformerException
	{
		XMLUtils.write(xmlIntrospection, introFile);
	}

}

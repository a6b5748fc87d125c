/*
 * Builds the introspection XML of a subprocess node from the "introspection.xml" entry inside its
 * model archive, and regroups scalar parameters when the node is a loop. The nested helper creates
 * a job bean whose model file URI is relativized against the node's URI handler.
 * refreshIntrospection resolves that URI, reads and reshapes the document, stamps it with a
 * signature and writes it out. Foreach loops regroup both the input and output intro sections,
 * conditional loops only the output section, and foreach nodes also get a signature suffix.
 */
package it.velrotix.integration.subprocess.workflow;

import it.velrotix.integration.utils.Introspector;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubprocessIntrospector extends Introspector<SubprocessNode> {

	public static final String FOREACH_SIGNATURE_STRING = "_foreach";

	public static final String WORKFLOW_VARIABLES_NAME = "Scalar variables";
	public static final String FOREACH_ITERABLE_VECTORS_NAME = "Foreach loop vectors";

	public static final String WORKFLOW_VARIABLES_ICON = "workflow.variables.icon";
	public static final String FOREACH_ITERABLE_VECTORS_ICON = "foreach.iterable.vectors.icon";

	public SubprocessIntrospector(SubprocessNode node) throws Exception {
		super(node, new SubprocessIntegrationHelper(node));
	}

	public static class SubprocessIntegrationHelper extends
			IntegrationHelper<SubprocessNode> {
		public SubprocessIntegrationHelper(SubprocessNode applicationNode) {
			super(applicationNode);
		}

		public IntegrationJobBean newBean() throws Exception {
			SubprocessJobBean subprocessJobBean = new SubprocessJobBean();
			subprocessJobBean.setModelFile(uriHandler
					.relativize(applicationNode.getDocumentFile()));
			return subprocessJobBean;
		}
	}

	public static class SubprocessJobBean extends IntegrationJobBean {
		@Introspectable
		private URI modelFile;

		public void setModelFile(URI modelFile) {
			this.modelFile = modelFile;
		}

		public URI getModelFile() {
			return modelFile;
		}
	}

	/**
	 * The zip and the stream are closed before the document is used, so all later steps work on
	 * the in-memory DOM. A missing entry only logs an error and writes nothing.
	 */
	public void refreshIntrospection(Logger logger) throws Exception {

		SubprocessJobBean bean = (SubprocessJobBean) helper.getBean();

		ZipFile zip = new ZipFile(getNode().getUriHandler().resolve(
				bean.getModelFile()));
		ZipEntry introEntry = zip.getEntry("introspection.xml");
		Document document = null;
		InputStream is = null;
		try {
			if (introEntry != null) {
				is = zip.getInputStream(introEntry);
				document = XMLUtils.read(is);
			}
		} finally {
			IOUtils.safeClose(zip);
			if (is != null) {
				IOUtils.safeClose(is);
			}
		}

		if (document != null) {

			document = addVectorNodesInXMLWhenLoopTypeIsForeach(document,
					"INPUT_INTRO",
					"in.array.intro");

			document = addVectorNodesInXMLWhenLoopTypeIsForeach(document,
					"OUTPUT_INTRO",
					"out.array.intro");

			// The signature is set on the root before writing, so the written file and
			// xmlIntrospection carry the same value, including any foreach suffix from
			// computeSignature.
			document.getDocumentElement().setAttribute("signature",
					computeSignature());
			introspectionFile.getParentFile().mkdirs();
			XMLUtils.write(document, introspectionFile);
			xmlIntrospection = document.getDocumentElement();
			createSignatureFile();

		} else {
			logger.severe("can not introspect");
		}
	}

	/**
	 * Example: in a foreach node, an intro holding PARAMETER name "x", datatype "scalar" ends with
	 * that PARAMETER moved under an ELEMENT named "Scalar variables". A new PARAMETER "x" with
	 * datatype "vector", looptype "foreach" and the given icon is added under an ELEMENT named
	 * "Foreach loop vectors". Every other case returns the document unchanged.
	 */
	public Document addVectorNodesInXMLWhenLoopTypeIsForeach(Document document,
			String tagName, String icon) {

		if (isForeachLoop()
				|| (isConditionalLoop() && "OUTPUT_INTRO"
						.equals(tagName))) {

			Element rootElement = document.getDocumentElement();
			List<Element> introNodeList = XMLUtils.getChildElementsByTagName(
					rootElement, tagName);

			checkIntroTagInXML(document, introNodeList, icon);

		}

		return document;
	}

	private boolean isConditionalLoop() {
		return node.getTypeLoop() == SubprocessNode.CONDITIONAL_LOOP_KEY;
	}

	private void checkIntroTagInXML(Document document,
			List<Element> introNodeList, String icon) {
		for (Element element : introNodeList) {
			// The parameter list is taken once per intro element, and both groups below walk that
			// same list.
			List<Element> parameterNodeList = XMLUtils
					.getChildElementsByTagName(element, "PARAMETER");

			addVariableClassElementToIntroElement(document, icon, element,
					parameterNodeList, WORKFLOW_VARIABLES_NAME,
					WORKFLOW_VARIABLES_ICON);

			addVariableClassElementToIntroElement(document, icon, element,
					parameterNodeList, FOREACH_ITERABLE_VECTORS_NAME,
					FOREACH_ITERABLE_VECTORS_ICON);

		}
	}

	private void addVariableClassElementToIntroElement(Document document,
			String icon, Element element, List<Element> parameterNodeList,
			String elementName, String elementIcon) {

		Element variableClassElement = document.createElement("ELEMENT");
		XMLUtils.setStringAttribute(variableClassElement, "icon", elementIcon);
		XMLUtils.setStringAttribute(variableClassElement, "label", elementName);
		XMLUtils.setStringAttribute(variableClassElement, "name", elementName);
		element.appendChild(variableClassElement);

		checkParameterTagInXML(document, variableClassElement,
				parameterNodeList, icon);
	}

	private void checkParameterTagInXML(Document document, Element element,
			List<Element> parameterNodeList, String icon) {
		for (Element parameterElement : parameterNodeList) {
			checkDataTypeAttrInXML(document, element, parameterElement, icon);
		}
	}

	/**
	 * Only parameters with datatype "scalar" are placed in the groups; the rest stay directly
	 * under the intro element. The datatype attribute must exist, because its node is read without
	 * a null check.
	 */
	private void checkDataTypeAttrInXML(Document document, Element element,
			Element parameterElement, String icon) {

		String type = parameterElement.getAttributeNode("datatype").getValue();
		if ("scalar".equals(type)) {

			if (WORKFLOW_VARIABLES_NAME.equals(element.getAttribute("name"))) {
				// appendChild moves the original PARAMETER out of the intro element, since a DOM
				// node has one parent. The vector group then reads label and name from the moved
				// element.
				element.appendChild(parameterElement);
			} else {
				addVectorParameterToScalarInIntrospection(document,
						parameterElement, element, icon);
			}
		}
	}

	/**
	 * The label and name attributes must be present on the source parameter. The icon is
	 * "in.array.intro" or "out.array.intro", depending on the section being processed.
	 */
	private void addVectorParameterToScalarInIntrospection(Document document,
			Element parameterElement, Element element, String icon) {
		Element vectorParameter = document.createElement("PARAMETER");
		element.appendChild(vectorParameter);
		XMLUtils.setStringAttribute(vectorParameter, "datatype", "vector");
		XMLUtils.setStringAttribute(vectorParameter, "icon", icon);
		XMLUtils.setStringAttribute(vectorParameter, "label", parameterElement
				.getAttributeNode("label").getValue());
		XMLUtils.setStringAttribute(vectorParameter, "name", parameterElement
				.getAttributeNode("name").getValue());
		XMLUtils.setStringAttribute(vectorParameter, "looptype", "foreach");
	}

	@Override
	public String computeSignature() {

		// Appending "_foreach" makes a foreach node's signature differ from the same model
		// introspected as any other loop type.
		String signature = super.computeSignature();
		return isForeachLoop() ? signature + FOREACH_SIGNATURE_STRING
				: signature;
	}

	private boolean isForeachLoop() {
		return node.getTypeLoop() == SubprocessNode.FOREACH_LOOP_KEY;
	}

}

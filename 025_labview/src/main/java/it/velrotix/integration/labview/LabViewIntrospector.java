/*
 * Adapts the generic introspector to LabView nodes and keeps an introspection mode given at
 * construction. When that mode is non-zero, the XML it returns has its INPUT_INTRO and
 * OUTPUT_INTRO children taken out. introspectionNeedsRefresh checks the cached XML held by the
 * superclass to decide whether it is stale. It compares the stored signature with a fresh one, the
 * stored mode and, for project model files, the VI recorded in the cache against the VI now
 * selected on the node.
 */
package it.velrotix.integration.labview;

import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.util.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LabViewIntrospector extends Introspector<LabViewNode> {

    public static final String VI_INTRO_TAG = "VI_INTRO";
    /**
     * Attribute names that introspectionNeedsRefresh reads back from the cached introspection
     * element.
     */
    public static final String INTRO_MODE_ATTR = "intromode";
    public static final String INTRO_VI_ATTR = "introvi";

    int introMode;

    public LabViewIntrospector(LabViewNode labviewNode, int introMode) throws Exception {
        super(labviewNode);
		this.introMode = introMode;
	}

    public int getIntroMode() {
        return introMode;
    }

	/**
	 * Removes INPUT_INTRO and OUTPUT_INTRO tags when the intro mode is not 0
	 */
	@Override
	public Element getXMLIntrospection() {
		Element introXML = super.getXMLIntrospection();
		// With mode 0 the superclass element is returned untouched; otherwise each tag is removed
		// only if present, so a missing tag is not an error.
		if (introMode != 0) {
			Node inputNode = XMLUtils.getChildElementByTagName(
					introXML, "INPUT_INTRO");
			if (inputNode != null) {
				introXML.removeChild(inputNode);
			}
			Node outputNode = XMLUtils.getChildElementByTagName(
					introXML, "OUTPUT_INTRO");
			if (outputNode != null) {
				introXML.removeChild(outputNode);
			}
			return introXML;
		} else {
			return introXML;
		}
	}

	@Override
	public boolean introspectionNeedsRefresh() {
		// With nothing cached yet, a refresh is always needed.
		if (xmlIntrospection == null) {return true;}
		String signature = XMLUtils.getStringAttribute(xmlIntrospection, "signature");
		if (introMode != 0) {
			// A non-zero mode checks the signature alone: a missing signature, the literal
			// "unknown" or a mismatch with computeSignature() all force a refresh.
			return (signature == null) || (signature.equals("unknown")) || (!signature.equals(computeSignature()));
		} else {
			// The cached mode attribute counts as 0 when it is absent.
			if (introMode != XMLUtils.getIntAttribute(xmlIntrospection, INTRO_MODE_ATTR, 0)) {return true;}
			String selectedVI = node.getIntroVI();
			String introVI = XMLUtils.getStringAttribute(xmlIntrospection, INTRO_VI_ATTR);
			// A model file that is not a project has no VI to choose, so only the signature
			// decides.
			if (!LabViewNode.isProject(getModelFile())) {
				return (signature == null) || (signature.equals("unknown")) || (!signature.equals(computeSignature()));
			}
			// For projects, a change of chosen VI forces a refresh: selected "a.vi" with "b.vi"
			// recorded gives true, and an empty selection matches only an empty or missing record.
			if ((selectedVI == null) || (selectedVI.equals(""))) {
				if ((introVI == null) || (introVI.equals(""))) {
					return (signature == null) || (signature.equals("unknown")) || (!signature.equals(computeSignature()));
				} else {
					return true;
				}
			} else {
				if (selectedVI.equals(introVI)) {
					return (signature == null) || (signature.equals("unknown")) || (!signature.equals(computeSignature()));
				} else {
					return true;
				}
			}
		}

	}
}

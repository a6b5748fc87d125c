/*
 * Assembles one DOM document whose INTROSPECTION root holds an INPUT_INTRO and an OUTPUT_INTRO
 * branch, then grafts into those branches the input and output category elements of each
 * registered PartialIntrospectionBuilder. Callers register builders with addPartialIntrospector,
 * call generateIntro, and only then read getIntroAsXml, which returns null before the first
 * generateIntro. Each generateIntro call rebuilds the document from scratch, so builders added
 * after a call appear on the next one. Each grafted category gets a node_path attribute computed
 * from its new position in this document.
 */
package it.velrotix.integration.utils.parameterchooser.introspector;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.util.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultIntrospectionBuilder {
	
	/* Introspection Labels */
	public static final String INPUT_DATA_LABEL = IntegrationUtils.getString("default.introspector.input.data.category.label");
	public static final String OUTPUT_DATA_LABEL = IntegrationUtils.getString("default.introspector.output.data.category.label");
	
	/* Introspection Icon */
	public static final String INTRO_INPUT_DATA_ICON_KEY		= "intro.input.data";
	public static final String INTRO_OUTPUT_DATA_ICON_KEY 		= "intro.output.data";
	public static final String IN_DESIGN_INTRO_ICON_KEY 		= "in.design.intro";
	public static final String INTRO_CONSTRAINTS_ICON_LABEL 	= "obj.constraints.intro"; 

	/* XML Categories */
	public static final String DATABASE_TAG					= "DATABASE";

	/* DOM Element(s) */
	private Document introspection;
	private Element mainIntroElement;
	/**
	 * Written as the signature attribute of the root element each time the document is rebuilt.
	 */
	private String introspectionSignature;

	/**
	 * Created in createBaseXMLIntrospectionStructure; the category elements of the partial
	 * builders are appended to these two branches.
	 */
	private Element input_intro_element;
	private Element output_intro_element;

	/* PartialIntrospectionBuilder Components */
	private ArrayList<PartialIntrospectionBuilder> partialIntrospectionBuilders = new ArrayList<PartialIntrospectionBuilder>(); 

	/* Constructor */
	public DefaultIntrospectionBuilder(String introspectionSignature) {
		this.introspectionSignature = introspectionSignature;
	}

	/**
	 * Walks the builders in the order they were added, so categories appear under each branch in
	 * registration order; with no builders the result holds only the root and the two empty
	 * branches.
	 */
	public void generateIntro() {

		createBaseXMLIntrospectionStructure();

		for (Iterator<PartialIntrospectionBuilder> iterator = partialIntrospectionBuilders.iterator(); iterator.hasNext();) {
			PartialIntrospectionBuilder partialIntrospectionBuilder = iterator.next();

			Element inDatabaseCategory = partialIntrospectionBuilder.getInputIntroElement();
			// importNode with deep set to true copies the category and its whole subtree into this
			// document, since a node owned by the partial builder's document cannot be appended
			// here directly.
			Node importedInputCategory = introspection.importNode(inDatabaseCategory, true);
			input_intro_element.appendChild(importedInputCategory);
			
			// The path is computed only after appending, because generatePathFromNode walks
			// parents; a category named DB1 yields "DefaultIntrospection/<input label>/DB1".
			// Descendants keep the node_path they got in the partial builder's document.
			String inPath = PartialIntrospectionBuilder.generatePathFromNode(importedInputCategory);

			Attr att = introspection.createAttribute("node_path");
			att.setValue(inPath);

			importedInputCategory.getAttributes().setNamedItem(att);

			Element outDatabaseCategory = partialIntrospectionBuilder.getOutputIntroElement();
			Node importedOutputCategory = introspection.importNode(outDatabaseCategory, true);
			output_intro_element.appendChild(importedOutputCategory);
			
			String outPath = PartialIntrospectionBuilder.generatePathFromNode(importedOutputCategory);
			
			((Element)importedOutputCategory).setAttribute("node_path",outPath);
		}

	}

	/* INTERNAL METHODs FOR XML GENERATION */

	private void createBaseXMLIntrospectionStructure() {

		// Replaces any earlier document and branch fields, so repeated generateIntro calls never
		// accumulate old categories.
		introspection = XMLUtils.safeNewDocument();
		mainIntroElement = introspection.createElement("INTROSPECTION");
		mainIntroElement.setAttribute("signature", introspectionSignature);
		mainIntroElement.setAttribute("name", "DefaultIntrospection");
		
		introspection.appendChild(mainIntroElement);

		input_intro_element = introspection.createElement("INPUT_INTRO");
		input_intro_element.setAttribute("name", INPUT_DATA_LABEL);
		input_intro_element.setAttribute("icon", INTRO_INPUT_DATA_ICON_KEY);
		// These branch node_path values are fixed literals rather than values computed by
		// generatePathFromNode.
		input_intro_element.setAttribute("node_path", "INPUT_INTRO");

		output_intro_element = introspection.createElement("OUTPUT_INTRO");
		output_intro_element.setAttribute("name", OUTPUT_DATA_LABEL);
		output_intro_element.setAttribute("icon", INTRO_OUTPUT_DATA_ICON_KEY);
		output_intro_element.setAttribute("node_path", "OUTPUT_INTRO");

		mainIntroElement.appendChild(input_intro_element);
		mainIntroElement.appendChild(output_intro_element);
	}


	/* GETTER(s) */
	public Document getIntroAsXml() {
		return introspection;
	}

	/* PUBLIC METHOD(s)*/
	public void addPartialIntrospector(PartialIntrospectionBuilder partialIntrospectionBuilder) {
		// No duplicate check: a builder added twice is imported twice on every generateIntro.
		this.partialIntrospectionBuilders.add(partialIntrospectionBuilder);
	}

}

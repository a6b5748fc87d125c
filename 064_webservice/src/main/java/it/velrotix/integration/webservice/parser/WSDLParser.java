/*
 * Turns the schema types behind WSDL message parts into a DOM tree of tag-named elements
 * (SEQUENCE, CHOICE, ALL, SIMPLE_TYPE, ATTRIBUTE, COMPLEX_CONTENT and so on), each carrying an id
 * plus name, occurrence and type attributes. Every builder reads the shared fields document,
 * description, reader and schemas, so these must be set before any conversion starts. From a part,
 * the builders recurse through elements, complex and simple types, groups and attributes, and come
 * back to getTypeXML. getTypeXML either emits a leaf for a built-in type or looks up a named type
 * in schemas, reading a schema from the namespace URI when no match is found.
 * processXMLIntrospection then runs over a finished tree to stamp every leaf with an idpath and to
 * flag header leaves.
 */
package it.velrotix.integration.webservice.parser;

import it.velrotix.integration.webservice.prop.WSDLType;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ow2.easywsdl.schema.api.SchemaReader;
import org.ow2.easywsdl.schema.api.Type;
import org.ow2.easywsdl.schema.impl.SchemaImpl;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Annotated;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Any;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Attribute;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.AttributeGroupRef;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ComplexContent;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ComplexRestrictionType;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ComplexType;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ExplicitGroup;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ExtensionType;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Group;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.GroupRef;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Import;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Include;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.LocalElement;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.NamedAttributeGroup;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.NamedGroup;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.OpenAttrs;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.RestrictionType;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Schema;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.SimpleContent;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.SimpleExtensionType;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.SimpleRestrictionType;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.SimpleType;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.TopLevelAttribute;
import org.ow2.easywsdl.wsdl.api.Description;
import org.ow2.easywsdl.wsdl.api.Part;
import org.ow2.easywsdl.wsdl.api.WSDLReader;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfDescription;
import org.ow2.easywsdl.wsdl.impl.wsdl11.TypesImpl;
import org.ow2.easywsdl.wsdl.impl.wsdl20.DescriptionImpl;
import org.ow2.easywsdl.wsdl.org.w3.ns.wsdl.InterfaceFaultType;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Concrete subclasses supply getParsedXML, which builds the whole tree. main shows one parser for
 * WSDL 2.0 and one for WSDL 1.1.
 */
public abstract class WSDLParser {

	/* Tag and attribute names used in the generated XML */
	public static final String SERVICE_TAG = "SERVICE";
	public static final String ENDPOINT_TAG = "ENDPOINT";
	public static final String OPERATION_TAG = "OPERATION";
	public static final String INPUT_TAG = "INPUT";
	public static final String OUTPUT_TAG = "OUTPUT";
	public static final String FAULT_TAG = "FAULT";
	public static final String PART_TAG = "PART";
	public static final String ELEMENT_TAG = "ELEMENT";
	public static final String GROUP_TAG = "GROUP";
	public static final String SEQUENCE_TAG = "SEQUENCE";
	public static final String ALL_TAG = "ALL";
	public static final String CHOICE_TAG = "CHOICE";
	public static final String EXTENSION_TAG = "EXTENSION";
	public static final String COMPLEX_CONTENT_TAG = "COMPLEX_CONTENT";
	public static final String SIMPLE_CONTENT_TAG = "SIMPLE_CONTENT";
	public static final String SIMPLE_TYPE_TAG = "SIMPLE_TYPE";
	public static final String ATTRIBUTE_TAG = "ATTRIBUTE";
	public static final String HEADERS_TAG = "HEADERS";
	/**
	 * The maxOccurs value that getGroupRefXML treats as absorbing when it combines nested bounds.
	 * Any bound that is not this value is parsed as an int.
	 */
	public static final String UNBOUNDED = "unbounded";
	public static final String WSDL_ATTR = "wsdl";
	public static final String QNAME_ATTR = "qname";
	public static final String BINDING_ATTR = "binding";
	public static final String TRANSPORT_ATTR = "transport";
	public static final String BINDINGOPERATION_ATTR = "bindingoperation";
	public static final String LOCATION_ATTR = "location";
	public static final String METHOD_ATTR = "method";
	public static final String ENCODING_ATTR = "encoding";
	public static final String NAME_ATTR = "name";
	public static final String MESSAGE_ATTR = "message";
	public static final String PART_ATTR = "part";
	public static final String REF_ATTR = "ref";
	public static final String PARTTYPE_ATTR = "parttype";
	public static final String TYPE_ATTR = "type";
	public static final String ADDRESS_ATTR = "address";
	public static final String EXTENSION_ATTR = "extension";
	public static final String RESTRICTION_ATTR = "restriction";
	public static final String SERVICE_QNAME_ATTR = "service";
	public static final String ENDPOINT_QNAME_ATTR = "endpoint";
	/**
	 * The minimum and maximum occurrence attributes hold the schema's minOccurs and maxOccurs as
	 * strings. A missing minimum becomes "1", and the maximum is copied unchanged, which includes
	 * "unbounded".
	 */
	public static final String MIN_OCCURRENCE_ATTR = "minOccurrence";
	public static final String MAX_OCCURRENCE_ATTR = "maxOccurrence";
	public static final String IS_NILLABLE_ATTR = "isNillable";
	
	/* Elements that appear in XML Schemas */
	public static final QName ANY_SIMPLE_TYPE = new QName("http://www.w3.org/2001/XMLSchema","anySimpleType");
	/**
	 * The fallback type for attributes that have no type, no inline simple type and no resolvable
	 * ref.
	 */
	public static final QName ANY_TYPE = new QName("http://www.w3.org/2001/XMLSchema","anyType");
	/**
	 * A complexContent restriction with this base is routed to getArrayXML rather than to the
	 * normal restriction merge.
	 */
	public static final QName ARRAY_TYPE = new QName("http://schemas.xmlsoap.org/soap/encoding/","Array");
	public static final QName ARRAY_TYPE_ATTR = new QName("http://schemas.xmlsoap.org/soap/encoding/","arrayType");
	/**
	 * The key among an attribute's foreign attributes whose value names the array item type,
	 * followed by a two-character suffix.
	 */
	public static final QName ARRAY_TYPE_WSDL = new QName("http://schemas.xmlsoap.org/wsdl/","arrayType");
	
	// Items and items label for Headers in Preview
	public static final String HEADERS_LABEL = WebServiceNodeManager.getString("intro.tree.label.headers");

	/**
	 * The lookup pool for types, elements, attributes, attribute groups and named groups. It is
	 * searched in insertion order, so the first schema with a matching namespace and name wins.
	 * getType and getElement append schemas read on demand.
	 */
	protected ArrayList<Schema> schemas = new ArrayList<Schema>();
	/**
	 * The DOM document that owns every element created here. All builders call createElement on
	 * it.
	 */
	protected org.w3c.dom.Document document;
	/**
	 * Read by isDefaultType for the WSDL version and by resolveQName for the namespace prefix map.
	 */
	protected Description description;
	/**
	 * Used to fetch schemas by URL, both for include/import and for the namespace-URI fallback in
	 * getType and getElement.
	 */
	protected SchemaReader reader;
	protected ArrayList<InterfaceFaultType> interfaceFaults;
	/**
	 * Holds the resolved locations already read by getAdditionalSchemas across all calls on this
	 * instance. A location reached twice, or a cycle of includes, is therefore read only once.
	 */
	private HashSet<String> readSchemaLocations = new HashSet<String>();

    /**
     * The SOAP encoding type schemas that isDefaultType consults to decide whether a type becomes
     * a plain leaf.
     */
    protected static org.ow2.easywsdl.schema.api.Schema schema11 = TypesImpl.getSoap11encTypesSchema();
    protected static org.ow2.easywsdl.schema.api.Schema schema12 = TypesImpl.getSoap12encTypesSchema();
    protected static org.ow2.easywsdl.schema.api.Schema schema20; 
    
    static {
        try {
            // Loads the WSDL 2.0 SOAP extension schema from the classpath, next to the easywsdl
            // WSDL 2.0 classes.
            schema20 = org.ow2.easywsdl.schema.SchemaFactory
                    .newInstance()
                    .newSchemaReader()
                    .read(org.ow2.easywsdl.wsdl.impl.wsdl20.DescriptionImpl.class
                            .getResource("/org/ow2/easywsdl/wsdl/wsdl20/extensions/soap.xsd"));
        }
        catch (Exception e) {
            // A failed load is only printed, and schema20 then stays null.
            e.printStackTrace();
        }
    }
	
	public abstract org.w3c.dom.Document getParsedXML() throws Exception;
	
	/**
	 * Follows the include and import entries of a schema depth-first and returns each schema read,
	 * followed by the schemas it pulls in. Each schemaLocation is resolved against baseURI. The
	 * local list shadows the field, so nothing is added to this.schemas here; the caller decides
	 * what to do with the result. A read that fails is logged to stderr and skipped, and its
	 * children are never visited.
	 */
	protected ArrayList<Schema> getAdditionalSchemas(Schema schema, URI baseURI, SchemaReader reader)
	{
		ArrayList<Schema> schemas = new ArrayList<Schema>();
        for (Iterator<OpenAttrs> iterator = schema.getIncludeOrImportOrRedefine().iterator(); iterator.hasNext();) {
        	OpenAttrs o = iterator.next();
    		if (o instanceof Include)
        	{
        		Include includedSchema = (Include) o;
        		try {
					// A relative location resolves against the including schema's URI. For
					// example, base dir/main.xsd with location types.xsd gives dir/types.xsd.
					URI location = baseURI.resolve(includedSchema.getSchemaLocation());
					// Set.add returns false for a location seen before, including one seen in an
					// earlier call, so that location is skipped.
					if (!readSchemaLocations.add(location.toString())) {
						continue;
					}
					SchemaImpl childSchema = (SchemaImpl)reader.read(location.toURL());
					org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Schema modelSchema = childSchema.getModel();
					schemas.add(modelSchema);
					// Recursing with the child's own location as base makes the child's relative
					// includes resolve against the child, not against the root.
					schemas.addAll(getAdditionalSchemas(modelSchema, location, reader));
					System.err.println("Added "+ includedSchema.getSchemaLocation() + " - " + modelSchema.getTargetNamespace());
				} catch (Exception e) {
					System.err.println("Error reading "+ includedSchema.getSchemaLocation());
					System.err.println("Exception: " + e.getMessage());
				}
        	}
        	else if (o instanceof Import)
        	{
        		Import importedSchema = (Import) o;
        		try {
					// An import is handled exactly like an include, with the same de-duplication,
					// recursion and logging.
					URI location = baseURI.resolve(importedSchema.getSchemaLocation());
					if (!readSchemaLocations.add(location.toString())) {
						continue;
					}
					SchemaImpl childSchema = (SchemaImpl)reader.read(location.toURL());
					org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Schema modelSchema = childSchema.getModel();
					schemas.add(modelSchema);
					schemas.addAll(getAdditionalSchemas(childSchema.getModel(), location, reader));
					System.err.println("Added "+ importedSchema.getSchemaLocation() + " - " + modelSchema.getTargetNamespace());
				} catch (Exception e) {
					System.err.println("Error reading "+ importedSchema.getSchemaLocation());
					System.err.println("Exception: " + e.getMessage());
				}
        	}
        }
        return schemas;
	}
	
	/**
	 * A part typed by a type gets that type's XML, then takes the part's local name and full
	 * qname, which overwrite any name set by getTypeXML. A part typed by an element gets the
	 * global element's XML, or null if the element cannot be found. A part with neither also
	 * yields null.
	 */
	protected Element getPartXML(Part part, int id) {
		Element typeElement;
		Type type = part.getType();
		if (type != null) {
			typeElement = getTypeXML(type.getQName(), id);
			typeElement.setAttribute("name", part.getPartQName().getLocalPart());
			typeElement.setAttribute("qname", part.getPartQName().toString());
			return typeElement;
		}
		else if (part.getElement() != null)
		{
			org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Element element = getElement(part.getElement().getQName());
			return element == null ? null : getElementXML(element, id);
		}
		else return null;
	}

	/**
	 * Complex or simple content is delegated to its own builder. Otherwise a COMPLEX_CONTENT
	 * element with restriction=false is built, whose children take consecutive ids in the fixed
	 * order sequence, choice, all, group refs, attributes. For example, a sequence plus two
	 * attributes gives ids 0, 1 and 2.
	 */
	protected Element getComplexTypeXML(ComplexType complexType, int id) {
		Element complexTypeElement;
		if (complexType.getComplexContent() != null) {
			complexTypeElement = getComplexContent(complexType.getComplexContent());
		} else if (complexType.getSimpleContent() != null) {
			complexTypeElement = getSimpleContent(complexType.getSimpleContent());
		} else {

			complexTypeElement = document.createElement(COMPLEX_CONTENT_TAG);
			complexTypeElement.setAttribute(RESTRICTION_ATTR, Boolean.FALSE.toString());
			
			int i = 0;
			if (complexType.getSequence() != null) {
				complexTypeElement.appendChild(getExplicitGroupXML(SEQUENCE_TAG, complexType.getSequence(), i++));
			}
			if (complexType.getChoice() != null) {
				complexTypeElement.appendChild(getExplicitGroupXML(CHOICE_TAG, complexType.getChoice(), i++));
			}
			if (complexType.getAll() != null) {
				complexTypeElement.appendChild(getExplicitGroupXML(ALL_TAG, complexType.getAll(), i++));
			}
			if (complexType.getGroup() != null) {
				// A group ref can expand to several elements, and each one receives the next
				// running id.
				for (Element listElement : getGroupRefXML(complexType.getGroup())) {
					listElement.setAttribute("id", "" + i++);
					complexTypeElement.appendChild(listElement);
				}
			}
			if (complexType.getAttributeOrAttributeGroup() != null) {
				for (Annotated attribute : complexType.getAttributeOrAttributeGroup()) {
					if (attribute instanceof Attribute) {
						complexTypeElement.appendChild(getAttributeXML((Attribute)attribute, i++));
					} else if (attribute instanceof AttributeGroupRef) {
						// The ids that getAttributeGroupXML assigns are replaced here, so
						// attributes from a group continue the running count.
						for (Element e : getAttributeGroupXML((AttributeGroupRef)attribute, 0)) {
							e.setAttribute("id", "" + i++);
							complexTypeElement.appendChild(e);
						}
					}
				}
			}
		}
		// The id is set last, so it also replaces whatever id the delegated content builders
		// assigned.
		complexTypeElement.setAttribute("id", Integer.toString(id));
		return complexTypeElement;
	}
	
	/**
	 * Returns the first top-level attribute whose schema target namespace and local name match, or
	 * null if none does. Unlike getType, it never reads a new schema.
	 */
	private TopLevelAttribute getAttribute(QName qname) {
		// Search for the attribute inside the already parsed schemas
		for (Schema schema : schemas) {
			for (OpenAttrs attr : schema.getSimpleTypeOrComplexTypeOrGroup()) {
					if (schema.getTargetNamespace().equals(qname.getNamespaceURI()) &&
						attr instanceof TopLevelAttribute &&
						qname.getLocalPart().equals(((TopLevelAttribute)attr).getName()))
					{
						return (TopLevelAttribute)attr;
					}
			}
		}
		return null;
	}
	
	/**
	 * Builds the XML for one attribute, taking its type from the type reference, the inline simple
	 * type, a ref, or anyType as a fallback. For a ref, a resolved top-level attribute supplies
	 * the type, name and form. An unresolved ref falls back to anyType, named by the ref's local
	 * part. The name, form and id are applied after the type XML is built, so they override what
	 * the type builder set.
	 */
	private Element getAttributeXML(Attribute attribute, int id) {
		String name = null, form = null;
		Element attributeElement = null;
		name = attribute.getName();
		if (attribute.getForm() != null) {
			form = attribute.getForm().toString();
		}		
		if (attribute.getType() != null) {
			// For a built-in type this gives an ATTRIBUTE leaf. For a named type, the tag comes
			// from the type's own builder.
			attributeElement = getTypeXML(ATTRIBUTE_TAG, attribute.getType(), 0);
		} else if (attribute.getSimpleType() != null) {
			attributeElement = getSimpleTypeXML(ATTRIBUTE_TAG, attribute.getSimpleType(), 0);
		} else if (attribute.getRef() != null) {
			TopLevelAttribute realAttrib = getAttribute(attribute.getRef());
			if (realAttrib == null) {
				attributeElement = getTypeXML(ATTRIBUTE_TAG, ANY_TYPE, 0);
			} else if (realAttrib.getSimpleType() != null) {
				attributeElement = getSimpleTypeXML(ATTRIBUTE_TAG, realAttrib.getSimpleType(), 0);
			} else {
				attributeElement = getTypeXML(ATTRIBUTE_TAG, realAttrib.getType(), 0);
			}
            // The ref qname is kept on the element so that recursiveMerge can match restriction
            // attributes by ref.
            attributeElement.setAttribute(REF_ATTR, attribute.getRef().toString());
			name = realAttrib == null ? attribute.getRef().getLocalPart() : realAttrib.getName();
			if (realAttrib != null && realAttrib.getForm() != null) {
				form = realAttrib.getForm().toString();
			}
		} else {
			attributeElement = getTypeXML(ATTRIBUTE_TAG, ANY_TYPE, 0);
		}
		
		int i=0;
		// Foreign attributes are copied as numbered key/value pairs. For example, two extras give
		// otherAttributeKey_0/otherAttributeValue_0 and otherAttributeKey_1/otherAttributeValue_1,
		// in the map's key iteration order.
		for (QName qname : attribute.getOtherAttributes().keySet()) {
			attributeElement.setAttribute("otherAttributeKey_" + i, qname.toString());
			attributeElement.setAttribute("otherAttributeValue_" + i, attribute.getOtherAttributes().get(qname));
			i++;
		}
		
		if (name != null) {
			attributeElement.setAttribute(NAME_ATTR, name);
		}
		if (form != null) {
			attributeElement.setAttribute("form", form);			
		}
		attributeElement.setAttribute("id", Integer.toString(id));
		return attributeElement;
	}
	
	/**
	 * Returns the first named attribute group with a matching namespace and local name from
	 * schemas, or null.
	 */
	private NamedAttributeGroup getAttributeGroup(QName qname) {
		// Search for the attribute group inside the already parsed schemas
		for (Schema schema : schemas) {
			for (OpenAttrs attr : schema.getSimpleTypeOrComplexTypeOrGroup()) {
					if (schema.getTargetNamespace().equals(qname.getNamespaceURI()) &&
						attr instanceof NamedAttributeGroup &&
						qname.getLocalPart().equals(((NamedAttributeGroup)attr).getName()))
					{
						return (NamedAttributeGroup)attr;
					}
			}
		}
		return null;
	}
	
	/**
	 * Flattens a referenced attribute group into a list of ATTRIBUTE elements, recursing into
	 * nested group refs. The ids used here restart at 0, and callers overwrite them with their own
	 * running counter.
	 */
	private List<Element> getAttributeGroupXML(AttributeGroupRef attribute, int id) {
		ArrayList<Element> elementList = new ArrayList<Element>(); 
		NamedAttributeGroup realAttrib = getAttributeGroup(attribute.getRef());
		
		int i=0;
		for (Annotated attr : realAttrib.getAttributeOrAttributeGroup()) {
			if (attr instanceof Attribute) {
				elementList.add(getAttributeXML((Attribute) attr, i++));
			} else if (attr instanceof AttributeGroupRef) {
				elementList.addAll(getAttributeGroupXML((AttributeGroupRef) attr, i++));
			}
		}
		
		
		return elementList;
	}

	// List because we can return more than one element when we have more than one nested Group
	protected List<Element> getGroupRefXML(GroupRef group) {
		ArrayList<Element> elementList = new ArrayList<Element>(); 
		// A group ref without minOccurs counts as 1 when its bounds are multiplied with the inner
		// group's.
		String minOccurrence = group.getMinOccurs() == null ? "1" : group.getMinOccurs().toString();
		// The ref branch resolves a named group and uses only its first particle as the explicit
		// group. The outer and inner bounds are combined: min is the product, and max is unbounded
		// if either side is, otherwise the product. For example, outer 2..3 around inner 1..4
		// gives 2..12.
		if (group.getRef() != null) {
			Group realGroup = getGroup(group.getRef());
			JAXBElement particle = (JAXBElement)realGroup.getParticle().get(0); // Should be [0..1]
			ExplicitGroup explicitGroup = (ExplicitGroup)(particle.getValue());
			String newMinOcc = explicitGroup.getMinOccurs() == null ? "1" : explicitGroup.getMinOccurs().toString();
			Integer minOccurs = Integer.parseInt(newMinOcc) * Integer.parseInt(minOccurrence);
			String newMaxOcc = explicitGroup.getMaxOccurs();
			String maxOcc;
			if (newMaxOcc.equals(UNBOUNDED) || group.getMaxOccurs().equals(UNBOUNDED)) {
				maxOcc = UNBOUNDED;
			} else {
				Integer maxOccurs = Integer.parseInt(newMaxOcc) * Integer.parseInt(group.getMaxOccurs());
				maxOcc = maxOccurs.toString();
			}
			// The tag comes from the particle's upper-cased local name, so sequence becomes
			// SEQUENCE. The combined bounds then replace the inner ones that getExplicitGroupXML
			// wrote, and callers reset id 1.
			Element groupElement = getExplicitGroupXML(particle.getName().getLocalPart().toUpperCase(), explicitGroup, 1);
			groupElement.setAttribute(MIN_OCCURRENCE_ATTR, minOccurs.toString());
			groupElement.setAttribute(MAX_OCCURRENCE_ATTR, maxOcc);
			elementList.add(groupElement);
		}
		else // If we have more than one group reference within this group we should add them one by one
		{
			int id = 0;
			// Without a ref, every particle is an explicit group. The combined bounds are written
			// into the model objects before each group is built, because getExplicitGroupXML reads
			// its bounds from the model.
			for (Object obj : group.getParticle())
			{
				JAXBElement particle = (JAXBElement)obj;
				ExplicitGroup explicitGroup = (ExplicitGroup)(particle.getValue());
				String newMinOcc = explicitGroup.getMinOccurs() == null ? "1" : explicitGroup.getMinOccurs().toString();
				Integer minOccurs = Integer.parseInt(newMinOcc) * Integer.parseInt(minOccurrence);
				explicitGroup.setMinOccurs(new BigInteger(minOccurs.toString()));
				String newMaxOcc = explicitGroup.getMaxOccurs();
				if (newMaxOcc.equals(UNBOUNDED) || group.getMaxOccurs().equals(UNBOUNDED)) {
					explicitGroup.setMaxOccurs(UNBOUNDED);
				} else {
					Integer maxOccurs = Integer.parseInt(newMaxOcc) * Integer.parseInt(group.getMaxOccurs());
					explicitGroup.setMaxOccurs(maxOccurs.toString());
				}
				elementList.add(getExplicitGroupXML(particle.getName().getLocalPart().toUpperCase(), explicitGroup, 1));
				id++;
			}
		}
		return elementList;
	}

	/**
	 * Creates an element named modelContent, with id groupID and the group's bounds. Its particles
	 * become children whose ids follow their position: 0, 1, 2 and so on. A wildcard becomes a
	 * string leaf, and any other particle is unwrapped from its JAXBElement and handled as a local
	 * element.
	 */
	protected Element getExplicitGroupXML(String modelContent, Group explicitGroup, int groupID) {
		Element modelContentElement = document.createElement(modelContent);
		modelContentElement.setAttribute("id", Integer.toString(groupID));
		String minOccurrence = explicitGroup.getMinOccurs() == null ? "1" : explicitGroup.getMinOccurs().toString();
		modelContentElement.setAttribute(MIN_OCCURRENCE_ATTR, minOccurrence);
		modelContentElement.setAttribute(MAX_OCCURRENCE_ATTR, explicitGroup.getMaxOccurs());
		int id = 0;
		for (Object particle : explicitGroup.getParticle()) {
			if (particle instanceof Any) {
				modelContentElement.appendChild(getAnyXML((Any)particle, id));
			}
			else
			{
				LocalElement element = (LocalElement) ((JAXBElement)particle).getValue();
				modelContentElement.appendChild(getElementXML(element, id));
			}
			id++;
		}
		return modelContentElement;
	}
	
	/**
	 * An xs:any wildcard becomes a SIMPLE_TYPE leaf with datatype string. It keeps processContents
	 * and the wildcard's own occurrence bounds, with a missing minimum taken as 1.
	 */
	private Element getAnyXML(Any any, int id)
	{
		Element anyTypeElement = document.createElement("SIMPLE_TYPE");
		anyTypeElement.setAttribute("id", Integer.toString(id));
		anyTypeElement.setAttribute("datatype", "string");
		anyTypeElement.setAttribute("processContents", any.getProcessContents().toString());
		String minOccurrence = any.getMinOccurs() == null ? "1" : any.getMinOccurs().toString();
		anyTypeElement.setAttribute(MIN_OCCURRENCE_ATTR, minOccurrence);
		anyTypeElement.setAttribute(MAX_OCCURRENCE_ATTR, any.getMaxOccurs());		
		return anyTypeElement;
	}

	/**
	 * Wraps the extension and the restriction of a complexContent in one COMPLEX_CONTENT element,
	 * in that order. A restriction of the SOAP-encoded Array is turned into an array sequence
	 * instead of being merged.
	 */
	protected Element getComplexContent(ComplexContent complexContent) {
		Element complexContentElement = document.createElement(COMPLEX_CONTENT_TAG);
		ExtensionType extension = complexContent.getExtension();
		if (extension != null) {
			complexContentElement.appendChild(getComplexExtensionXML(extension));
		}
		ComplexRestrictionType restriction = complexContent.getRestriction();
		if (restriction != null) {
			if (restriction.getBase().equals(ARRAY_TYPE)) {
				complexContentElement.appendChild(getArrayXML(restriction));
			} else {
				complexContentElement.appendChild(getComplexRestrictionXML(restriction));
			}
		}
		return complexContentElement;
	}
	
	/**
	 * Builds a SEQUENCE marked isArray that holds one item leaf allowed 0..unbounded times. The
	 * item type comes from the arrayType attribute that the restriction references. If no such
	 * attribute is present, the result is null.
	 */
	private Element getArrayXML(ComplexRestrictionType restriction)
	{
		Element arrayElement = document.createElement(SEQUENCE_TAG);
		arrayElement.setAttribute("id", Integer.toString(0));
		arrayElement.setAttribute("isArray", "true");
		// Looking for the attribute associated with the array
		for (Annotated attribute : restriction.getAttributeOrAttributeGroup()) {
			if ((attribute instanceof Attribute) && ((Attribute)attribute).getRef().equals(ARRAY_TYPE_ATTR)) {
				for (QName qname : ((Attribute)attribute).getOtherAttributes().keySet()) {
					if (qname.equals(ARRAY_TYPE_WSDL)) {
						String value = ((Attribute)attribute).getOtherAttributes().get(qname);
						// The last two characters of the value are dropped before resolving it.
						// For example, xsd:int[] becomes xsd:int, which resolves through the
						// description's prefix map, and the item is named int_item.
						value = value.substring(0, value.length() - 2);
						arrayElement.setAttribute("arrayType", resolveQName(value).toString());
						Element typeElement = getTypeXML(resolveQName(value), 0);
						typeElement.setAttribute(MIN_OCCURRENCE_ATTR, "0");
						typeElement.setAttribute(MAX_OCCURRENCE_ATTR, UNBOUNDED);
						typeElement.setAttribute(NAME_ATTR, resolveQName(value).getLocalPart() + "_item");
						arrayElement.appendChild(typeElement);
						return arrayElement;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same shape as getComplexContent, but for the simple extension and simple restriction of a
	 * simpleContent.
	 */
	protected Element getSimpleContent(SimpleContent simpleContent) {
		Element simpleContentElement = document.createElement(SIMPLE_CONTENT_TAG);
		SimpleExtensionType extension = simpleContent.getExtension();
		if (extension != null) {
			simpleContentElement.appendChild(getComplexExtensionXML(extension));
		}
		SimpleRestrictionType restriction = simpleContent.getRestriction();
		if (restriction != null) {
			simpleContentElement.appendChild(getComplexRestrictionXML(restriction));
		}
		return simpleContentElement;
	}

	/**
	 * Starts from the XML of the base type and marks it extension=true. The extension's own
	 * particles and attributes are then appended, with ids continuing after the base's children.
	 * For example, a base with two children gives the added ones ids 2, 3 and so on, while a
	 * built-in base leaf starts at 0.
	 */
	protected Element getComplexExtensionXML(ExtensionType extensionType) {
		Element extensionElement = getTypeXML(extensionType.getBase(), 0);
		int i = extensionElement.getChildNodes().getLength();
		extensionElement.setAttribute(EXTENSION_ATTR, Boolean.TRUE.toString());
		if (extensionType.getSequence() != null) {
			extensionElement.appendChild(getExplicitGroupXML(SEQUENCE_TAG, extensionType.getSequence(), i++));
		}
		if (extensionType.getChoice() != null) {
			extensionElement.appendChild(getExplicitGroupXML(CHOICE_TAG, extensionType.getChoice(), i++));
		}
		if (extensionType.getAll() != null) {
			extensionElement.appendChild(getExplicitGroupXML(ALL_TAG, extensionType.getAll(), i++));
		}
		if (extensionType.getGroup() != null) {
			for (Element listElement : getGroupRefXML(extensionType.getGroup())) {
				listElement.setAttribute("id", "" + i++);
				extensionElement.appendChild(listElement);
			}
		}
		if (extensionType.getAttributeOrAttributeGroup() != null) {
			for (Annotated attribute : extensionType.getAttributeOrAttributeGroup()) {
				if (attribute instanceof Attribute) {
					extensionElement.appendChild(getAttributeXML((Attribute)attribute, i++));
				} else if (attribute instanceof AttributeGroupRef) {
					for (Element e : getAttributeGroupXML((AttributeGroupRef)attribute, 0)) {
						e.setAttribute("id", "" + i++);
						extensionElement.appendChild(e);
					}
				}
			}
		}
		return extensionElement;
	}
	
	/**
	 * Merges a restriction's generated element into the tree under baseElement in place, then
	 * returns that same base.
	 */
	protected Element resolveRestriction(Element baseElement, Element restrictionElement)
	{
		recursiveMerge(baseElement.getChildNodes(), restrictionElement);
		return baseElement;
	}
	
	/**
	 * Scans childNodes for the first child whose tag equals the restriction element's tag, and
	 * stops after that child whatever the outcome. If both carry the same non-empty ref, or else
	 * the same non-empty name, the restriction's attributes are copied onto the child. Otherwise
	 * it descends and pairs each restriction child with that child's children. An absent DOM
	 * attribute reads as an empty string, which the length checks exclude.
	 */
	private void recursiveMerge(NodeList childNodes, Element restrictionElement)
	{
		String restrictionTag = restrictionElement.getTagName();
		String restrictionName = restrictionElement.getAttribute(NAME_ATTR);
		String restrictionRef = restrictionElement.getAttribute(REF_ATTR);
		for (int i=0; i<childNodes.getLength(); i++)
		{
			Element currentChild = (Element) childNodes.item(i);
			String childTag = currentChild.getTagName();
			String childName = currentChild.getAttribute(NAME_ATTR);
			String childRef = currentChild.getAttribute(REF_ATTR);
			if (childTag.equals(restrictionTag))
			{
				// Search for correspondences
				if (childRef.length() > 0 && childRef.equals(restrictionRef))
				{
					mergeElements(currentChild, restrictionElement, true);
					return;
				}
				else if (childName.length() > 0 && childName.equals(restrictionName))
				{
					mergeElements(currentChild, restrictionElement, false);
					return;
				}
				else {
					// Go recursive until element is different
					if (currentChild.getChildNodes().getLength() > 0) {
						for (int j=0; j<restrictionElement.getChildNodes().getLength(); j++) {
							recursiveMerge(currentChild.getChildNodes(), (Element) restrictionElement.getChildNodes().item(j));
						}
					}
					return;
				}
				
			}
		}
	}

	private Element mergeElements(Element childElem, Element restrictionElement, boolean byRef)
	{
		for (int i=0; i<restrictionElement.getAttributes().getLength(); i++)
		{
			Attr attr = (Attr) restrictionElement.getAttributes().item(i);
			// The id is kept, so the child's position-based id and the idpath later built from it
			// stay unchanged.
			if (!attr.getName().equals("id"))
			// Every attribute except the id is copied, overwriting existing values
			{
				childElem.setAttribute(attr.getName(), attr.getValue());
			}
		}
		return null;
	}
	
	/**
	 * Like getComplexRestrictionXML, but the restriction's particles and attributes are appended
	 * as new children, with ids after the base's children, instead of being merged into the base.
	 */
	protected Element getComplexRestrictionXML2(RestrictionType restrictionType) {
		Element restrictionElement = getTypeXML(getDefinedType(restrictionType.getBase()), 0);
				int i = restrictionElement.getChildNodes().getLength();
		restrictionElement.setAttribute(RESTRICTION_ATTR, Boolean.TRUE.toString());
		if (restrictionType.getSequence() != null) {
			restrictionElement.appendChild(getExplicitGroupXML(SEQUENCE_TAG, restrictionType.getSequence(), i++));
		}
		if (restrictionType.getChoice() != null) {
			restrictionElement.appendChild(getExplicitGroupXML(CHOICE_TAG, restrictionType.getChoice(), i++));
		}
		if (restrictionType.getAll() != null) {
			restrictionElement.appendChild(getExplicitGroupXML(ALL_TAG, restrictionType.getAll(), i++));
		}
		if (restrictionType.getGroup() != null) {
			for (Element listElement : getGroupRefXML(restrictionType.getGroup())) {
				listElement.setAttribute("id", "" + i++);
				restrictionElement.appendChild(listElement);
			}
		}
		if (restrictionType.getAttributeOrAttributeGroup() != null) {
			for (Annotated attribute : restrictionType.getAttributeOrAttributeGroup()) {
				if (attribute instanceof Attribute) {
					restrictionElement.appendChild(getAttributeXML((Attribute)attribute, i++));
				} else if (attribute instanceof AttributeGroupRef) {
					for (Element e : getAttributeGroupXML((AttributeGroupRef)attribute, 0)) {
						e.setAttribute("id", "" + i++);
						restrictionElement.appendChild(e);
					}
				}
			}
		}
		return restrictionElement;
	}
	
	/**
	 * Builds the base type's XML, marks it restriction=true, and merges each sequence, choice,
	 * all, group and attribute of the restriction into it. The base keeps its structure and ids;
	 * only attributes of matching elements change. Restriction content with no match leaves no
	 * trace, and an unknown base stops the parse through getDefinedType.
	 */
	protected Element getComplexRestrictionXML(RestrictionType restrictionType) {
		Element restrictionElement = getTypeXML(getDefinedType(restrictionType.getBase()), 0);
		restrictionElement.setAttribute(RESTRICTION_ATTR, Boolean.TRUE.toString());
		if (restrictionType.getSequence() != null) {
			resolveRestriction(restrictionElement, getExplicitGroupXML(SEQUENCE_TAG, restrictionType.getSequence(), 0));
		}
		if (restrictionType.getChoice() != null) {
			resolveRestriction(restrictionElement, getExplicitGroupXML(CHOICE_TAG, restrictionType.getChoice(), 0));
		}
		if (restrictionType.getAll() != null) {
			resolveRestriction(restrictionElement, getExplicitGroupXML(ALL_TAG, restrictionType.getAll(), 0));
		}
		if (restrictionType.getGroup() != null) {
			for (Element listElement : getGroupRefXML(restrictionType.getGroup())) {
				resolveRestriction(restrictionElement, listElement);
			}
		}
		if (restrictionType.getAttributeOrAttributeGroup() != null) {
			for (Annotated attribute : restrictionType.getAttributeOrAttributeGroup()) {
				if (attribute instanceof Attribute) {
					resolveRestriction(restrictionElement, getAttributeXML((Attribute)attribute, 0));
				} else if (attribute instanceof AttributeGroupRef) {
					for (Element e : getAttributeGroupXML((AttributeGroupRef) attribute, 0)) {
						resolveRestriction(restrictionElement, e);
					}
				}
			}
		}
		return restrictionElement;
	}

	/**
	 * A type counts as built-in when one of these holds: the description is WSDL 2.0 and the SOAP
	 * extension schema defines it, the SOAP 1.1 or 1.2 encoding schema defines it, or it is
	 * xs:anySimpleType. Built-in types become leaves rather than being looked up in schemas.
	 */
	private boolean isDefaultType(QName qname) {
		Type type = null;
		if(description.getVersion().name().equals(AbsItfDescription.WSDLVersionConstants.WSDL20.name())
		        && (schema20.getType(qname) != null)) {
			type = schema20.getType(qname);
		}
		else if (schema11.getType(qname) != null) {
			type = schema11.getType(qname);
		}
		else if (schema12.getType(qname) != null) {
			type = schema12.getType(qname);
		}
		if (type != null) {
			return true;
		}
		
		if (qname.equals(ANY_SIMPLE_TYPE)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Uses SIMPLE_TYPE as the tag.
	 */
	protected Element getSimpleTypeXML(SimpleType simpleType, int id) {
		return getSimpleTypeXML(SIMPLE_TYPE_TAG, simpleType, id);
	}
	
	/**
	 * A restriction of a built-in base returns that base's leaf under tag elem, with
	 * restriction=true and the given id, and without the simple type's own name. A restriction of
	 * a named base instead gives an elem wrapper that holds the base's XML as child id 0. If the
	 * base cannot be found, the wrapper stays empty.
	 */
	protected Element getSimpleTypeXML(String elem, SimpleType simpleType, int id)
	{
		Element simpleTypeElement = document.createElement(elem);
		if (simpleType.getRestriction() != null)
		{
			QName restrictionBase = simpleType.getRestriction().getBase();
			if (isDefaultType(restrictionBase)) {
				Element restrictionElement = getTypeXML(elem, restrictionBase, id);
				restrictionElement.setAttribute(RESTRICTION_ATTR, Boolean.TRUE.toString());
				return restrictionElement;
			}
			else
			{
				Annotated restrictionType  = getType(simpleType.getRestriction().getBase());
				if (restrictionType != null) {
					Element restrictionElement = getTypeXML(restrictionType, 0);
					restrictionElement.setAttribute(RESTRICTION_ATTR, Boolean.TRUE.toString());
					simpleTypeElement.appendChild(restrictionElement);
				}
			}
		}
		if (simpleType.getName() != null) {
			simpleTypeElement.setAttribute(TYPE_ATTR, simpleType.getName());
		}
		simpleTypeElement.setAttribute("id", Integer.toString(id));

		return simpleTypeElement;
	}
	
	/**
	 * Builds the content from the inline simple type, the inline complex type or the referenced
	 * type, in that order of preference. The element's name, form, occurrence bounds and nillable
	 * flag are then set over the content, replacing any name the type builder gave.
	 */
	protected Element getElementXML(org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Element element, int id) {
		Element elementElement;
		if (element.getSimpleType() != null) {
			elementElement = getSimpleTypeXML(element.getSimpleType(), id);
		} else if (element.getComplexType() != null) {
			elementElement = getComplexTypeXML(element.getComplexType(), id);
		} else {
			elementElement = getTypeXML(element.getType(), id);
		}
		if (element.getName() != null) {
			elementElement.setAttribute(NAME_ATTR, element.getName().toString());
		}
		if (element.getForm() != null) {
			elementElement.setAttribute("form", element.getForm().toString());
		}
		elementElement.setAttribute(MIN_OCCURRENCE_ATTR, element.getMinOccurs().toString());
		elementElement.setAttribute(MAX_OCCURRENCE_ATTR, element.getMaxOccurs());
		elementElement.setAttribute(IS_NILLABLE_ATTR, Boolean.toString(element.isNillable()));

		return elementElement;
	}
	
	/**
	 * Returns the first complex or simple type with a matching local name, but only when the
	 * schema's target namespace equals the qname's namespace. Otherwise it returns null.
	 */
	private Annotated getTypeFromSchema(QName qname, Schema schema) {
		for (OpenAttrs attr : schema.getSimpleTypeOrComplexTypeOrGroup()) {
				if (!schema.getTargetNamespace().equals(qname.getNamespaceURI())) {
					continue;
				}
				if (attr instanceof ComplexType && qname.getLocalPart().equals(((ComplexType)attr).getName())) {
					return (ComplexType)attr; 
				} else if (attr instanceof SimpleType && qname.getLocalPart().equals(((SimpleType)attr).getName())) {
					return (SimpleType)attr; 
				}
		}
		return null;
	}

	// If we don't find any we try to read the schema from the namespace URI
	protected Annotated getType(QName qname) {
		Annotated annotated = null;
		// First: search for the type inside the already parsed schemas
		for (Schema schema : schemas) {
			annotated = getTypeFromSchema(qname, schema);
			if (annotated != null) {
				break;
			}
		}
		if (annotated == null) {
			try {
				// The namespace URI is used as a schema URL. A namespace that is not a readable
				// URL ends in a printed exception and a null result. A schema that is read is
				// appended to schemas even when it lacks the type, so later lookups search it
				// without reading it again.
				SchemaImpl childSchema = (SchemaImpl)reader.read(new URL(qname.getNamespaceURI()));
				Schema modelSchema = childSchema.getModel();
				schemas.add(modelSchema);
				annotated = getTypeFromSchema(qname, modelSchema);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return annotated;
	}

	// The type as getType finds it; one found nowhere stops the parse, naming it
	private Annotated getDefinedType(QName qname) {
		Annotated annotated = getType(qname);
		if (annotated == null) {
			// The message is a localized pattern formatted with the missing qname.
			throw new IllegalArgumentException(String.format(WebServiceNodeManager.getString("webservice.error.undefined.type"), qname));
		}
		return annotated;
	}
	
	/**
	 * Returns the first global element with a matching namespace and local name, or null. The
	 * printout for names containing Fault does not change the result.
	 */
	protected org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Element getElementFromSchema(QName qname, Schema schema)
	{
		for (OpenAttrs attr : schema.getSimpleTypeOrComplexTypeOrGroup()) {
			if (schema.getTargetNamespace().equals(qname.getNamespaceURI()) &&
					attr instanceof org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Element &&
					qname.getLocalPart().equals(((org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Element)attr).getName())) {
				if (qname.getLocalPart().contains("Fault")) // DEBUG
				{
					System.out.println("element " + schema.getTargetNamespace());
					System.out.println("element " + qname.getLocalPart() + " - " + qname.getNamespaceURI()); 
				}
				return (org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Element)attr; 
			} 
		}
		return null;
	}
	
	/**
	 * Same search-then-fetch order as getType, but for global elements. A fetched schema is
	 * appended to schemas, and a failed fetch is printed and yields null.
	 */
	protected org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Element getElement(QName qname) {
		org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Element element = null;
		// First: search for the element inside the already parsed schemas
		for (Schema schema : schemas) {
			element = getElementFromSchema(qname, schema);
			if (element != null) {
				break;
			}
		}
		if (element == null) {
			try {
				SchemaImpl childSchema = (SchemaImpl)reader.read(new URL(qname.getNamespaceURI()));
				Schema modelSchema = childSchema.getModel();
				schemas.add(modelSchema);
				element = getElementFromSchema(qname, modelSchema);
			}
			catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return element;
	}

	/**
	 * Returns the first named group with a matching namespace and local name. It never fetches a
	 * schema and returns null when nothing matches.
	 */
	protected Group getGroup(QName qname) {
		for (Schema schema : schemas) {
			for (OpenAttrs attr : schema.getSimpleTypeOrComplexTypeOrGroup()) {
					if (schema.getTargetNamespace().equals(qname.getNamespaceURI()) &&
						attr instanceof NamedGroup &&
						qname.getLocalPart().equals(((NamedGroup)attr).getName()))
					{
						if (qname.getLocalPart().contains("Fault")) // DEBUG
						{
							System.out.println("element " + schema.getTargetNamespace());
							System.out.println("element " + qname.getLocalPart() + " - " + qname.getNamespaceURI()); 
						}
						return (Group)attr;
					}
			}
		}
		return null;
	}

    /**
     * Obtain type XML from typeQName
     */
    protected Element getTypeXML(String typeQName, int id) {
        // The whole string becomes the local part with an empty namespace. It is neither split on
        // a prefix, as in resolveQName, nor parsed from a braced form.
        QName qname = new QName(typeQName);
        return getTypeXML(qname, id);
    }
	
	/**
	 * Dispatches to the complex or simple type builder. Any other Annotated yields null.
	 */
	protected Element getTypeXML(Annotated type, int id) {
		if (type instanceof ComplexType)
		{
		    ComplexType complexType = (ComplexType) type;
			return getComplexTypeXML(complexType, id);
		}
		else if (type instanceof SimpleType)
		{
		    SimpleType simpleType = (SimpleType) type;
			return getSimpleTypeXML(simpleType, id);
		}
		return null;
	}

    /**
     * Obtain type XML from typeQName
     */
	protected Element getTypeXML(QName typeQName, int id) {
        // Built-in types become SIMPLE_TYPE leaves.
        return getTypeXML(SIMPLE_TYPE_TAG, typeQName, id);
	}
	
	/**
	 * The elem tag is used only for the leaf of a built-in type. A named type is built by its own
	 * definition's builder, and an undefined one throws through getDefinedType.
	 */
	protected Element getTypeXML(String elem, QName typeQName, int id) {
        if (!isDefaultType(typeQName)) {
            return getTypeXML(getDefinedType(typeQName), id);
		} else {
			// type is a default data type
			Element simpleTypeElement = document.createElement(elem);
			simpleTypeElement.setAttribute(NAME_ATTR, typeQName.getLocalPart());
			simpleTypeElement.setAttribute(QNAME_ATTR, typeQName.toString());
			simpleTypeElement.setAttribute("id", Integer.toString(id));
			// The datatype comes from WSDLType's mapping of the type qname.
			simpleTypeElement.setAttribute("datatype", WSDLType.valueOf(typeQName).getDataType());
			return simpleTypeElement;
		}
	}

	/** DEBUG METHOD
	 * @param args
	 */
	public static void main(String[] args) throws Exception {

        String wsdlString = "http://www.xignite.com/xCurrencies.asmx?WSDL";
		WSDLReader reader = org.ow2.easywsdl.wsdl.WSDLFactory.newInstance().newWSDLReader();
		Description description = reader.read(new URL(wsdlString));
		WSDLParser wsParser = null;
		if (description.getVersion().name().equals(AbsItfDescription.WSDLVersionConstants.WSDL20.name())) {
			System.out.println("WSDL version: 2.0");
			wsParser = new WSDL20Parser((DescriptionImpl)description);
		} else if (description.getVersion().name().equals(AbsItfDescription.WSDLVersionConstants.WSDL11.name())) {
			System.out.println("WSDL version: 1.1");
			wsParser = new WSDL11Parser((org.ow2.easywsdl.wsdl.impl.wsdl11.DescriptionImpl)description);
		}
		
		org.w3c.dom.Document document = wsParser.getParsedXML();
        // Print the results
        Source source = new DOMSource(document);
        FileOutputStream os = null;
        try {
            File introFile = new File("D:\\test_attr.xml");
            os = new FileOutputStream(introFile);
            StreamResult result = new StreamResult(os);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            // Copies the document's doctype system id so that the written file keeps the same
            // doctype.
            if (document.getDoctype() != null) {
                String dtdString = document.getDoctype().getSystemId();
                xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdString);
            }
            xformer.transform(source, result);
        } finally {
            // The stream is closed in finally, so it is released even when the transform fails.
            if (os != null) {
                os.close();
            }
        }
	}
    
    /**
     * Add to all nodes an "idpath" attribute with the concatenation
     * of all the ids of all its ancestor.
     * 
     * @param element
     */
    protected void processXMLIntrospection(Element element) {
        
        // Add to all nodes an "idpath" attribute with the concatenation
        // of all the ids of all its ancestor.
        ArrayList<Element> leafs = new ArrayList<Element>();
        // Leaves are the SIMPLE_TYPE and ATTRIBUTE elements anywhere below element.
        leafs.addAll(XMLUtils.getElementsByTagNameRecursively(element, SIMPLE_TYPE_TAG));
        leafs.addAll(XMLUtils.getElementsByTagNameRecursively(element, ATTRIBUTE_TAG));
        for (Element leaf : leafs) {
            LinkedList<Integer> idPath = new LinkedList<Integer>();
            Element parent = leaf;
            // Walks from the leaf upward, prepending each id, until it reaches an INPUT, OUTPUT,
            // FAULT or HEADERS element, which is not included. Every leaf must lie below one of
            // these tags, since the loop has no other stop. For example, INPUT > COMPLEX_CONTENT
            // id 0 > SEQUENCE id 1 > SIMPLE_TYPE id 2 gives 0/1/2.
            while (!(parent.getNodeName().equals(INPUT_TAG) 
                    || parent.getNodeName().equals(OUTPUT_TAG)
                    || parent.getNodeName().equals(FAULT_TAG)
                    || parent.getNodeName().equals(HEADERS_TAG))) {
                idPath.add(0, XMLUtils.getIntAttribute(parent, "id"));
                parent = (Element)parent.getParentNode();
            }
            StringBuffer idPathString = new StringBuffer();
            for (Integer id : idPath) {
                idPathString.append("/" + id.toString());
            }
            // substring(1) drops the leading slash that the loop puts before the first id.
            leaf.setAttribute("idpath", idPathString.substring(1));
        }

        // Add an attribute isHeader to HEADERS items
        List<Element> headers = XMLUtils.getElementsByTagNameRecursively(element, HEADERS_TAG);
        // Leaves below any HEADERS element also get isHeader=true. They already received an idpath
        // relative to the nearest of the four stop tags.
        for (Element header : headers) {
            ArrayList<Element> headerLeafs = new ArrayList<Element>();
            headerLeafs.addAll(XMLUtils.getElementsByTagNameRecursively(header, SIMPLE_TYPE_TAG));
            headerLeafs.addAll(XMLUtils.getElementsByTagNameRecursively(header, ATTRIBUTE_TAG));
            for (Element el : headerLeafs) {
                el.setAttribute("isHeader", "true");
            }
        }
    }
    
    /**
     * Turns prefix:local into a QName, using the namespace that the description binds to the
     * prefix; for example, xsd:int maps to the URI bound to xsd. A string with no colon, or with
     * more than one, becomes a local part with no namespace.
     */
    protected QName resolveQName(String qnameStr)
    {
    	String[] qnameParts = qnameStr.split(":");
    	if (qnameParts.length == 2)
    	{
    		String nameSpace = description.getNamespaces().getNamespaceURI(qnameParts[0]);
    		String localPart = qnameParts[1];
    		return new QName(nameSpace, localPart);
    	}
    	else return new QName(qnameStr);
    }
  
}

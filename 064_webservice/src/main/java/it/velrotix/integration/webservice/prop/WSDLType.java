/*
 * Maps XSD simple-type names to constants that each carry QNames and a coarse data-type label,
 * either "string" or "scalar". Each constant shown passes one QName through the varargs
 * constructor. The static valueOf(QName) scans each constant's QNames in declaration order and
 * returns the first constant whose QName equals the argument, so callers can turn a schema type
 * reference into a label via getDataType.
 */
package it.velrotix.integration.webservice.prop;

import javax.xml.namespace.QName;

/**
 * An enumeration of XSD data types, each with the data type it maps to.
 */

public enum WSDLType {
	
	STRING ("string", new QName ("http://www.w3.org/2001/XMLSchema","string")),
	BOOLEAN ("string", new QName ("http://www.w3.org/2001/XMLSchema","boolean")),
	FLOAT ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","float")),
	DOUBLE ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","double")),
	DECIMAL ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","decimal")),
	BINARY ("scalar",QName.valueOf("")),
	INTEGER ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","integer")),
	NONPOSITIVEINTEGER ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","nonPositiveInteger")),
	NEGATIVEINTEGER ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","negativeInteger")),
	LONG ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","long")),
	INT ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","int")),
	SHORT ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","short")),
	BYTE ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","byte")),
	NONNEGATIVEINTEGER ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","nonNegativeInteger")),
	UNSIGNEDLONG ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","unsignedLong")),
	UNSIGNEDINT ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","unsignedInt")),
	UNSIGNEDSHORT ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","unsignedShort")),
	UNSIGNEDBYTE ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","unsignedByte")),
	POSITIVEINTEGER ("scalar",new QName ("http://www.w3.org/2001/XMLSchema","positiveInteger")),
	DATE ("string",QName.valueOf("")),
	TIME ("string",QName.valueOf("")),
	ANY_SIMPLE_TYPE ("string",new QName ("http://www.w3.org/2001/XMLSchema", "anySimpleType"));
	
	/**
	 * Filled by the varargs constructor; valueOf treats a constant as a match if any element
	 * equals the looked-up QName.
	 */
	private final QName typeQNames[];
	private final String dataType;
	
	WSDLType (String dataType, QName ...typeQNames) {
		this.typeQNames=typeQNames;
		this.dataType = dataType;
	}
	
	public String getDataType () {
		return dataType;
	}
	
	/**
	 * Package-private, and it returns the stored array itself, so callers in this package must not
	 * modify it.
	 */
	QName[] getQNames() {
		return typeQNames;
	}
	
	/**
	 * Returns a WSDLType through a simpleType name
	 * @param qname the various WSDLTypes qname
	 * @return the WSDLType associated, or STRING if none matches
	 */
	public static WSDLType valueOf (QName qname) {
		// QName equality compares namespace URI and local part, so new QName(XSD namespace, "int")
		// yields INT with data type "scalar", while "int" with no namespace matches nothing here.
		// qname must be non-null or qname.equals throws NullPointerException.
		for (WSDLType t : values()) {
			for (QName tqname : t.getQNames()) {
				if (qname.equals(tqname)) return t;
			}
		}
		// Unrecognised types, including those in other namespaces, fall back to STRING, so the
		// result is never null.
		return WSDLType.STRING;
	}
}

/*
 * Holds a WTAB key and an insertion-ordered map from each TSET label to its list of TCOD block
 * labels, built either from a parsed block's fields or from a DOM element. The BlockParser
 * constructor takes the key from string field 1 and walks the numeric fields as groups: a TSET
 * number, then block/extra pairs up to a zero terminator. toXMLElement writes a WTABKEY child plus
 * TSET_ITEM elements holding TCOD_ITEM_VALUE children, each with a "label" attribute. The Element
 * constructor reads that same layout back, so the two round-trip. toString gives an indented text
 * dump of the same map.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WTABNode extends GenericNode
{
    private static final String TSET_ITEM_TAG = "TSET_ITEM";
    private static final String TCOD_ITEM_VALUE_TAG = "TCOD_ITEM_VALUE";
    public static final String WTAB_TAG = "WTAB";

    private WTABNodeKey key;

    /**
     * Keyed by TSET label; LinkedHashMap keeps source order, so text and XML output list TSETs in
     * the order they were read.
     */
    private LinkedHashMap<String,ArrayList<String>> tcodFromTsetMap;

    /**
     * Example: numeric fields [5, 10, 7, 11, 8, 0] give i=0 tset 5, blocks 10 (field 2 skipped)
     * and 11 (field 4 skipped), stop at field 5 which is 0, store "5"->["10","11"], then i=6 ends
     * the loop. Each TSET gets at least one block, since the inner loop runs before testing.
     */
    public WTABNode(BlockParser blockParser) throws BlockParserException
    {
        String label = blockParser.getStringField(1);
        key = new WTABNodeKey(removeImageString(label));
        tcodFromTsetMap = new LinkedHashMap<String,ArrayList<String>>();
        int i = 0;
        do {
            Number tset = blockParser.getNumberField(i++);
            ArrayList<String> blockList = new ArrayList<String>();
            do {
                Number blockNumber = blockParser.getNumberField(i++);
                // Skips the field that follows each block number; only the block number is kept.
                i++;
                blockList.add(blockNumber.toString());
            } while (!blockParser.getNumberField(i).equals(0));
            tcodFromTsetMap.put(tset.toString(), blockList);
            // Steps past the zero terminator to the next group's TSET number.
            i++;
        } while (i < blockParser.countNumberField());
    }

    public WTABNode(Element element)
    {
	this.key = new WTABNodeKey(XMLUtils.getChildElementByTagName(element, "WTABKEY"));
	this.tcodFromTsetMap = new LinkedHashMap<String,ArrayList<String>>();
        for (Element item : XMLUtils.getChildElementsByTagName(element, TSET_ITEM_TAG)) {
            ArrayList<String> list = new ArrayList<String>();
            for (Element itemValue : XMLUtils.getChildElementsByTagName(item, TCOD_ITEM_VALUE_TAG))
            {
                list.add(XMLUtils.getStringAttribute(itemValue, "label"));
            }
            tcodFromTsetMap.put(XMLUtils.getStringAttribute(item,"label"),list);
        }
    }

    /**
     * Keeps the text before the first "|". With no "|" in the label, indexOf returns -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    private String removeImageString(String label)
    {
        return label.substring(0,label.indexOf("|"));
    }

    @Override
    public String toString(String tabs)
    {
        String header = tabs+"WTAB: "+key;
        String body = "";
        for(String tsetNodeKey : tcodFromTsetMap.keySet())
        {
            ArrayList<String> blockList = tcodFromTsetMap.get(tsetNodeKey);
            body += tabs+"-- "+tsetNodeKey+"\n";
            for(String blockKey : blockList)
                body += tabs+"-- -- "+blockKey+"\n";
        }
        return header+"\n"+body;
    }

    public WTABNodeKey getKey()
    {
        return key;
    }

    public static class WTABNodeKey extends GenericNodeKey
    {
        public static final String WTABKEY_TAG = "WTABKEY";

        public WTABNodeKey(String key)
        {
            super(key);
        }

	public WTABNodeKey(Element element)
	{
	    super(element);
	}

        /**
         * Two keys match when this key's value equals the other key's text form; any other type,
         * including null, is unequal.
         */
        public boolean equals(Object obj)
        {
            if(obj instanceof WTABNodeKey)
            {
                WTABNodeKey objWTABNodeKey = (WTABNodeKey)obj;
                return value.equals(objWTABNodeKey.toString());
            }
            return false;
        }

	public Element toXMLElement(Document document)
	{
	    return super.toXMLElement(document, WTABNodeKey.WTABKEY_TAG);
	}
    }
    
    public String getLabel()
    {
	return key.toString();
    }

    /**
     * Returns the live map, so changes made by the caller alter this node and its later text and
     * XML output.
     */
    public LinkedHashMap<String,ArrayList<String>> getTCODfromTSET()
    {
        return tcodFromTsetMap;
    }

    public String getID()
    {
        return key.toString();
    }

    public Element toXMLElement(Document document)
    {
	Element element = document.createElement(WTABNode.WTAB_TAG);
	element.appendChild(key.toXMLElement(document));
	for (String tsetID : tcodFromTsetMap.keySet())
	{
	    Element tsetElement = document.createElement(TSET_ITEM_TAG);
	    XMLUtils.setStringAttribute(tsetElement, "label", tsetID);
	    for (String tcodValue : tcodFromTsetMap.get(tsetID)) {
		Element tcodValueElement = document.createElement(TCOD_ITEM_VALUE_TAG);
		XMLUtils.setStringAttribute(tcodValueElement, "label", tcodValue);
                tsetElement.appendChild(tcodValueElement);
            }
	    element.appendChild(tsetElement);
	}
	return element;
    }
}

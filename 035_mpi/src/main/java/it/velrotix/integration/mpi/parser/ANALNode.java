/*
 * Models one ANAL block as a name key plus an ordered map of WTAB nodes. It is built either from a
 * parsed text block or from XML written earlier, and can be written back to XML. toXMLElement
 * nests each WTAB element inside its key element, the same shape the Element constructor reads
 * back. The LinkedHashMap keeps insertion order, so text and XML output follow source order.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ANALNode extends GenericNode
{
	public ANALNode(BlockParser block) throws BlockParserException
	{
		// The name is the block's first string field; a block with no string field throws
		// BlockParserException.
		key     = new ANALNodeKey(block.getStringField(0));
		wtabMap = new LinkedHashMap<WTABNode.WTABNodeKey, WTABNode>();
		for (BlockParser wtabBlockParser : block.getChildren("WTAB"))
		{
			WTABNode wtabNode = new WTABNode(wtabBlockParser); 
			// If two WTAB keys are equal, the later node replaces the earlier one in the earlier
			// one's position.
			wtabMap.put(wtabNode.getKey(), wtabNode);
		}
	}
	
	public ANALNode(Element source)
	{
		Element keyElement = XMLUtils.getChildElementByTagName(source, ANALNodeKey.ANALKEY_TAG);
		key = new ANALNodeKey(keyElement);
		
		wtabMap = new LinkedHashMap<WTABNode.WTABNodeKey, WTABNode>();
		// Each WTABKEY element carries its WTAB as a child, mirroring the nesting written by
		// toXMLElement.
		for (Element wtabKey : XMLUtils.getChildElementsByTagName(source, "WTABKEY"))
		{
			wtabMap.put(new WTABNode.WTABNodeKey(wtabKey), new WTABNode(XMLUtils.getChildElementByTagName(wtabKey, "WTAB")));
		}		
	}
	
	@Override
	public String toString(String tabs)
	{
		String label = tabs+"ANAL: "+key;
		String element = "";
		for (WTABNode.WTABNodeKey wtabKey : wtabMap.keySet())
		{
			WTABNode wtabNode = wtabMap.get(wtabKey);
			// With tabs "" the result is "ANAL: name", a newline, then each WTAB printed with the
			// prefix "-- ".
			element += wtabNode.toString(tabs+"-- ");
		}
		return label+"\n"+element;
	}

	@Override
	public String getLabel() 
	{
		return key.toString();
	}

	@Override
	public String getID() 
	{
		return key.toString();
	}

	public ANALNodeKey getKey()
	{
		return key;
	}
	
	public LinkedHashMap<WTABNode.WTABNodeKey, WTABNode> getWTABMap()
	{
		return wtabMap;
	}

	@Override
	public Element toXMLElement(Document doc)	
	{		  
		Element analElement = doc.createElement(ANAL_TAG);
		
		analElement.appendChild(key.toXMLElement(doc));
		
		for (WTABNode.WTABNodeKey wtabNodeKey : wtabMap.keySet()) 
		{
			WTABNode   wtabNode   = wtabMap.get(wtabNodeKey);
			        
			Element wtabElement = wtabNodeKey.toXMLElement(doc);
				    wtabElement.appendChild(wtabNode.toXMLElement(doc));
			
			analElement.appendChild(wtabElement);
		}
		
		return analElement;
	}		
	
	private ANALNodeKey key;
	private LinkedHashMap<WTABNode.WTABNodeKey, WTABNode> wtabMap;
	
	public static final String ANAL_TAG = "ANAL";
	
	/**
	 * Key holding the ANAL name, written under the ANALKEY tag; equals compares the stored value
	 * with the other key's text.
	 */
	public static class ANALNodeKey extends GenericNode.GenericNodeKey	
	{
		public ANALNodeKey(String name)
		{
			super(name);
		}

		public ANALNodeKey(Element source)
		{
			super(source);			
		}
		
		@Override
		public Element toXMLElement(Document doc)
		{			
			return super.toXMLElement(doc, ANALKEY_TAG);
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof ANALNodeKey)
			{
				ANALNodeKey objANALNodeKey = (ANALNodeKey)obj;
				return value.equals(objANALNodeKey.toString());
			}
			
			return false;
		}
		
		public static final String ANALKEY_TAG = "ANALKEY";
	}	
}

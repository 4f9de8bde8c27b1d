package com.fentanix.deployment.common;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads the connection point half map file into rows of strings for the half map table: a header
 * row of field names and one row per Item, counting the items and the labeled items. The rows are
 * read as the principal half map's are; an Item without a label attribute counts as unlabeled.
 */
public class ConnectionPointHalfMapSAXHandler2 extends PrincipalHalfMapSAXHandler
{
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if ("Item".equals(qName) && attributes.getValue("label") == null)
        {
            AttributesImpl withLabel = new AttributesImpl(attributes);
            withLabel.addAttribute("", "label", "label", "CDATA", "");
            attributes = withLabel;
        }
        super.startElement(uri, localName, qName, attributes);
    }
}

/*
 * Parses a half-map XML document with SAX and groups the Service objects built from it by type.
 * Each Item element opens a record: its label and type attributes are kept, and an empty Property
 * slot is made for every property name that Service.getServiceProperties gives for that type.
 * Child elements whose names match a slot collect their text through characters. The end of the
 * Item turns the slots into a Service, adds it to the TreeSet for its type in the shared typeMap,
 * and clears the record. Parse errors and fatal errors stop the parse by throwing, while the other
 * callbacks only log.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class ServiceHalfMapSAXHandler
        extends DefaultHandler
        implements LexicalHandler
{
    /**
     * Text gathered for one property element of the current Item; value starts empty, so a schema
     * property with no element in the XML still yields an empty string.
     */
    class Property
    {
        String value = "";
        /**
         * True between the start and end tags of the matching property element.
         */
        boolean inProperty = false;
    }

    private static BaseLogger logger =
            BaseLogger.getBaseLogger(ServiceHalfMapSAXHandler.class,
                    SubSystem.FDM);

    // Values of the Item currently being parsed; they are stored in the
    // type map when the Item ends.
    private String label = "";
    /**
     * Raw type attribute of the current Item; it is also the typeMap key, while the Service gets
     * the unescaped form.
     */
    private String type = "";
    /**
     * Property slots of the current Item keyed on element name; null outside an Item, which makes
     * startElement and endElement skip every element except List and Item.
     */
    HashMap<String, Property> properties = null;
    /**
     * Name of the property element whose text is being read; every endElement resets it to null,
     * so text that follows a nested child's end tag is not added.
     */
    private String currentProperty = null;

    /**
     * Counts every Item end tag, so it can exceed the total size of the TreeSets when an added
     * Service compares equal to one already stored.
     */
    private int numServices = 0;
    /**
     * Counts Items whose label attribute is present and non-empty.
     */
    private int numLabeledServices = 0;
    // Map keyed on service type into a treeset of Service Objects
    private HashMap<String, TreeSet<Service>> typeMap = null;
    
    /**
     * Counts are never reset, so parsing a second document with the same handler adds to them.
     */
    public int getNumServices()
    {
        return numServices;
    }

    public int getNumLabeledServices()
    {
        return numLabeledServices;
    }

    /**
     * The map is filled in place, so a caller that passes its own map reads the parsed services
     * from it after parsing; with null the handler fills a map of its own.
     */
    public ServiceHalfMapSAXHandler( HashMap<String, TreeSet<Service>> typeMap )
    {
        if ( typeMap != null )
        {
            this.typeMap = typeMap;
        }
        else
        {
            this.typeMap = new HashMap<String, TreeSet<Service>>();
        }
    }

    /**
     * Makes one empty Property per key of the type's schema map and ignores that map's values; a
     * null schema map gives an empty map, so the Item keeps no properties.
     */
    private HashMap<String, Property> getPropertySetForType( String type )
    {
        HashMap<String, Property> properties = new HashMap<String, Property>();
        HashMap<String, String> props = Service.getServiceProperties( type );
        if ( props != null )
        {
            Set<String> propertySet = props.keySet();
            Iterator<String> itProperty = propertySet.iterator();
            while ( itProperty.hasNext() )
            {
                String propertyName = itProperty.next();
                properties.put( propertyName, new Property() );
            }
            return properties;
        }
        return properties;
    }

    /**
     * Only qName drives the parsing logic; uri and localName go to the debug log only.
     */
    public void startElement( String uri, String localName, String qName,
            Attributes attributes ) throws SAXException
    {

        // The guard keeps the attribute loop from running when debug logging is off.
        if ( logger.isDebugEnabled() )
        {
            StringBuilder buf = new StringBuilder();
            for ( int i = 0; i < attributes.getLength(); i++ )
            {
                // Prefix such as "\n\t2. " for the second attribute, repeated before each of its
                // five fields.
                String numStr = new StringBuilder().append( "\n\t" ).append(
                        new Integer( i + 1 ).toString() ).append( ". " ).toString();
                buf.append( numStr );
                buf.append( "URI=" );
                buf.append( attributes.getURI( i ) );
                buf.append( numStr );
                buf.append( "LocalName=" );
                buf.append( attributes.getLocalName( i ) );
                buf.append( numStr );
                buf.append( "QName=" );
                buf.append( attributes.getQName( i ) );
                buf.append( numStr );
                buf.append( "Type=" );
                buf.append( attributes.getType( i ) );
                buf.append( numStr );
                buf.append( "Value=" );
                buf.append( attributes.getValue( i ) );
            }
            logger.debug( new StringBuilder().append( "startElement\n\turi=" ).append(
                    uri ).append( "\n\tlocalName=" ).append( localName ).append(
                    "\n\tqName=" ).append( qName ).append( "\n\tattributes=" ).append(
                    buf.toString() ).toString() );
        }

        // List is the container element and carries nothing to keep.
        if ( "List".equals( qName ) )
        {
            // ignore these properties
        }
        else if ( "Item".equals( qName ) )
        {
            properties = new HashMap<String, Property>();
            // getValue returns null when an attribute is absent; endElement tests label for null,
            // but type is passed on as it is.
            label = attributes.getValue( "label" );
            type = attributes.getValue( "type" );

            // while we are here register the properties we wish
            // to see on this service... we do this in case there
            // are no properties for an instance on the Service of the
            // desired type.  We still want to list the schema properties
            // as types...

            properties = getPropertySetForType( type );
        }
        else
            // properties that we don't have are ignored
        if ( properties != null )
        {
            // Only names present in the schema slots start text capture; other elements inside an
            // Item are skipped.
            Property property = properties.get( qName );
            if ( property != null )
            {
                property.inProperty = true;
                currentProperty = qName;
            }
        }
    }

    /**
     * Copies the slots into a plain name-to-value map, unescaping each collected text; the result
     * is empty when no Item is open.
     */
    private HashMap<String, String> getProperties()
    {
        HashMap<String, String> props = new HashMap<String, String>();
        if ( properties != null )
        {
            Set<String> keys = properties.keySet();
            Iterator<String> itKeys = keys.iterator();
            while ( itKeys.hasNext() )
            {
                String key = itKeys.next();
                Property property = properties.get( key );
                props.put( key, XPathUtil.unescapeXMLText( property.value ) );
            }
            return props;
        }
        return props;
    }

    public void endElement( String uri, String localName, String qName ) throws SAXException
    {

        logger.debug( new StringBuilder().append( "endElement\n\turi=" ).append(
                uri ).append( "\n\tlocalName=" ).append( localName ).append(
                "\n\tqName=" ).append( qName ).toString() );

        if ( "List".equals( qName ) )
        {
            // Ignore
        }
        else if ( "Item".equals( qName ) )
        {
            // Runs once per Item end tag, before the Service is built.
            numServices++;
            if ( label != null && label.length() > 0 )
            {
                numLabeledServices++;
            }

            // Type and label are unescaped for the Service, but the map key below stays the raw
            // type attribute.
            Service service = new Service( XPathUtil.unescapeXMLText( type ),
                    XPathUtil.unescapeXMLText( label ), getProperties() );
            // Creates the TreeSet for this type on first use; add drops a Service that compares
            // equal to one already stored.
            TreeSet<Service> tree = typeMap.get( type );
            if ( tree == null )
            {
                tree = new TreeSet<Service>();
                typeMap.put( type, tree );
            }
            tree.add( service );
            // Clearing the record, and setting properties to null, stops elements between Items
            // from being captured.
            label = "";
            type = "";
            properties = null;
        }
        else
        {
            // only want properties of interest.
            if ( properties != null )
            {
                Property property = properties.get( qName );
                if ( property != null )
                {
                    property.inProperty = false;
                }
            }
        }
        // Runs for every end tag, including Item and List ones.
        currentProperty = null;
    }

    public void characters( char[] ch, int start, int length )
    {
        String data = new String( ch, start, length );
        logger.debug( new StringBuilder().append( "characters\n\tch='" ).append(
                data ).append( "'\n\tstart=" ).append( new Integer( start ).toString() ).append(
                "\n\tlength=" ).append( new Integer( length ).toString() ).toString() );

        // SAX may split one text node across several calls, so the data is appended rather than
        // replacing the value; for example "ab" then "cd" give "abcd".
        if ( currentProperty != null )
        {
            // currentProperty is set only while properties is non-null and is cleared at every end
            // tag, so this lookup finds the slot chosen in startElement.
            Property property = properties.get( currentProperty );
            String value = property.value;

            property.value = new StringBuilder().append( value ).append( data ).toString();
        }
    }

    /**
     * @see org.xml.sax.ContentHandler#endDocument
     */
    public void endDocument() throws SAXException
    {
        logger.debug( "endDocument" );
    }

    public void endPrefixMapping( String prefix )
    {
        logger.debug( new StringBuilder().append( "endPrefixMapping\n\tprefix=" ).append(
                prefix ).toString() );
    }

    /**
     * @see org.xml.sax.ErrorHandler#warning
     */
    public void warning( SAXParseException e )
    {
        // Warnings are logged and parsing continues.
        logger.warn( new StringBuilder().append( "Recoverable parser warning\n" ).append(
                Util.staticStackToString( e ) ).toString() );
    }

    /**
     * @see org.xml.sax.ErrorHandler#error
     */
    public void error( SAXParseException e ) throws SAXException
    {
        // Throwing turns a recoverable error into a failed parse; buildInfo supplies the message
        // and the parse exception is kept as the cause.
        throw new SAXException( SchemaErrorHandler.buildInfo( e ), e );
    }

    /**
     * @see org.xml.sax.ErrorHandler#fatalError
     */
    public void fatalError( SAXParseException e ) throws SAXException
    {
        // A fatal error also ends the parse with the same message format.
        throw new SAXException( SchemaErrorHandler.buildInfo( e ), e );
    }

    public void ignorableWhitespace( char[] ch, int start, int length )
    {
        logger.debug( new StringBuilder().append( "whitespace\n\tch='" ).append(
                new String( ch, start, length ) ).append( "'\n\tstart=" ).append(
                new Integer( start ).toString() ).append( "\n\tlength=" ).append(
                new Integer( length ).toString() ).toString() );
    }

    public void notationDecl( java.lang.String name, java.lang.String publicId,
            java.lang.String systemId )
    {
        logger.debug( new StringBuilder().append( "notationDecl\n\tname=" ).append(
                name ).append( "\n\tpublicId=" ).append( publicId ).append(
                "\n\tsystemId=" ).append( systemId ).toString() );
    }

    public void processingInstruction( java.lang.String target, java.lang.String data )
    {
        logger.debug( new StringBuilder().append( "processingInstruction\n\ttarget=" ).append(
                target ).append( "\n\tdata=" ).append( data ).toString() );
    }

    public org.xml.sax.InputSource resolveEntity( final java.lang.String publicId,
            final java.lang.String systemId ) throws java.io.IOException,
            org.xml.sax.SAXException
    {
        // default implementation!
        logger.debug( new StringBuilder().append( "resolveEntity\n\tpublicId=" ).append(
                publicId ).append( "\n\tsystemId=" ).append( systemId ).toString() );
        InputSource entity = null;
        // DefaultHandler returns null here, which leaves the parser to resolve the entity itself.
        entity = super.resolveEntity( publicId, systemId );
        return entity;
    }

    public void setDocumentLocator( org.xml.sax.Locator locator )
    {
        logger.debug( new StringBuilder().append( "setDocumentLocator\n\tColumnNumber=" ).append(
                new Integer( locator.getColumnNumber() ).toString() ).append(
                "\n\tLineNumber=" ).append(
                new Integer( locator.getLineNumber() ).toString() ).append(
                "\n\tPublicId=" ).append( locator.getPublicId() ).append(
                "\n\tSystemId=" ).append( locator.getSystemId() ).toString() );
    }

    public void skippedEntity( final java.lang.String name )
    {
        logger.debug( new StringBuilder().append( "skippedEntity\n\tname=" ).append(
                name ).toString() );
    }

    public void startDocument()
    {
        logger.debug( "startDocument" );
    }

    public void startPrefixMapping( final java.lang.String prefix,
            final java.lang.String uri )
    {
        logger.debug( new StringBuilder().append( "startPrefixMapping\n\tprefix=" ).append(
                prefix ).append( "\n\turi=" ).append( uri ).toString() );
    }

    public void unparsedEntityDecl( java.lang.String name, java.lang.String publicId,
            java.lang.String systemId, java.lang.String notationName )
    {
        logger.debug( new StringBuilder().append( "unparsedEntityDecl\n\tname=" ).append(
                name ).append( "\n\tpublicId=" ).append( publicId ).append(
                "\n\tsystemId=" ).append( systemId ).append( "\n\tnotationName=" ).append(
                notationName ).toString() );
    }

    /* For org.xml.sax.ext.LexicalHandler Interface */
    public void comment( char[] ch, int start, int length )
    {
        // The LexicalHandler callbacks only log or do nothing, and they fire only if the parser
        // has this object set as its lexical handler.
        logger.debug( new StringBuilder().append( "comment\n\tch='" ).append(
                new String( ch, start, length ) ).append( "'\n\tstart=" ).append(
                new Integer( start ).toString() ).append( "\n\tlength=" ).append(
                new Integer( length ).toString() ).toString() );
    }

    /**
     * CDATA and DTD boundaries need no action; CDATA content still arrives through characters.
     */
    public void endCDATA() throws SAXException
    {
    }

    public void endDTD() throws SAXException
    {
    }

    public void endEntity( java.lang.String name )
    {
        logger.debug( new StringBuilder().append( "endEntity\n\tname=" ).append(
                name ).toString() );
    }

    public void startCDATA() throws SAXException
    {
    }

    public void startDTD( java.lang.String name, java.lang.String publicId,
            java.lang.String systemId ) throws SAXException
    {
    }

    public void startEntity( java.lang.String name )
    {
        logger.debug( new StringBuilder().append( "startEntity\n\tname=" ).append(
                name ).toString() );
    }

}

package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentCipher;
import com.fentanix.deployment.modules.FormTemplateModule;
import com.fentanix.deployment.modules.ProcessEngineModule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * One service of a given type (a web server, a registry, a form data connection, ...) with a label
 * and its properties by name. Within a type a service is identified by its "Name" property, which
 * is also its sort key after the type.
 */
public class Service implements Comparable<Service>
{
    private static BaseLogger logger = BaseLogger.getBaseLogger(Service.class, SubSystem.FDM);

    /**
     * Every property a service type can have, i.e. the names of the property columns of the
     * service editors (plus their Label and Type columns).
     */
    public static String[] serviceColumnNames = { "Label", "Type", "Name", "URL", "inquiryURL", "publishURL", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "servername", "port", "EmailAddress", "Server", "UserID", "Password", "Driver", "JAASUserName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        "JAASPassword", "Value" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The service types the modules register, in editor page order, each with its properties as
     * "name:attribute" where the attribute is R (read only, the identifying Name), W (editable) or
     * S (sensitive: stored encrypted, shown masked).
     */
    private static final String[][] serviceTypes = {
        { "PESystemAdministration_F_WebServer", "Name:R", "URL:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "PESystemConfiguration_F_WebServer", "Name:R", "URL:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "PESystemConfiguration_F_UDDIRegistries", "Name:R", "inquiryURL:W", "publishURL:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        { "PESystemConfiguration_F_WSRRRegistries", "Name:R", "servername:W", "port:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        { "PESystemConfiguration_F_ComponentDescriptor", "Name:R", "JAASUserName:W", "JAASPassword:S" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        { "PEUserInfo", "Name:R", "EmailAddress:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "PEPartnerLink", "Name:R", "URL:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "EFormHTTP", "Name:R", "URL:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "EFormJDBC", "Name:R", "Server:W", "UserID:W", "Password:S", "Driver:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        { "EFormODBC", "Name:R", "Server:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "ICMPages", "Name:R", "Value:W" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        { "IBMForms", "Name:R", "Value:W" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private String type;
    private String label;
    private HashMap<String, String> properties;

    /**
     * The property map is kept as given, not copied.
     */
    public Service(String type, String label, HashMap<String, String> properties)
    {
        this.type = type;
        this.label = label;
        this.properties = (properties != null) ? properties : new HashMap<String, String>();
    }

    /**
     * Copies the service with its own property map.
     */
    public Service(Service service)
    {
        this(service.type, service.label, new HashMap<String, String>(service.properties));
    }

    public static Vector<String> getServiceTypes()
    {
        Vector<String> types = new Vector<String>();
        for (String[] serviceType : serviceTypes)
        {
            types.add(serviceType[0]);
        }
        return types;
    }

    /**
     * A new map (callers fill it) of the type's property names, in a fixed order, to their
     * attribute R, W or S; null for a type that is not known.
     */
    public static HashMap<String, String> getServiceProperties(String type)
    {
        for (String[] serviceType : serviceTypes)
        {
            if (serviceType[0].equals(type))
            {
                HashMap<String, String> props = new LinkedHashMap<String, String>();
                for (int i = 1; i < serviceType.length; i++)
                {
                    int colon = serviceType[i].indexOf(':');
                    props.put(serviceType[i].substring(0, colon), serviceType[i].substring(colon + 1));
                }
                return props;
            }
        }
        return null;
    }

    /**
     * Encrypts a sensitive property value the way its target reads it: the process engine's cipher
     * for the PE service types, the form cipher for the others. If encryption fails the error is
     * logged and the text is returned unchanged.
     */
    public static String encryptText(String type, String property, String text)
    {
        IDeploymentCipher cipher = (type != null && type.startsWith("PE")) ? new ProcessEngineModule() : new FormTemplateModule(); //$NON-NLS-1$
        try
        {
            return cipher.encryptText(text);
        }
        catch (AbortOperationException e)
        {
            logger.error("Unable to encrypt " + type + "/" + property + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return text;
        }
    }

    public String getType()
    {
        return type;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public boolean hasMeaningfulLabel()
    {
        return label != null && label.length() > 0;
    }

    public String getName()
    {
        return properties.get("Name"); //$NON-NLS-1$
    }

    /**
     * Returns the live map.
     */
    public HashMap<String, String> getProperties()
    {
        return properties;
    }

    public Set<String> getPropertySet()
    {
        return properties.keySet();
    }

    public String getPropertyValue(String property)
    {
        return properties.get(property);
    }

    /**
     * Takes over the other service's properties (overwriting equal names) and its label when that
     * is meaningful, so an empty label never wipes a known one.
     */
    public void update(Service service)
    {
        if (service.hasMeaningfulLabel())
        {
            label = service.label;
        }
        properties.putAll(service.properties);
    }

    /**
     * The destination of an unmatched source service: same type, no label, and "###" for every
     * property of the source, which marks the map item as unmapped.
     */
    public Service buildUnmatchedService()
    {
        HashMap<String, String> unmatched = new HashMap<String, String>();
        for (String property : properties.keySet())
        {
            unmatched.put(property, "###"); //$NON-NLS-1$
        }
        return new Service(type, "", unmatched); //$NON-NLS-1$
    }

    /**
     * Writes the service as mainTag with a label attribute (and a type attribute when withType is
     * set, as half map Items carry it; data map sides take the type from their MapItem), and one
     * child element per property: first those the type declares, in its order, then any others.
     */
    public String getAsXML(String mainTag, int numTabsForMainTag, boolean withType)
    {
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
        String tabs = ""; //$NON-NLS-1$
        for (int i = 0; i < numTabsForMainTag; i++)
        {
            tabs += "\t"; //$NON-NLS-1$
        }

        StringBuilder sb = new StringBuilder();
        sb.append(tabs).append("<").append(mainTag).append(" label=\"").append(XPathUtil.addCleanXMLText(label)).append("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (withType)
        {
            sb.append(" type=\"").append(XPathUtil.addCleanXMLText(type)).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        sb.append(">").append(newLine); //$NON-NLS-1$

        Set<String> names = new LinkedHashSet<String>();
        HashMap<String, String> declared = getServiceProperties(type);
        if (declared != null)
        {
            names.addAll(declared.keySet());
            names.retainAll(properties.keySet());
        }
        names.addAll(new TreeSet<String>(properties.keySet()));
        for (String name : names)
        {
            sb.append(tabs).append("\t<").append(name).append(">").append(XPathUtil.addCleanXMLText(properties.get(name))) //$NON-NLS-1$ //$NON-NLS-2$
                .append("</").append(name).append(">").append(newLine); //$NON-NLS-1$ //$NON-NLS-2$
        }
        sb.append(tabs).append("</").append(mainTag).append(">").append(newLine); //$NON-NLS-1$ //$NON-NLS-2$
        return sb.toString();
    }

    /**
     * The whole service half map document: every service, by type in sorted type order, as an
     * Item with label and type attributes.
     */
    public static String getServiceDataAsXML(ServiceHashMap map)
    {
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
        StringBuilder sb = new StringBuilder();
        sb.append("<HalfMap version=\"1\" type=\"Service\">").append(newLine); //$NON-NLS-1$
        sb.append("\t<List>").append(newLine); //$NON-NLS-1$
        for (Iterator<Service> it = map.iterator(); it.hasNext();)
        {
            sb.append(it.next().getAsXML("Item", 2, true)); //$NON-NLS-1$
        }
        sb.append("\t</List>").append(newLine); //$NON-NLS-1$
        sb.append("</HalfMap>").append(newLine); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Orders by type, then by name; a null counts as "". Two services of one type with the same
     * name compare equal, so a sorted set keeps only one of them.
     */
    @Override
    public int compareTo(Service o)
    {
        int result = nonNull(type).compareTo(nonNull(o.type));
        return (result != 0) ? result : nonNull(getName()).compareTo(nonNull(o.getName()));
    }

    private static String nonNull(String s)
    {
        return (s != null) ? s : ""; //$NON-NLS-1$
    }
}

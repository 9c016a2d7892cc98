package com.adobe.utils;

import com.zerog.ia.api.pub.IASys;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server instances from the server-inst.xml file:
 * &lt;servers&gt;&lt;server&gt;&lt;name/&gt;&lt;directory/&gt;&lt;serviceName/&gt;&lt;/server&gt;...&lt;/servers&gt;
 */
public class InstanceList
{
    /**
     * Instance name to instance root folder, in the order of the file.
     */
    public static Map<String, String> getInst(String xmlPath)
    {
        return read(xmlPath, "directory");
    }

    /**
     * Instance name to Windows service name, for the instances that name one.
     */
    public static Map<String, String> getInstanceServiceMap(String xmlPath)
    {
        return read(xmlPath, "serviceName");
    }

    private static Map<String, String> read(String xmlPath, String valueTag)
    {
        // Keeps the order of the file. A repeated name keeps its first position but takes the last
        // value.
        Map<String, String> values = new LinkedHashMap<String, String>();
        // A null or missing path gives an empty map rather than an error.
        if (xmlPath == null || !new File(xmlPath).isFile())
        {
            return values;
        }
        try
        {
            // A parse failure is logged and yields an empty map.
            NodeList servers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath)).getElementsByTagName("server");
            for (int i = 0; i < servers.getLength(); i++)
            {
                Element server = (Element) servers.item(i);
                String name = text(server, "name");
                String value = text(server, valueTag);
                // Servers without a name or with an empty value are skipped. This is why the
                // service map lists only the instances that name a service.
                if (name != null && value != null && !value.isEmpty())
                {
                    values.put(name, value);
                }
            }
        }
        catch (Exception e)
        {
            IASys.out.println("Could not read " + xmlPath + ": " + e.getMessage());
        }
        return values;
    }

    private static String text(Element parent, String tag)
    {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Searches all descendants and takes the first match, trimmed; null when the tag is
        // absent.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}

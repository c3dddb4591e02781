/*
 * Collects, during one SAX parse, the text content and attribute values found at registered
 * element paths. Each path is the qName chain from the root, such as "/a/b". Callers register
 * paths or attributes before parsing, or switch on the enable-all flags, then hand the handler to
 * a SAX parser and read results by path afterwards. startElement and endElement keep currentPath
 * in step with element nesting, attributes are captured as each element opens, and characters
 * appends text to the entry of the innermost open element. Values persist across parses, since
 * startDocument clears nothing.
 */
package com.evbetia.player.util;

import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleXmlHandler extends DefaultHandler {
    /**
     * Mutable holder that the parse callbacks fill in; value stays null until its path or
     * attribute is seen.
     */
    private static class XmlEntry {
        public String value;

        @Override
        public String toString() {
            return value + "";
        }
    }

    public static class XmlPathDef {
        String path;

        String attribute;
        public XmlPathDef(String path) {
            this.path = path;
        }

        public XmlPathDef(String path, String attribute) {
            this.path = path;
            this.attribute = attribute;
        }
    }

    StringBuilder currentPath = new StringBuilder();

    String currentPathStr = "";

    /**
     * Holds, for each open element, the length of currentPath before that element was appended, so
     * endElement can cut back exactly one segment even when names repeat.
     */
    Stack<Integer> pathPosition = new Stack<Integer>();

    Map<String, XmlEntry> enabledPaths = CollectionsUtil.newHashMap();
    Map<String, Map<String, XmlEntry>> enabledAttributes = CollectionsUtil.newHashMap();

    boolean enableAllAttributes = false;
    boolean enabledAllPaths = false;

    public void enablePath(String path) {
        // Re-registering a path replaces its entry, discarding any value already collected.
        enabledPaths.put(path, new XmlEntry());
    }

    public void enableAttribute(String path, String attributeName) {
        Map<String, XmlEntry> attributes = enabledAttributes.get(path);
        if (attributes == null) {
            attributes = CollectionsUtil.<String, XmlEntry>newHashMap();
            enabledAttributes.put(path, attributes);
        }
        attributes.put(attributeName, new XmlEntry());
    }

    public XmlPathDef enablePath(XmlPathDef pathDef) {
        if (pathDef.attribute == null) {
            enablePath(pathDef.path);
        } else {
            enableAttribute(pathDef.path, pathDef.attribute);
        }
        return pathDef;
    }

    public void enableAllPaths(boolean enable) {
        enabledAllPaths = enable;
    }

    public void enableAllAttributes(boolean enable) {
        enableAllAttributes = enable;
    }

    private XmlEntry getAttributeEntry(String path, String attributeName) {
        // In enable-all mode each attribute seen is registered on the fly with a fresh entry, so
        // the last occurrence at a path wins.
        if (enableAllAttributes) {
            enableAttribute(path, attributeName);
        }

        Map<String, XmlEntry> attributes = enabledAttributes.get(path);
        if (attributes == null) {
            return null;
        }

        return attributes.get(attributeName);
    }

    private XmlEntry getPathEntry(String path) {
        // An entry is only added when absent, so text from every occurrence of the path keeps
        // accumulating in one entry.
        if (enabledAllPaths && !enabledPaths.containsKey(path)) {
            enablePath(path);
        }

        return enabledPaths.get(path);
    }


    /**
     * Returns null when the path was not registered or no text was seen there; whitespace between
     * child elements is included as SAX reports it.
     */
    public String getPathContent(String path) {
        XmlEntry entry = enabledPaths.get(path);
        return entry != null ? entry.value : null;
    }

    public String getAttributeValue(String path, String name) {
        Map<String, XmlEntry> attributes = enabledAttributes.get(path);

        if (attributes == null) {
            return null;
        }

        XmlEntry entry = attributes.get(name);

        return entry != null ? entry.value : null;
    }

    public String getValue(XmlPathDef pathDef) {
        if (pathDef.attribute != null) {
            return getAttributeValue(pathDef.path, pathDef.attribute);
        }

        return getPathContent(pathDef.path);
    }

    public float getFloatValue(XmlPathDef pathDef) {
        String value = getValue(pathDef);

        try {
            // A null or unparseable value throws inside parseFloat and yields NaN.
            return Float.parseFloat(value);
        } catch (Exception ex) {
            return Float.NaN;
        }
    }

    public int getIntValue(XmlPathDef pathDef) {
        // The cast truncates toward zero, e.g. "3.9" gives 3 and "-3.9" gives -3; NaN becomes 0.
        return (int)getFloatValue(pathDef);
    }

    @Override
    public void startDocument()  {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)  {

        // Example: inside <a>, currentPath is "/a" (length 2), so opening <b> pushes 2 and makes
        // "/a/b".
        pathPosition.push(currentPath.length());
        currentPath.append("/");
        currentPath.append(qName);
        currentPathStr = currentPath.toString();


        // An attribute that repeats at the same path across elements is overwritten, so the last
        // element's value remains.
        for (int i = 0; i < attributes.getLength(); i++) {
            XmlEntry attrEntry = getAttributeEntry(currentPathStr, attributes.getQName(i));
            if (attrEntry != null) {
                attrEntry.value = attributes.getValue(i);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        int pathPos = pathPosition.pop();
        // Truncating to the saved length restores the parent path, e.g. "/a/b" back to "/a".
        currentPath.delete(pathPos, currentPath.length());

        currentPathStr = currentPath.toString();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
       XmlEntry contentEntry = getPathEntry(currentPathStr);

       if (contentEntry != null) {
           // SAX may deliver one text node in several characters calls, and a path can occur in
           // several elements, so chunks are concatenated rather than replaced.
           if (contentEntry.value == null) {
               contentEntry.value = new String(ch, start, length);
           } else {
               contentEntry.value += new String(ch, start, length);
           }
       }
    }
}

package com.obrolio.utils;

import com.obrolio.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads one named value from an Android-style values XML (strings.xml, settings/common.xml):
 * the text of the first element whose name attribute matches, e.g. {@code <string name="x">}
 * or {@code <item name="x">}.
 */
public class StringsXmlReader {
    private static final String TAG = StringsXmlReader.class.getName();

    /**
     * Returns the element's text as written (not trimmed), or null when the file or the name is
     * missing or the file cannot be parsed.
     */
    public static String readValue(File file, String name) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            // "*" lists every element in document order, so the first matching name at any depth
            // wins, whatever the tag.
            NodeList elements = document.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.hasAttribute("name") && element.getAttribute("name").equals(name)) {
                    // The text includes that of child elements, with XML entities resolved;
                    // Android escapes such as \n stay as written.
                    return element.getTextContent();
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "readValue(): " + file.getPath() + ": " + e.getMessage());
        }
        return null;
    }
}

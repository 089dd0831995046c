package com.jalrafen.resourcelib;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * Helpers for the XML catalogues.
 */
public class XMLUtils {

    private XMLUtils() {
    }

    /**
     * The trimmed text of the first descendant named tag, at any depth; "" when there is none.
     */
    public static String getTagValue(String tag, Element element) {
        StringBuilder builder = new StringBuilder();
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes != null) {
            Node node = nodes.item(0);
            if (node != null) {
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    String value = children.item(i).getNodeValue();
                    if (value != null)
                        builder.append(value.trim());
                }
            }
        }
        return builder.toString();
    }

    /**
     * Splits a ';'-separated list, for example "Audio; Kids;" gives [Audio, Kids]. Empty entries
     * are dropped; a null list gives an empty one.
     */
    public static ArrayList<String> getStringArrayFromList(String list) {
        ArrayList<String> values = new ArrayList<>();
        if (list != null) {
            for (String value : list.split(";")) {
                value = value.trim();
                if (!value.isEmpty())
                    values.add(value);
            }
        }
        return values;
    }
}

package kd.ebg.egf.common.utils.xml;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

/**
 * Stand-in for the general framework's JDOM helpers.
 */
public class JDomUtils {
    public static Element addChild(Element parent, Element child) {
        parent.addContent(child);
        return child;
    }

    public static Element addChild(Element parent, String name) {
        return addChild(parent, new Element(name));
    }

    public static Element addChild(Element parent, String name, String text) {
        return addChild(parent, new Element(name).setText(text));
    }

    /**
     * The root's document with its declaration, no indent and no line separator.
     */
    public static String root2StringNoIndentLineNoSeparator(Element root, String encoding) {
        Format format = Format.getRawFormat().setEncoding(encoding).setLineSeparator(LineSeparator.NONE);
        return new XMLOutputter(format).outputString(root.getDocument());
    }

    public static Element getUnNullChildElement(Element parent, String name) {
        Element child = parent.getChild(name);
        if (child == null) {
            throw new IllegalArgumentException("element " + parent.getName() + " has no child " + name);
        }
        return child;
    }
}

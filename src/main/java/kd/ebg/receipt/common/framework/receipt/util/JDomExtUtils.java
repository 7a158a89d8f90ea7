/*
 * JDOM helpers for building request documents and parsing bank replies.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.IOException;
import java.io.StringReader;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class JDomExtUtils {
    /**
     * 新文档的根元素
     */
    public static Element createRoot(String name) {
        Element root = new Element(name);
        // The root is attached to a Document because serialising goes through root.getDocument(),
        // which is null for a bare element.
        new Document(root);
        return root;
    }

    /**
     * 子元素，不存在时返回null
     */
    public static Element getChildElement(Element parent, String name) {
        return parent.getChild(name);
    }

    /**
     * 按字符解析报文，报文是否声明GBK都可以
     */
    public static Document str2DocGBK(String xml) {
        try {
            // Parsing characters rather than bytes makes the declared encoding irrelevant, so the
            // caller must have decoded the GBK bytes already.
            return new SAXBuilder().build(new StringReader(xml));
        } catch (JDOMException | IOException e) {
            throw new ReceiptException(e);
        }
    }
}

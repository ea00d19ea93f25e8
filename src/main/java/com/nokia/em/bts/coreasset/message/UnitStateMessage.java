package com.nokia.em.bts.coreasset.message;

import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.Message;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A report of the state of a unit, sent by the base station as a notification.
 */
public class UnitStateMessage extends BtsMessage {

    public UnitStateMessage(int scenario, String content) {
        super(scenario, content, Message.Target.BTS);
    }

    /**
     * @return the type of the report
     */
    public int getMessageType() {
        return Integer.parseInt(parse().getDocumentElement().getAttribute("type"));
    }

    /**
     * @return one node per reported parameter: the node name is the parameter's name and its
     *         only child is a text holding the parameter's value
     */
    public NodeList getParameters() {
        NodeList parameters = parse().getElementsByTagName("parameter");
        Document document = newBuilder().newDocument();
        // parameter names may be blank, which strict checking would refuse as element names
        document.setStrictErrorChecking(false);
        Element parent = document.createElement("parameters");
        for (int i = 0; i < parameters.getLength(); i++) {
            Element parameter = (Element) parameters.item(i);
            Element node = document.createElement(parameter.getAttribute("name"));
            node.appendChild(document.createTextNode(parameter.getAttribute("value")));
            parent.appendChild(node);
        }
        return parent.getChildNodes();
    }

    private Document parse() {
        try {
            return newBuilder().parse(new InputSource(new StringReader(getContent())));
        }
        catch (SAXException e) {
            throw new IllegalStateException("unit state report is not XML: " + getContent(), e);
        }
        catch (IOException e) {
            throw new IllegalStateException("unit state report could not be read: " + getContent(), e);
        }
    }

    private static DocumentBuilder newBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new IllegalStateException("no XML document builder", e);
        }
    }
}

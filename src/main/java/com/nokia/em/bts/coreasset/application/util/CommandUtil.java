/*
 * Converts between DOM documents and XML text for the base-station exchange. toXml builds a
 * request element from a RAML request and serialises it, and parse reads answer text back into a
 * document. Each call takes a fresh DocumentBuilder or Transformer from the default factories, so
 * no parser object is shared between calls. Checked XML exceptions are rethrown as
 * IllegalStateException, so callers only have to deal with unchecked failures.
 */
package com.nokia.em.bts.coreasset.application.util;

import com.nokia.em.poseidon.frameworks.raml.RamlParam;
import com.nokia.em.poseidon.frameworks.raml.RamlRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Turns requests into the XML text sent to the base station, and XML text into documents.
 */
public class CommandUtil {

    /**
     * @param request the request
     * @param command the command the request belongs to
     * @return the request as a request element; null values are left out
     */
    public static String toXml(RamlRequest request, String command) {
        Document document = newDocument();

        // The root carries the request's identifying fields as attributes, and any null field is
        // left off rather than written.
        Element root = document.createElement("request");
        setAttribute(root, "command", command);
        setAttribute(root, "name", request.getName());
        setAttribute(root, "target", request.getTarget());
        setAttribute(root, "version", request.getVersion());
        setAttribute(root, "scope", request.getScope());
        setAttribute(root, "operation", request.getOperation());
        document.appendChild(root);

        // Each attribute, then each param, becomes a child element with name and value attributes,
        // in the order their collections iterate; for example, attribute tilt=4 yields an
        // attribute element with name "tilt" and value "4".
        for (Map.Entry<String, String> attribute : request.getAttributes().entrySet()) {
            Element element = document.createElement("attribute");
            setAttribute(element, "name", attribute.getKey());
            setAttribute(element, "value", attribute.getValue());
            root.appendChild(element);
        }
        for (RamlParam param : request.getParams()) {
            Element element = document.createElement("param");
            setAttribute(element, "name", param.getName());
            setAttribute(element, "value", param.getValue());
            root.appendChild(element);
        }

        return toText(document);
    }

    /** A new empty XML document. */
    public static Document newDocument() {
        return newBuilder().newDocument();
    }

    /** The document as XML text, without the XML declaration. */
    public static String toText(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The text then starts directly with the root element, with no XML declaration line in
            // front.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter text = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(text));
            return text.toString();
        }
        catch (TransformerException e) {
            throw new IllegalStateException("document could not be written as XML", e);
        }
    }

    /** The XML text as a document. */
    public static Document parse(String xml) {
        try {
            return newBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (SAXException e) {
            // Malformed text and read failures both surface as IllegalStateException, and the
            // rejected text is kept in the message.
            throw new IllegalStateException("not XML: " + xml, e);
        }
        catch (IOException e) {
            throw new IllegalStateException("could not be read: " + xml, e);
        }
    }

    private static DocumentBuilder newBuilder() {
        try {
            // The factory is created anew on each call with default settings, so the builder does
            // not process namespaces.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new IllegalStateException("no XML document builder", e);
        }
    }

    private static void setAttribute(Element element, String name, String value) {
        // Only null is skipped: an empty string still produces the attribute with an empty value.
        if (value != null) {
            element.setAttribute(name, value);
        }
    }
}

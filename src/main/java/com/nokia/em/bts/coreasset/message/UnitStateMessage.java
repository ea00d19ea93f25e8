package com.nokia.em.bts.coreasset.message;

import com.nokia.em.bts.coreasset.application.util.CommandUtil;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A report of the state of a unit, sent by the base station as a notification.
 */
public class UnitStateMessage extends BtsMessage {

    private final Element report;

    public UnitStateMessage(int scenario, String content) {
        super(scenario, content, Message.Target.BTS);
        report = CommandUtil.parse(content).getDocumentElement();
    }

    /**
     * @return the type of the report
     */
    public int getMessageType() {
        return Integer.parseInt(report.getAttribute("type"));
    }

    /**
     * @return one node per reported parameter: the node name is the parameter's name and its
     *         only child is a text holding the parameter's value
     */
    public NodeList getParameters() {
        NodeList parameters = report.getElementsByTagName("parameter");
        Document document = CommandUtil.newDocument();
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
}

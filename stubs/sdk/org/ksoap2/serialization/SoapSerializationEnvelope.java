/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes bodyOut as a SOAP 1.1 request
 * and reads the answer's body into bodyIn.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Never read in this stub, whereas the real envelope uses this flag to shape the request it
     * writes for .NET services.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The first property of the answer, or null when it has none. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        // When the answer has several properties, this stub returns only the first, unlike
        // ksoap2-android, which returns a Vector of all of them.
        return body == null || body.propertyValues.isEmpty() ? null : body.propertyValues.get(0);
    }

    public String writeRequest() {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        sb.append('<').append(body.name).append(" xmlns=\"").append(escape(body.namespace)).append("\">");
        for (int i = 0; i < body.propertyNames.size(); i++) {
            String name = body.propertyNames.get(i);
            Object value = body.propertyValues.get(i);
            sb.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString()))
                    .append("</").append(name).append('>');
        }
        sb.append("</").append(body.name).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /** Reads the element inside soap:Body; leaf children become SoapPrimitive values. */
    public void readResponse(Element response) {
        bodyIn = read(response);
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                boolean leaf = true;
                for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
                    leaf &= !(c instanceof Element);
                }
                object.addProperty(child.getLocalName(), leaf ? new SoapPrimitive(child.getTextContent()) : read(child));
            }
        }
        return object;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

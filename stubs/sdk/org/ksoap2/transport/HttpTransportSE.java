/*
 * Stand-in for ksoap2-android's HttpTransportSE: POSTs the envelope to the service URL with the
 * SOAPAction header over HttpURLConnection and parses the answer. An HTTP error or a SOAP fault
 * throws, as the real transport does.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
    private final String url;
    /** Set by the caller; this stand-in keeps no request or response dumps. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        String request = soap.writeRequest();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        // Unlike the real transport, this stub sends no User-Agent or gzip Accept-Encoding header
        // and never decompresses a gzip answer.
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        OutputStream out = conn.getOutputStream();
        out.write(request.getBytes("UTF-8"));
        out.close();
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while (in != null && (read = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        conn.disconnect();
        String response = buffer.toString("UTF-8");
        Element body = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(buffer.toByteArray())).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "Body".equals(n.getLocalName())) {
                    body = (Element) n;
                }
            }
        } catch (Exception e) {
            throw new IOException("HTTP " + status + ": not a SOAP answer", e);
        }
        Element first = null;
        for (Node n = body == null ? null : body.getFirstChild(); n != null && first == null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                first = (Element) n;
            }
        }
        if (first == null || "Fault".equals(first.getLocalName())) {
            throw new IOException("SOAP fault (HTTP " + status + "): " + (first == null ? response : first.getTextContent()));
        }
        soap.readResponse(first);
    }
}

/*
 * Stand-in for ksoap2-android's SoapEnvelope (no registry serves ksoap2-android): the SOAP 1.1
 * envelope's outgoing and incoming bodies, with only the members the app uses.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }
}

// Stand-in for org.matrix.androidsdk.ssl.UnrecognizedCertificateException (Matrix Android SDK, not
// served here): the homeserver's certificate is not trusted. The stand-in talks to its homeserver
// over plain HTTP on this device, so nothing raises it; it is the type the app's error listener
// takes.
package org.matrix.androidsdk.ssl;

public class UnrecognizedCertificateException extends Exception {
    public UnrecognizedCertificateException(String message) {
        super(message);
    }
}

package edu.stanford.xdirectory;

import com.novell.ldap.asn1.ASN1Boolean;
import com.novell.ldap.asn1.ASN1Sequence;
import com.novell.ldap.asn1.LBEREncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.naming.ldap.Control;

/**
* A non-critical LDAP valsort request control; its value is a BER sequence
* holding a single TRUE boolean.
*/

public class ValsortControl implements Control {
    
    /**
     * Stays null if encoding fails, and getEncodedValue then returns null.
     */
    private byte[] asn;
    
    public ValsortControl() {
        try {
            ASN1Boolean asnBoolean = new ASN1Boolean(true);
            ASN1Sequence asnSequence = new ASN1Sequence();
            asnSequence.add(asnBoolean);
            LBEREncoder lber = new LBEREncoder();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            // Encodes SEQUENCE { BOOLEAN TRUE } with BER.
            lber.encode(asnSequence, byteOut);
            asn = byteOut.toByteArray();
        } catch (IOException e) {
            System.err.println("LBER Encoding error: " + e);
        }
    }
    
    /* (non-Javadoc)
     * @see javax.naming.ldap.Control#getEncodedValue()
     */
    public byte[] getEncodedValue() {
        // Returns the same array on every call, not a copy.
        return asn;
    }
    
    /* (non-Javadoc)
     * @see javax.naming.ldap.Control#getID()
     */
    public String getID() {
        // The Valsort Control OID
        return "1.3.6.1.4.1.4203.666.5.14";
    }
    
    /* (non-Javadoc)
     * @see javax.naming.ldap.Control#isCritical()
     */
    public boolean isCritical() {
        // A server that does not recognise a non-critical control ignores it instead of failing
        // the operation.
        return false;
    }
    
}

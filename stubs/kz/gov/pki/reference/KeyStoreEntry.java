// Stand-in for the crypto provider library's description of one key in a storage, built from its
// certificate.
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class KeyStoreEntry {
    private final X509Certificate certificate;

    public KeyStoreEntry(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public String getSubjectCn() {
        return commonName(certificate.getSubjectX500Principal().getEncoded());
    }

    public String getIssuerCn() {
        return commonName(certificate.getIssuerX500Principal().getEncoded());
    }

    public String getAlgorithm() {
        return certificate.getPublicKey().getAlgorithm();
    }

    public String getSerialNumber() {
        return certificate.getSerialNumber().toString(16);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    private static String commonName(byte[] encodedName) {
        RDN[] rdns = X500Name.getInstance(encodedName).getRDNs(BCStyle.CN);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}

/*
 * Turns a chosen key entry into signatures. It builds the display details of an entry, produces
 * base64 CMS (CAdES) signatures over base64 data with an optional RFC 3161 time-stamp, and signs
 * XML with an enveloped XML-DSig signature. Both signing paths first reopen the entry's container
 * with the user's password to get the private key. Both pick ECDSA or RSA with SHA-256 from the
 * certificate's key algorithm. Exceptions other than the module's own are wrapped in a type that
 * names the operation that failed.
 */
package kz.pelratec.sign.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kz.pelratec.sign.common.KeyEntryDetail;
import kz.pelratec.sign.exceptions.MarketSignException;
import kz.pelratec.sign.osgi.BundleProvider;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;

public class SignUtil {

    /**
     * System property that overrides the time-stamp server address; it is read again on each
     * time-stamp request.
     */
    public static final String TSP_URL_PROPERTY = "kz.pelratec.sign.tsp.url";
    private static final String DEFAULT_TSP_URL = "http://tsp.pki.gov.kz:80";

    /**
     * Gathers what the key list shows. This is the first O value of the subject, or an empty
     * string when there is none, and the validity period as "dd.MM.yyyy - dd.MM.yyyy".
     */
    public static KeyEntryDetail createKeyEntryDetail(KeyStoreEntry entry, String alias, Storage storage, String path) {
        X509Certificate certificate = entry.getCertificate();
        // The subject is parsed again from its DER encoding so that Bouncy Castle can select RDNs
        // by attribute type.
        RDN[] organizations = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.O);
        // When the subject has several O values only the first is used, and a multi-valued RDN
        // contributes only its first value.
        String orgName = organizations.length == 0 ? "" : IETFUtils.valueToString(organizations[0].getFirst().getValue());
        // A new formatter is created on each call, so no formatter state is shared between
        // threads; dates are rendered in the JVM's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String validity = dateFormat.format(certificate.getNotBefore()) + " - " + dateFormat.format(certificate.getNotAfter());
        return new KeyEntryDetail(entry, orgName, validity, alias, storage, path);
    }

    /**
     * Decodes the base64 data and signs it with the entry's key. It adds a signed
     * signing-certificate-v2 attribute, embeds the signer certificate and returns the DER-encoded
     * CMS as base64; attach decides whether the content is carried inside the CMS or left
     * detached.
     */
    public static String createCAdES(String base64data, KeyEntryDetail keyEntryDetail, char[] password, boolean attach, boolean hasTimestamp) throws MarketSignException {
        try {
            Provider provider = BundleProvider.KALKAN.getProvider();
            // A wrong password surfaces here as WRONG_PASSWORD and is rethrown unchanged by the
            // first catch.
            PrivateKey privateKey = getPrivateKey(keyEntryDetail, password);
            X509Certificate certificate = keyEntryDetail.getKeyStoreEntry().getCertificate();
            // CAdES-BES: the signer's certificate is bound to the signature by a signed attribute
            ESSCertIDv2 certId = new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
            // The default attribute generator adds the standard content-type, message-digest and
            // signing-time attributes next to this one.
            AttributeTable signedAttributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(certId))));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // Both the digest and the signature are computed through the Kalkan provider, so both
            // algorithms have to be available there.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes))
                    .build(new JcaContentSignerBuilder(signatureAlgorithm(certificate)).setProvider(provider).build(privateKey), certificate));
            // Only the signer certificate is embedded; no chain certificates are added.
            generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            // Malformed base64 throws IllegalArgumentException, which ends as
            // SIGN_PLAIN_DATA_FAILED. With attach false the content is left out, giving a detached
            // signature that needs the original data to verify.
            CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(Base64.getDecoder().decode(base64data)), attach);
            if (hasTimestamp) {
                // The time-stamp covers the finished signature value, so it can only be requested
                // after generate.
                signedData = addTimestamp(signedData);
            }
            return Base64.getEncoder().encodeToString(signedData.getEncoded("DER"));
        } catch (MarketSignException e) {
            throw e;
        } catch (Exception e) {
            throw new MarketSignException(MarketSignException.ExceptionTypes.SIGN_PLAIN_DATA_FAILED, e);
        }
    }

    /**
     * Parses the XML namespace-aware and adds an enveloped SHA-256 signature with inclusive
     * canonicalization and the signer certificate in KeyInfo. It returns the document serialized
     * back to text. An empty tbsElementXPath signs the whole document, and an empty
     * signatureParentElementXPath places the Signature as the last child of the root element.
     */
    public static String signXml(String xml, KeyEntryDetail keyEntryDetail, char[] password, String tbsElementXPath, String signatureParentElementXPath) throws MarketSignException {
        try {
            PrivateKey privateKey = getPrivateKey(keyEntryDetail, password);
            X509Certificate certificate = keyEntryDetail.getKeyStoreEntry().getCertificate();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // The DOM XML-DSig implementation expects a namespace-aware tree.
            documentBuilderFactory.setNamespaceAware(true);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            List<Transform> transforms = new ArrayList<>();
            // The enveloped transform removes the Signature element itself from what is digested,
            // so inserting it into the same document does not change the digest.
            transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
            // A null XPath throws NullPointerException here, which ends as SIGN_XML_FILED.
            if (!tbsElementXPath.isEmpty()) {
                // only the subtree that the XPath selects is covered
                transforms.add(factory.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(
                        Collections.singletonList(new XPathType(tbsElementXPath, XPathType.Filter.INTERSECT)))));
            }
            // The empty URI refers to the whole containing document, and the transforms then
            // narrow it.
            Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(isEc(certificate) ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256, null),
                    Collections.singletonList(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                    keyInfoFactory.newX509Data(Collections.singletonList(certificate))));

            // The XPath is evaluated without a namespace context. A match on no node gives null,
            // which DOMSignContext rejects, so the call ends in SIGN_XML_FILED.
            Node parent = signatureParentElementXPath.isEmpty() ? document.getDocumentElement()
                    : (Node) XPathFactory.newInstance().newXPath().evaluate(signatureParentElementXPath, document, XPathConstants.NODE);
            // Signing computes the digest and the signature value and appends the Signature
            // element as the last child of parent.
            factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(privateKey, parent));

            StringWriter writer = new StringWriter();
            // An identity transform serializes the whole signed document back to a string.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (MarketSignException e) {
            throw e;
        } catch (Exception e) {
            throw new MarketSignException(MarketSignException.ExceptionTypes.SIGN_XML_FILED, e);
        }
    }

    /**
     * Opens the entry's container again with the password, so a wrong one ends in WRONG_PASSWORD.
     */
    private static PrivateKey getPrivateKey(KeyEntryDetail keyEntryDetail, char[] password) throws Exception {
        try {
            KeyStore keyStore = KeyStoreUtil.loadKeyStore(keyEntryDetail.getStorage(), keyEntryDetail.getContainer(),
                    password, BundleProvider.KALKAN.getProvider());
            // The same password opens both the container and the key entry; an alias that is not
            // in the store gives null rather than an exception.
            return (PrivateKey) keyStore.getKey(keyEntryDetail.getAlias(), password);
        } catch (ProviderUtilException | UnrecoverableKeyException e) {
            throw new MarketSignException(MarketSignException.ExceptionTypes.WRONG_PASSWORD, e);
        }
    }

    /**
     * True only when the JCA algorithm name is exactly "EC"; the callers treat every other key as
     * RSA.
     */
    private static boolean isEc(X509Certificate certificate) {
        return "EC".equals(certificate.getPublicKey().getAlgorithm());
    }

    private static String signatureAlgorithm(X509Certificate certificate) {
        return isEc(certificate) ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /**
     * Adds a signature time-stamp token over the signature value, as an unsigned attribute.
     */
    private static CMSSignedData addTimestamp(CMSSignedData signedData) throws Exception {
        // Only the first signer gets a time-stamp, and createCAdES adds exactly one signer.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        // The token's message imprint is the SHA-256 hash of the raw signature bytes, which is
        // what a signature time-stamp covers.
        TimeStampToken token = requestTimeStamp(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()));
        Attribute timeStamp = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(token.toCMSSignedData().toASN1Structure()));
        // The new table holds only the time-stamp and replaces any unsigned attributes the signer
        // had. The signature stays valid because unsigned attributes are not covered by it.
        signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(timeStamp));
        // CMSSignedData is not modified in place, so a new instance carrying the replaced signer
        // store is returned.
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signer));
    }

    /**
     * Sends an RFC 3161 request by HTTP POST and returns the granted token. It throws if the
     * response does not match the request or grants no token.
     */
    private static TimeStampToken requestTimeStamp(byte[] digest) throws Exception {
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        // Asks the server to put its certificate into the token, so the token can be checked
        // without fetching that certificate separately.
        requestGenerator.setCertReq(true);
        // A random nonce that validate later compares with the one in the response.
        TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256, digest, BigInteger.valueOf(new SecureRandom().nextLong()));
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(TSP_URL_PROPERTY, DEFAULT_TSP_URL)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getEncoded());
        }
        TimeStampResponse response;
        // For an HTTP error status, getInputStream throws IOException before any body is parsed.
        try (InputStream in = connection.getInputStream()) {
            response = new TimeStampResponse(in);
        }
        // Throws TSPException when the response does not belong to this request, for example on a
        // nonce or imprint mismatch; a refused status leaves the token null, which the next check
        // catches.
        response.validate(request);
        if (response.getTimeStampToken() == null) {
            throw new TSPException("time-stamp refused: " + response.getStatusString());
        }
        return response.getTimeStampToken();
    }
}

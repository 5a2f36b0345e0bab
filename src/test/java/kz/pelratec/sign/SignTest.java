/*
 * Tests signing of inline text and XML with a PKCS#12 key made once for the class, and checks the
 * results with Bouncy Castle and the JDK XML signature API. start launches the local time-stamp
 * server through ModuleHost, so any request that does not turn time stamps off gets a token from
 * it. The tests cover attached and detached CMS, where the XML signature is placed, a wrong
 * password and an unreachable time-stamp address. RemoteTest also uses validXmlSignature.
 */
package kz.pelratec.sign;

import static kz.pelratec.sign.Gui.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import host.ModuleHost;
import kz.pelratec.sign.gui.MainDialog;
import kz.pelratec.sign.gui.MessageDialog;

class SignTest {

    @TempDir
    static File dir;
    static File p12;

    @BeforeAll
    static void start() throws Exception {
        // This sets kz.pelratec.sign.tsp.url only when it is not already set, so by the last test
        // the property holds a non-null value that can be saved and restored.
        ModuleHost.startTimeStampServer();
        p12 = makeP12(dir, "signer", "secret1");
    }

    @Test
    void attachedTextCarriesItsDataAndATimeStampOverTheSignature() throws Exception {
        // has_timestamp is left out, yet the test expects a time stamp, so leaving it out asks for
        // one.
        CompletableFuture<String> future = request("{\"type\":\"text\",\"data\":\"Привет\",\"attach\":true}");
        sign(p12, "secret1");
        JSONObject response = response(future);
        // In this response, success is reported as the errorCode NONE.
        assertEquals("NONE", response.getString("errorCode"));
        SignerInformation signer = verifyCms(response.getString("result"), null);
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(response.getString("result")));
        assertArrayEquals("Привет".getBytes(StandardCharsets.UTF_8), (byte[]) cms.getSignedContent().getContent());
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));

        // The token sits in the unsigned attributes. Its message imprint must equal the SHA-256 of
        // the signature value, so the stamp covers the signature and not the data.
        Attribute timeStamp = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        // The attribute's first value is itself a SignedData; it is re-encoded to bytes so it can
        // be parsed as a token.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(timeStamp.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void detachedTextWithoutTimeStampVerifiesOverTheData() throws Exception {
        CompletableFuture<String> future = request("{\"type\":\"text\",\"data\":\"abc\",\"attach\":false,\"has_timestamp\":false}");
        sign(p12, "secret1");
        String cms = response(future).getString("result");
        // A detached CMS carries no content, so verification needs the data passed in separately.
        assertNull(new CMSSignedData(Base64.getDecoder().decode(cms)).getSignedContent());
        // With time stamps off there are no unsigned attributes at all, and Bouncy Castle then
        // gives null rather than an empty table.
        assertNull(verifyCms(cms, "abc".getBytes(StandardCharsets.UTF_8)).getUnsignedAttributes());
    }

    @Test
    void xmlSignatureCoversTheChosenElementUnderTheChosenParentOrTheWholeDocument() throws Exception {
        String xml = "<root><data id=\"1\">текст</data><sign/></root>";
        // The request is built with JSONObject so that quotes and Cyrillic text are escaped
        // correctly; the two paths choose the signed element and the element that receives the
        // signature.
        CompletableFuture<String> future = request(new JSONObject().put("type", "xml").put("data", xml)
                .put("sign_element", "/root/data").put("signature_parent_element", "/root/sign").toString());
        sign(p12, "secret1");
        Element signature = validXmlSignature(response(future).getString("result"));
        assertEquals("sign", signature.getParentNode().getNodeName());

        // Without the paths, the signature must go under root as its last child, so it has no next
        // sibling.
        future = request(new JSONObject().put("type", "xml").put("data", xml).toString());
        sign(p12, "secret1");
        signature = validXmlSignature(response(future).getString("result"));
        assertEquals("root", signature.getParentNode().getNodeName());
        assertNull(signature.getNextSibling());
    }

    @Test
    void wrongPasswordShowsTheErrorAndCloseReturnsToTheKeyDialog() throws Exception {
        CompletableFuture<String> future = request("{\"type\":\"text\",\"data\":\"abc\",\"has_timestamp\":false}");
        sign(p12, "secret1");
        // Waiting on the first response lets the first signing finish before the wrong-password
        // request is sent.
        response(future);
        future = request("{\"type\":\"text\",\"data\":\"abc\",\"has_timestamp\":false}");
        sign(p12, "wrong");
        MessageDialog message = showing(MessageDialog.class);
        awaitLabel(message, text("WRONG_PASSWORD"));
        // Close returns to the key dialog instead of ending the request; only cancel in that
        // dialog ends it with CANCEL.
        click(message, "form.button.close_button");
        MainDialog dialog = showing(MainDialog.class);
        click(dialog, "form.cancel_button");
        assertEquals("{\"errorCode\":\"CANCEL\"}", future.get());
    }

    @Test
    void unreachableTimeStampServerFailsTheSignature() throws Exception {
        String tspUrl = System.getProperty("kz.pelratec.sign.tsp.url");
        // Port 1 on loopback makes the time-stamp request fail. The request leaves time stamps on,
        // so the whole signing fails, which only works if the module reads the property when it
        // signs.
        System.setProperty("kz.pelratec.sign.tsp.url", "http://127.0.0.1:1");
        try {
            CompletableFuture<String> future = request("{\"type\":\"text\",\"data\":\"abc\"}");
            sign(p12, "secret1");
            MessageDialog message = showing(MessageDialog.class);
            awaitLabel(message, text("SIGN_PLAIN_DATA_FAILED"));
            click(message, "form.cancel_button");
            assertEquals("{\"errorCode\":\"CANCEL\"}", future.get());
        } finally {
            // The saved value is non-null because start set it; System.setProperty throws on a
            // null value.
            System.setProperty("kz.pelratec.sign.tsp.url", tspUrl);
        }
    }

    /** Validates the XML signature with the certificate in its KeyInfo and gives its element. */
    static Element validXmlSignature(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getElementsByTagNameNS finds nothing and DOM validation
        // cannot resolve the signature namespace.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        String certificate = document.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        KeySelector keySelector = KeySelector.singletonKeySelector(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate))).getPublicKey());
        // The key comes from the signature's own certificate, so the check proves the signature
        // and its reference digests match. It does not prove the certificate is trusted.
        DOMValidateContext context = new DOMValidateContext(keySelector, signature);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        return signature;
    }
}

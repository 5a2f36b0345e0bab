/*
 * Test helpers that drive the module's Swing dialogs from the test thread. A request runs on a
 * background thread, and helpers poll until a window or label appears, find components by type and
 * predicate and act on them through the event queue. Higher-level steps chain these into adding a
 * PKCS#12 container and signing. Two builders create a throwaway RSA PKCS#12 file and verify a
 * returned CMS.
 */
package kz.pelratec.sign;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import kz.gov.pki.kalkan.Storage;
import kz.pelratec.sign.gui.ChooseCertificate;
import kz.pelratec.sign.gui.GUITools;
import kz.pelratec.sign.gui.MainDialog;
import kz.pelratec.sign.gui.StorageElement;

/** Drives the module's dialogs the way a user does, and checks what the module gives back. */
class Gui {

    /**
     * One static instance, shared by every test in the run.
     */
    static final PelratecSignModule MODULE = new PelratecSignModule();

    static CompletableFuture<String> request(String json) {
        // Runs off the test thread, so the test can work the dialogs that the request opens while
        // the future stays pending.
        return CompletableFuture.supplyAsync(() -> MODULE.process(json, ""));
    }

    static JSONObject response(CompletableFuture<String> future) throws Exception {
        // Waits at most 60 seconds; a timeout throws TimeoutException and fails the test.
        return new JSONObject(future.get(60, TimeUnit.SECONDS));
    }

    static String text(String key) {
        return GUITools.getResourceBundle().getString(key);
    }

    /**
     * Polls up to 400 times at 50 ms intervals, about 20 seconds in all, then fails with the given
     * description.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Returns the first matching window that is showing, so a hidden leftover window of the same
     * type is skipped.
     */
    static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        List<T> found = new ArrayList<>();
        await(type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /**
     * Depth-first search in component order that returns the first match or null; a matching
     * container is returned before its children are searched.
     */
    static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && test.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Container container, String key) {
        press(container, text(key));
    }

    static void press(Container container, String label) {
        AbstractButton button = find(container, AbstractButton.class, b -> label.equals(b.getText()));
        // The click is queued on the event thread and not awaited, so this returns at once even
        // when the click opens a modal dialog; if no button matches, the method reference throws
        // NullPointerException on the test thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    static void awaitLabel(Container container, String message) throws InterruptedException {
        // The whole label text must match exactly.
        await("label " + message, () -> find(container, JLabel.class, l -> message.equals(l.getText())) != null);
    }

    static void typePassword(Container container, String password) throws Exception {
        // Fills the first password field found; invokeAndWait makes sure the text is set before
        // the next step presses a button.
        SwingUtilities.invokeAndWait(() -> find(container, JPasswordField.class, f -> true).setText(password));
    }

    /** Selects the tree node of the storage in the key dialog. */
    static void selectStorage(MainDialog dialog, Storage storage) throws Exception {
        JTree tree = find(dialog, JTree.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (Object child : Collections.list(root.children())) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) child;
                // Compares the enum constant by identity and looks only at direct children of the
                // root, so other storages stay unselected.
                if (((StorageElement) node.getUserObject()).getStorageDetail().getStorage() == storage) {
                    tree.setSelectionPath(new TreePath(node.getPath()));
                }
            }
        });
    }

    /** Answers the file chooser that is showing: with the file, or with Cancel when it is null. */
    static void choose(File file) throws InterruptedException {
        List<JFileChooser> choosers = new ArrayList<>();
        await("file chooser", () -> {
            for (Window window : Window.getWindows()) {
                // Only showing windows are searched, so a chooser that has already closed is not
                // picked up again.
                JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, c -> true) : null;
                if (chooser != null) {
                    choosers.add(chooser);
                    return true;
                }
            }
            return false;
        });
        JFileChooser chooser = choosers.get(0);
        // Queued on the event thread without waiting, so this returns while the chooser closes.
        SwingUtilities.invokeLater(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Adds the PKCS#12 file in the showing key dialog, through Add, the file chooser and the container dialog. */
    static void addContainer(MainDialog dialog, File p12, String password) throws Exception {
        // Follows the order a user would: pick the PKCS#12 node, press Add, answer the chooser,
        // then enter the password in the container dialog.
        selectStorage(dialog, Storage.PKCS12);
        click(dialog, "form.button.add_token");
        choose(p12);
        ChooseCertificate container = showing(ChooseCertificate.class);
        typePassword(container, password);
        click(container, "form.ok_button");
        // Success is only visible as the key dialog gaining a selected entry.
        await("key selected", () -> dialog.getSelectedEntry() != null);
    }

    /** Signs in the key dialog with the key it shows, adding the file first when no key is chosen. */
    static MainDialog sign(File p12, String password) throws Exception {
        MainDialog dialog = showing(MainDialog.class);
        // When the dialog already shows a key, as it can after an earlier request, the file is not
        // added again.
        if (dialog.getSelectedEntry() == null) {
            addContainer(dialog, p12, password);
        }
        typePassword(dialog, password);
        click(dialog, "form.sign_button");
        return dialog;
    }

    /** Makes a PKCS#12 file with one RSA key and its self-signed certificate. */
    static File makeP12(File dir, String name, String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Subject and issuer are the same name, so the certificate is self-signed; its O value is
        // what the key dialog shows as the organization.
        X500Name owner = new X500Name("CN=Тестов " + name + ",O=ТОО Тест");
        Date now = new Date();
        // A random non-negative 64-bit serial number, with a validity of 30 days starting now.
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(owner, new BigInteger(64, new SecureRandom()), now,
                new Date(now.getTime() + TimeUnit.DAYS.toMillis(30)), owner, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which must happen before any entry is added.
        store.load(null, null);
        // The key is stored under the given name as its alias and protected with the same password
        // as the file.
        store.setKeyEntry(name, keys.getPrivate(), password.toCharArray(),
                new Certificate[]{new JcaX509CertificateConverter().getCertificate(certificate)});
        File file = new File(dir, name + ".p12");
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    /** Verifies the CMS with the signer's certificate it holds and gives its signer. */
    static SignerInformation verifyCms(String base64, byte[] detachedContent) throws Exception {
        byte[] der = java.util.Base64.getDecoder().decode(base64);
        // Without detached content the CMS has to carry its own data; with detached content, the
        // given bytes are taken as the signed content.
        CMSSignedData signedData = detachedContent == null ? new CMSSignedData(der)
                : new CMSSignedData(new CMSProcessableByteArray(detachedContent), der);
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        // The certificate is taken from inside the CMS and matched by the signer's identifier, so
        // this proves the CMS is consistent with itself, not that the signer is trusted.
        Collection<X509CertificateHolder> certificates = signedData.getCertificates().getMatches(signer.getSID());
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(certificates.iterator().next());
        // verify also checks the message-digest attribute against the content, so wrong detached
        // data fails here.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        return signer;
    }
}

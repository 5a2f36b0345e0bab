/*
 * Tests keys held on tokens. A token of storage X is plugged in by setting the system property
 * stub.token.X to a PKCS#12 file whose password, 123456, serves as its PIN. Each test opens the
 * key dialog, refreshes its storage tree, selects the token, loads its keys through the container
 * dialog and signs. The second test deletes the file to unplug the token. The helpers read the
 * tree's top-level nodes as storages, in child order.
 */
package kz.pelratec.sign;

import static kz.pelratec.sign.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.pki.kalkan.Storage;
import kz.pelratec.sign.gui.ChooseCertificate;
import kz.pelratec.sign.gui.MainDialog;
import kz.pelratec.sign.gui.StorageElement;

class TokenTest {

    @TempDir
    File dir;

    @Test
    void pluggedTokenLoadsItsKeysWithItsPinAndSigns() throws Exception {
        File token = plug(Storage.KAZTOKEN);
        CompletableFuture<String> future = request("{\"type\":\"text\",\"data\":\"abc\",\"has_timestamp\":false}");
        MainDialog dialog = showing(MainDialog.class);
        JTree tree = refresh(dialog);
        // Comparing sets ignores order: the tree must list exactly the plugged token and PKCS12.
        await("token storage", () -> Set.copyOf(storages(tree)).equals(Set.of(Storage.KAZTOKEN, Storage.PKCS12)));

        ChooseCertificate container = addFromToken(dialog, tree, Storage.KAZTOKEN);
        // The container dialog fills in the token's file path and disables the "..." browse
        // button, since the token fixes the path.
        assertNotNull(find(container, JTextField.class, f -> token.getPath().equals(f.getText())));
        assertFalse(find(container, JButton.class, b -> "...".equals(b.getText())).isEnabled());

        typePassword(container, "654321");
        click(container, "form.ok_button");
        // The wrong PIN must leave the dialog open with the wrong-password text; the correct PIN
        // follows.
        awaitLabel(container, "Неверный пароль к хранилищу ключей");
        typePassword(container, "123456");
        click(container, "form.ok_button");
        await("token key selected", () -> dialog.getSelectedEntry() != null);
        assertEquals(Storage.KAZTOKEN, dialog.getSelectedEntry().getStorage());

        // The PIN is typed again in the main dialog to sign with the chosen token key.
        typePassword(dialog, "123456");
        click(dialog, "form.sign_button");
        verifyCms(response(future).getString("result"), "abc".getBytes());
    }

    @Test
    void unpluggedTokenStorageAndItsChosenKeyAreLeftOutOnRefresh() throws Exception {
        File token = plug(Storage.JACARTA);
        CompletableFuture<String> future = request("{\"type\":\"text\",\"data\":\"abc\"}");
        MainDialog dialog = showing(MainDialog.class);
        JTree tree = refresh(dialog);
        await("token storage", () -> storages(tree).contains(Storage.JACARTA));
        ChooseCertificate container = addFromToken(dialog, tree, Storage.JACARTA);
        typePassword(container, "123456");
        click(container, "form.ok_button");
        await("token key selected", () -> dialog.getSelectedEntry() != null);
        // Once the file is gone, loadSlotList finds no regular file at the path and reports no
        // slot for JACARTA.
        assertTrue(token.delete());
        click(dialog, "form.butto.refresh_button");
        await("token storage dropped", () -> !storages(tree).contains(Storage.JACARTA));
        typePassword(dialog, "123456");
        click(dialog, "form.sign_button");
        // Refresh drops the chosen key along with its storage, so signing reports an empty key.
        awaitLabel(dialog, text("error_message.empty_key"));
        click(dialog, "form.cancel_button");
        assertEquals("{\"errorCode\":\"CANCEL\"}", future.get());
    }

    /** Plugs in a token of the storage, its PIN 123456, and gives its file. */
    private File plug(Storage storage) throws Exception {
        File token = makeP12(dir, storage.getName(), "123456");
        System.setProperty("stub.token." + storage.getName(), token.getPath());
        return token;
    }

    /** Selects the token of the storage in the key dialog, presses Add and gives the container dialog. */
    private static ChooseCertificate addFromToken(MainDialog dialog, JTree tree, Storage storage) throws Exception {
        // Selection changes run on the Swing event thread. The path is that of the storage node's
        // first child, and if the storage is not in the tree, indexOf gives -1 and getChildAt
        // throws.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(
                ((DefaultMutableTreeNode) storageNode(tree, storage).getFirstChild()).getPath())));
        click(dialog, "form.button.add_token");
        return showing(ChooseCertificate.class);
    }

    /** Presses Refresh in the key dialog and gives its tree. */
    private static JTree refresh(MainDialog dialog) {
        click(dialog, "form.butto.refresh_button");
        // The predicate accepts any tree, so this takes the first JTree in the dialog.
        return find(dialog, JTree.class, t -> true);
    }

    /**
     * Each child of the root must hold a StorageElement; the list keeps the tree's child order,
     * which storageNode relies on.
     */
    private static List<Storage> storages(JTree tree) {
        List<Storage> storages = new ArrayList<>();
        for (Object node : Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).children())) {
            storages.add(((StorageElement) ((DefaultMutableTreeNode) node).getUserObject()).getStorageDetail().getStorage());
        }
        return storages;
    }

    private static DefaultMutableTreeNode storageNode(JTree tree, Storage storage) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        return (DefaultMutableTreeNode) root.getChildAt(storages(tree).indexOf(storage));
    }
}

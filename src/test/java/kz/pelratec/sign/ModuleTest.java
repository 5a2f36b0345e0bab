/*
 * End-to-end tests of the module's JSON entry point. They check the version reply and the refusal
 * of a missing or unknown type. One walk through the key dialog triggers each input error, loads a
 * generated PKCS#12 container, drops it once its file is deleted and refresh is pressed, then
 * cancels.
 */
package kz.pelratec.sign;

import static kz.pelratec.sign.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.swing.JTextField;
import javax.swing.JTree;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.pelratec.sign.gui.ChooseCertificate;
import kz.pelratec.sign.gui.MainDialog;

class ModuleTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    File dir;

    @Test
    void versionIsGiven() {
        // The reply is compared as an exact string, so key order and spacing matter.
        assertEquals("{\"result\":{\"version\":\"1.0.0\"},\"errorCode\":\"NONE\"}", MODULE.process("{\"type\":\"version\"}", ""));
    }

    @Test
    void missingOrUnknownTypeIsRefused() {
        for (String request : new String[]{"{}", "{\"type\":\"pdf\"}"}) {
            JSONObject response = new JSONObject(MODULE.process(request, ""));
            assertEquals("UNKNOWN TYPE", response.getString("errorCode"));
            assertFalse(response.getString("errorMessage").isBlank());
        }
    }

    @Test
    void keyDialogLoadsAContainerChecksItsInputAndCancels() throws Exception {
        File p12 = makeP12(dir, "owner", "secret1");
        CompletableFuture<String> future = request("{\"type\":\"text\",\"data\":\"abc\"}");
        MainDialog dialog = showing(MainDialog.class);

        // Signing before any key is chosen has to show the empty-key message.
        click(dialog, "form.sign_button");
        awaitLabel(dialog, text("error_message.empty_key"));

        // the chooser is cancelled, so the container field stays empty
        selectStorage(dialog, kz.gov.pki.kalkan.Storage.PKCS12);
        click(dialog, "form.button.add_token");
        choose(null);
        ChooseCertificate container = showing(ChooseCertificate.class);
        typePassword(container, "secret1");
        click(container, "form.ok_button");
        awaitLabel(container, text("error_message.empty_container"));

        // The "..." button reopens the file chooser from inside the container dialog.
        press(container, "...");
        choose(p12);
        typePassword(container, "");
        click(container, "form.ok_button");
        awaitLabel(container, text("error_message.empty_password"));

        typePassword(container, "wrong");
        click(container, "form.ok_button");
        // A wrong password keeps the container dialog open and shows this exact text instead of
        // closing it.
        awaitLabel(container, "Неверный пароль к хранилищу ключей");
        assertTrue(container.isShowing());

        typePassword(container, "secret1");
        click(container, "form.ok_button");
        await("key selected", () -> dialog.getSelectedEntry() != null);
        // The certificate's CN and O values appear in text fields of the key dialog.
        assertNotNull(find(dialog, JTextField.class, f -> "Тестов owner".equals(f.getText())));
        assertNotNull(find(dialog, JTextField.class, f -> "ТОО Тест".equals(f.getText())));

        typePassword(dialog, "");
        click(dialog, "form.sign_button");
        awaitLabel(dialog, text("error_message.empty_password"));

        JTree tree = find(dialog, JTree.class, t -> true);
        assertEquals(1, files(tree));
        // Once the file is deleted, a refresh has to remove its node from the tree.
        assertTrue(p12.delete());
        click(dialog, "form.butto.refresh_button");
        await("file dropped", () -> files(tree) == 0);

        click(dialog, "form.cancel_button");
        // Cancel ends the pending request with only a CANCEL error code and clears the selected
        // key.
        assertEquals("{\"errorCode\":\"CANCEL\"}", future.get());
        assertNull(dialog.getSelectedEntry());
    }

    /**
     * Counts the children of the tree's first storage node, which is where the added file appears.
     */
    private static int files(JTree tree) {
        return tree.getModel().getChildCount(tree.getModel().getChild(tree.getModel().getRoot(), 0));
    }
}

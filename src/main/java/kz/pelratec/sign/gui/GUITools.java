/*
 * Small Swing helpers shared by the dialogs: the message bundle, titled borders with inner
 * padding, read-only text fields and equal sizing for a group of components.
 */
package kz.pelratec.sign.gui;

import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class GUITools {

    public static ResourceBundle getResourceBundle() {
        // Looked up on every call for the default locale; a missing bundle throws
        // MissingResourceException.
        return ResourceBundle.getBundle("kz.pelratec.sign.messages");
    }

    public static Border createTitleBorder(String title) {
        return createTitleBorder(title, 5, 5, 5, 5);
    }

    public static Border createTitleBorder(String title, int top, int left, int bottom, int right) {
        // The titled border is the outer frame, and the empty border adds padding between that
        // frame and the content.
        return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(top, left, bottom, right));
    }

    public static JTextField createROTextField() {
        JTextField textField = new JTextField();
        textField.setEditable(false);
        return textField;
    }

    /**
     * Gives every component the largest preferred size among them, so that labels line up.
     */
    public static void makeSameSize(JComponent[] components) {
        int width = 0;
        int height = 0;
        for (JComponent component : components) {
            width = Math.max(width, component.getPreferredSize().width);
            height = Math.max(height, component.getPreferredSize().height);
        }
        // Width and height are maximised separately, so preferred sizes 40x20 and 70x18 give 70x20
        // for every component.
        Dimension size = new Dimension(width, height);
        for (JComponent component : components) {
            component.setPreferredSize(size);
            component.setMinimumSize(size);
            // Fixing the minimum and maximum as well stops layouts such as BoxLayout from
            // stretching or shrinking any of them; an empty array changes nothing.
            component.setMaximumSize(size);
        }
    }
}

/*
 * Builds JPanels that lay out their children left to right or top to bottom with a BoxLayout,
 * which must be bound to the panel it arranges.
 */
package kz.pelratec.sign.gui;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BoxLayoutUtil {

    public static JPanel createHorizontalPanel() {
        return createPanel(BoxLayout.X_AXIS);
    }

    public static JPanel createVerticalPanel() {
        return createPanel(BoxLayout.Y_AXIS);
    }

    private static JPanel createPanel(int axis) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, axis));
        return panel;
    }
}

/*
 * Modal message box that shows one line of text with Close and Cancel buttons and records which
 * one closed it, reusing MainDialog.ResultStatus. setMessageType sets the title; showMessage
 * replaces the text, resizes, centers and shows the dialog. Because the dialog is modal,
 * showMessage returns only after it is hidden, and getResultStatus then tells OK from CANCEL.
 */
package kz.pelratec.sign.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class MessageDialog extends JDialog {

    /**
     * Only ERROR_MESSAGE gets the error title; WARNING, INFORMATION and any other value get the
     * attention title.
     */
    public static final int ERROR_MESSAGE = 0;
    public static final int WARNING = 1;
    public static final int INFORMATION = 2;

    private final ResourceBundle bundle;
    private final JPanel panel = new JPanel();
    private MainDialog.ResultStatus resultStatus;

    public MessageDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        setAlwaysOnTop(true);
        setModal(true);
        setLocationRelativeTo(null);
        setFocusable(true);
        setResizable(false);

        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        // The border title is set once here from the error title key and does not change with
        // setMessageType.
        panel.setBorder(GUITools.createTitleBorder(bundle.getString("joption.pane.title")));
        container.add(panel, BorderLayout.CENTER);
        container.add(createButtonPanel(), BorderLayout.SOUTH);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = BoxLayoutUtil.createHorizontalPanel();
        buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        buttonPanel.add(Box.createHorizontalGlue());
        JButton closeButton = new JButton(bundle.getString("form.button.close_button"));
        buttonPanel.add(closeButton);
        closeButton.addActionListener(e -> {
            // Close reports OK.
            resultStatus = MainDialog.ResultStatus.OK;
            setVisible(false);
        });

        JButton cancelButton = new JButton(bundle.getString("form.cancel_button"));
        cancelButton.addActionListener(e -> {
            resultStatus = MainDialog.ResultStatus.CANCEL;
            setVisible(false);
        });
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }


    public MainDialog.ResultStatus getResultStatus() {
        return resultStatus;
    }

    public void setMessageType(int messageType) {
        String title;
        switch (messageType) {
            case ERROR_MESSAGE:
                title = bundle.getString("joption.pane.title");
                break;
            default:
                title = bundle.getString("joption.pane.attention");
        }
        setTitle(title);
    }

    /**
     * Earlier text is removed, so the dialog holds only the latest message. pack must run before
     * centering because the size depends on the message length; centering first would use the old
     * size.
     */
    public void showMessage(String message) {
        JLabel messageText = new JLabel(message);
        panel.removeAll();
        panel.add(messageText);
        pack();
        setFrameToScreenCenter();
        setVisible(true);
    }

    @Override
    public void setVisible(boolean visible) {
        // Resetting to CANCEL on each showing makes a title-bar close, which only hides the
        // dialog, report CANCEL. The status is null before the first showing.
        if (visible) {
            resultStatus = MainDialog.ResultStatus.CANCEL;
        }
        super.setVisible(visible);
    }

    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
    }
}

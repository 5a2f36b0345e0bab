package kz.pelratec.sign.gui.filechooser;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal chooser of one file of the given type. It opens at the folder of the given path and, when
 * cancelled, gives that path back unchanged.
 */
public class FileChooserDialog extends JFileChooser {

    private final String selectedFilePath;

    public FileChooserDialog(JFrame frame, FileChooser.FileType fileType, String path) {
        super(path == null || path.isEmpty() ? null : new File(path).getAbsoluteFile().getParentFile());
        setFileFilter(new FileNameExtensionFilter(fileType.getDescription(), fileType.getExtension()));
        if (showOpenDialog(frame) == APPROVE_OPTION) {
            selectedFilePath = getSelectedFile().getAbsolutePath();
        } else {
            selectedFilePath = path;
        }
    }

    public String getSelectedFilePath() {
        return selectedFilePath;
    }

    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        JDialog dialog = super.createDialog(parent);
        // The module's own dialogs stay on top, so the chooser must too.
        dialog.setAlwaysOnTop(true);
        return dialog;
    }
}

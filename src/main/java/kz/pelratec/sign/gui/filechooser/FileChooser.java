/*
 * Lists the file types a chooser can filter for, each pairing the extension to match, written
 * without its dot, with the description shown in the filter list.
 */
package kz.pelratec.sign.gui.filechooser;

public class FileChooser {

    public enum FileType {
        P12("p12", "PKCS#12 (*.p12)");

        private final String extension;
        private final String description;

        FileType(String extension, String description) {
            this.extension = extension;
            this.description = description;
        }

        public String getExtension() {
            return extension;
        }

        public String getDescription() {
            return description;
        }
    }
}

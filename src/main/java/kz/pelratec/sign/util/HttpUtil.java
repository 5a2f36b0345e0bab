/*
 * Downloads a URL into memory while a progress dialog tracks the bytes received and lets the user
 * abort.
 */
package kz.pelratec.sign.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kz.pelratec.sign.exceptions.MarketSignException;
import kz.pelratec.sign.gui.DownLoadDialog;
import kz.pelratec.sign.gui.GUIFabric;

public class HttpUtil {

    /**
     * Downloads the file while the download dialog follows its progress; the dialog's Cancel ends
     * the download with CANCEL.
     */
    public static byte[] downloadRemoteFile(String url) throws MarketSignException {
        DownLoadDialog downLoadDialog = GUIFabric.getDownLoadDialog();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 becomes an IOException, which is reported below as
            // DOWNLOAD_FILE_EXCEPTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The content length is -1 when the server does not send one, and the dialog receives
            // that value as it is.
            downLoadDialog.startDownload(connection.getContentLength());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancel is checked once per chunk of up to 8192 bytes, so it only takes
                    // effect after the next read returns.
                    if (downLoadDialog.getStatus() == DownLoadDialog.STATUS.CANCELED) {
                        throw new MarketSignException(MarketSignException.ExceptionTypes.CANCEL);
                    }
                    data.write(buffer, 0, read);
                    downLoadDialog.next(data.size());
                }
            }
            return data.toByteArray();
        } catch (IOException e) {
            throw new MarketSignException(MarketSignException.ExceptionTypes.DOWNLOAD_FILE_EXCEPTION, e);
        } finally {
            // This runs on success, on failure and on cancel, so the dialog is closed in every
            // case.
            downLoadDialog.setFinish(true);
            downLoadDialog.hideDialog();
        }
    }
}

/*
 * Creates each dialog lazily on first request and keeps it in a static field, so later calls get
 * the same instance. Every dialog gets the resource bundle from GUITools. The methods are not
 * synchronized, so only the first creation decides each instance.
 */
package kz.pelratec.sign.gui;

import javax.swing.JDialog;

public class GUIFabric {
	private static ChooseCertificate chooseCertificate;
	private static MessageDialog messageDialog;
	private static MainDialog mainDialog;
	private static DownLoadDialog downLoadDialog;

	public static MainDialog getMainDialog() {
		if (mainDialog == null) {
			mainDialog = new MainDialog(GUITools.getResourceBundle());
		}
		return mainDialog;
	}

	/**
	 * The frame matters only on the first call, which decides whether the dialog has an owner.
	 * Later calls return the cached dialog whatever frame is passed.
	 */
	public static ChooseCertificate getChooseCertificate(JDialog frame) {
		if (chooseCertificate == null) {
			if (frame != null) {
				chooseCertificate = new ChooseCertificate(frame, GUITools.getResourceBundle());
			} else {
				chooseCertificate = new ChooseCertificate(GUITools.getResourceBundle());
			}
		}
		return chooseCertificate;
	}

	public static MessageDialog getMessageDialog() {
		if (messageDialog == null) {
			messageDialog = new MessageDialog(GUITools.getResourceBundle());
		}
		return messageDialog;
	}

	public static MessageDialog showErrorMessage() {
		MessageDialog messageDialog = getMessageDialog();
		// Sets the error type on the shared dialog and returns it without showing it.
		messageDialog.setMessageType(MessageDialog.ERROR_MESSAGE);
		return messageDialog;
	}

	public static DownLoadDialog getDownLoadDialog() {
		if (downLoadDialog == null) {
			downLoadDialog = new DownLoadDialog(GUITools.getResourceBundle());
		}
		return downLoadDialog;
	}
}

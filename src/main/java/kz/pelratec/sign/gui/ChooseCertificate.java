/*
 * A modal dialog where the user picks a key container file and types its password. On OK it opens
 * the container with DataSource.getEntries, using the storage from the element given to
 * setElement. It stores the entries on a TokenDetail and adds that detail to the storage detail.
 * It also exposes the first entry as a KeyEntryElement. Callers must call setElement before each
 * setVisible(true), because hiding clears both elements. After the modal show returns, they read
 * getStatus and getKeyEntryElement.
 */
package kz.pelratec.sign.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import kz.pelratec.sign.common.DataSource;
import kz.pelratec.sign.common.TokenDetail;
import kz.pelratec.sign.gui.filechooser.FileChooser;
import kz.pelratec.sign.gui.filechooser.FileChooserDialog;
import kz.pelratec.sign.osgi.BundleLog;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;

public class ChooseCertificate extends JDialog {

	private JTextField tokenName;
	private JPasswordField passwordField;
	private JButton okButton;
	private JButton cancelButton;
	private JButton chooseButton;
	private ResourceBundle resourceBundle;
	/**
	 * Set to CANCEL on every show and at the start of each OK attempt. It becomes OK only after
	 * the container has loaded.
	 */
	private MainDialog.ResultStatus resultStatus;

	private StorageElement storageElement = null;
	private TokenElement tokenElement = null;
	private JLabel errorMessage;
	/**
	 * Reset to null on every show. It is set only when the loaded container has at least one
	 * entry, so it can still be null when the status is OK.
	 */
	private KeyEntryElement keyEntryElement;

	/**
	 * The owner constructor passes true for modal. The other constructor relies on setModal(true)
	 * in initComponents.
	 */
	public ChooseCertificate(JDialog frame, ResourceBundle resourceBundle) {
		super(frame, true);
		this.resourceBundle = resourceBundle;
		initComponents();
	}

	public ChooseCertificate(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
		initComponents();
	}

	/**
	 * The choose button is enabled only when the storage element allows adding. With a null
	 * storage the button is disabled, and okActionPerformer can never reach OK.
	 */
	public void setElement(StorageElement storageElement, TokenElement tokenElement) {
		this.tokenElement = tokenElement;
		this.storageElement = storageElement;
		if(storageElement!=null){
			chooseButton.setEnabled(storageElement.isEnableAdd());
		}else{
			chooseButton.setEnabled(false);
		}
	}

	public KeyEntryElement getKeyEntryElement() {
		return keyEntryElement;
	}

	/**
	 * The current field text is used as the start directory for the chooser. The returned path
	 * then replaces that text. The field is not editable, so this and setValues are the only ways
	 * to set it.
	 */
	private void chooseFile() {
		String dir = tokenName.getText();
		FileChooserDialog d = new FileChooserDialog(new JFrame(), FileChooser.FileType.P12, dir);
		String path = d.getSelectedFilePath();

		tokenName.setText(path);
	}

	public MainDialog.ResultStatus getStatus(){
		return resultStatus;
	}

	/**
	 * On show, the result and the error text are reset first. If the storage allows adding and no
	 * token was given, both fields are cleared and the file chooser opens before the dialog
	 * appears. If the storage allows adding and a token was given, the fields keep their earlier
	 * text. In every other case setValues fills in the token name.
	 */
	@Override
	public void setVisible(boolean b) {
		if(b){
			resultStatus = MainDialog.ResultStatus.CANCEL;
			errorMessage.setText("");
			keyEntryElement = null;
			if(storageElement!=null){
				if(storageElement.isEnableAdd()){
					if(tokenElement==null) {
						tokenName.setText("");
						passwordField.setText("");
						chooseFile();
					}
				}else{
					setValues();
				}
			}else{
				setValues();
			}
			passwordField.requestFocus();
		}else{
			// Hiding drops both elements. A later show without a new setElement then behaves as if
			// there is no storage.
			tokenElement = null;
			storageElement = null;
		}
		// The dialog is modal, so showing it blocks here until something hides it. All the resets
		// above are done before the user sees the dialog.
		super.setVisible(b);
	}

	/**
	 * Shows the token's name, or an empty field when there is no token, and always clears the
	 * password.
	 */
	private void setValues() {
		if(tokenElement!=null){
			tokenName.setText(tokenElement.getName());
		}else{
			tokenName.setText("");
		}
		passwordField.setText("");
	}

	private void initComponents() {
		setTitle(resourceBundle.getString("dialog.choose_container.title"));
		setModal(true);
		setAlwaysOnTop(true);
		setLocationRelativeTo(null);
		setFocusable(true);
		setResizable(false);
		// Closing the window only hides it, and the result stays CANCEL from the last show.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setOpaque(false);
		mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
		mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
		getContentPane().add(mainPanel);
		pack();
	}

	private JPanel createCenterPanel(){

		JPanel panel = BoxLayoutUtil.createVerticalPanel();
			JPanel choosePanel = BoxLayoutUtil.createHorizontalPanel();
				tokenName = new JTextField(40);
				// Read-only, so a path can come only from the chooser or from the token element.
				tokenName.setEditable(false);
				choosePanel.add(tokenName);
				choosePanel.add(Box.createHorizontalStrut(1));

				chooseButton = new JButton("...");
				chooseButton.addActionListener(e -> {
					errorMessage.setText("");
					chooseFile();
				});
				choosePanel.add(chooseButton);

			JPanel passwordPanel = BoxLayoutUtil.createHorizontalPanel();
				JLabel enterPassword = new JLabel(resourceBundle.getString("form.main_dialog.password"));
				passwordField = new JPasswordField(21);
				// Enter submits the same way as the OK button. Escape clears only the password and
				// does not close the dialog.
				passwordField.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						// Any key press clears the previous error message.
						errorMessage.setText("");
						if(e.getKeyCode() == KeyEvent.VK_ENTER){
							okActionPerformer();
						}

						if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
							passwordField.setText("");
						}
					}
				});
				passwordPanel.add(enterPassword);
				passwordPanel.add(Box.createHorizontalStrut(7));
				passwordPanel.add(passwordField);

		panel.add(choosePanel);
		panel.add(Box.createVerticalStrut(7));
		panel.add(passwordPanel);
		panel.setBorder(GUITools.createTitleBorder(resourceBundle.getString("dialog.choose_container.choose")));
		return panel;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();

		JPanel leftButtons = new JPanel();
		leftButtons.setLayout(new GridLayout(1, 2, 5, 0));
		leftButtons.setOpaque(false);
		leftButtons.setBorder(new EmptyBorder(5, 3, 3, 3));

		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.setOpaque(false);


		okButton = new JButton(resourceBundle.getString("form.ok_button"));
		okButton.setBackground(Color.GREEN);
		okButton.addActionListener(e -> okActionPerformer());

		cancelButton = new JButton(resourceBundle.getString("form.cancel_button"));
		cancelButton.addActionListener(e -> {
            resultStatus = MainDialog.ResultStatus.CANCEL;
            setVisible(false);
        });

		errorMessage = new JLabel();
		errorMessage.setText("");
		errorMessage.setForeground(Color.RED);

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new FlowLayout());
		messagePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		messagePanel.setBorder(new EmptyBorder(2, 5, 2, 5));
		messagePanel.add(errorMessage);

		leftButtons.add(okButton);
		leftButtons.add(cancelButton);
		buttonPanel.add(leftButtons, BorderLayout.WEST);
		buttonPanel.add(messagePanel, BorderLayout.EAST);
		return buttonPanel;
	}

	/**
	 * Each call returns a new char array holding the field's current contents.
	 */
	public char[] getPassword() {
		return passwordField.getPassword();
	}

	/**
	 * Checks run in order: first an empty container path, then an empty password. Each failed
	 * check shows its message and leaves the dialog open.
	 */
	private void okActionPerformer() {
		resultStatus = MainDialog.ResultStatus.CANCEL;
		if(tokenName.getText().isEmpty()){
			errorMessage.setText(resourceBundle.getString("error_message.empty_container"));
		}else if(passwordField.getPassword().length==0){
			errorMessage.setText(resourceBundle.getString("error_message.empty_password"));
		}else{
			try {
				if(storageElement!=null) {
					Storage storage = storageElement.getStorageDetail().getStorage();
					String tokenPath = tokenName.getText();
					TokenDetail tokenDetail;
					// With no token element, a new TokenDetail is built from the chosen path and
					// an empty second argument. Otherwise the existing detail gets its entries
					// refilled.
					if(tokenElement==null){
						tokenDetail = new TokenDetail(tokenPath, "");
					}else{
						tokenDetail = tokenElement.getTokenDetail();
					}

					// The entries read with the current password replace whatever the detail held
					// before.
					tokenDetail.setEntries(DataSource.getEntries(storage, tokenPath, passwordField.getPassword()));
					if(tokenDetail.getEntries().size()>0){
						// When there are several entries, only the first becomes the selected key.
						keyEntryElement = new KeyEntryElement(tokenDetail.getEntries().get(0));
					}
					storageElement.getStorageDetail().addTokenDetail(tokenDetail);

					// Reached only when getEntries returned without throwing.
					resultStatus = MainDialog.ResultStatus.OK;
					setVisible(false);
				}else{
					// Without a storage element the dialog stays open and shows no message.
					resultStatus = MainDialog.ResultStatus.CANCEL;
				}
			} catch (CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException | IOException | NoSuchProviderException | KeyStoreException e) {
				BundleLog.LOG.error("CHOOSE TOKEN ERROR", e);
				errorMessage.setText(resourceBundle.getString("error.on_choose_token"));
			} catch (ProviderUtilException e) {
				BundleLog.LOG.error("CHOOSE TOKEN ERROR", e);
				// A wrong keystore password shows the exception's own message. Other provider
				// errors show the generic text.
				if(e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)){
					errorMessage.setText(e.getMessage());
				}else{
					errorMessage.setText(resourceBundle.getString("error.on_choose_token"));
				}
			} catch (Exception e) {
				BundleLog.LOG.error("HZ",e);
				errorMessage.setText(resourceBundle.getString("error.on_choose_token"));
			}
		}
	}
}

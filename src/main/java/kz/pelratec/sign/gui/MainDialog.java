/*
 * Lets the user choose a key entry from a tree of storages, tokens and their entries, view its
 * certificate details and enter its password, then reports OK or CANCEL. Each setVisible(true)
 * rebuilds the tree from DataSource and reselects the entry remembered in lastSelectedKeyEntry.
 * Tree selection drives the description panel, which in turn sets selectedEntry and may clear the
 * password. The Sign button and Enter check that an entry is chosen and a password typed before
 * closing with OK. The add-token button opens a ChooseCertificate dialog for the chosen storage
 * and token and, on OK, selects the returned entry and prefills its password.
 */
package kz.pelratec.sign.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import kz.pelratec.sign.common.DataSource;
import kz.pelratec.sign.common.KeyEntryDetail;
import kz.pelratec.sign.common.StorageDetail;
import kz.pelratec.sign.common.TokenDetail;

/**
 * Modal dialog in which the user picks a key entry from the storage and token tree and types its
 * password. After setVisible(true) returns, callers read getResultStatus, getSelectedEntry and
 * getPassword.
 */
public class MainDialog extends JDialog {

    private final ResourceBundle resourceBundle;
    /**
     * Entry currently shown in the description panel; null when no key entry node is selected, or
     * after Cancel.
     */
    private KeyEntryDetail selectedEntry;
    /**
     * Set to CANCEL on every showing and changed to OK only by a successful
     * okPressedActionPerformed; null until the dialog is first shown.
     */
    private ResultStatus resultStatus;

    /**
     * Its text is cleared on each showing, on Escape, when the add-token dialog opens, when the
     * selection moves to an entry of another container, and by getPassword.
     */
    private JPasswordField passField;
    /**
     * Storage and token of the last storage or token node clicked, used by the add-token button.
     * Selecting a key entry node leaves them unchanged, and rebuilding the tree does not reset
     * them.
     */
    private TokenElement selectedTokenElement;
    private StorageElement selectedStorageElement;

    private JButton addTokenButton;
    private JTree certificatesTree;
    private DescriptionPanel descriptionPanel;
    private JLabel errorMessage;

    /**
     * Most recent non-null entry shown in the description panel. It survives hiding and
     * rebuilding, so setVisible and the refresh button can reselect it.
     */
    private KeyEntryDetail lastSelectedKeyEntry;
    /**
     * Root of the current tree; null until refreshTokenTree first runs, so searchNode must not be
     * called before that. Its user object is a String, not an Element, which sends it to the
     * fallback renderer and to the non-Element branch of SelectionListener.
     */
    private DefaultMutableTreeNode root;

    /**
     * All labels come from resourceBundle; ResourceBundle.getString throws
     * MissingResourceException for an absent key, so each key used here must exist in the bundle.
     */
    public MainDialog(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;

        setAlwaysOnTop(true);
        setModal(true);
        setFocusable(true);
        setTitle(resourceBundle.getString("form.main_dialog.title"));
        setResizable(false);

        // Hiding instead of disposing keeps this instance and its remembered selection for the
        // next setVisible(true).
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setSize(new Dimension(750, 440));
        setPreferredSize(new Dimension(750, 560));
        setFrameToScreenCenter();

        // initComponents creates passField and errorMessage, which setVisible and the requestFocus
        // below rely on.
        initComponents();

        // At this point the tree was built from a null root and shows nothing; the storages loaded
        // here become nodes only when refreshTokenTree runs on the first showing.
        DataSource.initActiveStorages();
        pack();

        passField.requestFocus();
    }

    private void initComponents() {
        Container mainContainer = getContentPane();
        mainContainer.setLayout(new BorderLayout());
        mainContainer.add(createMainPanel(), BorderLayout.CENTER);
        mainContainer.add(createButtonPanel(), BorderLayout.SOUTH);
        // Closing from the title bar reports CANCEL like the Cancel button, but leaves
        // selectedEntry as it was.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                resultStatus = ResultStatus.CANCEL;
                setVisible(false);
            }
        });
    }

    /**
     * Because the dialog is modal, super.setVisible(true) blocks until a handler calls
     * setVisible(false). The preparation steps run first, so the caller gets a fresh tree, empty
     * fields and a CANCEL default.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            resultStatus = ResultStatus.CANCEL;
            refreshTokenTree();
            errorMessage.setText("");
            passField.setText("");
            if (lastSelectedKeyEntry != null) {
                // Restoring must follow refreshTokenTree: the new model has no selection, and only
                // nodes of the current root can be found.
                selectNode(new KeyEntryElement(lastSelectedKeyEntry));
            }
        }
        super.setVisible(visible);
    }

    /**
     * Builds a three-level tree, storage to token to key entry, from DataSource's current lists
     * without reloading them; reloading is done by the refresh button. A storage or token whose
     * child list is null becomes a leaf.
     */
    private void refreshTokenTree() {
        errorMessage.setText("");
        root = new DefaultMutableTreeNode("<html><font color=orange>" + resourceBundle.getString("form.tree.root"));
        List<StorageDetail> storageDetails = DataSource.getStorageDetails();
        //добавляем к root всех StorageDetail
        for (final StorageDetail storageDetail : storageDetails) {
            // The storage's name serves as a bundle key for its display text.
            Element storageElement = new StorageElement(storageDetail, resourceBundle.getString(storageDetail.getStorage().getName()));
            DefaultMutableTreeNode storageNode = new DefaultMutableTreeNode(storageElement);
            root.add(storageNode);
            // дальше добавляем к ноде StorageDetail все Токены
            if (storageDetail.getTokenDetails() != null) {
                for (TokenDetail tokenDetail : storageDetail.getTokenDetails()) {
                    // The token's enableAdd flag is its storage's isToken, the opposite of
                    // StorageElement.isEnableAdd. The add button is therefore enabled on token
                    // nodes of storages whose isToken is true, and on storage nodes whose isToken
                    // is false.
                    Element tokenElement = new TokenElement(tokenDetail, storageDetail.getStorage().isToken());
                    DefaultMutableTreeNode tokenNode = new DefaultMutableTreeNode(tokenElement);
                    storageNode.add(tokenNode);
                    //дальше добавляем к токенной ноде все KeyEntryElement
                    if (tokenDetail.getEntries() != null) {
                        for (KeyEntryDetail keyEntryDetail : tokenDetail.getEntries()) {
                            tokenNode.add(new DefaultMutableTreeNode(new KeyEntryElement(keyEntryDetail)));
                        }
                    }
                }
            }
        }
        // Replacing the model rather than editing the old one makes every node and Element new, so
        // an earlier selection is found again only through equals in searchNode.
        certificatesTree.setModel(new DefaultTreeModel(root));
    }

    /**
     * With a 1920x1080 screen and the 750x440 size in effect when the constructor calls it, the
     * dialog is placed at (960 - 375, 540 - 220) = (585, 320).
     */
    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
    }

    private JPanel createMainPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setOpaque(false);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.blue, Color.CYAN));
        // TokensTree installs the Element renderer and the SelectionListener that keeps the
        // dialog's selection fields in step with the tree.
        certificatesTree = new TokensTree(new DefaultTreeModel(root));
        certificatesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        certificatesTree.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        JScrollPane scrollPane = new JScrollPane(certificatesTree,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        // The fixed 130-pixel height under BoxLayout keeps the tree area from growing with many
        // rows; the vertical scrollbar appears instead.
        scrollPane.setMaximumSize(new Dimension(750, 130));
        scrollPane.setMinimumSize(new Dimension(750, 130));
        scrollPane.setOpaque(false);

        JPanel treePanel = new JPanel();
        treePanel.setBorder(GUITools.createTitleBorder(resourceBundle.getString("form.main_dialog.select_certificate")));
        treePanel.setLayout(new BorderLayout());
        treePanel.add(scrollPane, BorderLayout.CENTER);
        treePanel.add(createAddButtonPanel(), BorderLayout.SOUTH);
        treePanel.setOpaque(false);
        mainPanel.add(treePanel);

        JPanel descriptionWrapper = new JPanel();
        descriptionWrapper.setLayout(new BorderLayout());
        descriptionWrapper.add(createDescriptionPanel(), BorderLayout.CENTER);
        descriptionWrapper.setOpaque(false);
        mainPanel.add(descriptionWrapper);

        JPanel passwordWrapper = new JPanel();
        passwordWrapper.setLayout(new BorderLayout());
        passwordWrapper.add(createPasswordPanel(), BorderLayout.CENTER);
        passwordWrapper.setOpaque(false);
        mainPanel.add(passwordWrapper);
        return mainPanel;
    }

    /**
     * Breadth-first walk over root comparing by KeyEntryElement.equals, since each rebuild creates
     * new Element objects. Returns the first match, or null when no key entry node matches, which
     * selectNode treats as nothing to select.
     */
    private DefaultMutableTreeNode searchNode(KeyEntryElement keyEntryElement) {
        for (Enumeration enumeration = root.breadthFirstEnumeration(); enumeration.hasMoreElements(); ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
            if (node.getUserObject() instanceof KeyEntryElement) {
                KeyEntryElement nodeElement = (KeyEntryElement) node.getUserObject();
                if (keyEntryElement.equals(nodeElement)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when the entry is no longer in the tree, leaving whatever selection the tree
     * has.
     */
    private void selectNode(KeyEntryElement keyEntryElement) {
        DefaultMutableTreeNode node = searchNode(keyEntryElement);
        if (node != null) {
            // The full path lets the tree expand the ancestors, scroll to the node and select it.
            // Selecting fires SelectionListener, which updates the description panel and
            // selectedEntry.
            TreeNode[] nodes = ((DefaultTreeModel) certificatesTree.getModel()).getPathToRoot(node);
            TreePath treePath = new TreePath(nodes);
            certificatesTree.scrollPathToVisible(treePath);
            certificatesTree.setSelectionPath(treePath);
        }
    }

    private JPanel createAddButtonPanel() {
        JPanel panel = BoxLayoutUtil.createHorizontalPanel();

        JButton refreshButton = new JButton(resourceBundle.getString("form.butto.refresh_button"));
        // Unlike setVisible, which only rebuilds from DataSource, this reloads the storages with
        // reInitActiveStorages first, then rebuilds and reselects the remembered entry.
        refreshButton.addActionListener(e -> {
            DataSource.reInitActiveStorages();
            refreshTokenTree();
            if (lastSelectedKeyEntry != null) {
                selectNode(new KeyEntryElement(lastSelectedKeyEntry));
            }
        });
        panel.add(refreshButton);
        panel.add(Box.createHorizontalStrut(24));
        addTokenButton = new JButton(resourceBundle.getString("form.button.add_token"));
        addTokenButton.setEnabled(false);
        addTokenButton.addActionListener(e -> {
            // Nothing happens until a storage or token node has been selected. ChooseCertificate
            // receives that storage and the token, which is null when a storage node was the last
            // one chosen.
            if (selectedStorageElement != null) {
                passField.setText("");
                ChooseCertificate chooseCertificate = GUIFabric.getChooseCertificate(MainDialog.this);
                chooseCertificate.setElement(selectedStorageElement, selectedTokenElement);
                chooseCertificate.setVisible(true);
                // Only an OK status rebuilds the tree; any other status leaves the tree, and the
                // now empty password field, as they are.
                if (chooseCertificate.getStatus().equals(ResultStatus.OK)) {
                    refreshTokenTree();
                    KeyEntryElement selectedElement = chooseCertificate.getKeyEntryElement();
                    if (selectedElement != null) {
                        // The password is filled in after selectNode because the selection event
                        // calls setKeyEntryDetail, which clears passField when the entry's
                        // container differs from the last one; filling it first could lose it. The
                        // text is selected and focused so Enter signs at once and typing replaces
                        // it.
                        selectNode(selectedElement);
                        passField.setText(new String(chooseCertificate.getPassword()));
                        passField.selectAll();
                        passField.requestFocus();
                    }
                }
            }
        });
        panel.add(addTokenButton);
        panel.add(Box.createHorizontalStrut(12));
        panel.setOpaque(false);
        JPanel addButtonWrapper = new JPanel(new BorderLayout());
        addButtonWrapper.setOpaque(false);
        addButtonWrapper.add(panel, BorderLayout.EAST);
        return addButtonWrapper;
    }

    /**
     * Checks in order for a selected entry, then a non-empty password; the first failure shows its
     * message and keeps the dialog open. Example: with an entry chosen and an empty field, the
     * empty-password message shows and focus returns to passField. Only when both pass is OK set
     * and the dialog hidden, which returns from the caller's setVisible(true).
     */
    private void okPressedActionPerformed() {
        if (selectedEntry == null) {
            errorMessage.setText(resourceBundle.getString("error_message.empty_key"));
        } else if (passField.getPassword().length == 0) {
            errorMessage.setText(resourceBundle.getString("error_message.empty_password"));
            passField.requestFocus();
        } else {
            resultStatus = ResultStatus.OK;
            setVisible(false);
        }
    }

    private JPanel createPasswordPanel() {
        JPanel passwordPanel = BoxLayoutUtil.createHorizontalPanel();
        JLabel passLabel = new JLabel(resourceBundle.getString("form.main_dialog.password"));
        passLabel.setForeground(Color.orange);
        passField = new JPasswordField(15);
        passField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter acts like the Sign button.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    okPressedActionPerformed();
                }
                // Escape only clears the password and the message; it does not close the dialog.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    passField.setText("");
                    errorMessage.setText("");
                }
            }
        });
        passwordPanel.add(passLabel);
        passwordPanel.add(Box.createHorizontalStrut(12));
        passwordPanel.add(passField);
        passwordPanel.setOpaque(false);


        errorMessage = new JLabel();
        errorMessage.setText("");
        errorMessage.setForeground(Color.RED);
        JPanel messagePanel = new JPanel();
        messagePanel.setOpaque(false);
        messagePanel.setLayout(new FlowLayout());
        messagePanel.setAlignmentX(LEFT_ALIGNMENT);
        messagePanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        messagePanel.add(errorMessage);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(passwordPanel, BorderLayout.WEST);
        panel.add(errorMessage, BorderLayout.EAST);
        panel.setBorder(GUITools.createTitleBorder(resourceBundle.getString("form.main_dialog.enter_password")));
        return panel;
    }

    private JPanel createDescriptionPanel() {
        descriptionPanel = new DescriptionPanel();
        descriptionPanel.setBorder(GUITools.createTitleBorder(resourceBundle.getString("form.main_dialog,sertificate_detail"), 15, 15, 15, 15));
        return descriptionPanel;
    }

    /**
     * Sign and Cancel sit side by side in a 1x2 grid with a 5-pixel gap, held at the left edge.
     */
    private JPanel createButtonPanel() {
        JPanel leftButtons = new JPanel();
        leftButtons.setLayout(new GridLayout(1, 2, 5, 0));
        leftButtons.setOpaque(false);
        leftButtons.setBorder(new EmptyBorder(5, 3, 3, 3));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setOpaque(false);
        JButton signButton = new JButton(resourceBundle.getString("form.sign_button"));
        signButton.setBackground(Color.GREEN);
        signButton.addActionListener(e -> okPressedActionPerformed());

        JButton cancelButton = new JButton(resourceBundle.getString("form.cancel_button"));
        cancelButton.addActionListener(e -> {
            // Unlike closing the window, Cancel also clears selectedEntry, so getSelectedEntry
            // returns null afterwards.
            resultStatus = ResultStatus.CANCEL;
            selectedEntry = null;
            setVisible(false);
        });
        leftButtons.add(signButton);
        leftButtons.add(cancelButton);

        buttonPanel.add(leftButtons, BorderLayout.WEST);
        return buttonPanel;
    }

    /**
     * Read after setVisible(true) returns. Null after Cancel or when the last selection was a
     * storage, token or root node, but still set after a title-bar close.
     */
    public KeyEntryDetail getSelectedEntry() {
        return selectedEntry;
    }

    /**
     * Returns the typed characters and then clears the field, so only the first call after a
     * showing returns the password; a later call returns an empty array.
     */
    public char[] getPassword() {
        char[] pass = passField.getPassword();
        passField.setText("");
        return pass;
    }

    /**
     * OK means both an entry and a non-empty password were present when the dialog closed.
     */
    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    /**
     * MessageDialog also uses these values for its Close and Cancel buttons.
     */
    public static enum ResultStatus {
        OK, CANCEL
    }

    /**
     * Six read-only rows showing the selected entry's certificate fields, with '-' in each after a
     * null entry. Apart from Cancel, setKeyEntryDetail is the only writer of selectedEntry, and
     * the only writer of lastSelectedKeyEntry.
     */
    private class DescriptionPanel extends JPanel {
        private final JTextField ownerName;
        private final JTextField orgName;
        private final JTextField issuerName;
        private final JTextField certDate;
        private final JTextField certType;
        private final JTextField serialNumber;

        public DescriptionPanel() {
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            this.setOpaque(false);
            this.setAlignmentX(LEFT_ALIGNMENT);

            ownerName = GUITools.createROTextField();
            orgName = GUITools.createROTextField();
            issuerName = GUITools.createROTextField();
            certDate = GUITools.createROTextField();
            certType = GUITools.createROTextField();
            serialNumber = GUITools.createROTextField();
            JLabel[] names = new JLabel[]{new JLabel(resourceBundle.getString("form.main_dialog.owner_name")),
                    new JLabel(resourceBundle.getString("form.main_dialog.org_name")),
                    new JLabel(resourceBundle.getString("form.main_dialog.issuer_name")),
                    new JLabel(resourceBundle.getString("form.main_dialog.cert_date")),
                    new JLabel(resourceBundle.getString("form.main_dialog.cert_type")),
                    new JLabel(resourceBundle.getString("form.main_dialog.serial_num")),};
            // Labels and rows are matched by index, so rows 0 to 5 below must follow the order of
            // names. A vertical strut goes between rows only: 5 struts for 6 rows.
            int panelsCount = names.length;
            JPanel[] panels = new JPanel[panelsCount];
            for (int i = 0; i < panelsCount; i++) {
                panels[i] = BoxLayoutUtil.createHorizontalPanel();
                panels[i].setAlignmentX(LEFT_ALIGNMENT);
                panels[i].add(names[i]);
                panels[i].setOpaque(false);
                add(panels[i]);
                if (i < panelsCount - 1) {
                    add(Box.createVerticalStrut(7));
                }
            }
            // Fields are added after the loop, each behind a 7-pixel gap, so each row reads label,
            // gap, field.
            panels[0].add(Box.createHorizontalStrut(7));
            panels[0].add(ownerName);
            panels[1].add(Box.createHorizontalStrut(7));
            panels[1].add(orgName);
            panels[2].add(Box.createHorizontalStrut(7));
            panels[2].add(issuerName);
            panels[3].add(Box.createHorizontalStrut(7));
            panels[3].add(certDate);
            panels[4].add(Box.createHorizontalStrut(7));
            panels[4].add(certType);
            panels[5].add(Box.createHorizontalStrut(7));
            panels[5].add(serialNumber);
            GUITools.makeSameSize(names);
        }

        public void setKeyEntryDetail(KeyEntryDetail keyEntryDetail) {
            // A null entry clears the view and selectedEntry but keeps lastSelectedKeyEntry.
            // Clicking a storage or token node therefore does not lose the entry restored on the
            // next showing.
            if (keyEntryDetail != null) {
                // The comparison is with the previously remembered entry, before it is replaced
                // below. Switching between two entries of the same container keeps the typed
                // password, while moving to an entry of another container empties it.
                if (lastSelectedKeyEntry != null &&
                        !lastSelectedKeyEntry.getContainer().equals(keyEntryDetail.getContainer())) {
                    passField.setText("");
                }
                lastSelectedKeyEntry = keyEntryDetail;
            }
            MainDialog.this.selectedEntry = keyEntryDetail;
            ownerName.setText(keyEntryDetail != null ? keyEntryDetail.getOwner() : "-");
            orgName.setText(keyEntryDetail != null ? keyEntryDetail.getOrgName() : "-");
            issuerName.setText(keyEntryDetail != null ? keyEntryDetail.getIssuer() : "-");
            certDate.setText(keyEntryDetail != null ? keyEntryDetail.getValidity() : "-");
            certType.setText(keyEntryDetail != null ? keyEntryDetail.getAlgorithm() : "-");
            serialNumber.setText(keyEntryDetail != null ? keyEntryDetail.getSerialNumber() : "-");
        }
    }

    class TokensTree extends JTree {
        /**
         * Fallback renderer for nodes whose user object is not an Element, which in this dialog is
         * only the String root.
         */
        private final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();

        public TokensTree(TreeModel model) {
            super(model);
            setCellRenderer(new TokenRenderer());
            addTreeSelectionListener(new SelectionListener());
        }


        /**
         * Draws Element nodes as a plain label with the Element's name. It is opaque, so its blue
         * background shows, only when selected, with white text then and black text otherwise.
         */
        class TokenRenderer extends JLabel implements TreeCellRenderer {

            public TokenRenderer() {
                setBackground(Color.BLUE);
            }

            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                          boolean selected, boolean expanded,
                                                          boolean leaf, int row,
                                                          boolean hasFocus) {
                if (value instanceof DefaultMutableTreeNode) {
                    Object data = ((DefaultMutableTreeNode) value).getUserObject();
                    if (data instanceof Element) {
                        Element element = (Element) data;
                        setText(element.getName());
                        setOpaque(selected);
                        setForeground(selected ? Color.WHITE : Color.BLACK);
                        return this;
                    }

                }
                return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            }
        }

        /**
         * Keeps selectedStorageElement, selectedTokenElement, the description panel and the add
         * button in step with the tree, and clears the error message on every selection change.
         */
        class SelectionListener implements TreeSelectionListener {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                errorMessage.setText("");
                JTree tree = (JTree) e.getSource();
                TreePath path = tree.getSelectionPath();
                // A null path, for example after a refresh clears the selection, clears the
                // description and selectedEntry; the storage and token chosen before stay.
                if (path != null) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                    if (node.getUserObject() instanceof Element) {
                        Element element = (Element) node.getUserObject();
                        if (element instanceof StorageElement) {
                            MainDialog.this.selectedStorageElement = (StorageElement) element;
                            MainDialog.this.selectedTokenElement = null;
                        }
                        if (element instanceof TokenElement) {
                            MainDialog.this.selectedTokenElement = (TokenElement) element;
                            // The parent cast holds because refreshTokenTree puts token nodes only
                            // under storage nodes.
                            MainDialog.this.selectedStorageElement = (StorageElement) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
                        }
                        if (element instanceof KeyEntryElement) {
                            KeyEntryElement keyEntryElement = (KeyEntryElement) element;
                            descriptionPanel.setKeyEntryDetail(keyEntryElement.getKeyEntryDetail());
                        } else {
                            descriptionPanel.setKeyEntryDetail(null);
                        }
                        // For a storage node this is !isToken of its storage; for a token node it
                        // is its storage's isToken.
                        addTokenButton.setEnabled(element.isEnableAdd());
                    } else {
                        // The root is the only non-Element node; selecting it clears the token but
                        // keeps the stored storage, and disables the add button.
                        selectedTokenElement = null;
                        addTokenButton.setEnabled(false);
                        descriptionPanel.setKeyEntryDetail(null);
                    }
                } else {
                    descriptionPanel.setKeyEntryDetail(null);
                }
            }
        }
    }
}

/*
 * A modal progress dialog for a download that runs on another thread. The worker calls
 * startDownload with the total, then next with progress values, and finally setFinish(true) and
 * hideDialog. The dialog appears only if finish is still false two seconds after startDownload, so
 * short downloads never show it. The Cancel button and the window close only set status to
 * CANCELED. It is up to the worker to poll getStatus and stop.
 */
package kz.pelratec.sign.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class DownLoadDialog extends JDialog {
    private final ResourceBundle bundle;
    private JProgressBar progressBar;
    /**
     * Null until startDownload. It is read from the event thread, so access goes through the
     * synchronized accessors.
     */
    private Boolean finish;
    /**
     * Volatile so that the worker thread sees CANCELED as soon as the event thread sets it.
     */
    private volatile STATUS status = STATUS.DOWNLOADING;

    public DownLoadDialog(ResourceBundle bundle){
        this.bundle = bundle;
        init();
    }

    private void init(){
        setModal(true);
        setAlwaysOnTop(true);
        setTitle(bundle.getString("dialog.download.title"));
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setFocusable(true);
        setResizable(false);
        initComponents();
    }

    private void initComponents() {
        // Closing the window marks the download canceled. HIDE_ON_CLOSE then hides the dialog as
        // well.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancel();
            }

            @Override
            public void windowClosed(WindowEvent e) {

            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        contentPane.add(createMainPanel(), BorderLayout.CENTER);
        contentPane.add(createButtonPanel(), BorderLayout.SOUTH);

        pack();
    }

    private JPanel createButtonPanel(){
        JPanel panel = new JPanel();
        JButton cancelButton = new JButton(bundle.getString("button.cancel"));
        // Only marks the status. The dialog stays visible until hideDialog or a window close.
        cancelButton.addActionListener(e -> {
            doCancel();
        });

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.setOpaque(false);
        panel.add(Box.createHorizontalGlue());
        panel.add(cancelButton);
        return panel;
    }

    private JPanel createMainPanel(){
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(10, 5, 10, 5));
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);

        return mainPanel;
    }

    private void doCancel(){
        status = STATUS.CANCELED;
    }

    public STATUS getStatus() {
        return status;
    }

    /**
     * Takes an absolute position, not an increment. For example, with max 200, next(100) shows
     * 50%. The progress bar model clamps values outside 0..max.
     */
    public void next(int i){
        progressBar.setValue(i);
    }

    /**
     * Resets finish, status and the bar on every call. That lets the single shared instance from
     * GUIFabric be reused for each download.
     */
    public void startDownload(int max){
        finish = false;
        status = STATUS.DOWNLOADING;
        progressBar.setMinimum(0);
        progressBar.setMaximum(max);
        progressBar.setValue(0);
        // Each call creates its own Timer, which ends after its one run. The check and the modal
        // show run on the event thread, as hideDialog does, so a hide can't come between them.
        Timer timer = new Timer();
        // show the dialog only if the download is still running after the delay
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                SwingUtilities.invokeLater(() -> {
                    if(!isFinish()){
                        showDialog();
                    }
                });
            }
        };
        // The delay is 2000 ms. A download whose setFinish(true) comes before then never shows the
        // dialog.
        timer.schedule(timerTask, 2000);
    }

    /**
     * Must be called with true before the two-second delay to keep the dialog from appearing. If
     * it is called later, the dialog is already up and hideDialog is needed.
     */
    public synchronized void setFinish(Boolean f){
        this.finish = f;
    }

    private synchronized Boolean isFinish(){
        return this.finish;
    }

    public void showDialog(){
        this.setVisible(true);
        this.setAlwaysOnTop(true);
    }

    /**
     * Can be called from the worker thread. The hide is queued on the event thread after any show
     * the timer already posted, so a show followed by a hide ends hidden.
     */
    public void hideDialog(){
        SwingUtilities.invokeLater(() -> this.setVisible(false));
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    /**
     * Inside this class only DOWNLOADING and CANCELED are ever assigned.
     */
    public enum STATUS{
        DOWNLOADING,
        DOWNLOADED,
        CANCELED,
        ERROR
    }
}

/*
 * Handles JSON signing requests. process parses the input, picks a handler by its "type" field and
 * returns that handler's reply as a JSON string; "version" is answered without any dialog. The
 * xml, text and binary handlers each show the shared main dialog to get a key entry and password,
 * then sign. Any non-OK dialog result returns errorCode CANCEL. A signing error shows an error
 * dialog: cancelling it returns CANCEL, otherwise the loop reopens the main dialog so the user can
 * try again.
 */
package kz.pelratec.sign;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kz.pelratec.sign.constants.Const;
import kz.pelratec.sign.exceptions.MarketSignException;
import kz.pelratec.sign.gui.GUIFabric;
import kz.pelratec.sign.gui.GUITools;
import kz.pelratec.sign.gui.MainDialog;
import kz.pelratec.sign.gui.MessageDialog;
import kz.pelratec.sign.osgi.BundleLog;
import kz.pelratec.sign.util.HttpUtil;
import kz.pelratec.sign.util.SignUtil;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONObject;

public class PelratecSignModule implements ModuleService {

    /**
     * Reported by getVersion as result.version.
     */
    private final static String version = "1.0.0";

    public PelratecSignModule() {
        // This is a JVM-wide system property, so it is set for the whole process, not just for
        // this module.
        System.setProperty("file.encoding", "UTF-8");
    }

    @Override
    public String process(String input, String parameters) {
        JSONObject responseJson;
        String utf8String = new String(input.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        JSONObject requestJson = new JSONObject(utf8String);
        // A missing "type" becomes "unknown", which falls into the default error branch below.
        String type = requestJson.optString("type", "unknown");
        log("type is : " + type);
        // Matching is exact and case-sensitive. For example, {"type":"text","data":"abc"} goes to
        // signText, while "Text" gets the UNKNOWN TYPE error.
        switch (type) {
            case "xml": {
                responseJson = signXml(requestJson);
                break;
            }
            case "text": {
                responseJson = signText(requestJson);
                break;
            }
            case "binary": {
                responseJson = signBinary(requestJson);
                break;
            }
            case "version": {
                responseJson = getVersion();
                break;
            }
            // Both an absent type and any unrecognised value reach this branch; no dialog is
            // shown.
            case "unknown":
            default: {
                responseJson = new JSONObject();
                responseJson.put("errorCode", "UNKNOWN TYPE");
                responseJson.put("errorMessage", " Неизвестный тип ");
                break;
            }
        }
        // Malformed input JSON makes the JSONObject constructor throw before this point, so no
        // response is built in that case.
        return responseJson.toString();
    }

    /**
     * Downloads the bytes at upload_url and signs them as CAdES. attach defaults to false and
     * has_timestamp to true. On success only "result" is set, with no errorCode.
     */
    private JSONObject signBinary(JSONObject requestJson) {
        MainDialog mainDialog = GUIFabric.getMainDialog();
        // Each pass reopens the main dialog, so a continue from a catch block takes the user back
        // to key selection.
        do {
            // A new response is built on each attempt, so fields from a failed attempt do not
            // carry over.
            JSONObject responseJson = new JSONObject();
            mainDialog.setVisible(true);
            // Any status other than OK is treated as a cancel.
            if (!mainDialog.getResultStatus().equals(MainDialog.ResultStatus.OK)) {
                responseJson.put("errorCode", "CANCEL");
                return responseJson;
            }
            boolean attach = requestJson.optBoolean("attach", false);
            boolean hasTimestamp = requestJson.optBoolean("has_timestamp", true);
            String url = requestJson.optString("upload_url");
            // A missing or empty upload_url returns CANCEL without an error dialog, even though
            // the user has already chosen a key.
            if (url.isEmpty()) {
                responseJson.put("errorCode", "CANCEL");
                return responseJson;
            }
            try {
                byte[] data2sign = HttpUtil.downloadRemoteFile(url);

                // 20971520 = 20 × 1024 × 1024 bytes (20 MiB). The check runs only after the whole
                // file has been downloaded.
                int MAX_FILE_SIZE = 20971520;
                if (data2sign.length > MAX_FILE_SIZE) {
                    throw new MarketSignException(MarketSignException.ExceptionTypes.MAX_FILE_SIZE_EXCEEDED);
                }

                // createCAdES takes base64 input, so the raw bytes are encoded first.
                String base64data = Base64.getEncoder().encodeToString(data2sign);
                responseJson.put("result", SignUtil.createCAdES(
                        base64data,
                        mainDialog.getSelectedEntry(),
                        mainDialog.getPassword(),
                        attach,
                        hasTimestamp));
            } catch (MarketSignException e) {
                BundleLog.LOG.error("ON SIGN TEXT ERROR", e);
                MessageDialog messageDialog = GUIFabric.showErrorMessage();
                // The message text is looked up by the exception type's constant name. Every
                // ExceptionTypes value needs a key in the bundle, or ResourceBundle.getString
                // throws MissingResourceException out of this catch.
                messageDialog.showMessage(GUITools.getResourceBundle().getString(e.getExceptionTypes().name()));
                // CANCEL on the error dialog ends the request; any other result restarts the loop.
                if (messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) {
                    responseJson.put("errorCode", "CANCEL");
                } else {
                    continue;
                }
            } catch (Exception e) {
                // Network, JSON and other failures all share the generic bad-request message.
                MessageDialog messageDialog = GUIFabric.showErrorMessage();
                messageDialog.showMessage(GUITools.getResourceBundle().getString("error_message.bad_request"));
                if (messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) {
                    responseJson.put("errorCode", "CANCEL");
                } else {
                    continue;
                }
            }
            // Reached after a successful signature or after the user cancels the error dialog.
            return responseJson;
        } while (true);
    }

    /**
     * Signs XML that comes either inline or from a download. A missing "source" counts as
     * Const.LOCAL, which reads "data"; any other value downloads upload_url and decodes it as
     * UTF-8. The sign_element and signature_parent_element XPaths default to empty strings and are
     * passed to SignUtil.signXml unchanged.
     */
    private JSONObject signXml(JSONObject requestJson) {
        log("sign xml");
        MainDialog mainDialog = GUIFabric.getMainDialog();
        do {
            JSONObject responseJson = new JSONObject();
            mainDialog.setVisible(true);
            if (!mainDialog.getResultStatus().equals(MainDialog.ResultStatus.OK)) {
                responseJson.put("errorCode", "CANCEL");
                return responseJson;
            }
            try {
                String data;
                if (Const.LOCAL.equals(requestJson.optString("source", Const.LOCAL))) {
                    // getString throws if "data" is absent. The generic catch below turns that
                    // into the bad-request dialog.
                    data = requestJson.getString("data");
                } else {
                    String url = requestJson.optString("upload_url");
                    data = new String(HttpUtil.downloadRemoteFile(url), StandardCharsets.UTF_8);
                }
                String tbsElementXPath = requestJson.optString("sign_element");
                String signatureParentElementXPath = requestJson.optString("signature_parent_element");
                responseJson.put("result",
                        SignUtil.signXml(
                                data,
                                mainDialog.getSelectedEntry(),
                                mainDialog.getPassword(),
                                tbsElementXPath,
                                signatureParentElementXPath));
                // NONE marks success on this path.
                responseJson.put("errorCode", "NONE");
            } catch (MarketSignException e) {
                BundleLog.LOG.error("ON SIGN XML ERROR", e);
                MessageDialog messageDialog = GUIFabric.showErrorMessage();
                messageDialog.showMessage(GUITools.getResourceBundle().getString(e.getExceptionTypes().name()));
                if (messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) {
                    responseJson.put("errorCode", "CANCEL");
                } else {
                    continue;
                }
            } catch (Exception e) {
                // Every exception that is not a MarketSignException is logged here and then shown
                // as a bad request.
                BundleLog.LOG.error("ON SIGN XML ERROR ", e);
                MessageDialog messageDialog = GUIFabric.showErrorMessage();
                messageDialog.showMessage(GUITools.getResourceBundle().getString("error_message.bad_request"));
                if (messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) {
                    responseJson.put("errorCode", "CANCEL");
                } else {
                    continue;
                }
            }
            return responseJson;
        } while (true);
    }

    /**
     * Signs the "data" string as CAdES, using the same attach and has_timestamp defaults as
     * signBinary. Only MarketSignException is caught. Any other exception, such as a missing
     * "data" field, leaves this method and process uncaught.
     */
    private JSONObject signText(JSONObject requestJson) {
        MainDialog mainDialog = GUIFabric.getMainDialog();
        do {
            JSONObject responseJson = new JSONObject();
            mainDialog.setVisible(true);
            if (!mainDialog.getResultStatus().equals(MainDialog.ResultStatus.OK)) {
                responseJson.put("errorCode", "CANCEL");
                return responseJson;
            }
            try {
                boolean attach = requestJson.optBoolean("attach", false);
                boolean hasTimestamp = requestJson.optBoolean("has_timestamp", true);
                // The text is encoded as UTF-8 before base64, so "abc" becomes bytes 61 62 63 and
                // then "YWJj".
                String base64data = Base64.getEncoder().encodeToString(requestJson.getString("data").getBytes(StandardCharsets.UTF_8));
                responseJson.put("result",
                        SignUtil.createCAdES(
                                base64data,
                                mainDialog.getSelectedEntry(),
                                mainDialog.getPassword(),
                                attach,
                                hasTimestamp));
                responseJson.put("errorCode", "NONE");
            } catch (MarketSignException e) {
                log("ON SIGN TEXT ERROR", e);
                MessageDialog messageDialog = GUIFabric.showErrorMessage();
                messageDialog.showMessage(GUITools.getResourceBundle().getString(e.getExceptionTypes().name()));
                if (messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) {
                    responseJson.put("errorCode", "CANCEL");
                } else {
                    continue;
                }
            }
            return responseJson;
        } while (true);
    }

    /**
     * Produces {"result":{"version":"1.0.0"},"errorCode":"NONE"}.
     */
    private JSONObject getVersion() {
        JSONObject vers = new JSONObject();
        vers.put("version", version);
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("result", vers);
        responseJSON.put("errorCode", "NONE");
        return responseJSON;
    }

    /**
     * Error level, with the stack trace.
     */
    private void log(String value, Throwable e) {
        BundleLog.LOG.error(value, e);
    }

    /**
     * Info level, with no throwable.
     */
    private void log(String value) {
        BundleLog.LOG.info(value);
    }

}

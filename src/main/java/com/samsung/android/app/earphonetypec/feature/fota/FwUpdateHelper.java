/*
 * Asks a firmware server for the latest version of the connected earphone model and, when
 * requested, downloads and unpacks the firmware. doInBackground() builds the query URL from the
 * product id and parses the returned XML. parseFirmwareInfo() then stores the version, the release
 * notes and, for requestType 2, the extracted bin folder in fields. onPostExecute() or
 * onCancelled() reports those fields to the DownloadListener on the main thread, and nothing is
 * fetched unless listener is set before execute().
 */
package com.samsung.android.app.earphonetypec.feature.fota;

import android.os.AsyncTask;

import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.common.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FwUpdateHelper extends AsyncTask<String, Void, File> {
    private static final String TAG = "FwUpdateHelper";
    // The firmware server's base address; a run points the app at another server with this system property.
    public static final String SERVER_PROPERTY = "earphonetypec.fota.server";

    /**
     * Parent directory of the firmware folder; it must already exist, because mkdir() creates only
     * the single firmware level.
     */
    public final String filePath;

    public int modelId;
    public String binPath;
    /**
     * True only after a version check, or after a full download and extraction; every exception
     * path leaves it false, and onPostExecute() picks the callback from it.
     */
    public boolean success;
    /**
     * Parallel to descriptionTitles: entry i here belongs to title i there, since addDescription()
     * appends to both together.
     */
    public final ArrayList<HashMap<String, String>> descriptionItems = new ArrayList<>();
    public final ArrayList<String> descriptionTitles = new ArrayList<>();
    public String firmwareVersion;
    // 1: version check only, 2: also download and extract the firmware
    public int requestType = 1;
    public DownloadListener listener;

    public FwUpdateHelper(String filePath) {
        SLog.logInfo(TAG, "init: filePath: " + filePath);
        this.filePath = filePath;
        success = false;
    }

    /**
     * Always returns null, because results travel through fields instead. Any exception from the
     * request, the XML parsing or parseFirmwareInfo(), such as a missing element, is caught here
     * and turns into success = false.
     */
    @Override
    public final File doInBackground(String... params) {
        SLog.logInfo(TAG, "doInBackground");
        // Must be set before buildFirmwareInfoUrl(), which picks the model name from it.
        modelId = FotaApplication.instance.productId;

        if (listener != null) {
            try {
                URL firmwareInfoUrl = new URL(buildFirmwareInfoUrl());
                SLog.logInfo(TAG, "httpURLConnection: firmwareInfoUrl : " + firmwareInfoUrl);

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // never resolve external entities of the downloaded document
                dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

                Document doc;
                try (InputStream stream = firmwareInfoUrl.openStream()) {
                    doc = dBuilder.parse(new InputSource(stream));
                }
                doc.getDocumentElement().normalize();

                parseFirmwareInfo(doc);
            } catch (Exception e) {
                SLog.logError(TAG, "requestDownloadUrl : Exception" + e);
                success = false;
            }
        }

        return null;
    }

    /**
     * onFailed() receives type 0 from a failed run, with downloadRequested true or false, and type
     * 2 with false from a cancelled one.
     */
    public interface DownloadListener {
        void onVersionChecked(String latestVersion);

        void onDownloaded(String binPath);

        void onFailed(int type, boolean downloadRequested);
    }

    /**
     * Appends a model name to the firmware list query, taking the server base from SERVER_PROPERTY
     * when it is set. If a marker test folder exists on external storage, each name gets a TEST-
     * prefix. For example, modelId 41049 yields the base plus EO-BES3001_sp_a059, or
     * TEST-EO-BES3001_sp_a059 when the folder is present.
     */
    public final String buildFirmwareInfoUrl() {
        String firmwareInfoUrl;
        String urlType;
        String modelName = "";

        if (Util.isFolderExist("/storage/emulated/0/test_ctype_earphone_testserver_update/")) {
            urlType = System.getProperty(SERVER_PROPERTY, "https://firmware.example") + "/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=";

            if (modelId == 41044 || modelId == 41055) {
                modelName = "TEST-EO-BES3001FMR";

            } else if (modelId == 41047 || modelId == 41039) {
                modelName = "TEST-EO-BES3001";

            } else if (modelId == 41049) {
                modelName = "TEST-EO-BES3001_sp_a059";

            } else if (modelId == 41051) {
                modelName = "TEST-EO-BES3001_sp_a05b";

            } else if (modelId == 41054) {
                modelName = "TEST-EO-BES3001_sp_a05e";

            } else if (modelId == 41059) {
                modelName = "TEST-EO-BES3001_sp_a063";

            } else if (modelId == 41057) {
                modelName = "TEST-EE-UC10J_a061";

            } else {
                modelName = "TEST-EO-Synaptics";
            }

            firmwareInfoUrl = urlType + modelName;

        } else {
            urlType = System.getProperty(SERVER_PROPERTY, "https://firmware.example") + "/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=";

            if (modelId == 41044 || modelId == 41055) {
                modelName = "EO-BES3001FMR";

            } else if (modelId == 41047 || modelId == 41039) {
                modelName = "EO-BES3001";

            } else if (modelId == 41049) {
                modelName = "EO-BES3001_sp_a059";

            } else if (modelId == 41051) {
                modelName = "EO-BES3001_sp_a05b";

            } else if (modelId == 41054) {
                modelName = "EO-BES3001_sp_a05e";

            } else if (modelId == 41059) {
                modelName = "EO-BES3001_sp_a063";

            } else if (modelId == 41057) {
                modelName = "EE-UC10J_a061";

            } else {
                modelName = "EO-Synaptics";
            }

            firmwareInfoUrl = urlType + modelName;
        }

        return firmwareInfoUrl;
    }

    /**
     * Splits the text on '#' into a map keyed "0", "1" and so on in order, so "fix A#fix B"
     * becomes {"0": "fix A", "1": "fix B"}, and text without '#' becomes the single entry "0".
     */
    public final void addDescription(String title, String description) {
        HashMap<String, String> item = new HashMap<>();
        String[] splitLine = description.split("\\#");
        for (int i = 0; i < splitLine.length; i++) {
            item.put(i + "", splitLine[i]);
        }
        descriptionItems.add(item);
        descriptionTitles.add(title);
    }

    /**
     * Runs on the main thread after doInBackground(). A failed run reports downloadRequested as
     * true for any requestType other than 1.
     */
    @Override
    public final void onPostExecute(File file) {
        SLog.logInfo(TAG, "onPostExecute");
        if (listener != null) {
            if (success) {
                if (requestType == 1) {
                    listener.onVersionChecked(firmwareVersion);
                } else
                    listener.onDownloaded(binPath);
            } else {
                listener.onFailed(0,
                        requestType != 1);
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute() after cancel(), so a cancelled task reports
     * only onFailed(2, false).
     */
    @Override
    public final void onCancelled(File file) {
        super.onCancelled(file);
        SLog.logInfo(TAG, "onCancelled");
        if (listener != null) {
            listener.onFailed(2, false);
        }
    }

    /**
     * Reads the first FirmwareInfo element and the first FWVersion, DownloadURL, Description and
     * DescriptionKor inside it; a missing one throws a NullPointerException up to
     * doInBackground(). The version goes to Util.putPreferenceString() before any download, so it
     * is recorded even if the download later fails.
     */
    public final void parseFirmwareInfo(Document document) {
        String fileName = "";
        File zipFile = null;

        Node node = document.getElementsByTagName("FirmwareInfo").item(0);
        Element e = (Element) node;

        firmwareVersion = e.getElementsByTagName("FWVersion").item(0).getTextContent();
        String fileUrl = e.getElementsByTagName("DownloadURL").item(0).getTextContent();
        SLog.logInfo(TAG, "FWVersion : " + firmwareVersion + " , DownloadURL : " + fileUrl);

        Util.putPreferenceString(FotaApplication.instance.getApplicationContext(),
                "version_fw_last_check",
                firmwareVersion);

        String description = e.getElementsByTagName("Description").item(0).getTextContent();
        descriptionParser(description);

        // The Korean text is not split by version; it is added whole, split only on '#', under the
        // title KOR.
        description = e.getElementsByTagName("DescriptionKor").item(0).getTextContent();
        addDescription("KOR", description);

        if (requestType == 2) {
            String fwDownloadPath;
            SLog.logInfo(TAG, "downloadFile url : " + fileUrl);
            if (listener != null) {
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    OutputStream output = null;
                    InputStream input = null;
                    try {
                        urlConnection.setInstanceFollowRedirects(true);
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(15000);
                        if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
                            SLog.logInfo(TAG, "urlConnection response is fail");
                            success = false;
                        } else {
                            // The archive is saved in <filePath>/firmware and unpacked into
                            // <filePath>/firmware/bin.
                            fwDownloadPath = filePath + File.separator + "firmware";

                            // create folders to save the firmware information and zip file
                            File savingDirectory = new File(fwDownloadPath);
                            // A failed mkdir() is only logged; opening the output file then throws
                            // an IOException, which sets success to false.
                            if (!savingDirectory.exists()) {
                                if (savingDirectory.mkdir()) {
                                    SLog.logInfo(TAG, "create file success");
                                } else {
                                    SLog.logInfo(TAG, "create file error");
                                }
                            }

                            // create zip file
                            String[] args = fileUrl.split("\\=");
                            // The file name is the text after the last '=' in the download URL, so
                            // a URL ending in ?file=fw_1.zip is saved as fw_1.zip.
                            fileName = args[args.length - 1];

                            SLog.logInfo(TAG, "fwDownloadPath: " + fwDownloadPath + ", fwZipFileName: " + fileName);
                            zipFile = new File(fwDownloadPath, fileName);

                            input = urlConnection.getInputStream();
                            input = new BufferedInputStream(input);

                            output = new FileOutputStream(zipFile);
                            byte[] buffer = new byte[1024];
                            int length;
                            long bytesRead = 0;
                            while ((length = input.read(buffer)) != -1) {
                                output.write(buffer, 0, length);
                                bytesRead += length;
                                // Flushes about once per MiB. With full 1024-byte reads, the count
                                // first exceeds 1048576 on the 1025th read (1049600 bytes) and
                                // then starts again from zero.
                                if (bytesRead > 1048576L) {
                                    bytesRead = 0;

                                    output.flush();
                                }
                            }

                            // binPath is assigned before extraction, so after a failed extract()
                            // it names a folder that may be incomplete while success stays false.
                            binPath = fwDownloadPath + File.separator + "bin";
                            String zipPath = fwDownloadPath + File.separator + fileName;
                            final Decompress dc  = new Decompress();
                            dc.zipPath = zipPath;
                            dc.destPath = binPath;
                            dc.extract();

                            success = true;
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        success = false;
                    } finally {
                        if (output != null) {
                            try {
                                output.flush();
                                output.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    success = false;
                }
            }
        } else {
            // A version-only check (any requestType other than 2) succeeds as soon as the fields
            // above are read.
            success = true;
        }
    }

    /**
     * Walks the text with a four-state machine that expects blocks such as <1.2>, a newline, note
     * lines, then </1.2>. State 0 waits for '<', state 1 collects the version up to '>', state 2
     * collects notes up to the next '<' and stores them with addDescription(version, notes), and
     * state 3 skips the closing tag. Text outside the tags is ignored.
     */
    private void descriptionParser(String description) {
        SLog.logInfo(TAG, "descriptionParser description: " + description);

        int index = 0;
        int state = 0;
        char ch;
        String version = "";
        String bug = "";

        while (index < description.length()) {
            ch = description.charAt(index);
            if ((state == 0) && (ch == '<')) {
                state = 1; // version start
            } else if (state == 1) {
                if (ch == '>') {
                    // Skips the character right after '>', normally the newline that ends the
                    // version tag, so the notes start on the next line.
                    index++;
                    state = 2; // bug list start
                } else {
                    version += ch;
                }
            } else if (state == 2) {
                if (ch == '<') {
                    addDescription(version, bug);
                    version = "";
                    bug = "" ;
                    state = 3; // version end tag start
                } else {
                    if (ch == '\n') {
                        // A newline directly before '<' is dropped, so the stored notes have no
                        // trailing line break.
                        if (description.charAt(index+1) != '<') {
                            bug +=ch;
                        }
                    } else {
                        bug += ch;
                    }
                }
            } else if (state == 3) {
                if (ch == '>') {
                    state = 0;
                }
            }
            index++;
        }
    }
}

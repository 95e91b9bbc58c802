/*
 * Uploads log files over SFTP using an encoded identifier. uploadLogs decodes the identifier into
 * at least six fields, connects and makes sure the remote directory exists. It then gathers files
 * up to a 30 MB total, zips them in memory, streams the archive up and returns a numeric status.
 */
package com.pax.poslink.internal;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.util.DESUtil;
import com.pax.poslink.internal.utils.ZipUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogUploader {
    /**
     * Upper limit, in bytes, on the summed size of the files gathered for one upload.
     */
    private static long maxUploadBytes = 30 * 1024 * 1024; //30M

    /**
     * Returns 0 on success and 1 when no channel opens. Returns 2 for a bad identifier, a missing
     * JSch class or a failed upload, 3 when there is nothing to send, and 4 when zipping fails.
     */
    public static int uploadLogs(final String identify, final String[] logFiles, final UploadResult result) {
        String data = DESUtil.decode(StringUtils.hexToBytes(identify));
        String ftpInfo = StringUtils.hexToString(data);
        if (ftpInfo == null) {
            return 2;
        }
        SftpClient sftpClient = new SftpClient();
        String[] idf = ftpInfo.split("");
        if (idf.length < 6) {
            return 2;
        }
        // The sixth field is both the reported serial number and the last directory of the remote
        // path "/" + idf[2] + "/" + idf[5].
        result.sn = idf[5];
        if (findJschClass() == null) {
            LogStaticWrapper.getLog().e("POSLink upload log error, Please add the JSch library.");
            return 2;
        }
        // parseIntOrZero turns a non-numeric port field into 0.
        ChannelSftp channelSftp = sftpClient.connect(idf[0], StringUtils.parseIntOrZero(idf[1]), idf[3], idf[4]);
        if (channelSftp == null) {
            return 1;
        }
        ensureRemoteDir(channelSftp, "/"+idf[2]+"/"+idf[5]);

        //read files, only read needed files
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long byteArraySize = 0;
        List<File> fl = new ArrayList<File>();
        // With no paths given, every regular ".log" file in the configured output directory is
        // considered. A missing or unreadable directory makes listFiles return null, which becomes
        // an empty list.
        if (logFiles == null || logFiles.length == 0) {
            String sLogPath = LogSetting.getOutputPath();
            File dir = new File(sLogPath);
            File[] fileList = dir.listFiles();
            if (fileList == null) {
                fileList = new File[0];
            }
            for (File file : fileList) {
                if (file.isFile() && file.getName().endsWith(".log")) {
                    byteArraySize += file.length();
                    // The running total includes the file being checked, so the file that crosses
                    // the limit is dropped and the scan stops. With files of 20 MB and then 15 MB,
                    // only the first is kept.
                    if (byteArraySize > maxUploadBytes) {
                        LogStaticWrapper.getLog().v("File size exceeds 30M.");
                        break;
                    }
                    fl.add(file);
                }

            }
        } else {
            for (String path : logFiles) {
                File file = new File(path);
                // File.length is 0 for a path that does not exist, so such paths add nothing to
                // the total.
                byteArraySize += file.length();
                if (byteArraySize > maxUploadBytes) {
                    LogStaticWrapper.getLog().v("File size exceeds 30M.");
                    break;
                }
                fl.add(file);
            }
        }
        // A total of 0 means no file with content was found, so the connection is closed and 3 is
        // returned.
        if (byteArraySize == 0){
            sftpClient.disconnect();
            return 3;
        }
        try {
            ZipUtils.zipFiles(fl, baos);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            sftpClient.disconnect();
            return 4;
        }
        ByteArrayInputStream inputStream = ZipUtils.toInputStream(baos);
        try {
            sftpClient.uploadStream("/"+idf[2]+"/"+idf[5], inputStream, channelSftp);
        } catch (SftpException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            sftpClient.disconnect();
            return 2;
        }
        sftpClient.disconnect();
        try {
            // Closing a ByteArrayOutputStream has no effect, so ignoring its exception cannot
            // change the result.
            baos.close();
        } catch (IOException e) {
            
        }
        return 0;
    }

    private static void ensureRemoteDir(ChannelSftp sftpClient, String remotePath) {
        try {
            // If cd succeeds, the directory exists and nothing is created. Otherwise each segment
            // is appended to the path built so far, entered with cd or created with mkdir, and the
            // walk stops quietly at the first mkdir that fails.
            sftpClient.cd(remotePath);
        } catch (SftpException e) {
            String[] paths = remotePath.split("/");
            String path = "";
            for (String tmpFile : paths) {
                LogStaticWrapper.getLog().v(tmpFile);
                path = path + "/" + tmpFile;
                try {
                    sftpClient.cd(path);
                } catch (SftpException e2) {
                    try {
                        sftpClient.mkdir(path);
                    } catch (SftpException e3) {
                        return;
                    }
                }
            }
        }
    }

    public static String buildFrameTail() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("");
        strBuilder.append("");

        char lrc = POSLinkCommon.lrc("");
        return strBuilder.toString() + lrc;
    }

    private static Object findJschClass() {
        // Falls back to this class's loader when the thread has no context loader. A null return
        // tells uploadLogs the library is absent.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = LogUploader.class.getClassLoader();
        }
        try {
            return cl.loadClass("");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}

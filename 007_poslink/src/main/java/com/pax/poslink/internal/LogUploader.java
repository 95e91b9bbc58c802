/*
 * Turns an encoded upload request into a zipped bundle of log files sent over SFTP, and reports
 * the outcome as an integer code. uploadLogs decodes and splits the request, then requires at
 * least six fields. Field 5 becomes result.sn and the remote folder name, field 2 is the parent
 * folder, and fields 0, 1, 3 and 4 go to SftpClient.connect. The optional library class must load
 * before any connection is tried. The method returns 0 on success, 1 if the connection fails, 2
 * for a bad request, a missing library or a failed upload, 3 if nothing is left to send, and 4 if
 * zipping fails.
 */
package com.pax.poslink.internal;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.codec.Decoder;
import com.pax.poslink.internal.codec.LogArchiver;
import com.pax.poslink.internal.codec.NumberParser;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogUploader {
    /**
     * Cap on the summed size of the selected files, 31,457,280 bytes. The check uses a strict
     * "greater than", so a total of exactly this size is still accepted.
     */
    private static long maxUploadSize = 30 * 1024 * 1024; // 30MB

    /**
     * Returns the character from POSLinkCommon.lrc placed after the two appended literals.
     */
    public static String lrcSuffix() {
        char lrc = POSLinkCommon.lrc("");
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("");
        sb.append(lrc);
        return sb.toString();
    }

    /**
     * The steps run in a fixed order: decode, check the field count, check the library, connect,
     * ensure the remote folder, select files, zip in memory, upload, disconnect. Each failure
     * after connect calls client.disconnect before returning.
     */
    public static int uploadLogs(String txRequest, String[] logFileNameList, UploadResult result) {
        String txResponse = Decoder.decode(NumberParser.normalize(txRequest));
        txResponse = NumberParser.extractPayload(txResponse);
        if (txResponse == null) {
            return 2;
        }
        SftpClient client = new SftpClient();
        String[] map = txResponse.split("");
        if (map.length < 6) {
            return 2;
        }
        result.sn = map[5];

        Object obj = loadOptionalLibraryClass();
        if (obj == null) {
            LogStaticWrapper.getLog().e("POSLink upload log error, Please add the JSch library.");
            return 2;
        }

        // Field 1 is turned into a port number through NumberParser.parsePort. A null channel
        // means the connection failed, and nothing has been opened that would need closing.
        ChannelSftp sftp = client.connect(map[0], NumberParser.parsePort(map[1]), map[3], map[4]);
        if (sftp == null) {
            return 1;
        }

        // 创建目录
        String folderPath = "/" + map[2] + "/" + map[5];
        ensureRemoteDir(sftp, folderPath);

        ByteArrayOutputStream logZip = new ByteArrayOutputStream();
        long totalFileSize = 0;

        List<File> logFiles = new ArrayList<File>();
        // With no explicit list, every regular file ending in ".log" directly inside
        // LogSetting.getOutputPath() is a candidate, in the order listFiles returns them.
        if (logFileNameList == null || logFileNameList.length == 0) {
            String logPath = LogSetting.getOutputPath();
            File logFolder = new File(logPath);
            File[] files = logFolder.listFiles();
            if (files == null) {
                files = new File[0];
            }
            // Both branches stop at the first file that would push the total over the cap, and
            // later files are skipped even if they would fit. For example, with files of 20MB,
            // 15MB and 5MB, only the 20MB file is kept, because adding 15MB gives 35MB.
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".log")) {
                    totalFileSize += file.length();
                    if (totalFileSize > maxUploadSize) {
                        LogStaticWrapper.getLog().v("File size exceeds 30M.");
                        break;
                    }
                    logFiles.add(file);
                }
            }
        } else {
            for (String fileName : logFileNameList) {
                File f = new File(fileName);
                long fileSize = totalFileSize + f.length();
                if (fileSize > maxUploadSize) {
                    LogStaticWrapper.getLog().v("File size exceeds 30M.");
                    totalFileSize = fileSize;
                    break;
                }
                totalFileSize += f.length();
                logFiles.add(f);
            }
        }
        // A total of zero happens when there are no candidate files or when every candidate is
        // empty.
        if (totalFileSize == 0) {
            client.disconnect();
            return 3;
        }

        try {
            LogArchiver.archive(logFiles, logZip);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            client.disconnect();
            return 4;
        }
        ByteArrayInputStream zipStream = LogArchiver.toInputStream(logZip);
        try {
            client.upload(folderPath, zipStream, sftp);
        } catch (SftpException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            client.disconnect();
            return 2;
        }
        client.disconnect();
        try {
            logZip.close();
        } catch (IOException ignore) {
        }
        return 0;
    }

    /**
     * Tries a single cd first and only walks the path on failure. Each prefix gets a cd attempt,
     * and a mkdir when the cd fails. The walk stops at the first mkdir that fails, and every error
     * is swallowed, so a folder that is still missing only shows up as the upload failure (code
     * 2). For /logs/SN1, the empty first split element makes the probed paths /, //logs and
     * //logs/SN1.
     */
    private static void ensureRemoteDir(ChannelSftp sftp, String folderPath) {
        try {
            sftp.cd(folderPath);
        } catch (SftpException e) {
            String[] folders = folderPath.split("/");
            String beforePath = "";
            for (String folder : folders) {
                LogStaticWrapper.getLog().v(folder);
                beforePath = beforePath + "/" + folder;
                try {
                    sftp.cd(beforePath);
                } catch (SftpException ee) {
                    try {
                        sftp.mkdir(beforePath);
                    } catch (SftpException e1) {
                        break;
                    }
                }
            }
        }
    }

    // try to load the required library class from the context ClassLoader, falling back to this class's loader
    private static Object loadOptionalLibraryClass() {
        // Returns the loaded Class object, or null only for ClassNotFoundException. Other loading
        // errors propagate to uploadLogs.
        ClassLoader mainThreadClassLoader = Thread.currentThread().getContextClassLoader();
        if (mainThreadClassLoader == null) {
            mainThreadClassLoader = LogUploader.class.getClassLoader();
        }
        try {
            return mainThreadClassLoader.loadClass("");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}

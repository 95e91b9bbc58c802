/*
 * Uploads log files over SFTP. doUploadLog decrypts a hex parameter string into connection
 * settings, connects, makes sure the target directory exists, zips the chosen files into memory
 * and streams the archive up. It returns 0 on success, 1 when no SFTP channel is obtained, 3 when
 * the counted files add up to zero bytes, 4 when zipping fails and 2 for the other failures.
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

public class UploadFTPHelper {
    /**
     * Cap on the total bytes to be zipped: 30 * 1024 * 1024 = 31457280.
     */
    private static long MAX = 30 * 1024 * 1024;

    public static String packRequest() {
        StringBuilder builder = new StringBuilder();

        String request = builder.toString();
        char c = POSLinkCommon.lrc(request);
        request = "" + request + c;
        return request;
    }

    /**
     * @param ftpParam  encrypted connection parameters :
     *                  ----0:host
     *                  ----1:port
     *                  ----2:destPath
     *                  ----3:userName
     *                  ----4:password
     *                  ----5:serial number
     * @param filePaths files to upload; if empty, the log files in the output path are uploaded
     */
    public static int doUploadLog(String ftpParam, String[] filePaths, UploadResult upLoadResult) {
        String param = StringUtils.hexToString(DESUtil.decode(StringUtils.hexToBytes(ftpParam)));
        if (param == null) {
            return 2;
        }

        SftpClient sftpConnection = new SftpClient();
        String[] result = param.split("");
        if (result.length < 6) return 2;
        // The serial number is stored in the result before the library check and the connection,
        // so the caller sees it even when a later step fails.
        upLoadResult.sn = result[5];
        if (loadJSchLib() == null) {
            LogStaticWrapper.getLog().e("POSLink upload log error, Please add the JSch library.");
            return 2;
        }
        ChannelSftp sftp = sftpConnection.connect(result[0], StringUtils.parseIntOrZero(result[1]), result[3], result[4]);
        if (sftp == null) return 1;

        // The remote directory is the destination path followed by the serial number. The same
        // path is passed to uploadStream later.
        String dir = "/" + result[2] + "/" + result[5];
        mkdir(sftp, dir);

        ByteArrayOutputStream fos1 = new ByteArrayOutputStream();

        long fileLen = 0L;
        List<File> fileList = new ArrayList<>();
        // When no paths are given, each regular file ending in ".log" in the log output directory
        // is a candidate, taken in the order listFiles returns them.
        if (filePaths == null || filePaths.length == 0) {
            String path = LogSetting.getOutputPath();
            File file = new File(path);
            File[] files = file.listFiles();
            if (files != null) {
                for (File file1 : files) {
                    if (file1.isFile() && file1.getName().endsWith(".log")) {
                        fileLen += file1.length();
                        // The running total includes the file that crosses the cap, and that file
                        // and every later one are left out. With three 12 MB logs the total
                        // reaches 36 MB at the third file, so only two are zipped.
                        if (fileLen > MAX) {
                            LogStaticWrapper.getLog().v("File size exceeds 30M.");
                            break;
                        }
                        fileList.add(file1);
                    }
                }
            }
        } else {
            for (String path : filePaths) {
                File file = new File(path);
                // A path that does not exist has length 0 and is still added to the list.
                fileLen += file.length();
                if (fileLen > MAX) {
                    LogStaticWrapper.getLog().v("File size exceeds 30M.");
                    break;
                }
                fileList.add(file);
            }
        }
        // This also covers the case where no files were found at all. Every return after a
        // successful connect disconnects first.
        if (fileLen == 0) {
            sftpConnection.disconnect();
            return 3;
        }
        try {
            ZipUtils.zipFiles(fileList, fos1);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            sftpConnection.disconnect();
            return 4;
        }
        // The whole archive is held in memory before the upload starts.
        ByteArrayInputStream byteArrayInputStream = ZipUtils.toInputStream(fos1);
        try {
            sftpConnection.uploadStream("/" + result[2] + "/" + result[5],byteArrayInputStream, sftp);
        } catch (SftpException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            sftpConnection.disconnect();
            return 2;
        }
        sftpConnection.disconnect();
        try {
            fos1.close();
        } catch (IOException e) {
        }

        return 0;
    }

    /**
     * First tries to cd into the full path. Only if that fails does it walk the path prefix by
     * prefix, entering each prefix or creating it when entering fails, and it stops at the first
     * prefix it cannot create. A successful cd changes the channel's working directory. No error
     * reaches the caller.
     */
    private static void mkdir(ChannelSftp sftp, String path) {
        try {
            sftp.cd(path);
        } catch (SftpException e) {
            String[] paths = path.split("/");
            String temp = "";
            for (String s : paths) {
                LogStaticWrapper.getLog().v(s);
                temp = temp + "/" + s;
                try {
                    sftp.cd(temp);
                } catch (SftpException e1) {
                    try {
                        sftp.mkdir(temp);
                    } catch (SftpException sftpException) {
                        break;
                    }
                }
            }
        }
    }

    private static Object loadJSchLib() {
        Object jschClass = null;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = UploadFTPHelper.class.getClassLoader();
        }
        try {
            jschClass = classLoader.loadClass("");
        } catch (ClassNotFoundException e) {

        }
        return jschClass;
    }

}

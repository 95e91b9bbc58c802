/*
 * Uploads log files to an SFTP server whose connection details come from a hex string passed
 * through TripleDesDecryptor.decrypt. uploadLogs splits the decrypted text into fields, checks
 * that the SFTP library loads, connects through SftpClient, makes sure the remote folder exists,
 * gathers files up to a 30 MiB total, zips them in memory and streams the archive up, reporting an
 * int code.
 */
package com.pax.poslink.internal;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.utils.TripleDesDecryptor;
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
     * Upper bound on the summed size of the files: 30 * 1024 * 1024 = 31,457,280 bytes, which fits
     * in an int before the cast to long.
     */
    private static long maxUploadSize = (long) (30 * 1024 * 1024);

	public static String buildLrcMessage() {
        StringBuilder sb = new StringBuilder();
        String message = "";
        char lrc = POSLinkCommon.lrc(message);
        sb.append("");
        sb.append(message);
        sb.append(lrc);
        return sb.toString();
    }

    /**
     * Returns 0 on success, 1 when the SFTP connection fails, 2 for an unreadable or short config
     * string, a missing library or a failed upload, 3 when there is nothing to send and 4 when
     * zipping fails.
     */
    public static int uploadLogs(String sn, String[] paths, UploadResult res) {
        byte[] plain = TripleDesDecryptor.decrypt(StringUtils.hexToBytes(sn));
        String raw = StringUtils.hexToString(plain);
        if (raw == null) return 2;

        SftpClient client = new SftpClient();
        String[] fields = raw.split("");
        // The first six fields are read by position as host, port, folder, username, password and
        // serial number, so fewer than six makes the string unusable.
        if (fields.length < 6) {
            return 2;
        }

        String host = fields[0];
        int port = StringUtils.parseIntOrZero(fields[1]);
        String folder = fields[2];
        String username = fields[3];
        String password = fields[4];
        String serialNo = fields[5];
        // Stored before any network work, so the caller gets the serial number even when a later
        // step fails.
        res.sn = serialNo;

        // Check that the required library is present
        Object t = findLibraryClass();
        if (t == null) {
            LogStaticWrapper.getLog().e("POSLink upload log error, Please add the JSch library.");
            return 2;
        }

        ChannelSftp sftp = client.connect(host, port, username, password);
        if (sftp == null) {
            return 1;
        }

        // Make sure the directory exists
        ensureRemoteDirectory(sftp, "/" + folder + "/" + serialNo);

        // Get all the log files and compress them into one file
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Check files that will be uploaded
        long size = 0L;
        String logFullPath;
        final List<File> fileList = new ArrayList<File>();
		
		// Upload by files
        if (paths != null && paths.length != 0) {
            for (String filePath : paths) {
                File file = new File(filePath);
                size += file.length();
                // The total already includes the current file, so the file that crosses the limit
                // is left out and the loop stops: with 20 MiB, 15 MiB and 1 MiB files only the
                // first is sent.
                if (size > maxUploadSize) {
                    LogStaticWrapper.getLog().v("File size exceeds 30M.");
                    break;
                }
                fileList.add(file);
            }
        }
        // Upload by directory
        else {
            logFullPath = LogSetting.getOutputPath();
            String logFileExtension = ".log";
            File file = new File(logFullPath);
            File[] files = file.listFiles();
            // listFiles returns null when the output path is not a readable directory; the empty
            // array then leaves size at 0 and leads to code 3.
            if (files == null) {
                files = new File[0];
            }
            for (File f : files) {
                if(f.isFile() && f.getName().endsWith(logFileExtension)){
                    size += f.length();		
                    if (size > maxUploadSize) {
                        LogStaticWrapper.getLog().v("File size exceeds 30M.");
                        break;
                    }

                    fileList.add(f);
                }
            }
        }

        if (size == 0L) {
            client.disconnect();
            return 3;
        }

        try {
            ZipUtils.zipFiles(fileList, baos);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            client.disconnect();
            return 4;
        }

        ByteArrayInputStream bais = ZipUtils.toInputStream(baos);
        try {
            client.uploadStream("/" + folder + "/" + serialNo, bais, sftp);
        } catch (SftpException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            client.disconnect();
            return 2;
        }
        client.disconnect();
        try 
        {
            baos.close();
        } 
        catch (IOException e) 
        {
        }
        return 0;
    }

    /**
     * Tries the full path first; if cd fails it walks the path one component at a time, creating
     * each missing level, and stops silently at the first mkdir failure, so uploadStream's own cd
     * then fails and gives code 2.
     */
    private static void ensureRemoteDirectory(ChannelSftp sftp, String path) {
        try {
            sftp.cd(path);
        } catch (SftpException e) {

            String[] dirs = path.split("/");
            String tempPath = "";
            for (String dir : dirs) {
                LogStaticWrapper.getLog().v(dir);
                tempPath += "/" + dir;

                try {
                    sftp.cd(tempPath);
                } catch (SftpException e1) {
                    // Directory does not exist
                    try {
                        sftp.mkdir(tempPath);
                    } catch (SftpException e2) {
                        // If failed to make directory, break from
						// the for loop.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the loaded class, or null when the context class loader throws
     * ClassNotFoundException, which uploadLogs turns into an error log and code 2.
     */
    private static Object findLibraryClass() {
		ClassLoader currentLoader = Thread.currentThread()
                .getContextClassLoader();
        try {
            return currentLoader.loadClass("");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}

package com.pax.poslink.internal;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class SftpClient {


    private ChannelSftp sftp;
    private Session session;

    public SftpClient() {
        sftp = null;
    }
    /**
     * Connects to SFTP server.
     *
     * @param host           host name or IP address of SFTP server
     * @param port           port number
     * @param username       login user name
     * @param password       login password
     * @return ChannelSftp   if the connection is successful, otherwise return null.
     */
    public ChannelSftp connect(String host, int port, String username, String password) {
        try {
            JSch jsch = new JSch();
            session = jsch.getSession(username, host, port);
            session.setPassword(password);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "");
            session.setConfig("PreferredAuthentications", "password");
            session.setConfig(config);
            session.connect(15 * 1000);
            Channel channel = session.openChannel("");
            channel.connect(15 * 1000);
            sftp = (ChannelSftp) channel;
        } catch (Exception e) {
            LogStaticWrapper.getLog().e(e.getLocalizedMessage());
        }
        return sftp;
    }

    /**
     * Upload log file(s) to specified folder.
     *
     * @param directory     upload to this directory
     * @param inputStream   file(s)' input stream format
     * @param sftp          ChannelSftp object
     */
    public void uploadStream(String directory, InputStream inputStream, ChannelSftp sftp) throws SftpException{
        sftp.cd(directory);
        Date date = Calendar.getInstance().getTime();
        DateFormat format = new SimpleDateFormat("");
        String sDate = "" + format.format(date);
        String fileName = sDate + ".zip";
        sftp.put(inputStream, fileName);
    }

    public void disconnect (){
        sftp.disconnect();
        session.disconnect();
    }
}

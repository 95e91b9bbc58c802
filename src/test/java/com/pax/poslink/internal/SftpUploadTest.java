/*
 * Runs an in-process SFTP server on loopback for each test and checks three upload paths. A zip of
 * two log files pushed through SftpClient.uploadStream must land on the server. A bad password
 * must give no channel from SftpClient.connect. UploadFTPHelper.doUploadLog must reject a terminal
 * parameter it cannot decode with code 2. startServer and stopServer bracket every test, and the
 * tests read the listening port from the shared server field.
 */
package com.pax.poslink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.pax.poslink.LogSetting;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.utils.ZipUtils;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SftpUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SshServer server;
    private File root;

    @Before
    public void startServer() throws Exception {
        // Log output is pointed into the rule's temporary folder before the server or any upload
        // code runs.
        LogSetting.setOutputPath(tmp.newFolder("log").getPath());
        root = tmp.newFolder("sftp");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, which the tests read back through server.getPort().
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this single user and password pair is accepted, which is what makes the
        // wrong-password test fail to connect.
        server.setPasswordAuthenticator((user, password, session) -> "pos".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The SFTP view is rooted at the temporary sftp folder, so the remote path /logs/SN1 is
        // the local folder root/logs/SN1 that the test lists afterwards.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Stops the server at once rather than waiting for open sessions to close.
        server.stop(true);
    }

    @Test
    public void zipOfTwoFilesIsPutOnTheServer() throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : new String[]{"POSLog20240101.log", "POSLog20240102.log"}) {
            File f = tmp.newFile(name);
            Files.write(f.toPath(), ("log of " + name).getBytes(StandardCharsets.UTF_8));
            files.add(f);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive is built in memory, and toInputStream then feeds those same bytes to the
        // upload.
        ZipUtils.zipFiles(files, zip);
        // mkdirs returning true asserts that the target directory was newly made before the upload
        // is pointed at it.
        assertEquals(true, new File(root, "logs/SN1").mkdirs());

        // the channel the uploader's put step is handed, opened here with the test's own parameters
        Session session = new JSch().getSession("pos", "127.0.0.1", server.getPort());
        session.setPassword("secret");
        // The server generates a new host key on every run, so there is no known-hosts entry to
        // check it against.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(15000);
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(15000);
        new SftpClient().uploadStream("/logs/SN1", ZipUtils.toInputStream(zip), sftp);
        session.disconnect();

        // Exactly one file shows that the two logs went up as a single archive; the file's name is
        // not checked.
        File[] put = new File(root, "logs/SN1").listFiles();
        assertEquals(1, put.length);
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(put[0]))) {
            // Entries are collected in the order they are read, so the assertion below also checks
            // that the zip keeps the input order.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        assertEquals(Arrays.asList("POSLog20240101.log", "POSLog20240102.log"), names);
    }

    @Test
    public void wrongPasswordGivesNoChannel() {
        // null is what the uploaders turn into their connect-failed code 1
        assertNull(new SftpClient().connect("127.0.0.1", server.getPort(), "pos", "wrong"));
    }

    @Test
    public void terminalParameterTheKeyCannotDecryptGivesParamError() throws Exception {
        // the 3DES key of this checkout is a placeholder, so decoding stops the upload with code 2
        File f = tmp.newFile("POSLog20240103.log");
        Files.write(f.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // A fresh UploadResult is passed in, and only the returned int is asserted.
        assertEquals(2, UploadFTPHelper.doUploadLog("00112233445566778899AABBCCDDEEFF", new String[]{f.getPath()}, new UploadResult()));
    }
}

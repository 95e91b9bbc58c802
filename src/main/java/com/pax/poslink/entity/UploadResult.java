package com.pax.poslink.entity;

/**
 * Result of PosLink.uploadLog: the terminal's upload status, the library's own SFTP upload status
 * (0 ok, 1 connect failed, 2 parameter/library/upload error, 3 nothing to upload, 4 zip failed)
 * and the terminal serial number used as the remote folder.
 */
public class UploadResult {
    public boolean isSuccessful = false;
    public String terminalUploadErrorCode = "";
    /**
     * Starts as "". Otherwise it holds one of the codes 0 to 4 listed above, as text.
     */
    public String posLinkUploadErrorCode = "";
    public String sn = "";
}

/*
 * Packs a list of files into a zip archive written to a caller-supplied stream, and wraps a
 * ByteArrayOutputStream's bytes in an input stream. For in-memory use, zipFiles must return before
 * toInputStream is called on the same stream, because the archive is complete only once the zip
 * stream is closed.
 */
package com.pax.poslink.internal.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具类
 */
public class ZipUtils {


    /***
     * zip 压缩多个文件到一个输出流
     * @param sourceFilePathList 要压缩的文件列表
     * @param outputStream       压缩文件的文件流
     * @throws RuntimeException  压缩出错时抛出
     */
    public static void zipFiles(List<File> sourceFilePathList, OutputStream outputStream) throws RuntimeException {
        ZipOutputStream zos = null;
        try {
            //建立zip输出流对象
            zos = new ZipOutputStream(outputStream);
            for (File sourceFile : sourceFilePathList) {
                // Directories and missing paths are skipped. Each entry is named by the file name
                // alone, so two files with the same name make putNextEntry throw a duplicate-entry
                // ZipException.
                if (sourceFile.isFile()) {
                    byte[] buf = new byte[2048];
                    //新建压缩条目
                    zos.putNextEntry(new ZipEntry(sourceFile.getName()));
                    //读取源文件内容
                    FileInputStream fis = new FileInputStream(sourceFile);
                    int len;
                    while ((len = fis.read(buf)) != -1) {
                        zos.write(buf, 0, len);
                    }
                    // 完成源文件入压缩文件流
                    zos.closeEntry();
                    //关闭输入流
                    fis.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and rethrown unchecked with the cause attached.
            throw new RuntimeException("zip error from ZipUtils", e);
        } finally {
            try {
                //关闭写入流
                if (zos != null) {
                    // Closing writes the archive's central directory and also closes the caller's
                    // outputStream.
                    zos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static ByteArrayInputStream toInputStream(OutputStream os) {
        // Any other stream type throws ClassCastException; toByteArray returns a copy of the bytes
        // written so far.
        ByteArrayOutputStream baos = (ByteArrayOutputStream) os;
        return new ByteArrayInputStream(baos.toByteArray());
    }
}

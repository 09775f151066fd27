/*
 * Encrypts a file by writing it into a password-protected zip archive, deflated and AES-256
 * encrypted with zip4j, and decrypts such an archive back into a plain file. Both public entry
 * points first call initParameters, which stores the padded pin in one static ZipParameters shared
 * by zip and unzip. The pin from the latest call is therefore the one used. On failure the error
 * is logged, the partly written output is deleted and null is returned.
 */
package com.calderel.securedvault.business.utils;

import android.content.Context;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Encryption {
    private static final int BUFFER_SIZE = 4096;
    private static final String TAG = Encryption.class.getSimpleName();
    /**
     * Shared mutable settings that initParameters overwrites on every encrypt or decrypt call.
     */
    private static ZipParameters parameters = new ZipParameters();

    /**
     * Encrypts WebP image and save it in application folder
     */
    public static File encryptFile(Context context, File file, String pin) {
        File enc = null;
        try {
            initParameters(pin);
            // For "photo.webp" the output is "photo_enc.webp" in the app's private files
            // directory. Its content is a zip archive despite the extension.
            String baseName = file.getName().replace(".webp", "");
            String encName = baseName + "_enc.webp";
            enc = new File(context.getFilesDir(), encName);
            enc.createNewFile();
            ArrayList<File> files = new ArrayList<>();
            files.add(file);
            zip(files, enc);
            return enc;
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Failed to enc file: " + e);
            e.printStackTrace();
            if (enc != null) {
                // Removes the partial archive so no half-written file is left behind.
                enc.delete();
            }
            return null;
        }
    }

    /**
     * Zip file
     */
    private static void zip(ArrayList<File> files, File enc) throws IOException {
        InputStream is = null;
        ZipOutputStream os = null;
        try {
            os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(enc)));
            // Each file becomes one entry written with the shared parameters and copied in
            // 4096-byte chunks.
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                os.putNextEntry(file, parameters);
                is = new FileInputStream(file);
                byte[] buff = new byte[BUFFER_SIZE];
                int readLen = -1;
                while ((readLen = is.read(buff)) != -1) {
                    os.write(buff, 0, readLen);
                }
                os.closeEntry();
                is.close();
            }
            // finish completes the archive by writing its central directory before the streams are
            // closed.
            os.finish();
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Failed to write zip stream: " + e);
            // Wrapped as an IOException so that encryptFile's catch deletes the output.
            throw new IOException(e);
        } finally {
            try {
                // Runs on both the success and failure paths. A close failure is only logged, so
                // it cannot replace the original exception.
                closeFileHandlers(is, os);
            } catch (IOException ioe) {
                Crashlytics.log(1, TAG, "IS wont close: " + ioe);
            }
        }
    }

    /**
     * Decrypt file and save it to external storage
     */
    public static File decryptFile(File enc, String pin) {
        File dec = null;
        try {
            initParameters(pin);
            // For "photo_enc.webp" the output is "photo.webp" in the external storage root.
            String decName = enc.getName().replace("_enc", "");
            dec = new File(Environment.getExternalStorageDirectory(), decName);
            dec.createNewFile();
            // The stream is handed to unzip, which closes it.
            FileOutputStream output = new FileOutputStream(dec);
            unzip(output, enc);
            return dec;
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Cannot decrypt file: " + e);
            if (dec != null) {
                // A wrong pin or a damaged archive ends here: the partial output is deleted and
                // null is returned.
                dec.delete();
            }
            return null;
        }
    }

    /**
     * Unzip file to filesystem
     */
    @SuppressWarnings("rawtypes")
    private static void unzip(FileOutputStream output, File enc) throws IOException {
        ZipInputStream entryInputStream = null;
        try {
            ZipFile zipFile = new ZipFile(enc);
            if (zipFile.isEncrypted()) {
                // The password comes from the shared parameters, so initParameters must already
                // have run with the matching pin.
                zipFile.setPassword(parameters.getPassword());
            }
            List fileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                if (fileHeader != null) {
                    // Entries are written one after another into the single output; an archive
                    // from encryptFile holds exactly one entry.
                    entryInputStream = zipFile.getInputStream(fileHeader);
                    byte[] readBuff = new byte[BUFFER_SIZE];
                    int readLen = -1;
                    while ((readLen = entryInputStream.read(readBuff)) != -1) {
                        output.write(readBuff, 0, readLen);
                    }
                    closeFileHandlers(entryInputStream, output);
                    System.out.println("Done extracting: " + fileHeader.getFileName());
                } else {
                    System.err.println("fileheader is null. Shouldn't be here");
                }
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Failed to unzip: " + e);
            throw new IOException(e);
        } finally {
            try {
                // Covers the failure path, where the streams may still be open.
                closeFileHandlers(entryInputStream, output);
            } catch (IOException ioe) {
                Crashlytics.log(1, TAG, "Failed to close streams for unzip: " + ioe);
            }
        }
    }

    /**
     * Close streams
     */
    private static void closeFileHandlers(InputStream is, OutputStream os)
            throws IOException {
        // Output is closed before input. Null streams are skipped, so callers may pass streams
        // that were never opened.
        if (os != null) {
            os.close();
        }

        if (is != null) {
            is.close();
        }
    }


    /**
     * Pad a short pin with '!' to 32 characters, cut a longer one
     */
    private static String get32BytesPin(String password) {
        String pin = password;
        // For "1234" the loop appends 28 '!' characters to reach 32. A pin longer than 32 keeps
        // its first 31 characters.
        if (pin.length() == 32) {
            return pin;
        } else if (pin.length() < 32) {
            while (pin.length() != 32) {
                pin += "!";
            }
        } else {
            pin = pin.substring(0, 31);
        }
        return pin;
    }

    /**
     * Init all parameters: deflate, level 5, AES-256 encryption
     */
    private static void initParameters(String password) {
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        // The padded pin, not the raw one, becomes the zip password, so encrypt and decrypt both
        // go through this same padding.
        String pin = get32BytesPin(password);
        parameters.setPassword(pin);
    }


}

/*
 * Stream helpers for the transfers. copy writes an exact byte count from a message stream to a
 * file, and getFileInputStream opens a file at a resume offset. The data-stream helpers wrap a
 * stream only when it is not already the wanted type, and close shuts streams and a channel while
 * ignoring their errors.
 */
package com.zalnoren.mprm.gateway.filetransfer.impl;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.util.ref.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTransferUtils {

    /**
     * Read once at class load; if the property is absent or not an integer, the 4096-byte default
     * applies.
     */
    private static final int BUFFER_SIZE = Integer.getInteger("prm.ftiletransferbuffer.size", 4096)
            .intValue();

    public static void copy(InputStream from, OutputStream to, long len, Log log)
            throws IOException {
        byte[] block = new byte[BUFFER_SIZE];
        long n = 0;
        // Each read asks for at most the bytes still missing. For example, with len 10000 and a
        // 4096 buffer, the requests are 4096, 4096 and then 1808, or more of them if a read
        // returns fewer bytes.
        do {
            int count = from.read(block, 0, len - n < block.length ? (int) (len - n)
                    : block.length);
            // A stream that ends before len bytes arrive fails the copy instead of leaving a short
            // file unreported.
            if (count < 0) {
                throw new EOFException("Unexpected End Of File");
            }
            n += count;
            to.write(block, 0, count);
        } while (n < len);
        log.info("File transfer finished. " + len + " bytes transferred.");
    }

    public static FileInputStream getFileInputStream(File file,
            long startPosition) throws IOException {
        FileInputStream fileIn = new FileInputStream(file);
        try {
            // skip may move less than asked, so any shortfall is treated as failure and the stream
            // is closed before rethrowing.
            long skipped = fileIn.skip(startPosition);
            if (skipped != startPosition)
                throw new IOException("Failed to skip to start position.");

            return fileIn;
        } catch (IOException ioe) {
            fileIn.close();
            throw ioe;
        }
    }

    public static DataInputStream getDataInputStream(InputStream in) {
        return in instanceof  DataInputStream 
        	? ((DataInputStream) in) : new DataInputStream(in);
    }

    public static DataOutputStream getDataOutputStream(OutputStream out) {
        return out instanceof  DataOutputStream 
    		? ((DataOutputStream) out) : new DataOutputStream(out);
    }

    public static void close(DataInputStream in, DataOutputStream out) {
        close(in, out, null);
    }

    public static void close(DataInputStream in, DataOutputStream out,
            Channel channel) {
        // Each close is tried on its own, so a failure in one still lets the others close, and
        // null arguments are skipped.
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {}
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {}
        }
        if( channel != null) {
            try {
                channel.close();
            } catch (Exception e) {}
        }
    }
    
    
}

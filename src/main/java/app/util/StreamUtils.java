/*
 * Copies one stream into another through a buffer loop and exposes the platform line separator,
 * which is found once by printing an empty line through a PrintWriter into a string.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

public class StreamUtils {
    public static final char fileSeparator = File.separatorChar;
    public static final String lineSeparator;

    /**
     * Returns -1 when more than Integer.MAX_VALUE (2,147,483,647) bytes were copied, but the copy
     * itself still runs to the end.
     */
    public static int copyCapped(InputStream input, OutputStream output) throws IOException {
        long copied = copy(input, output);
        return (copied > Integer.MAX_VALUE) ? -1 : (int) copied;
    }

    public static long copyWithBufferSize(InputStream input, OutputStream output, int bufferSize) throws IOException {
        return copyWithBuffer(input, output, new byte[bufferSize]);
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return copyWithBufferSize(input, output, 4096);
    }

    /**
     * Reads until -1 and writes each chunk as it arrives, neither flushing nor closing either
     * stream, so the caller owns both.
     */
    public static long copyWithBuffer(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        int read;
        long count = 0;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            count += read;
        }
        return count;
    }

    static {
        String temp;
        // The text that println writes is the separator PrintWriter uses, and both writers are
        // closed after it has been read.
        try (StringBuilderWriter sink = new StringBuilderWriter(4); PrintWriter pw = new PrintWriter(sink)) {
            pw.println();
            temp = sink.toString();
        }
        lineSeparator = temp;
    }
}

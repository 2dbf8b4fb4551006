/*
 * Moves whole files into and out of memory as ByteBuffers, compressing with gzip whenever the name
 * ends in .gz and copying bytes unchanged otherwise. Writers create missing parent directories
 * first, and the default reader makes a counting pass and then a filling pass so the result is
 * sized exactly. Returned streams belong to the caller, and I/O failures are rethrown unchecked.
 * main reads every kryo.gz file listed under the libs directory on a thread pool and logs their
 * total size.
 */
package com.lorravik.common.serialization;

import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PathUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
     * Small util class for serialization related helper methods.
*/

public class SerializationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SerializationHelper.class);

    public static void writeByteBufferToFile(ByteBuffer bytebuffer, String filename) {
        if(filename.endsWith(".gz")) {
            File file = new File(filename);
            file.getParentFile().mkdirs();
            GZIPOutputStream gz = null;
            try {
                // GZIPOutputStream takes no level argument, so this anonymous subclass sets its
                // protected Deflater to level 6 in an instance initializer.
                gz = new GZIPOutputStream(new FileOutputStream(filename)) {
                    { def.setLevel(6); }
                };
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            try {
                gz.write(bytebuffer.array());
                // The close in finally also finishes the deflater and writes the gzip trailer,
                // which a complete .gz file needs.
                gz.flush();
            } catch(Exception e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    gz.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            File file = new File(filename);
            file.getParentFile().mkdirs();

            try {
                FileOutputStream fos = new FileOutputStream(file, false);
                try {
                    FileChannel fchannel = fos.getChannel();
                    // The channel writes from the buffer's position toward its limit and advances
                    // the position.
                    fchannel.write(bytebuffer);
                    fchannel.close();
                } finally {
                    fos.close();
                }
            } catch(Throwable t) { throw Throwables.propagate(t); }
        }
    }

    public static OutputStream getFileOutputStream(String file) {
        return getFileOutputStream(new File(file));
    }

    /**
     * The caller must close the stream; for .gz names, closing is what completes the compressed
     * data. Either branch truncates an existing file.
     */
    public static OutputStream getFileOutputStream(File file) {
        file.getParentFile().mkdirs();
        if(file.getName().endsWith(".gz")) {
            try {
                return new GZIPOutputStream(new FileOutputStream(file)) {
                    { def.setLevel(6); }
                };
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        try { return new FileOutputStream(file, false); }
        catch(Throwable t) { throw Throwables.propagate(t); }
    }

    public static ByteBuffer getByteBufferFromFile(String filename) {
        return getByteBufferFromFile(new File(filename));
    }

    public static ByteBuffer getByteBufferFromFile(File file) {
        return getByteBufferFromFileLowMem(file);
    }

    /**
     * Reads in one pass through ByteStreams.toByteArray, whose growing internal buffers can
     * briefly need more memory than the final array.
     */
    public static ByteBuffer getByteBufferFromFileHighMem(File file) {
        ByteBuffer bb = null;
        try {
            InputStream is = file.getName().endsWith(".gz") ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file);
            try {
                byte[] arr = ByteStreams.toByteArray(is);
                bb = ByteBuffer.wrap(arr);
            } finally { is.close(); }
        } catch(Exception e) { throw new RuntimeException(e); }

        LOG.debug(file.getName() + " => " + bb.array().length);
        return bb;
    }

    public static InputStream getInputStreamFromFie(String file) {
        return getInputStreamFromFie(new File(file));
    }

    public static InputStream getInputStreamFromFie(File file) {
        try { return file.getName().endsWith(".gz") ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file); }
        catch(Exception e) { throw new RuntimeException(e); }
    }

    // Reads the file twice: first to learn the (uncompressed) size, then into an exactly sized buffer.
    public static ByteBuffer getByteBufferFromFileLowMem(File file) {
        // The counting pass holds only a BUFFER_SIZE scratch array and the filling pass reads
        // straight into the result, so peak memory stays near the decompressed size; a .gz file is
        // decompressed twice.
        int size = -1;
        ByteBuffer bb = null;
        try {
            InputStream is = file.getName().endsWith(".gz") ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file);
            try { size = readInputStream(is); } finally { is.close(); }
        } catch(Exception e) { throw new RuntimeException(e); }

        try {
            InputStream is = file.getName().endsWith(".gz") ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file);
            try { bb = readInputStream(file, is, size); } finally { is.close(); }
        } catch(Exception e) { throw new RuntimeException(e); }

        LOG.debug(file.getName() + " => " + size);
        return bb;
    }

    /**
     * Read chunk size for both readInputStream overloads; it is public and not final, so changing
     * it affects every later read.
     */
    static public int BUFFER_SIZE = 8192;

    /**
     * Reads to end of stream, discarding the data, and returns the byte count; the stream is left
     * exhausted.
     */
    static public int readInputStream(InputStream is) throws IOException {
        int size = 0;
        byte[] bytes = new byte[BUFFER_SIZE];
        while(true) {
            int numread = is.read(bytes);
            if(numread == -1)
                break;
            else
                size += numread;
        }
        return size;
    }

    /**
     * Fills an exactly sized buffer, asking for at most BUFFER_SIZE bytes per read: for size 20000
     * the requests are 8192, 8192 and 3616. If the stream ends early, the remaining bytes stay
     * zero. Bytes go into the backing array directly, so the buffer returns with position 0 and
     * limit size.
     */
    static public ByteBuffer readInputStream(File file, InputStream is, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        byte[] bytes = buffer.array();
        int off = 0;
        int left = size;
        while(true) {
            if(left == 0)
                break;

            int numread = is.read(bytes, off, (BUFFER_SIZE <= left ? BUFFER_SIZE : left));
            if(numread == -1)
                break;
            else {
                off += numread;
                left -= numread;
            }
        }
        return buffer;
    }

    public static String replaceFileExtension(String filename, String oldextension, String newextension) {
        // String.replace swaps every occurrence of oldextension anywhere in the name, not only at
        // the end.
        return filename.replace(oldextension, newextension);
    }

    /**
     * Children are matched by suffix and returned as bare names without the directory path, in no
     * set order.
     */
    public static Set<String> getFilesfromDir(String dirpath, String extension) {
        File dir = new File(dirpath);
        String[] children = dir.list();
        HashSet<String> retset = new HashSet<String>();

        for (String child : children) {
            if(child.endsWith(extension)) {
                retset.add(child);
            }
        }
        return retset;
    }

    public static void main(String[] args) throws Exception {
        List<File> files = Utils.listFilesRecursive(PathUtils.getRelativeToJar("../libs"), new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith("kryo.gz");
            }
        });
        Utils.setLogLevel(LOG, "debug");
        LOG.debug("Num files => " + files.size());
        // Each task reads one file fully and returns the buffer's capacity, which equals its
        // decompressed size.
        int nt = Utils.scaleSysProcs(0.75);
        ExecutorService es = Executors.newFixedThreadPool(nt);
        List<Future<Integer>> futs = new ArrayList<Future<Integer>>();

        for(final File file : files) {
            futs.add(es.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    ByteBuffer bb = getByteBufferFromFileLowMem(file);
                    return bb.capacity();
                }
            }));
        }

        long totalcap = 0;
        // The sum is kept in a long so many files cannot overflow it; get blocks in submission
        // order and rethrows a failed read as ExecutionException.
        for(Future<Integer> fut : futs)
            totalcap += fut.get();
        es.shutdown();
        LOG.debug("Totalcap => " + totalcap);
    }

} // end of class SerializationHelper

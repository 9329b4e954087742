/*
 * Compresses strings into gzip bytes written as Base64 text and turns such text back into strings,
 * either asynchronously through AsyncTask with a ResultHandler callback or, for decompression,
 * also synchronously. The async entry points answer null or empty input at once with a null result
 * on the caller's thread. Otherwise a task runs localCompress or localUncompress in the
 * background, and a wrapping handler logs the lengths and forwards the result on the main thread.
 * Any failure in Base64, gzip or stream handling is printed and becomes a null result rather than
 * an exception.
 */
package com.sendbird.calls;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class StringUtils {
    /**
     * Fixed charset used to turn the input string into bytes before gzip, rather than the platform
     * default.
     */
    private static final String CHARSET_NAME = "UTF-8";

    static void compress(String str, final ResultHandler handler) {
        // Empty input skips the task entirely: compress("", h) calls h.onResult(null)
        // synchronously, so callers must accept both immediate and later delivery.
        if (str != null && str.length() > 0) {
            Logger.d("[StringUtils] compress(" + str.length() + ")");
            // The wrapper exists so the completion log shows input and output lengths; for a
            // 1200-char input it logs compress(1200) => followed by the Base64 length, or null on
            // failure.
            new CompressTask(str, new ResultHandler() {
                @Override
                public void onResult(String result) {
                    Logger.d("[StringUtils] compress(" + str.length() + ") => " + (result != null ? result.length() : "null"));
                    if (handler != null) {
                        handler.onResult(result);
                    }
                }
            }).execute();
        } else {
            if (handler != null) {
                handler.onResult(null);
            }
        }
    }

    static void uncompress(final String compressedStr, final ResultHandler handler) {
        // Same rule as compress: null or empty input gives an immediate synchronous null result
        // without starting a task.
        if (compressedStr != null && compressedStr.length() > 0) {
            Logger.d("[StringUtils] uncompress(" + compressedStr.length() + ")");
            new UncompressTask(compressedStr, new ResultHandler() {
                @Override
                public void onResult(String result) {
                    Logger.d("[StringUtils] uncompress(" + compressedStr.length() + ") => " + (result != null ? result.length() : "null"));
                    if (handler != null) {
                        handler.onResult(result);
                    }
                }
            }).execute();
        } else {
            if (handler != null) {
                handler.onResult(null);
            }
        }
    }

    /**
     * Runs decoding and gunzip on the calling thread; returns null for null, empty, malformed
     * Base64 or non-gzip input.
     */
    static String uncompress(String compressedStr) {
        String str = null;
        if (compressedStr != null && compressedStr.length() > 0) {
            str = localUncompress(compressedStr);
        }

        return str;
    }

    /**
     * Receives the compressed or restored string, or null when the input was empty or any step
     * failed.
     */
    interface ResultHandler {
        void onResult(String result);
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and delivers its return value to
     * onPostExecute on the main thread.
     */
    private static class CompressTask extends AsyncTask<Void, Void, String> {
        private String mStr;
        private ResultHandler mHandler;

        CompressTask(String str, ResultHandler handler) {
            mStr = str;
            mHandler = handler;
        }

        @Override
        protected String doInBackground(Void... p) {
            String hexStr = null;
            if (mStr != null && mStr.length() > 0) {
                hexStr = localCompress(mStr);
            }
            return hexStr;
        }

        @Override
        protected void onPostExecute(String hexStr) {
            if (mHandler != null) {
                mHandler.onResult(hexStr);
            }
        }
    }

    /**
     * Counterpart of CompressTask, running localUncompress on a worker thread and reporting on the
     * main thread.
     */
    private static class UncompressTask extends AsyncTask<Void, Void, String> {
        private String mCompressedStr;
        private ResultHandler mHandler;

        UncompressTask(String compressedStr, ResultHandler handler) {
            mCompressedStr = compressedStr;
            mHandler = handler;
        }

        @Override
        protected String doInBackground(Void... p) {
            String str = null;
            if (mCompressedStr != null && mCompressedStr.length() > 0) {
                str = localUncompress(mCompressedStr);
            }
            return str;
        }

        @Override
        protected void onPostExecute(String str) {
            if (mHandler != null) {
                mHandler.onResult(str);
            }
        }
    }

    /**
     * GZIPOutputStream exposes its Deflater only through the protected def field, so a subclass is
     * needed to raise the level to BEST_COMPRESSION, trading CPU time for smaller output; the
     * super constructor has already written the header, and the level applies to data deflated
     * afterwards.
     */
    private static class GZIPWithBestCompressionOutputStream extends GZIPOutputStream {
        GZIPWithBestCompressionOutputStream(OutputStream out) throws IOException {
            super(out);
            if (def != null) {
                def.setLevel(Deflater.BEST_COMPRESSION);
            }
        }
    }

    private static String localCompress(String str) {
        String hexStr = null;

        if (str != null && str.length() > 0) {
            byte[] originalBytes = str.getBytes(Charset.forName(CHARSET_NAME));

            ByteArrayOutputStream bos = null;
            GZIPWithBestCompressionOutputStream os = null;
            BufferedOutputStream bos2 = null;
            try {
                bos = new ByteArrayOutputStream();
                os = new GZIPWithBestCompressionOutputStream(bos);
                bos2 = new BufferedOutputStream(os);
                bos2.write(originalBytes);
                // Close order matters: closing the buffer flushes pending bytes into the gzip
                // stream, whose close writes the deflate tail and gzip trailer before toByteArray
                // reads the result; the later closes have no further effect, and a closed
                // ByteArrayOutputStream keeps its contents.
                bos2.close();
                os.close();
                bos.close();

                // gzip output always holds at least a header, so encode gets a non-empty array;
                // Base64.DEFAULT inserts line breaks, which decode with DEFAULT accepts.
                hexStr = encode(bos.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs only when no result was produced, because on success every stream
                // was already closed in the try block.
                if (hexStr == null) {
                    try {
                        if (bos2 != null) {
                            bos2.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return hexStr;
    }

    private static String localUncompress(String compressedStr) {
        String str = null;

        if (compressedStr != null && compressedStr.length() > 0) {
            // A null here, from malformed Base64, makes the method return null without opening any
            // stream.
            byte[] compressedBytes = decode(compressedStr);
            if (compressedBytes != null) {
                ByteArrayInputStream bis = null;
                GZIPInputStream is = null;
                BufferedInputStream bis2 = null;
                ByteArrayOutputStream bos = null;

                try {
                    bis = new ByteArrayInputStream(compressedBytes);
                    is = new GZIPInputStream(bis);
                    bis2 = new BufferedInputStream(is);
                    bos = new ByteArrayOutputStream();

                    byte[] buff = new byte[1024];
                    int length = 0;
                    // read returns -1 at end of stream; a 3000-byte payload is copied as 1024,
                    // 1024 and 952 bytes before the fourth read ends the loop.
                    while ((length = bis2.read(buff)) > 0) {
                        bos.write(buff, 0, length);
                    }
                    bis2.close();
                    is.close();
                    bis.close();
                    bos.close();

                    str = bos.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (str == null) {
                        try {
                            if (bis2 != null) {
                                bis2.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            if (bis != null) {
                                bis.close();
                            }
                            if (bos != null) {
                                bos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return str;
    }

    /**
     * Returns null for a null or empty array, or if encoding throws.
     */
    private static String encode(byte[] bytes) {
        String encodedStr = null;
        try {
            if (bytes != null && bytes.length > 0) {
                encodedStr = Base64.encodeToString(bytes, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedStr;
    }

    /**
     * Base64.decode throws IllegalArgumentException on bad input; the catch turns that into a null
     * return.
     */
    private static byte[] decode(String encodedStr) {
        byte[] decodedBytes = null;
        try {
            if (encodedStr != null && encodedStr.length() > 0) {
                decodedBytes = Base64.decode(encodedStr, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedBytes;
    }
}

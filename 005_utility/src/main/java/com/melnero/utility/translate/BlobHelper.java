package com.melnero.utility.translate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
Byte array helpers: streams, GZIP and serialized objects.
*/
public class BlobHelper {

  /** Reads the stream to its end and closes it. */
  public static byte[] readBytes(InputStream aIn) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copyStream(aIn, out);
      return out.toByteArray();
    } finally {
      aIn.close();
    }
  }

  /** Copies the input to its end into the output; neither is closed. */
  public static void copyStream(InputStream aIn, OutputStream aOut) throws IOException {
    byte[] buffer = new byte[8192];
    int n;
    while ((n = aIn.read(buffer)) != -1) {
      aOut.write(buffer, 0, n);
    }
    aOut.flush();
  }

  public static byte[] zipBytes(byte[] aBytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GZIPOutputStream gz = new GZIPOutputStream(out);
    gz.write(aBytes);
    gz.close();
    return out.toByteArray();
  }

  public static byte[] unzipBytes(byte[] aBytes) throws IOException {
    return readBytes(new GZIPInputStream(new ByteArrayInputStream(aBytes)));
  }

  public static byte[] objectToZippedBytes(Object aObj) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(aObj);
    oos.close();
    return zipBytes(out.toByteArray());
  }

  public static Object zippedBytesToObject(byte[] aBytes) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(unzipBytes(aBytes)));
    try {
      return ois.readObject();
    } finally {
      ois.close();
    }
  }

}

/*
 * Holds one lazily created ServerKeyStore for the process, opened from the store path given in
 * crypto.properties. The password comes from a single loopback socket connection when the
 * password_socket environment variable holds a port number. Otherwise it comes from a console
 * prompt with a timeout. If no store is configured or no password is obtained, getStore returns
 * null and the next call tries again.
 */
package com.melnero.utility.crypto;

import com.melnero.utility.concurrent.ConsoleInput;
import com.melnero.utility.file.ReadableProperties;
import com.melnero.utility.translate.BlobHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public final class ServerKeyStoreSingleton {
   private static final int TIMEOUT_SECONDS = 15;
   protected static final String SOCKET_KEY = "password_socket";
   protected static final String PROPERTIES_FILE = "crypto.properties";
   protected static final String PROMPT = "Please enter the key store password:";
   private static ServerKeyStoreSingleton INSTANCE = null;
   private final ServerKeyStore store;

   private ServerKeyStoreSingleton() {

      ReadableProperties props = new ReadableProperties(PROPERTIES_FILE, ',');
      if (!props.hasValue("store", null)) {
         System.out.println("WARNING: " + PROPERTIES_FILE + " not found or store not specified in " + PROPERTIES_FILE);
         System.out.println("WARNING: ServerKeyStore will be set to null (no decryption possible)");
         store = null;
      } else {
         String path = props.getString("store", null, ServerKeyStore.DEFAULT_KEYSTORE_PATH);
         System.out.println("INITIALIZING from keystore " + path);

         boolean passwordFromSocket = false;
         try {
            // Only an all-digit value selects the socket path; anything else, including an unset
            // variable, falls back to the console.
            String socketStr = System.getenv(SOCKET_KEY);
            System.out.println("Socket: " + socketStr + " (obtained form variable " + SOCKET_KEY + ")");
            String password = null;
            if (socketStr != null && socketStr.matches("[0-9]+")) {
               passwordFromSocket = true;
               int port = Integer.parseInt(socketStr);
               password = getPassFromSocket(port);
            } else {
               ConsoleInput ci = new ConsoleInput(1, TIMEOUT_SECONDS, TimeUnit.SECONDS);
               password = ci.readLine(PROMPT);
            }
            if (password != null) {
               System.out.println("Thank you - got password");
               store = new ServerKeyStore(path, password);
            } else {
               System.out.println("Password is null");
               store = null;
            }
         } catch (Exception ex) {
            System.out.println(ex.getMessage());
            // Once the socket path is chosen, any failure, including a failure to open the store,
            // ends the process with status 1. Failures on the console path are rethrown unchecked.
            if (passwordFromSocket) {
               System.out.println("Forcing stop...");
               System.exit(1);
            }
            throw new RuntimeException(ex);
         }
      }
   }

   /**
    * Listens on the loopback interface only, accepts one client and reads until that client closes
    * the stream. All bytes read, including any trailing newline, become the password, decoded in
    * the platform default charset.
    */
   private String getPassFromSocket(int aPort) throws Exception {
      System.out.println("getPassFromSocket(" + aPort + ")");
      ServerSocket server = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
      Socket client = server.accept();
      System.out.println("client connected... listening for password");
      InputStream in = client.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      BlobHelper.copyStream(in, out);
      in.close();
      server.close();
      return out.toString();
   }

   /**
    * Synchronized so that concurrent first calls build only one instance. A null store resets
    * INSTANCE, so a later call retries reading the configuration and getting the password.
    */
   public static synchronized ServerKeyStore getStore() {
      if (INSTANCE == null) {
         INSTANCE = new ServerKeyStoreSingleton();
         if (INSTANCE.store == null) {
            System.out.println("Was not able to initalize ServerKeyStore. Resetting ServerKeyStoreSingleton to null");
            INSTANCE = null;
            return null;
         }
      }
      return INSTANCE.store;
   }

}

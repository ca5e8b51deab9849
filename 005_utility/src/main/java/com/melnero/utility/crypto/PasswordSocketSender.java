/*
 * Reads a password line from standard input and writes its bytes to a local TCP port named by an
 * environment variable, retrying the connection for a while. Exit codes: 1 means no variable, 2
 * means not all digits, and 3 means no connection or an I/O error.
 */
package com.melnero.utility.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Scanner;

public final class PasswordSocketSender {
	public static void main(String [] args) {
		@SuppressWarnings("resource")
		Scanner scanner = new Scanner(System.in);
		String socketStr = System.getenv(ServerKeyStoreSingleton.SOCKET_KEY);
		if (socketStr == null) {
			System.out.println("No socket provided");
			System.exit(1);
		} else if (!socketStr.matches("[0-9]+")) {
			System.out.println("Bad socket: " + socketStr);
			System.exit(2);
		}
		try {
		    System.out.println("Please enter the key store password:");
		    String password = scanner.nextLine();
		    int port = Integer.parseInt(socketStr);
		    Socket socket = waitForSocket(port);
		    if (socket != null) {
			    OutputStream os = socket.getOutputStream();
			    // getBytes() uses the platform default charset, and closing the stream marks the
			    // end of the password for the reader.
			    os.write(password.getBytes());
			    os.close();
			    socket.close();
			    System.out.println("done");
		    } else {
		    	System.out.println("Unable to open socket");
		    	System.exit(3);
		    }
		} catch (IOException ex) {
			ex.printStackTrace();
			System.exit(3);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
	}

	private static Socket waitForSocket(int aPort) {
		Socket socket = null;
		try {
			System.out.print("waiting");
			// Makes up to 200 attempts 100 ms apart, about 20 seconds in all, and stops after the
			// first successful connect.
			for (int i = 0; i < 200 && socket == null; i++) {
				try {
					socket = new Socket("localhost", aPort);
				} catch (IOException ex) {
				}
				System.out.print(".");
				Thread.sleep(100);
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		return socket;
	}
}

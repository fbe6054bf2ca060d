/*
 * Host stand-in: the game's chat server that MessageRoutingService talks to. A line server over
 * TLS on 127.0.0.1:9999: OK for AUTH/JOIN/LEAVE, each "SEND type channel body" routed as
 * "NOTI channel type body" to the connections that joined that channel, ERR otherwise. Its key
 * and certificate (for 127.0.0.1) are the test trust store that the build makes (pom.xml), and
 * close() also closes every connection.
 */
package com.ixberel.host;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer implements Closeable {
	private final ServerSocket _server;
	private final Map<String, Set<PrintWriter>> _channels = new HashMap<String, Set<PrintWriter>>();
	private final List<Socket> _clients = new ArrayList<Socket>();

	public ChatServer() throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		_server = tls.getServerSocketFactory().createServerSocket(9999, 10, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket client = _server.accept();
						synchronized (_clients) {
							_clients.add(client);
						}
						Thread serve = new Thread(new Runnable() {
							public void run() {
								serve(client);
							}
						});
						serve.setDaemon(true);
						serve.start();
					}
				} catch (IOException closed) {
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
			String line;
			while ((line = in.readLine()) != null) {
				String[] part = line.split(" ", 4);
				synchronized (_channels) {
					if (part[0].equals("AUTH") && part.length == 4) {
						out.println("OK");
					} else if ((part[0].equals("JOIN") || part[0].equals("LEAVE")) && part.length == 2) {
						if (!_channels.containsKey(part[1]))
							_channels.put(part[1], new HashSet<PrintWriter>());
						if (part[0].equals("JOIN"))
							_channels.get(part[1]).add(out);
						else
							_channels.get(part[1]).remove(out);
						out.println("OK");
					} else if (part[0].equals("SEND") && part.length == 4) {
						if (_channels.containsKey(part[2]))
							for (PrintWriter member : _channels.get(part[2]))
								member.println("NOTI " + part[2] + " " + part[1] + " " + part[3]);
					} else {
						out.println("ERR unknown command " + part[0]);
					}
				}
			}
			client.close();
		} catch (IOException e) {
		}
	}

	public void close() throws IOException {
		_server.close();
		synchronized (_clients) {
			for (Socket client : _clients)
				client.close();
		}
	}
}

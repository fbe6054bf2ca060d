/*
 * Keeps one TLS connection to a chat routing server and relays its line-based protocol to a native
 * callback id registered through NativeSupport. init creates the single instance; its constructor
 * connects, starts a background reader and sends AUTH. After that, join, leave and send each write
 * one command line, serialized on the writer. The reader turns each server line into a JSON object
 * with a command field and passes it to the current callback id, which updateMsgCallback can swap.
 * When the stream ends or reading fails, the socket is closed and the instance is cleared so init
 * can run again.
 */
package com.ixberel.api;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRoutingService {
	private static MessageRoutingService _inst;
	/**
	 * Read by the reader thread for each message; volatile so a swap made in updateMsgCallback is
	 * seen there.
	 */
	private volatile int	_msgCallback;
	private Socket 				_socket;
	private BufferedWriter		_writer;
	private BufferedReader		_reader;
	/**
	 * Host used by the constructor on port 9999; setTestMode must run before init to take effect.
	 */
	private static String 			_domain = "api.ixberel.com";
	
	public static void setTestMode(String url) {		
		_domain = url.replace("https://", "").split(":")[0]; // get only host.
	}
	
	public static MessageRoutingService getInstanceIfExist() {
		if(_inst != null) {
			return _inst;
		} else {
			Log.e("libpatisdk", "Initialize Required");
			return null;
		}
	}
	
	/**
	 * On each path that keeps no new instance, the error goes to msgCallback and that id is then
	 * unregistered, so it does not stay registered without a connection.
	 */
	public static synchronized void init(int appId, String gameUserToken, String chatTicket, int msgCallback) {	
		if(_inst != null) {
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("command", "ERR");
				jObj.put("errorMsg", "Already Initialized"); 
				NativeSupport.CallNativeTS(msgCallback, jObj.toString());
				NativeSupport.UnregisterNativeCallbackTS(msgCallback);					
			} catch (JSONException e) {
				NativeSupport.CallNativeTS(msgCallback, "{ \"command\":\"ERR\", \"errorMsg\":\"invalid json\" }");
				NativeSupport.UnregisterNativeCallbackTS(msgCallback);	
			}
		} else {
			try {
				_inst = new MessageRoutingService(appId, gameUserToken, chatTicket, msgCallback);
			} catch (UnknownHostException e) {
				NativeSupport.CallNativeTS(msgCallback, "{ \"command\":\"ERR\", \"errorMsg\":\"unknown host\" }");
				NativeSupport.UnregisterNativeCallbackTS(msgCallback);	
			} catch (IOException e) {
				NativeSupport.CallNativeTS(msgCallback, "{ \"command\":\"ERR\", \"errorMsg\":\"io exception\" }");
				NativeSupport.UnregisterNativeCallbackTS(msgCallback);	
			} catch (Exception e) {
				NativeSupport.CallNativeTS(msgCallback, "{ \"command\":\"ERR\", \"errorMsg\":\"unknown exception\" }");
				NativeSupport.UnregisterNativeCallbackTS(msgCallback);	
			}
		}
	}
	
	private MessageRoutingService(int appId, String gameUserToken, String chatTicket, int msgCallback) throws Exception {
		_msgCallback = msgCallback;
		// The AUTH line carries the user token and chat ticket, so the socket is TLS and the
		// server's certificate must name _domain.
		SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(_domain, 9999);
		SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		_socket = socket;
		_writer = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream()));
		_reader = new BufferedReader(new InputStreamReader(_socket.getInputStream()));		
		// The reader starts before AUTH is written, so the server's reply to AUTH is already being
		// read.
		read();
		// For appId 42 the line is AUTH 42, then the token and ticket separated by spaces, ending
		// in CRLF.
		write(String.format("AUTH %d %s %s\r\n", appId, gameUserToken, chatTicket) );
	}
	
	public void join(int topic) {
		write(String.format("JOIN %d\r\n", topic));		
	}
	public void leave(int topic) {
		write(String.format("LEAVE %d\r\n", topic));			
	}
	public void send(int msgType, String channel, String message) {
		// The body goes out as URL-safe Base64 without line breaks, from the platform's default
		// charset bytes, so spaces in it cannot split the command; "hi" is sent as aGk=.
		String encMessage = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);		
		write(String.format("SEND %d %s %s\r\n", msgType, channel, encMessage));	
	}
	
    public void updateMsgCallback(int msgCallback) {
    	// The new id is stored before the old one is unregistered, so later messages go to the new
    	// id.
    	int oldCallback = _msgCallback;
		_msgCallback = msgCallback;		
    	NativeSupport.UnregisterNativeCallbackTS(oldCallback);		
	}
	
	private void write(String line) {
		// Locking on the writer keeps lines from concurrent callers whole; a write failure is
		// reported to the callback as an ERR object instead of being thrown.
		synchronized(_writer) {
			try {
				// AUTH lines carry the user token, so only the command is logged for them.
				Log.e("libpatisdk", "line sended : " + (line.startsWith("AUTH ") ? "AUTH ***" : line));
				_writer.write(line); _writer.flush();
			} catch (IOException e) {
				Utility.printStackTrace(e);
				NativeSupport.CallNativeTS(_msgCallback, "{ \"command\":\"ERR\", \"errorMsg\":\"io exception\" }");
			}
		}
	}
	
	private void read() {	
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					while(true) {
						// readLine returns null when the server closes the stream, which ends the
						// loop and runs the cleanup below.
						String line = _reader.readLine();
						if(line == null)
							break;
						JSONObject jObj = new JSONObject();
						// The limit of 2 keeps the body whole: "ERR bad ticket" gives command ERR
						// and body "bad ticket".
						String[] splitCommand = line.split(" ", 2);
						Log.e("libpatisdk", "received line:" + line);
						if(splitCommand.length < 1) {
							jObj.put("command", "ERR");
							jObj.put("errorMsg", "Can't Receive Command From Chat Server");
							NativeSupport.CallNativeTS(_msgCallback, jObj.toString());	
							continue;
						}
						
						String command = splitCommand[0];
						jObj.put("command", command);						
						// OK needs no body; any other command without one is reported as an error
						// object that still carries the command.
						if(command.equals("OK")) {				
							NativeSupport.CallNativeTS(_msgCallback, jObj.toString());								
						} else if(splitCommand.length < 2) {							
							jObj.put("errorMsg", "Message Have No Body");
							NativeSupport.CallNativeTS(_msgCallback, jObj.toString());	
						} else {
							final String orgBody = splitCommand[1];
							if(command.equals("ERR")) {
								jObj.put("errorMsg", orgBody);
								NativeSupport.CallNativeTS(_msgCallback, jObj.toString());								
							} else if(command.equals("NOTI")) {
								// A NOTI body is topic, message type and Base64 text: "7 1 aGk="
								// yields topic "7", msgType "1" and message "hi", with topic and
								// type kept as strings.
								String[] splitBody = orgBody.split(" ", 3);
								if(splitBody.length < 3) {
									jObj.put("errorMsg", "Message Body Insufficient");
									jObj.put("orgBody", orgBody);
									NativeSupport.CallNativeTS(_msgCallback, jObj.toString());	
								} else {
									jObj.put("topic", splitBody[0]);
									jObj.put("msgType", splitBody[1]);
									jObj.put("message", new String(Base64.decode(splitBody[2], Base64.NO_WRAP | Base64.URL_SAFE)));
									NativeSupport.CallNativeTS(_msgCallback, jObj.toString());	
								}
							} else {
								// Unrecognized commands are still forwarded, carrying the command
								// name and an error message.
								jObj.put("errorMsg", "Unkown Command in Client");
								NativeSupport.CallNativeTS(_msgCallback, jObj.toString());	
							}							
						}
					}
				} catch (Exception e) {
					// A JSON or Base64 decode failure ends the reader loop entirely, not only the
					// current line, and leads to the cleanup below.
					Utility.printStackTrace(e);
				} finally {
					// The connection is gone: release it and the message callback, so that init
					// can connect again.
					try {
						_socket.close();
					} catch (IOException e) {
						Utility.printStackTrace(e);
					}
					synchronized (MessageRoutingService.class) {
						if (_inst == MessageRoutingService.this)
							_inst = null;
					}
					NativeSupport.UnregisterNativeCallbackTS(_msgCallback);
				}
			}
		  });
	}
	
	
}

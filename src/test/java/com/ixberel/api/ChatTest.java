/*
 * Tests the chat service through NativeSupport's entry points. Native answers are read from
 * NativeHost's record, and in the second test they come from a local ChatServer. The tests run in
 * name order: a_ covers calls made before any connection, and b_ covers joining, messaging, a
 * repeated init, and reconnecting after the server closes.
 */
package com.ixberel.api;

import com.ixberel.host.ChatServer;
import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	/**
	 * Polls up to 500 times at 10 ms, about five seconds, until count answers for the callback id
	 * are recorded. Each call "11 {...}" becomes "{...}". The list is rebuilt each round and may
	 * hold fewer than count entries on timeout.
	 */
	private static List<String> textsFor(int id, int count) throws InterruptedException {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 500 && texts.size() < count; i++) {
			texts.clear();
			// Callbacks arrive from other threads, so the record is read under its lock.
			synchronized (NativeHost.calls) {
				for (String call : NativeHost.calls)
					if (call.startsWith(id + " "))
						texts.add(call.substring(String.valueOf(id).length() + 1));
			}
			Thread.sleep(10);
		}
		return texts;
	}

	@Test
	public void a_callbackBeforeInitAnswersInitializeRequired() {
		GameActivity.start("GOOG", false);
		NativeSupport.setChatMessageCallback(5);
		NativeSupport.joinChannel(7);

		// A callback set before init is answered with this error and then released, and
		// joinChannel also fails.
		assertEquals("{\"command\":\"ERR\",\"errorMsg\":\"Initialize Required\"}", NativeHost.textFor(5));
		assertTrue(NativeHost.released(5));

		// no chat server yet: the connection fails with the same "command" key as every answer
		NativeSupport.NativeHttpRequest.setTestMode("https://127.0.0.1");
		NativeSupport.initializeMeRSService(3, "user-3", "ticket", 6);
		assertEquals("{ \"command\":\"ERR\", \"errorMsg\":\"io exception\" }", NativeHost.textFor(6));
		assertTrue(NativeHost.released(6));
	}

	@Test
	public void b_messagesReachTheChannelsJoined() throws Exception {
		GameActivity.start("GOOG", false);
		try (ChatServer server = new ChatServer()) {
			NativeSupport.NativeHttpRequest.setTestMode("https://127.0.0.1");
			NativeSupport.initializeMeRSService(3, "user-3", "ticket", 10);
			assertEquals("{\"command\":\"OK\"}", textsFor(10, 1).get(0));

			NativeSupport.setChatMessageCallback(11);
			// Setting the message callback is what releases init's callback 10.
			assertTrue(NativeHost.released(10));
			NativeSupport.joinChannel(7);
			NativeSupport.joinChannel(8);
			NativeSupport.leaveChannel(8);
			// Waits for the three answers to join, join and leave before sending, which puts the
			// messages at indexes 3 and 4.
			textsFor(11, 3);
			NativeSupport.sendMessage(1, "7", "hello guild");
			NativeSupport.sendMessage(1, "8", "nobody hears this");
			NativeSupport.sendMessage(2, "7", "안녕 👋");
			List<String> texts = textsFor(11, 5);

			// Only the two channel-7 messages arrive; the one sent to channel 8, which was left,
			// does not.
			assertEquals(5, texts.size());
			JSONObject first = new JSONObject(texts.get(3));
			assertEquals("NOTI", first.getString("command"));
			assertEquals("7", first.getString("topic"));
			assertEquals("1", first.getString("msgType"));
			assertEquals("hello guild", first.getString("message"));
			assertEquals("안녕 👋", new JSONObject(texts.get(4)).getString("message"));

			NativeSupport.initializeMeRSService(3, "user-3", "ticket", 12);
			// A second init while connected is refused without touching the open connection.
			assertEquals("{\"command\":\"ERR\",\"errorMsg\":\"Already Initialized\"}", NativeHost.textFor(12));
		}

		// the server closed the connection: the service lets it go, and init connects again
		for (int i = 0; i < 500 && !NativeHost.released(11); i++)
			Thread.sleep(10);
		// Callback 11 is released once the closed connection is noticed; the loop above waits up
		// to five seconds for that.
		assertTrue(NativeHost.released(11));
		try (ChatServer server = new ChatServer()) {
			NativeSupport.initializeMeRSService(3, "user-3", "ticket", 13);
			assertEquals("{\"command\":\"OK\"}", textsFor(13, 1).get(0));
		}
	}
}

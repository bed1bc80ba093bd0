/*
 * Drives EMVTransaction end to end against a SimulatedReader on a simulated Bluetooth LE link and
 * a local PaymentServer. Reader events are recorded in events and server callbacks in replies.
 * Each test connects or not, scripts the reader's reply to a command key with answer, starts a
 * payment call and waits for the callback with waitFor. It then checks the payload map that the
 * transaction filled in place and the frames the reader received. Both lists are copy-on-write
 * because callbacks arrive on SDK and network threads while the test thread reads them.
 */
package com.calnerel.paymentsdk;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.calnerel.paymentsdk.resthandler.ICallback;
import com.calnerel.paymentsdk.resthandler.RestServiceClient;
import com.calnerel.paymentsdk.service.IDTECHBLEService;
import com.calnerel.paymentsdk.transaction.EMVTransaction;
import com.calnerel.paymentsdk.transaction.ICallbackEMV;
import com.calnerel.paymentsdk.transaction.TransactionAction;
import com.calnerel.server.PaymentServer;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.sim.LeLink;
import com.zallatia.sim.SimulatedReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The payment flow on the simulated reader's LE link and the payment server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EMVTransactionTest {

	private static final String NAME = "IDTECH-VP3300-77001";
	private static final String ADDRESS = "00:1C:97:77:00:01";
	/**
	 * The reader's answer to command 0302 in setUp.
	 */
	private static final String TERMINAL_DATA = "9F350122" + "9F330360F8C8";
	/** Tags of a transaction result (the result's parse needs over 89 bytes). */
	private static final String TAGS = "9F0206000000000100" + "9F0306000000000000" + "9C0100" + "9A03250101" + "5F2A020840"
			+ "9F360200" + "9F1A020840" + "9F1007060A0A03A00000" + "9F3704A1B2C3D4" + "95050000008000" + "9F3403420300";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<String> replies = new CopyOnWriteArrayList<String>();
	private PaymentServer server;
	private SimulatedReader reader;
	private LeLink link;
	private RestServiceClient client;
	private EMVTransaction transaction;

	@Before
	public void setUp() throws Exception {
		server = new PaymentServer();
		// Each answer maps a command key to a status byte and reply data. These five are the
		// baseline every test starts from, and later answers for the same key replace them, as the
		// 1201 serial-number changes show.
		reader = new SimulatedReader().answer("0302", 0x00, SimulatedReader.bytes(TERMINAL_DATA))
				.answer("2900", 0x00, "VP3300 Bluetooth FW v1.01.090".getBytes())
				.answer("1201", 0x00, "5300123456".getBytes())
				.answer("2906", 0x00, "EMV Common L2 V1.10".getBytes())
				.answer("6014", 0x00, SimulatedReader.bytes("00"));
		link = LeLink.attach(reader, NAME, ADDRESS, true);
		// The callbacks prefix ok or failed, which the assertions check with startsWith.
		client = new RestServiceClient(server.getUrl(), new ICallback() {
			public void onSuccess(String response) {
				replies.add("ok " + response);
			}

			public void onFailure(String response) {
				replies.add("failed " + response);
			}
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Reader events land in events: found with the address, connected, disconnected, and any
		// other message as it came.
		transaction = new EMVTransaction(client, new ICallbackEMV() {
			public void onDeviceFound(BluetoothDevice device) {
				events.add("found " + device.getAddress());
			}

			public void onDeviceConnected() {
				events.add("connected");
			}

			public void onDeviceDisconnected() {
				events.add("disconnected");
			}

			public void onMessage(String message) {
				events.add(message);
			}
		}, activity, DEVICE_TYPE.DEVICE_VP3300_BT);
	}

	@After
	public void tearDown() {
		// the reader goes away too, so that the SDK's threads for it end
		reader.disconnect();
		transaction.disconnectDevice();
		server.stop();
	}

	/** The scan finds the reader, which connects by name and disconnects. */
	@Test
	public void findConnectAndDisconnectReader() {
		// No waitFor after the scan: the found event is expected by the time scanForDevices
		// returns, while the connection is awaited.
		transaction.scanForDevices("IDTECH", 0);
		assertEquals("found " + ADDRESS, events.get(0));
		assertTrue(transaction.connectDeviceByName(NAME));
		waitFor(() -> events.contains("connected"));
		assertTrue(transaction.disconnectDevice());
		// disconnected is checked without waiting, so disconnectDevice must have reported it
		// before returning.
		assertTrue(events.contains("disconnected"));
	}

	/** A tapped card's data goes to the server, whose approval reaches the caller. */
	@Test
	public void tappedCardSaleIsApproved() {
		connect();
		// Scripts the reply to 0240 as a result record: a leading byte, the shared TAGS and three
		// more tags.
		reader.answer("0240", 0x00, SimulatedReader.bytes("01" + TAGS + "9F270180" + "FF81010A" + "5A08476173FFFFFF0119"));
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("transaction_amount", "1.00");
		// performEMVSale fills payload in place, so the checks below read what it added: format,
		// entry mode P and the serial number from the 1201 answer.
		transaction.performEMVSale(TransactionAction.SALE, payload);
		waitFor(() -> !replies.isEmpty());
		// The message argument shows the full reply if the check fails.
		assertTrue(replies.get(0), replies.get(0).startsWith("ok ") && replies.get(0).contains("\"status\":\"approved\""));
		assertEquals("idtech_emv", payload.get("e_format"));
		assertEquals("P", payload.get("entry_mode_id"));
		assertEquals("5300123456", payload.get("device_serial_number"));
	}

	/** The reader's idle and sleep timeouts go out as seconds in hex; the SDK's logs are cleared. */
	@Test
	public void readerTimeoutsAndClearLog() {
		connect();
		// Counting frames before the call isolates what setTimeouts sends.
		int before = reader.received().size();
		assertTrue(transaction.setTimeouts(1, 30));
		List<SimulatedReader.Frame> sent = reader.received();
		// one F0-00 frame (the reader's idle and sleep times) and nothing else
		assertEquals(before + 1, sent.size());
		// 1 and 30 minutes are 60 and 1800 seconds, which are 003C and 0708 in hex, the key's last
		// eight digits.
		assertEquals("F000003C0708", sent.get(before).key);
		// a log file for clearLog to delete
		IDT_VP3300.getSDKInstance().log_setSaveLogEnable(true);
		transaction.clearLog();
		// Neither setTimeouts nor clearLog may add an event beyond those of connecting.
		assertEquals(Arrays.asList("found " + ADDRESS, "connected"), events);
	}

	/** A card-not-present refund goes to the server; its approval reaches the caller (no setup first). */
	@Test
	public void cardNotPresentRefundIsApproved() {
		// A refund with a card number and no reader connected goes straight to the server.
		transaction.performRefund(request("4761739001010119", "5.00", "refund"));
		waitFor(() -> !replies.isEmpty());
		assertTrue(replies.get(0), replies.get(0).startsWith("ok ") && replies.get(0).contains("\"action\":\"refund\""));
	}

	/**
	 * The server's configuration for the reader's serial number sets the reader up, an unknown
	 * serial number is refused; later replies still reach the caller.
	 */
	@Test
	public void initialSetupConfiguresReaderThenRepliesStillReachCaller() throws Exception {
		// Two known serial numbers with different terminal_ics_type values; the reader's 6016
		// frame later carries the value as one byte, 5 as 05 and 3 as 03.
		server.configure("5300123456", new JSONObject().put("terminal_ics_type", 5));
		server.configure("5300654321", new JSONObject().put("terminal_ics_type", 3));
		connect();
		transaction.runInitialDeviceSetup();
		waitFor(() -> !replies.isEmpty());
		assertEquals("ok Device Initialized", replies.get(0));
		assertEquals("05", SimulatedReader.hex(reader.lastReceived("6016").data));

		// another reader, as its serial number tells
		reader.answer("1201", 0x00, "5300654321".getBytes());
		transaction.runInitialDeviceSetup();
		waitFor(() -> replies.size() == 2);
		assertEquals("ok Device Initialized", replies.get(1));
		assertEquals("03", SimulatedReader.hex(reader.lastReceived("6016").data));

		// A serial number the server has no configuration for, so setup fails with the server's
		// unknown-device text.
		reader.answer("1201", 0x00, "5300999999".getBytes());
		transaction.runInitialDeviceSetup();
		waitFor(() -> replies.size() == 3);
		assertTrue(replies.get(2), replies.get(2).startsWith("failed ") && replies.get(2).contains("unknown device"));

		// An AVS-only request with no amount is still approved after the refused setup.
		transaction.performAVSOnly(request("4761739001010119", null, "avs_only"));
		waitFor(() -> replies.size() == 4);
		assertTrue(replies.get(3), replies.get(3).contains("\"status\":\"approved\""));
	}

	/** A swiped card is sent as its tracks with entry mode S, and no chip data. */
	@Test
	public void swipedCardPayload() {
		connect();
		String track2 = ";4761739001010119=25122011143804400000?";
		// The length field is the track's character count as two hex digits: these 39 characters
		// give 27.
		String swipe = "8002" + "00" + String.format("%02X", track2.length()) + "00" + "02" + "00"
				+ SimulatedReader.hex(track2.getBytes());
		reader.answer("0240", 0x00, SimulatedReader.bytes(swipe));
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("transaction_amount", "2.50");
		// A stale emv_request put in by hand; the swipe path must remove it, as assertNull checks
		// below.
		payload.put("emv_request", "left from an earlier read");
		transaction.performEMVSale(TransactionAction.SALE, payload);
		waitFor(() -> !replies.isEmpty());
		assertTrue(replies.get(0), replies.get(0).startsWith("ok "));
		assertEquals("idtech", payload.get("e_format"));
		assertEquals("S", payload.get("entry_mode_id"));
		// the reader's message as it came, its card data inside
		assertTrue(payload.get("e_track_data").toString().contains(swipe));
		assertNull(payload.get("emv_request"));
		// The test never set action, so the sale adds it.
		assertEquals("sale", payload.get("action"));
	}

	/**
	 * What the SDK reports decides the payload: a chip read goes as EMV data with its key serial
	 * number; a swipe after a failed chip read is a technical fallback, after a chip without a
	 * matching application a non-technical one; a refund keeps its action. A chip sale's start on
	 * the reader (which goes on, status 0x63) is no failure.
	 */
	@Test
	public void chipAndFallbackPayloads() {
		// Calls the service's listener methods directly, as the SDK would, to reach each payload
		// branch without reader traffic.
		IDTECHBLEService service = transaction.getIdTechBLEService();
		HashMap<String, Object> chip = sale();
		IDTEMVData emv = new IDTEMVData();
		// Result 4 with tags counts as a chip read: format idtech_emv and entry mode C.
		emv.result = 4;
		// Insertion order matters because emv_request joins each tag in map order as key, one-byte
		// length and value: 9F27 01 80, then DFEE12 0A and its ten bytes, and e_serial_number
		// takes the DFEE12 value.
		emv.unencryptedTags = new LinkedHashMap<String, byte[]>();
		emv.unencryptedTags.put("9F27", SimulatedReader.bytes("80"));
		emv.unencryptedTags.put("DFEE12", SimulatedReader.bytes("FFFF9876543210E00001"));
		service.emvTransactionData(emv);
		assertEquals("idtech_emv", chip.get("e_format"));
		assertEquals("C", chip.get("entry_mode_id"));
		assertEquals("9F270180DFEE120AFFFF9876543210E00001", chip.get("emv_request"));
		assertEquals("FFFF9876543210E00001", chip.get("e_serial_number"));

		HashMap<String, Object> technical = sale();
		emv = new IDTEMVData();
		// Result 10 followed by a swipe gives entry mode F with a technical fallback.
		emv.result = 10;
		service.emvTransactionData(emv);
		service.swipeMSRData(card());
		assertEquals("F", technical.get("entry_mode_id"));
		assertEquals("technical", technical.get("fallback_type"));

		// The map says sale but the call says REFUND, and the later check shows the call's action
		// replaces the map's.
		HashMap<String, Object> noAid = new HashMap<String, Object>(request(null, "3.00", "sale"));
		transaction.performEMVSale(TransactionAction.REFUND, noAid);
		emv = new IDTEMVData();
		// Result 0x5005 followed by a swipe gives the no_aid fallback and the plain swipe format.
		emv.result = 0x5005;
		service.emvTransactionData(emv);
		service.swipeMSRData(card());
		assertEquals("F", noAid.get("entry_mode_id"));
		assertEquals("no_aid", noAid.get("fallback_type"));
		assertEquals("refund", noAid.get("action"));
		assertEquals("idtech", noAid.get("e_format"));
		// All three payloads go to the server; waiting for three replies keeps them from mixing
		// with the next step.
		waitFor(() -> replies.size() == 3);

		connect();
		// Now with a reader: 6014 answers 03, and the start command 6010 answers status 0x63,
		// which the transaction must treat as still going on.
		reader.answer("6014", 0x00, SimulatedReader.bytes("03")).answer("6010", 0x63, null);
		events.clear();
		sale();
		// Exactly one start frame and no message event show that the 0x63 status raised no
		// failure.
		assertEquals(1, reader.count("6010"));
		assertTrue(events.toString(), events.isEmpty());
	}

	/** Values outside 0, 1, 5, 10, ... 30 minutes are refused and nothing is sent. */
	@Test
	public void setTimeoutsRefusesValuesOutsideTheSet() {
		// 2 in the first call and 45 in the second fall outside the allowed set, so both calls
		// return false.
		assertFalse(transaction.setTimeouts(2, 5));
		assertFalse(transaction.setTimeouts(5, 45));
		// events staying empty shows that the refusals raised no message.
		assertTrue(events.isEmpty());
	}

	/** A refusal and an unreachable server both come back as failures. */
	@Test
	public void serverFailuresReachCallerAsFailures() {
		// The server refuses an empty card number with a no-card-data failure.
		transaction.performAuthOnly(request("", "4.00", "auth_only"));
		waitFor(() -> !replies.isEmpty());
		assertTrue(replies.get(0), replies.get(0).startsWith("failed ") && replies.get(0).contains("no card data"));

		// After stop the connection itself fails, and the failure text starts with the exception's
		// java.net. class name.
		server.stop();
		transaction.performAuthOnly(request("4761739001010119", "4.00", "auth_only"));
		waitFor(() -> replies.size() == 2);
		assertTrue(replies.get(1), replies.get(1).startsWith("failed java.net."));
	}

	/** A sale started with no reader connected, whose card read the SDK then reports. */
	private HashMap<String, Object> sale() {
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("transaction_amount", "3.00");
		transaction.performEMVSale(TransactionAction.SALE, payload);
		return payload;
	}

	/**
	 * A minimal swipe record with a key serial number, used for the two fallback cases.
	 */
	private static IDTMSRData card() {
		IDTMSRData card = new IDTMSRData();
		card.cardData = SimulatedReader.bytes("8002002700020031");
		card.KSN = SimulatedReader.bytes("FFFF9876543210E00002");
		return card;
	}

	private static HashMap<String, Object> request(String cardNumber, String amount, String action) {
		HashMap<String, Object> payload = new HashMap<String, Object>();
		// A null card number or amount leaves the key out entirely, which the no-card and
		// no-amount requests rely on.
		if (cardNumber != null)
			payload.put("card_number", cardNumber);
		if (amount != null)
			payload.put("transaction_amount", amount);
		payload.put("action", action);
		return payload;
	}

	private void connect() {
		// Scans, connects by the known address and waits until the connected event arrives.
		transaction.scanForDevices();
		assertTrue(transaction.connectDeviceByAddress(ADDRESS));
		waitFor(() -> events.contains("connected"));
	}
}

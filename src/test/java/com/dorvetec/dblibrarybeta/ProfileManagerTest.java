/*
 * Exercises ProfileManager's GET and POST against a local ProfileServer, and the ProfileUtility
 * JSON conversions. Results arrive through the RESTResponse delegate in posted and got. Tasks run
 * inline, but their results are delivered on the main looper, so each test starts its requests and
 * then idles the looper with run before asserting. Profiles are compared through fields, the
 * deviceProfile object that ProfileToJSON writes, so all settings are checked as one string.
 * Failures such as an HTTP status, a malformed URL or a timeout are expected as text in the same
 * two fields.
 */
package com.dorvetec.dblibrarybeta;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorvetec.server.ProfileServer;
import com.zallatia.device.StructConfigParameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The profile client against the profile server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private ProfileServer server;
    private String posted, got;
    /**
     * Made per test instance, so posted and got start null in each test.
     */
    private final ProfileManager manager = new ProfileManager(new RESTResponse() {
        public void postProfileResult(String resultPOST) { posted = resultPOST; }
        public void getProfileResult(String resultGET) { got = resultGET; }
    });

    @Before
    public void setUp() throws Exception {
        // Each task runs on the test thread; its onPostExecute waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new ProfileServer();
        manager.setUrl(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A fixed profile used both as input and as the expected value.
     */
    private static StructConfigParameters sample() {
        StructConfigParameters p = new StructConfigParameters();
        p.setBaudRate(4800);
        p.setFrequenceInput(48000);
        p.setFrequenceOutput(44100);
        p.setRecordBufferSize(4096);
        p.setRecordReadBufferSize(2048);
        p.setVolumeLevelAdjust((short) 3);
        p.setDirectionOutputWave((short) 1);
        p.setUseVoiceRecognition((short) 1);
        p.setShuttleChannel((byte) 0x30);
        p.setPowerupWhenSwipe((short) 1);
        p.setPowerupLastBeforeCMD((short) 1);
        p.setForceHeadsetPlug((short) 1);
        p.setReverseAudioEvents((short) 1);
        return p;
    }

    /**
     * Comparing only the deviceProfile object keeps the model and other wrapper keys out of the
     * comparison.
     */
    private static String fields(StructConfigParameters p) throws Exception {
        return ProfileUtility.ProfileToJSON(p).getJSONObject("deviceProfile").toString();
    }

    private void run() {
        // Delivers the queued onPostExecute callbacks; without this step posted and got stay null.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fetchGivesThePhonesStoredProfile() throws Exception {
        // Set before both calls so that the GET asks for the same phone the POST stored.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7"); // a space in the query
        manager.doPost(sample());
        run();
        // The GET starts only after the POST's result was delivered, so the profile is already
        // stored.
        manager.doGet();
        run();
        assertEquals(fields(sample()), fields(ProfileUtility.JSONtoProfile(got)));
    }

    @Test
    public void uploadReportsTheStoredProfile() throws Exception {
        manager.doPost(sample());
        run();
        // The POST's delegate result must equal the sample's deviceProfile fields.
        assertEquals(fields(sample()), new JSONObject(posted).toString());
    }

    @Test
    public void profileToJsonAndBack() throws Exception {
        JSONObject written = ProfileUtility.ProfileToJSON(sample());
        // The wrapper also carries the phone's model.
        assertEquals(android.os.Build.MODEL, written.getString("model"));
        // ProfileToJSON writes {deviceProfile,…}; JSONtoProfile reads profiles[0].
        String read = new JSONObject().put("profiles",
                new JSONArray().put(written.getJSONObject("deviceProfile"))).toString();
        assertEquals(fields(sample()), fields(ProfileUtility.JSONtoProfile(read)));
    }

    @Test
    public void missingKeysKeepTheDefaults() throws Exception {
        // The default profile's fields, which are the expected result when nothing is read.
        String defaults = fields(new StructConfigParameters());
        manager.doGet(); // nothing stored: {"profiles":[]}
        run();
        assertEquals(defaults, fields(ProfileUtility.JSONtoProfile(got)));

        // A profile with only baud should differ from the defaults in that key alone.
        JSONObject expected = new JSONObject(defaults).put("baud", 9600);
        StructConfigParameters partial = ProfileUtility.JSONtoProfile("{\"profiles\":[{\"baud\":9600}]}");
        assertEquals(expected.toString(), fields(partial));
    }

    @Test
    public void serverErrorStatusReachesTheDelegate() {
        // An unknown path, so both calls hand the HTTP status to the delegate as text, 404,
        // instead of a body.
        manager.setUrl(server.getUrl() + "/unknown");
        manager.doGet();
        manager.doPost(sample());
        run();
        assertEquals("404", got);
        assertEquals("404", posted);
    }

    @Test
    public void unparsableUrlReachesTheDelegate() {
        manager.setUrl("203.0.113.10:8080/api/devices"); // no scheme
        manager.doGet();
        manager.doPost(sample());
        run();
        // The exception's class name appears in the text handed to the delegate.
        assertTrue(got, got.contains("MalformedURLException"));
        assertTrue(posted, posted.contains("MalformedURLException"));
    }

    @Test
    public void connectTimeoutReachesTheDelegate() throws Exception {
        // A listener whose accept queue is full never completes a new connection.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Socket> queued = new ArrayList<>();
            // With a backlog of 1, four connects fill the queue; attempts that fail within 200 ms
            // are swallowed, since only the full queue matters.
            for (int i = 0; i < 4; i++) {
                Socket s = new Socket();
                try { s.connect(stalled.getLocalSocketAddress(), 200); } catch (Exception ignored) { }
                queued.add(s);
            }
            manager.setUrl("http://127.0.0.1:" + stalled.getLocalPort() + "/api/devices");
            // A short timeout makes both calls fail within the test.
            manager.setTimeout(300);
            manager.doGet();
            manager.doPost(sample());
            run();
            // The queued sockets are closed only after run, so the queue stays full until both
            // results are in.
            for (Socket s : queued) s.close();
        }
        assertTrue(got, got.contains("SocketTimeoutException"));
        assertTrue(posted, posted.contains("SocketTimeoutException"));
    }
}

/*
 * Tests ComBus in two ways. The first runs end to end against a BeaconServer and a MsgstoreServer
 * and checks delivery, acknowledgement and pings. The second uses RecordingComBus, whose clients
 * only log calls, so each beacon or store answer can be fed in by hand and the next call read
 * back. received collects the text of every delivered message, in order.
 */
package com.obrorio.android.combus;

import static com.obrorio.android.ObrorioFixtures.await;
import static com.obrorio.android.ObrorioFixtures.onObrorio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.server.BeaconServer;
import com.obrorio.server.MsgstoreServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComBusTest {

    private final List<String> received = new CopyOnWriteArrayList<String>();

    private static DummyJson json(String text) throws Exception {
        return new DummyJson(new JSONObject(text));
    }

    private void setConfig(ComBus bus, String config) throws Exception {
        // app_key k and sid s1 make the key "k:s1", under which the store records acks.
        StateBasicConfig user = new StateBasicConfig(json("{app_key: 'k', sid: 's1'}"));
        ComBusConfig comBusConfig = new ComBusConfig(json(config));
        DownloaderConfig alternative = new DownloaderConfig(json("{retries: 0}"));
        onObrorio(() -> { bus.setConfig(user, comBusConfig, alternative); return null; });
    }

    private <T extends ComBus> T createBus(T bus) throws Exception {
        bus.addMessageListener(data -> received.add(data.toString()));
        return bus;
    }

    /**
     * Counts pings whose last_id equals lastId; optLong gives 0 when last_id is absent, so those
     * pings count under 0.
     */
    private static long pingsAt(BeaconServer beacon, long lastId) {
        return beacon.pings.stream().filter(p -> p.optLong("last_id") == lastId).count();
    }

    @Test
    public void messagesReachListenersThroughBeaconAndStore() throws Exception {
        BeaconServer beacon = new BeaconServer();
        MsgstoreServer store = new MsgstoreServer("main", beacon);
        // The next store request fails.
        store.failNext(1);
        store.post(new JSONObject("{text: 'one'}"), true);
        ComBus bus = onObrorio(() -> createBus(new ComBus()));
        setConfig(bus, "{beacons: {hosts: ['" + beacon.hostPort() + "'], ping_freq_secs: 1},"
                + " msgstores: {hosts: ['" + store.hostPort() + "']}}");

        assertTrue(await(() -> received.size() == 1, 5000));
        // the store's error (the alternative downloader config does not retry) went back to the beacon
        assertTrue(pingsAt(beacon, 0) >= 2);
        // Message id 1 must appear in the store's acks for k:s1.
        assertTrue(await(() -> store.acks.get("k:s1").contains(1L), 5000));

        store.post(new JSONObject("{text: 'two'}"), false);
        // Two pings that carry last id 2 show that the bus has moved past the second post.
        assertTrue(await(() -> pingsAt(beacon, 2) >= 2, 5000));
        // JSONObject.toString prints without spaces, and the messages arrive in the order they
        // were posted.
        assertEquals(Arrays.asList("{\"text\":\"one\"}", "{\"text\":\"two\"}"), received);

        onObrorio(() -> { bus.shutdown(); return null; });
        beacon.stop();
        store.stop();
    }

    /** A ComBus whose clients record what they are asked to do. */
    private static class RecordingComBus extends ComBus {
        final List<String> calls = new CopyOnWriteArrayList<String>();

        @Override
        protected BeaconClient createBeaconClient() {
            return new BeaconClient() {
                public void addEventListener(EventListener listener) {}
                public void ping(long lastMsgId, int freqSecs, boolean skipFirstPing) {
                    // Logged as "ping <lastId>", plus " skip" when skipFirstPing is set.
                    calls.add("ping " + lastMsgId + (skipFirstPing ? " skip" : ""));
                }
                public void shutdown() {}
            };
        }

        @Override
        protected MsgstoreClient createMsgstoreClient() {
            return new MsgstoreClient() {
                public void addEventListener(EventListener listener) {}
                public void downloadMsgs(ArrayList<Long> ackIds, double delaySecs, long lastMsgId, Long signalId) {
                    // Logged as "fetch <ackIds> <lastMsgId> <signalId>", plus " delayed" when
                    // delaySecs is positive; when there are no acks, null is printed.
                    calls.add("fetch " + ackIds + " " + lastMsgId + " " + signalId + (delaySecs > 0 ? " delayed" : ""));
                }
                public void shutdown() {}
            };
        }

        /**
         * Index of the next unread entry in calls.
         */
        private int seen;

        /** The call after the last one returned. */
        String next() throws Exception {
            assertTrue(await(() -> calls.size() > seen, 5000));
            return calls.get(seen++);
        }
    }

    @Test
    public void beaconAndStoreAnswersLeadToTheNextStep() throws Exception {
        RecordingComBus bus = onObrorio(() -> createBus(new RecordingComBus()));
        setConfig(bus, "{beacons: {hosts: []}, msgstores: {hosts: ['h:1']}}");
        // Waits for the SDK thread to reach an empty task before the count is read.
        onObrorio(() -> null);
        assertEquals("a config with no beacon hosts is ignored", 0, bus.calls.size());
        onObrorio(() -> { bus.setConfig(new StateBasicConfig(json("{app_key: 'k', sid: 's1'}")), null, null); return null; });
        assertEquals("so is none at all", 0, bus.calls.size());

        setConfig(bus, "{beacons: {hosts: ['h:1']}, msgstores: {hosts: ['h:2'], delayed_download_secs: {slow: 100}},"
                + " last_msg_id: 5}");
        assertEquals("ping 5", bus.next());

        // An answer with 7 as its first value leads to a ping from 7 with skipFirstPing set; an
        // answer that carries nothing does the same again.
        bus.onBeaconResponse(7L, null, null);
        assertEquals("ping 7 skip", bus.next());
        bus.onBeaconResponse(null, 6L, "main");
        assertEquals("an old message is ignored", "ping 7 skip", bus.next());
        bus.onBeaconResponse(null, null, null);
        assertEquals("ping 7 skip", bus.next());
        // A newer message 9 on main starts a fetch with no acks, from last id 7, for signal 9.
        bus.onBeaconResponse(null, 9L, "main");
        assertEquals("fetch null 7 9", bus.next());
        // slow is listed in delayed_download_secs, so this fetch is delayed.
        bus.onBeaconResponse(null, 9L, "slow");
        assertEquals("fetch null 7 9 delayed", bus.next());

        // Message 8 is delivered and acked. Message 9 has data that is not an object and is
        // dropped. Message 10 is delivered but has no should_ack. The next fetch therefore acks
        // [8], from last id 10, still for signal 9.
        bus.onMsgstoreResponse(new JSONObject[] {
                new JSONObject("{id: 8, should_ack: true, data: {a: 1}}"),
                new JSONObject("{id: 9, should_ack: true, data: 'not an object'}"),
                new JSONObject("{id: 10, data: {b: 2}}")}, 10);
        assertEquals("only delivered messages are acknowledged", "fetch [8] 10 9", bus.next());
        assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":2}"), received);

        // An empty answer, and then a store error, each lead back to a plain ping from 10.
        bus.onMsgstoreResponse(new JSONObject[0], 10);
        assertEquals("ping 10", bus.next());
        bus.onMsgstoreError();
        assertEquals("ping 10", bus.next());
        onObrorio(() -> null);
        // Nine calls in all: the nine read above, with none left over.
        assertEquals(9, bus.calls.size());
    }
}

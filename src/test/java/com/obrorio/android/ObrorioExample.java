/*
 * Walks through three uses of the SDK in one test. An AssetsManager downloads two files from a
 * LocalHttpServer and reports each one, a ComBus gets one message through a BeaconServer and a
 * MsgstoreServer, and an Event asks an in-line Brain for a flow and hands it to an in-line
 * FlowRunner. Each SDK object is built and configured inside onObrorio, so that work runs on the
 * SDK thread, while the test thread polls atomic counters and flags with await. The asset and bus
 * parts are released and their servers stopped before the event part starts.
 */
package com.obrorio.android;

import static com.obrorio.android.ObrorioFixtures.await;
import static com.obrorio.android.ObrorioFixtures.onObrorio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrorio.android.ObrorioFixtures.FolderStorage;
import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.combus.ComBus;
import com.obrorio.android.combus.ComBusConfig;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.Event;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.server.BeaconServer;
import com.obrorio.server.MsgstoreServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Obrorio SDK as its caller uses it. Run: mvn -B test -Dtest=ObrorioExample */
@RunWith(RobolectricTestRunner.class)
public class ObrorioExample {

    @Test
    public void run() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        server.files.put("/greeting.txt", "Hello from the asset server".getBytes());
        server.files.put("/offers.json", "{\"offers\": 3}".getBytes());

        // Assets: two files kept in a folder, refreshed every hour
        FolderStorage storage = new FolderStorage(new File("target/obrorio-example/assets"));
        // Counts update callbacks; it is atomic because the test thread polls it while the
        // callbacks may run on another thread.
        AtomicInteger arrived = new AtomicInteger();
        AssetsManager assets = onObrorio(() -> {
            AssetsManager manager = new AssetsManager(new UrlManager(), storage);
            Map<String, AssetConfig> config = new HashMap<String, AssetConfig>();
            for (String file : new String[] {"greeting.txt", "offers.json"}) {
                JSONObject json = new JSONObject().put("url", server.url("/" + file)).put("ttl", 3600);
                config.put(file, new AssetConfig(new DummyJson(json)));
                // Each listener is added before setConfig in the same task, so no download that
                // setConfig starts can report before the listener is in place.
                manager.subscribeOnAssetUpdated(file, id -> {
                    System.out.println("asset " + id + ": " + new String(manager.getDownloadedAsset(id))
                            + " (" + manager.getDownloadedAssetFilePath(id) + ")");
                    arrived.incrementAndGet();
                });
            }
            // The map is keyed by file name, the same id the listeners subscribed under, and the
            // alternative downloader config is null.
            manager.setConfig(config, null);
            return manager;
        });
        // Polls every 50 ms, for up to 10 s, until both files have reported.
        await(() -> arrived.get() == 2, 10000);

        // Message bus: a listener gets the message posted to the message store stand-in
        BeaconServer beacon = new BeaconServer();
        MsgstoreServer store = new MsgstoreServer("main", beacon);
        store.post(new JSONObject().put("text", "Hello from the message store"), true);
        // Each of beacons and msgstores lists one host:port, read from the running servers.
        JSONObject busJson = new JSONObject().put("beacons", new JSONObject().put("hosts", new JSONArray().put(beacon.hostPort())))
                .put("msgstores", new JSONObject().put("hosts", new JSONArray().put(store.hostPort())));
        AtomicInteger messages = new AtomicInteger();
        ComBus bus = onObrorio(() -> {
            ComBus comBus = new ComBus();
            comBus.addMessageListener(data -> {
                System.out.println("message: " + data);
                messages.incrementAndGet();
            });
            // The bus gets the app_key and sid values, the host lists, and a downloader config
            // built from null.
            comBus.setConfig(new StateBasicConfig(new DummyJson(new JSONObject().put("app_key", "example").put("sid", "1"))),
                    new ComBusConfig(new DummyJson(busJson)), new DownloaderConfig(null));
            return comBus;
        });
        await(() -> messages.get() == 1, 10000);

        // Runs release and shutdown on the SDK thread and waits for them to finish before any
        // server stops.
        onObrorio(() -> { assets.release(); bus.shutdown(); return null; });
        server.stop();
        beacon.stop();
        store.stop();

        // Event: the brain answers a flow for "level_end"; the flow runner runs the flows it is given
        JSONObject bonus = new JSONObject("{ttl: 60, touchpoint_info: {title: 'Bonus coins'}}");
        Brain brain = new Brain() {
            public boolean isReady() { return true; }
            // The bonus object, parsed from lenient text that org.json accepts, goes only to
            // level_end; any other event name gets null.
            public JSONObject calculateCurrentFlow(String event, String jsonInfo) { return "level_end".equals(event) ? bonus : null; }
        };
        FlowFactory factory = new FlowFactory() {
            public FlowConfig createFlowConfig(JsonInterface node) { return new FlowConfig(node); }
            public Flow createFlow(FlowConfig config, FlowRunner runner, Event event) { return new ShownFlow(config); }
        };
        FlowRunner runner = new FlowRunner() {
            public State getState() { return State.Available; }
            // Hands each flow to addFlow and then calls onDone at once, so nothing waits on a
            // shown flow.
            public void fire(Event event, Flow[] flows, Runnable onDone) { for (Flow flow : flows) addFlow(flow); onDone.run(); }
            // The cast holds because the factory only ever makes ShownFlow.
            public void addFlow(Flow flow) { System.out.println("flow shows " + ((ShownFlow) flow).config.getTouchpointInfo().getMap()); }
        };
        AtomicBoolean closed = new AtomicBoolean();
        Event.EventListener listener = new Event.EventListener() {
            public boolean shouldOpen(Event evt) { return true; }
            // onUnavailable and onClosed both set closed, so the last await ends whichever way the
            // event goes.
            public void onUnavailable(Event evt) { System.out.println(evt.getName() + " unavailable"); closed.set(true); }
            public void openFlow(Event evt, String completeUrl) { }
            public void onClosed(Event evt) { System.out.println(evt.getName() + " closed"); closed.set(true); }
        };
        ObrorioEvent levelEnd = new ObrorioEvent() { };
        Event event = onObrorio(() -> {
            Event evt = new Event("level_end", listener);
            evt.setParent(levelEnd);
            // Built with no rewards manager and with an EventConfig that holds only the factory.
            evt.init(null, brain, new UrlManager(), runner, new EventConfig(null, factory), null);
            return evt;
        });
        AtomicBoolean told = new AtomicBoolean();
        // Set from the test thread once init has finished on the SDK thread; the wait below drains
        // the main looper at each 50 ms poll so that queued listener calls run.
        event.setOnStatusChangeListener((evt, status) -> { System.out.println("level_end: " + status); told.set(true); });
        // status listeners are called on the main looper, which this thread runs
        await(() -> { shadowOf(Looper.getMainLooper()).idle(); return told.get(); }, 5000);
        event.fire();
        // Waits up to 5 s for onClosed or onUnavailable.
        await(closed::get, 5000);
    }

    /**
     * Keeps its FlowConfig so the runner can print the touchpoint info.
     */
    private static class ShownFlow implements Flow {
        final FlowConfig config;

        ShownFlow(FlowConfig config) { this.config = config; }
    }
}

/*
 * Tests Event with in-line parts that log into shared lists. A Brain answers from the answers map
 * and logs each event name, a FlowFactory makes TitledFlows, a FlowRunner logs fire and add, a
 * listener logs unavailable and closed, and a RewardsManager builds a reward event whose flow the
 * brain gives under "reward_" plus the name. Events are built and initialised on the SDK thread.
 * Status listeners run on the main looper, which awaitMain drains on the test thread at each poll.
 */
package com.obrorio.android.events;

import static com.obrorio.android.ObrorioFixtures.await;
import static com.obrorio.android.ObrorioFixtures.onObrorio;
import static com.obrorio.android.TPEventStatus.HAS_OFFERS;
import static com.obrorio.android.TPEventStatus.NO_OFFERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrorio.android.LocalHttpServer;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.TPEventStatus;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.rewards.RewardEvent;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.services.UrlManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * Every event is given this parent, and status listeners receive it as their first argument.
     */
    private final ObrorioEvent parent = new ObrorioEvent() {};
    /**
     * Keyed by event name; a name with no entry makes the brain return null.
     */
    private final Map<String, JSONObject> answers = new ConcurrentHashMap<String, JSONObject>();
    private final List<String> brainCalls = new CopyOnWriteArrayList<String>();
    /** What the flow runner and the event listener were told, in order. */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private final List<TPEventStatus> statuses = new CopyOnWriteArrayList<TPEventStatus>();

    private final Brain brain = new Brain() {
        public boolean isReady() {
            return true;
        }

        public JSONObject calculateCurrentFlow(String event, String jsonInfo) {
            brainCalls.add(event);
            return answers.get(event);
        }
    };

    private static class TitledFlow implements Flow {
        final Object title;

        TitledFlow(FlowConfig config) {
            // Read once from the touchpoint info, so toString and the logged flow lists show the
            // title.
            title = config.getTouchpointInfo().getMap().get("title");
        }

        @Override
        public String toString() {
            return String.valueOf(title);
        }
    }

    private final FlowFactory factory = new FlowFactory() {
        public FlowConfig createFlowConfig(JsonInterface node) {
            return new FlowConfig(node);
        }

        public Flow createFlow(FlowConfig config, FlowRunner runner, Event event) {
            return new TitledFlow(config);
        }
    };

    /**
     * volatile because the test thread sets it while the SDK thread reads it.
     */
    private volatile FlowRunner.State runnerState = FlowRunner.State.Available;

    private final FlowRunner runner = new FlowRunner() {
        public State getState() {
            return runnerState;
        }

        public void fire(Event event, Flow[] flows, Runnable onDone) {
            calls.add("fire " + Arrays.toString(flows));
            // Runs onDone at once; the tests then expect a closed entry right after the fire
            // entry.
            onDone.run();
        }

        public void addFlow(Flow flow) {
            calls.add("add " + flow);
        }
    };

    private final Event.EventListener listener = new Event.EventListener() {
        public boolean shouldOpen(Event evt) {
            return true;
        }

        public void onUnavailable(Event evt) {
            calls.add("unavailable " + evt.getName());
        }

        public void openFlow(Event evt, String completeUrl) {
        }

        public void onClosed(Event evt) {
            calls.add("closed " + evt.getName());
        }
    };

    /**
     * Names the reward event "reward_" plus the event name, so the brain is asked under that key.
     * The reward event gets the info passed in and no rewards manager of its own.
     */
    private final RewardsManager rewards = (name, info, brain, l) -> {
        RewardEvent reward = new RewardEvent("reward_" + name, l);
        reward.init(info, brain, new UrlManager(), runner, new EventConfig(null, factory), null);
        return reward;
    };

    private Event event(String name, String rewardMode) throws Exception {
        return onObrorio(() -> {
            Event evt = new Event(name, listener);
            evt.setParent(parent);
            // reward_mode is the only config entry; these tests use before, after, replace and
            // no_rewards.
            JSONObject config = new JSONObject().put("reward_mode", rewardMode);
            evt.init(null, brain, new UrlManager(), runner, new EventConfig(new DummyJson(config), factory), rewards);
            return evt;
        });
    }

    private static JSONObject flow(String title) throws JSONException {
        // Builds {touchpoint_info: {title: ...}}, the shape that TitledFlow reads its title from.
        return new JSONObject().put("touchpoint_info", new JSONObject().put("title", title));
    }

    /** Status listeners are called on the main looper, which the test thread runs. */
    private static boolean awaitMain(BooleanSupplier condition) throws InterruptedException {
        return await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 5000);
    }

    @Test
    public void reportsOffersFiresTheFlowWithItsRewardAndFiresTheImpression() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        JSONObject impression = new JSONObject().put("url", server.url("/impression"))
                .put("params", new JSONObject().put("event", "level_end"));
        // The offer lives for 2 s and carries an impression URL, with params, on the local server.
        answers.put("level_end", flow("offer").put("ttl", 2).put("impression_url", impression));
        answers.put("reward_level_end", flow("reward"));
        Event evt = event("level_end", "after");
        // Adds null for any sender other than the parent, so the list equals [HAS_OFFERS] only if
        // the status came through the parent.
        evt.setOnStatusChangeListener((e, status) -> statuses.add(e == parent ? status : null));
        assertTrue(awaitMain(() -> statuses.equals(List.of(HAS_OFFERS))));
        assertEquals("offer", evt.getTouchpointInfo().getMap().get("title"));

        evt.fire();
        // Mode after puts the reward flow behind the offer, and both go to the runner in one fire.
        assertTrue(awaitMain(() -> calls.equals(List.of("fire [offer, reward]", "closed level_end"))));

        evt.fireImpression();
        // fireImpression makes exactly one request to the impression URL.
        assertTrue(await(() -> server.count("/impression") == 1, 5000));
        server.stop();

        // the flow is asked for again once its TTL of 2 seconds (real time) has run out: the
        // recheck comes after the TTL and the update delay of 2000 ms (the looper's clock)
        shadowOf(onObrorio(Looper::myLooper)).idleFor(Duration.ofMillis(2500));
        Thread.sleep(2000);
        shadowOf(onObrorio(Looper::myLooper)).idleFor(Duration.ofMillis(2000));
        // Two level_end calls: the first answer and the recheck.
        assertTrue(await(() -> brainCalls.stream().filter("level_end"::equals).count() == 2, 5000));
    }

    @Test
    public void theRewardFlowGoesBeforeAfterInsteadOrNotAtAllPerRewardMode() throws Exception {
        answers.put("quest", flow("offer"));
        answers.put("reward_quest", flow("reward"));
        // Each pair is a reward mode and the flow list that fire must log. before puts the reward
        // first, after puts it last, replace keeps only the reward and no_rewards keeps only the
        // offer.
        String[][] cases = {{"before", "[reward, offer]"}, {"after", "[offer, reward]"},
                {"replace", "[reward]"}, {"no_rewards", "[offer]"}};
        for (String[] c : cases) {
            calls.clear();
            event("quest", c[0]).fire();
            assertTrue(c[0], awaitMain(() -> calls.equals(List.of("fire " + c[1], "closed quest"))));
        }

        // with no reward flow to give, the event's own flow runs alone
        answers.remove("reward_quest");
        // no_rewards is left out because it already ran the offer alone.
        for (String mode : new String[] {"before", "after", "replace"}) {
            calls.clear();
            event("quest", mode).fire();
            assertTrue(mode, awaitMain(() -> calls.equals(List.of("fire [offer]", "closed quest"))));
        }
    }

    @Test
    public void anErrorOrNoAnswerReportsNoOffersAndFireIsUnavailable() throws Exception {
        // An answer that carries error counts the same as no answer.
        answers.put("failing", new JSONObject().put("error", "no fill"));
        for (String name : new String[] {"failing", "unanswered"}) {
            statuses.clear();
            calls.clear();
            Event evt = event(name, "after");
            evt.setOnStatusChangeListener((e, status) -> statuses.add(status));
            assertTrue(name, awaitMain(() -> statuses.equals(List.of(NO_OFFERS))));
            // There are no offers, so the offer count is zero.
            assertEquals(0, evt.getOfferCount());

            evt.fire();
            assertTrue(name, awaitMain(() -> calls.equals(List.of("unavailable " + name))));
            // nor while the flow runner is busy
            runnerState = FlowRunner.State.Busy;
            calls.clear();
            evt.fire();
            assertTrue(name, awaitMain(() -> calls.equals(List.of("unavailable " + name))));
            runnerState = FlowRunner.State.Available;
        }

        // a listener cleared before its call runs on the main looper is not called
        statuses.clear();
        Event evt = event("failing", "after");
        evt.setOnStatusChangeListener((e, status) -> statuses.add(status));
        // The empty task lets the SDK thread catch up before the listener is cleared and the main
        // looper is drained.
        onObrorio(() -> null);
        evt.clearOnStatusChangeListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void browsesTheOfferListBothWaysFiresTheCurrentOfferAndKeepsItOnRechecks() throws Exception {
        // Three offers, each with a TTL of 1 s.
        JSONObject offers = new JSONObject().put("native_api_offers", new JSONArray()
                .put(flow("a").put("ttl", 1)).put(flow("b").put("ttl", 1)).put(flow("c").put("ttl", 1)));
        answers.put("store", offers);
        Event evt = event("store", "no_rewards");
        evt.setOnStatusChangeListener((e, status) -> statuses.add(status));
        assertTrue(awaitMain(() -> statuses.equals(List.of(HAS_OFFERS))));
        assertEquals(3, evt.getOfferCount());

        // The current offer starts at 0: previous wraps to 2 (c), next wraps to 0, and next again
        // moves to 1 (b).
        assertEquals(2, evt.previousOffer());
        assertEquals("c", evt.getTouchpointInfo().getMap().get("title"));
        assertEquals(0, evt.nextOffer());
        assertEquals(1, evt.nextOffer());
        assertEquals("b", evt.getTouchpointInfo().getMap().get("title"));

        evt.fire();
        // Only the current offer, b, goes to the runner.
        assertTrue(awaitMain(() -> calls.equals(List.of("fire [b]", "closed store"))));

        // past the TTL of 1 s the brain is asked again: the same answer keeps the three offers
        Thread.sleep(1100);
        // The equal answer also keeps the current offer at b, so next moves on to 2.
        assertTrue(onObrorio(() -> evt.isAvailable("test")));
        assertEquals(2, brainCalls.size());
        assertEquals(3, evt.getOfferCount());
        assertEquals(2, evt.nextOffer());

        // no answer drops the flow; the same answer after the 10 s wait counts as new again
        answers.remove("store");
        Thread.sleep(1100);
        assertFalse(onObrorio(() -> evt.isAvailable("test")));
        answers.put("store", offers);
        Thread.sleep(10100);
        assertTrue(onObrorio(() -> evt.isAvailable("test")));
        // There is exactly one HAS_OFFERS before NO_OFFERS, because the equal answer at the first
        // recheck raised no new status.
        assertTrue(awaitMain(() -> statuses.equals(List.of(HAS_OFFERS, NO_OFFERS, HAS_OFFERS))));
        assertEquals(3, evt.getOfferCount());
    }
}

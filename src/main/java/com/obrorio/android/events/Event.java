/*
 * Decides whether a named touchpoint currently has an offer, by asking a Brain for the current
 * flow, caching the answer for a time-to-live and posting its own recalculation to the Obrorio
 * thread. init sets the name, the info JSON, the collaborators and the config, and setConfig and
 * invalidate clear the cache so that the next updateIfNeeded calls updateCurrentFlow again. Status
 * changes go to an optional listener through a main-looper Handler, and only while a weakly held
 * parent is still reachable. fire checks availability, asks the EventListener, builds the flow
 * sequence with an optional reward flow and hands it to FlowRunner. An offer list with a current
 * index, shared with other threads under the object lock, supports browsing offers.
 */
package com.obrorio.android.events;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.ObrorioEventStatusChangeListener;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.HttpClient;
import com.obrorio.android.downloader.HttpClientBase;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEvent;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.services.UrlManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	/**
	 * Callbacks used by fire and notifyListenerOpenFlow: shouldOpen can cancel a fire,
	 * onUnavailable reports a failed or timed-out fire, and onClosed runs when the flow sequence
	 * ends.
	 */
	public interface EventListener {
		public boolean shouldOpen(Event evt);
		public void onUnavailable(Event evt);
		public void openFlow(Event evt, String completeUrl);
		public void onClosed(Event evt);
	}

	/**
	 * Sentinel, compared by identity, for a brain error or empty result; null instead means
	 * nothing has been calculated yet.
	 */
	private static final FlowConfig NOT_AVAILABLE = new FlowConfig(null);

	static {
		// updateIfNeeded reads this TTL, so the sentinel counts as expired 10 seconds after
		// flowUpdatedOn.
		NOT_AVAILABLE.setTtl(10); // 10 seconds
	}

	protected FlowConfig currentFlowConfig;
	protected Logger logger;
	protected EventConfig config;
	private String eventName;
	private String fullName;
	/**
	 * 120000 ms, used for the posted recheck when the brain answer is unchanged.
	 */
	private final int DEFAULT_TTL = 1000 * 60 * 2; // 2 min in milliseconds
	private Brain brain;
	private FlowRunner flowRunner;
	private EventListener eventListener;
	private ObrorioEventStatusChangeListener statusChangeListener;
	private UrlManager urlManager;
	private Event rewardEvent;
	/**
	 * String form of the last brain result; an identical answer skips rebuilding flows and sending
	 * a status.
	 */
	private String lastBrainResponse = null;
	/**
	 * One FlowConfig per entry of "native_api_offers", changed together with currentOfferIndex
	 * under the object lock.
	 */
	ArrayList<FlowConfig> offerConfigs = new ArrayList<FlowConfig>();
	int currentOfferIndex = 0;
	private TouchpointInfo touchpointInfo;
	/**
	 * Weak, so the event does not keep its parent alive; status callbacks need it to be reachable
	 * and cast it to ObrorioEvent.
	 */
	private WeakReference<Object> parent;

	/**
	 * Last status given to callStatusChangedCallback, set even with no listener so it can be
	 * replayed; null until the first result.
	 */
	private TPEventStatus lastStatus = null;

	private String jsonStringInfo = "{}";
	/**
	 * Null forces updateIfNeeded to recalculate whatever the TTL.
	 */
	private Date flowUpdatedOn;

	/**
	 * True once a reward flow is in the sequence, so the completion callback of fire does not add
	 * a second one.
	 */
	private boolean rewardFlowScheduled = false;

    private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * fullName starts as the event name and init may extend it; the logger tag holds fullName and
	 * the object's identity.
	 */
	public Event(String evtName, EventListener eventListener) {
		this.eventName = evtName;
		this.fullName = evtName;
		this.eventListener = eventListener;
		this.logger = Logger.getRootLogger().createChildLogger("Event[" + fullName + ":" + this + "]");
		logger.d("created event " + getFullName());
	}

	/**
	 * Must run on the Obrorio thread. When info is given, a button_clicked, show_ui or hide_ui
	 * event gets the info "name" added to fullName, e.g. "show_ui" with name "cart" becomes
	 * "show_ui_cart", or "show_ui_UNDEFINED" without one. The brain still receives the plain
	 * eventName. setConfig runs last, after the collaborators are stored.
	 */
	public void init(Map<String, Object> info, Brain brain, UrlManager urlManager, FlowRunner flowRunner, EventConfig config, RewardsManager rewardManager) {
		getObrorioThread().check();

		logger.v("init", eventName);

		boolean shouldAddSubname = false;
		if("button_clicked".equals(eventName) ||
				"show_ui".equals(eventName) ||
				"hide_ui".equals(eventName)) {
			shouldAddSubname = true;
		}

		if(info != null) {
			JSONObject jsonInfo = new JSONObject();
			for (Map.Entry<String, Object> e : info.entrySet()) {
				try {
					logger.v("info[" + e.getKey() + "]", e.getValue());
					// An entry that JSONObject rejects is logged and left out; the others are
					// still copied.
					jsonInfo.put(e.getKey(), e.getValue());
				} catch (JSONException e1) {
					logger.e(e1);
				}
			}
			if(shouldAddSubname) {
				Object subname = info.get("name");
				if(subname != null) {
					this.fullName = this.fullName + "_" + subname.toString();
				} else {
					this.fullName = this.fullName + "_UNDEFINED";
					logger.w("cannot define subname");
				}
			}
			logger.v("fullName", fullName);
			this.logger = Logger.getRootLogger().createChildLogger("Event[" + fullName + ":" + this + "]");

			this.jsonStringInfo = jsonInfo.toString();
		}

		this.brain = brain;
		this.urlManager = urlManager;
		this.flowRunner = flowRunner;
		if (rewardManager != null) {
			// The reward event uses the base event name, not fullName, and the same info.
			this.rewardEvent = rewardManager.createSubordinateRewardEvent(eventName, info, brain, eventListener);
		}

		setConfig(config);
	}

	protected ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

	/**
	 * A null config or one equal to the current one changes nothing; otherwise a clone is kept and
	 * the cache is cleared.
	 */
	public void setConfig(EventConfig config) {
		getObrorioThread().check();

		logger.d("set config");
		if(config == null) {
			logger.d("nothing to do, keep " + this.config);
		} else if(config.equals(this.config)) {
			logger.d("nothing to do(2), keep " + this.config);
		} else {
			this.config = config.cloneConfig();
			invalidate("setConfig");
		}
	}

	/**
	 * currentFlowConfig is kept, so isAvailable can still report the old flow until the next
	 * updateIfNeeded replaces it.
	 */
	public void invalidate(String reason) {
		logger.d("invalidate: " + reason);
		flowUpdatedOn = null;
		lastBrainResponse = null;
	}

	public String getName() {
		return eventName;
	}

	public String getJsonStringInfo() {
		return jsonStringInfo;
	}

	/**
	 * The touchpoint info is copied under the lock so getTouchpointInfo, which may run on another
	 * thread, never sees a half-updated value; null and NOT_AVAILABLE leave it null.
	 */
	protected void setCurrentFlowConfig( FlowConfig flowConfig) {
		getObrorioThread().check();

		this.currentFlowConfig = flowConfig;
		logger.d("setCurrentFlowConfig");

		TouchpointInfo updatedTouchpointInfo;
		synchronized (this) {
			if(currentFlowConfig == null || currentFlowConfig == NOT_AVAILABLE) {
				updatedTouchpointInfo = null;
			} else {
				TouchpointInfo evLevelTouchpointInfo = currentFlowConfig.getTouchpointInfo();
				if(evLevelTouchpointInfo == null) {
					updatedTouchpointInfo = null;
				} else {
					updatedTouchpointInfo = new TouchpointInfo(currentFlowConfig.getTouchpointInfo());
				}
			}
			touchpointInfo = updatedTouchpointInfo;
		}

		if(updatedTouchpointInfo != null) {
			logger.d("updating touchpointInfo " + updatedTouchpointInfo.getMap());
		}
	}

	/** A dropped flow drops its offers and the last answer too, so the next answer counts as new. */
	private synchronized void dropCurrentFlow(FlowConfig flowConfig) {
		offerConfigs.clear();
		lastBrainResponse = null;
		setCurrentFlowConfig(flowConfig);
	}

	/**
	 * No config gives NO_OFFERS. An unready brain clears the flow but sends no status and posts no
	 * recheck, so the next updateIfNeeded retries.
	 */
	private void updateCurrentFlow() {
		getObrorioThread().check();

		logger.d("updating current flow");

		FlowConfig flowConfig = null;
		if(config == null) {
			logger.d("no config provided, no flow factory, skip");
			dropCurrentFlow(null);
			callStatusChangedCallback(TPEventStatus.NO_OFFERS, false);
		} else if(!brain.isReady()) {
			logger.d("brain is not ready yet, calculate later");
			dropCurrentFlow(null);
		} else {
			JSONObject ret = brain.calculateCurrentFlow(eventName, jsonStringInfo);
			logger.d("the brain returned the result");
			// A result with an "error" key is handled like no result.
			if(ret != null && ret.has("error")) {
				logger.d("error: " + ret.optString("error"));
				ret = null;
			}

			// The recheck waits ttl plus delay: a flow TTL of 30 s and the 2000 ms default give
			// 32000 ms, and an unchanged answer gives 122000 ms.
			int ttl = DEFAULT_TTL;
			int delay = this.config.getUpdateDelay();

			if(ret != null) {
				String brainResponse = ret.toString();
				// An unchanged answer only refreshes flowUpdatedOn, keeping the current offer
				// index and sending no status.
				if(!brainResponse.equals(lastBrainResponse)) {
					lastBrainResponse = brainResponse;
					// The offer list and index change under the lock that getTouchpointInfo reads them with.
					synchronized (this) {
						offerConfigs.clear();

						JSONArray offers = ret.optJSONArray("native_api_offers");
						if (offers != null && offers.length() > 0) {
							// A new offer list replaces the old one and restarts browsing at the first offer.
							currentOfferIndex = 0;
							for (int i = 0; i < offers.length(); i++) {
								JSONObject offer = offers.optJSONObject(i);
								FlowConfig fconf = config.getFlowFactory().createFlowConfig(new DummyJson(offer));
								offerConfigs.add(fconf);
							}

							flowConfig = offerConfigs.get(0);
						} else {
							// Without an offer list, the whole brain answer becomes the single
							// flow config.
							flowConfig = config.getFlowFactory().createFlowConfig(new DummyJson(ret));
						}
					}

					setCurrentFlowConfig(flowConfig);
					// Flow TTLs are in seconds and are turned into milliseconds for the posted
					// recheck.
					ttl = flowConfig.getTtl() * 1000; // seconds, posted in milliseconds
					callStatusChangedCallback(TPEventStatus.HAS_OFFERS, false);
				}
				flowUpdatedOn = new Date();
			} else {
				logger.d("some error, no current flow, not available");
				// The sentinel makes isAvailable false until a later answer succeeds.
				dropCurrentFlow(NOT_AVAILABLE);
				callStatusChangedCallback( TPEventStatus.NO_OFFERS, false);
				flowUpdatedOn = new Date();
			}

			// Every completed calculation schedules its own recheck, so a single call keeps the
			// event refreshing on the Obrorio thread.
			getObrorioThread().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateIfNeeded();
				}
			}, ttl + delay);
		}
	}

	/**
	 * Refreshes the cache first; true only if the runner is Available and the current flow config
	 * is neither null nor the sentinel.
	 */
	public boolean isAvailable(String from) {
		logger.d("isAvailable: " + from);
		getObrorioThread().check();
		this.updateIfNeeded();

		boolean flowRunnerCheck = flowRunner != null && flowRunner.getState() == FlowRunner.State.Available;
		boolean currentFlowCheck = currentFlowConfig != null;
		boolean flowAvailableCheck = currentFlowConfig != NOT_AVAILABLE;

		boolean result = flowRunnerCheck && currentFlowCheck && flowAvailableCheck;
		logger.d("isAvailable " + (result ? "YES" : "NO"));
		if(!result) {
			logger.v("flowRunnerCheck", flowRunnerCheck);
			logger.v("currentFlowCheck", currentFlowCheck);
			logger.v("flowAvailableCheck", flowAvailableCheck);
		}
		return result;
	}

	protected void updateIfNeeded() {
		getObrorioThread().check();

		logger.d("updateIfNeeded");
		// A null currentFlowConfig, e.g. after an unready brain, always leads to a recalculation.
		if(currentFlowConfig == null || flowUpdatedOn == null) {
			logger.d("updateIfNeeded - recalculate");
			this.updateCurrentFlow();
		} else {
			int ttl = currentFlowConfig.getTtl();
			// The TTL is in seconds: a TTL of 10 with an update at time t recalculates once now
			// passes t + 10000 ms.
			if(new Date().getTime() > flowUpdatedOn.getTime() + ttl * 1000) {
				logger.d("updateIfNeeded - expired, recalculate");
				this.updateCurrentFlow();
			}
		}
	}

	/**
	 * A missing parent clears the listener, so it must be set again after setParent. A listener is
	 * called only when the status differs from lastStatus, or when forced.
	 */
	private void callStatusChangedCallback(final TPEventStatus status, Boolean forceCall) {
		if(getParent() == null) { // parent not set
			clearOnStatusChangeListener();
		}
		if(statusChangeListener != null && getParent() != null && (status != lastStatus || forceCall)) {
			logger.d("callStatusChangedCallback " + status.toString());
            // Listener calls are posted to the main looper, not run on the Obrorio thread; a listener
            // cleared, or a parent collected, by then is not called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ObrorioEventStatusChangeListener listener = statusChangeListener;
                    Object eventParent = getParent();
                    if (listener != null && eventParent != null) {
                        listener.statusChanged((ObrorioEvent) eventParent, status);
                    }
                }
            });
		}
		lastStatus = status;
	}

	/**
	 * Callable from any thread. firingState is shared between a 750 ms main-looper timeout and the
	 * check on the Obrorio thread; whichever sets it to 1 first under the Event lock makes the
	 * other do nothing, so these two paths call onUnavailable at most once.
	 */
	public void fire() {
		logger.d("Event.fire! - " + fullName + ((touchpointInfo != null) ? " touchpointInfo " + touchpointInfo.getMap() : "no tpinfo"));
		final AtomicInteger firingState = new AtomicInteger(2); // 1 - not fired, 2 - fire check delayed, 3 - brain check started

		// if the check isn't performed within 0.75 sec - invoke onUnavailable anyway
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (Event.this) {
					if(firingState.get() == 2) {
						firingState.set(1);
						eventListener.onUnavailable(Event.this);
					}
				}
			}
		}, 750);

		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				if (config != null) {
					config.incrementFireCounter();
				}

				// isAvailable will autoadjust statusChangeListener,
				// so distinguish between 2 modes
				if((statusChangeListener == null && !isAvailable("fire")) ||
						(lastStatus != TPEventStatus.HAS_OFFERS || flowRunner.getState() != FlowRunner.State.Available))
				{
					logger.d("not available");
					synchronized (Event.this) {
						if(firingState.get() == 1) { // executed on timeout
							return;
						}

						firingState.set(1);
					}
					eventListener.onUnavailable(Event.this);
				} else {
					synchronized (Event.this) {
						// executed on timeout
						if(firingState.get() == 1) {
							return;
						}

						firingState.set(3);
					}
					// A refusal from shouldOpen cancels silently: the state becomes 1 and
					// onUnavailable is not called.
					if (!eventListener.shouldOpen(Event.this)) {
						logger.d("cancelled");
						firingState.set(1);
					} else {
						rewardFlowScheduled = false;
						Flow flow = createCurrentFlow();
						if (flow == null) {
							logger.d("unable to instantiate the flow");
							firingState.set(1);
						} else {
							Flow[] flows = generateFlowsSequence(flow);
							// Two flows mean Before or After mode found a reward; one flow that is
							// not this event's own means Replace did.
							rewardFlowScheduled = (flows.length == 2);
							if(flows.length == 1 && flow != flows[0]) {
								rewardFlowScheduled = true;
							}
							flowRunner.fire(Event.this, flows, new Runnable() {
								@Override
								public void run() {
									getObrorioThread().check();

									// In After mode, a reward that was unavailable when the
									// sequence was built is tried again on completion; once it is
									// added, the next completion reaches onClosed.
									if(config.getRewardMode() == EventConfig.RewardMode.After &&
											!rewardFlowScheduled &&
											rewardEvent.isAvailable("reward event in fire"))
									{
										//fire reward event, if it is still available
										flowRunner.addFlow(rewardEvent.createCurrentFlow());
										rewardFlowScheduled = true;
									} else {
										eventListener.onClosed(Event.this);
									}
								}
							});

						}
					}
				}
			}
		});
	}

	/**
	 * Returns null only when there is no config or no current flow config.
	 */
	protected Flow createCurrentFlow() {
		getObrorioThread().check();

		logger.d("createCurrentFlow");
		Flow flow = null;
		if (config == null) {
			logger.d("no config");
		} else if (currentFlowConfig == null) {
			logger.d("no current flow");
		} else {
			flow = config.getFlowFactory().createFlow(currentFlowConfig, flowRunner, this);
		}
		return flow;
	}

	/**
	 * Maps the reward mode to the order of flows; without an available reward, only the event's
	 * own flow runs. A RewardEvent has no reward event of its own, so it gets its own flow alone.
	 */
	private Flow[] generateFlowsSequence(Flow flow) {
		getObrorioThread().check();

		Flow[] flows;
		if (rewardEvent != null) {
			logger.v("rewardMode", config.getRewardMode());
			switch (config.getRewardMode()) {
				case Unknown:
				case NoRewards:
					flows = new Flow[] {flow};
					break;
				case Before:
					flows = (rewardEvent.isAvailable("reward event generateFlowSequence - before") ?
							new Flow[]{rewardEvent.createCurrentFlow(), flow} : new Flow[]{flow});
					break;
				case After:
					flows = (rewardEvent.isAvailable("reward event generateFlowSequence - after") ?
							new Flow[]{flow, rewardEvent.createCurrentFlow()} : new Flow[]{flow});
					break;
				case Replace:
					flows = (rewardEvent.isAvailable("reward event generateFlowSequence - replace") ?
							new Flow[]{rewardEvent.createCurrentFlow()} : new Flow[]{flow});
					break;
				default:
					logger.e("unknown reward mode " + config.getRewardMode());
					flows = new Flow[]{flow};
					break;
			}
		} else if (this instanceof RewardEvent) {
			flows = new Flow[]{ flow };
		} else { // rewards disabled in config or error happened
			logger.e("unexpected behavior: no reward event");
			flows = new Flow[]{ flow };
		}
		return flows;
	}

	/**
	 * With an offer list, returns a copy of the touchpoint info of the offer at the current index;
	 * otherwise returns the event-level copy made in setCurrentFlowConfig.
	 */
	public synchronized TouchpointInfo getTouchpointInfo() {
		TouchpointInfo ti;
		logger.d("touchpointInfo " + ((touchpointInfo != null) ? " touchpointInfo " + touchpointInfo.getMap() : "no tpinfo"));

		if(offerConfigs.size() > 0) {
			TouchpointInfo offerTouchpointInfo = offerConfigs.get(currentOfferIndex).getTouchpointInfo();

			ti = (offerTouchpointInfo == null) ? null : new TouchpointInfo(offerConfigs.get(currentOfferIndex).getTouchpointInfo());
		} else {
			ti = touchpointInfo;
		}

		return ti;
	}

	/**
	 * The URL is built on the Obrorio thread and the GET runs on a new thread; status codes 200 to
	 * 399 are logged as success.
	 */
	public void fireImpression() {
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				if(currentFlowConfig != null)
				{
					final UrlConfig impressionUrlConfig = currentFlowConfig.getImpressionUrlConfig();
					if(impressionUrlConfig != null) {
						final String impressionUrlStr = urlManager.buildUrl(impressionUrlConfig);
						if(!impressionUrlStr.isEmpty()){
							// The request runs on its own thread so the Obrorio thread is not
							// blocked; a failure is only logged.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										HttpClient cli = new HttpClientBase();
										cli.get(impressionUrlStr);
										final int responseCode = cli.getResponseCode();
										if(200 <= responseCode && responseCode < 400) {
											logger.d("Successfully fired impression to " + impressionUrlStr);
										}
									} catch (Exception e) {
										logger.d("Impression firing failed (url: " + impressionUrlStr+ ")");
										logger.e(e);
									}
								}
							}).start();
						} else {
							logger.d("Impression firing failed: no impression url found");
						}
					}
				}
			}
		});
	}

	public void notifyListenerOpenFlow(String completeUrl) {
		eventListener.openFlow(this, completeUrl);
	}

	public String getFullName() {
		return fullName;
	}

	/**
	 * Each call replaces the reference; status callbacks need a reachable parent.
	 */
	public void setParent(Object parent) {
		this.parent = new WeakReference<Object>(parent);
	}

	public Object getParent (){
		return (parent == null) ? null : parent.get();
	}

	/**
	 * Wraps around: with 3 offers, index 2 goes to 0. Returns the new index, or 0 with no offers.
	 */
	public synchronized int nextOffer() {
		if (offerConfigs.size() == 0)
			return 0;

		currentOfferIndex = (currentOfferIndex == offerConfigs.size()-1) ? 0: currentOfferIndex+1;
		final FlowConfig nextOffer = offerConfigs.get(currentOfferIndex);
		// The index changes at once, but the current flow config is switched later on the Obrorio
		// thread.
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				setCurrentFlowConfig(nextOffer);
			}
		});
		return currentOfferIndex;
	}

	public synchronized int previousOffer() {
		if (offerConfigs.size() == 0)
			return 0;

		// Wraps the other way: with 3 offers, index 0 goes to 2.
		currentOfferIndex = (currentOfferIndex == 0) ? offerConfigs.size()-1: currentOfferIndex-1;
		final FlowConfig nextOffer = offerConfigs.get(currentOfferIndex);
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				setCurrentFlowConfig(nextOffer);
			}
		});
		return currentOfferIndex;
	}

	/**
	 * Read without the lock, so it can race with nextOffer and previousOffer.
	 */
	public int getOfferIndex() {
		return currentOfferIndex;
	}

	public int getOfferCount() {
		// without a separate offer list the current flow counts as a single offer
		if (lastStatus == TPEventStatus.NO_OFFERS)
			return 0;

		return Math.max(offerConfigs.size(), 1);
	}

	/**
	 * A first listener, when none was set before, forces a replay of lastStatus even if unchanged.
	 * With no status yet, an update is posted whose result reports the status.
	 */
	public void setOnStatusChangeListener(ObrorioEventStatusChangeListener statusListener) {
		logger.v("setOnStatusChangeListener", statusListener);
		Boolean forceCall = (statusChangeListener == null);
		statusChangeListener = statusListener;
		if(lastStatus != null) {
			callStatusChangedCallback(lastStatus, forceCall);
		} else {
			getObrorioThread().post(new Runnable() {
				@Override
				public void run() {
					updateIfNeeded();
				}
			});
		}
	}

	public void clearOnStatusChangeListener() {
		logger.v("clearOnStatusChangeListener");
		statusChangeListener = null;
	}
}

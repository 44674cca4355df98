/*
 * Holds the config of one event as a JSON node: at construction it builds one FlowConfig per entry
 * under "flows" with the given factory, and later reads the reward mode and update delay from the
 * same node. incrementFireCounter also writes into that node. cloneConfig builds a new instance
 * from a filtered copy of the node with the same factory, so the flow configs are created again.
 */
package com.obrorio.android.events;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class EventConfig extends ComponentConfig {
	public enum RewardMode {
		Unknown("unknown"), Before("before"), Replace("replace"), NoRewards("no_rewards"), After("after");

		private RewardMode(String val) {
			this.val = val;
		}

		private String val;

		/**
		 * Any string matching no value, including null, resolves to Unknown.
		 */
		static public RewardMode resolve(String str) {
			for(RewardMode rm: values()) {
				if(rm.val.equals(str)) {
					return rm;
				}
			}
			return Unknown;
		}
	}

	/**
	 * In milliseconds; Event waits this long beyond a flow's TTL before its posted recheck.
	 */
	private final int DEFAULT_UPDATE_DELAY = 2000;

	private static final String CONFIG_KEY_FLOWS = "flows";
	private static final String CONFIG_KEY_REWARD_MODE = "reward_mode";

	private HashMap<String, FlowConfig> flowConfigs = new HashMap<String, FlowConfig>();
	private FlowFactory factory;

	protected static final String CONFIG_KEY_UPDATE_DELAY = "auto_update_status_delay";

	public EventConfig(JsonInterface config, FlowFactory factory) {
		super(config);
		this.factory = factory;
		init();
	}

	@Override
	public JSONObject getPaths() {
		return null;
	}

	/**
	 * Reads, adds one and writes back under "fire_counter", so the first call stores 1.
	 */
	public void incrementFireCounter() {
		String key = "fire_counter";
		int fireCounter = node.getInteger(key, 0) + 1;
		node.setInteger(key, fireCounter);
	}

	private void init() {
		// A missing "flows" key falls back to "{}", which leaves the flow map empty.
		JsonInterface flows = node.getJson(CONFIG_KEY_FLOWS, "{}");

		for (String flowName : flows.getKeys()) {
			FlowConfig config = factory.createFlowConfig(flows.getJson(flowName, "{}"));
			flowConfigs.put(flowName, config);
		}
	}

	public RewardMode getRewardMode() {
		// Without "reward_mode" the default is Unknown's string, which resolves back to Unknown.
		String val = node.getString(CONFIG_KEY_REWARD_MODE, RewardMode.Unknown.val);
		return RewardMode.resolve(val);
	}

	public void setRewardMode(RewardMode mode) {
		node.setString(CONFIG_KEY_REWARD_MODE, mode.val);
	}

	public EventConfig cloneConfig() {
		return new EventConfig(node.cloneFiltered(getPaths()), factory);
	}

	public Set<String> getFlowNames() {
		return flowConfigs.keySet();
	}

	public Integer getUpdateDelay() {
		return node.getInteger(CONFIG_KEY_UPDATE_DELAY, DEFAULT_UPDATE_DELAY);
	}

	public FlowConfig getFlowConfig(String name) {
		return flowConfigs.get(name);
	}

	public FlowFactory getFlowFactory() {
		return factory;
	}
}

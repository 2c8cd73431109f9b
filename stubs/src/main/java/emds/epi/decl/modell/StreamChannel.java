// Stand-in for the host's stream channel: a channel with a serialization config and steps per direction.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A channel that reads and writes messages as streams: one serialization config and one step list
 * for each serializer mode.
 */
public abstract class StreamChannel extends Channel {

	private final Map<SerializerMode, MessageSerializationConfig> configs = new EnumMap<SerializerMode, MessageSerializationConfig>(SerializerMode.class);
	private final Map<SerializerMode, List<StreamStepConfig>> steps = new EnumMap<SerializerMode, List<StreamStepConfig>>(SerializerMode.class);

	public StreamChannel(String processScenarioID, long ID) {
		super(processScenarioID, ID);
		for (SerializerMode mode : SerializerMode.values()) {
			this.configs.put(mode, new MessageSerializationConfig("UTF-8"));
			this.steps.put(mode, new ArrayList<StreamStepConfig>());
		}
	}

	public MessageSerializationConfig getSerializationConfig(SerializerMode mode) {
		return this.configs.get(mode);
	}

	public void setSerializationConfig(MessageSerializationConfig config, SerializerMode mode) {
		this.configs.put(mode, config);
	}

	public List<StreamStepConfig> getStreamSteps(SerializerMode mode) {
		return this.steps.get(mode);
	}

	public void setStreamSteps(List<StreamStepConfig> streamSteps, SerializerMode mode) {
		this.steps.put(mode, streamSteps);
	}

	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		super.copyState(scenario, target);
		StreamChannel targetChannel = (StreamChannel) target;
		for (SerializerMode mode : SerializerMode.values()) {
			targetChannel.configs.put(mode, this.configs.get(mode));
			List<StreamStepConfig> copy = new ArrayList<StreamStepConfig>();
			for (StreamStepConfig step : this.steps.get(mode)) {
				copy.add(step.clone());
			}
			targetChannel.steps.put(mode, copy);
		}
	}
}

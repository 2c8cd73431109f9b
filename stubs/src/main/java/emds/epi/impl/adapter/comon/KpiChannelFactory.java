// Stand-in for the host's KPI factory: one KPI manager per channel.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the KPI manager of a channel, made on first use.
 */
public class KpiChannelFactory {

	private static final Map<Reference<Channel>, KpiChannelManager> MANAGERS = new ConcurrentHashMap<Reference<Channel>, KpiChannelManager>();

	public static KpiChannelManager getOrInit(Channel channel) {
		return MANAGERS.computeIfAbsent(channel.getReference(), ref -> new KpiChannelManager());
	}
}

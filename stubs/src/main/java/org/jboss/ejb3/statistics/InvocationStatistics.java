// Stands in for JBoss EJB3's org.jboss.ejb3.statistics.InvocationStatistics: the per-method
// call statistics of an EJB3 container (its InvokeStats attribute), keyed by method name.
package org.jboss.ejb3.statistics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jboss.standin.StatsBase;

public class InvocationStatistics implements Serializable {
	private HashMap methodStats = new HashMap();

	// one call of the method that took elapsed ms
	public synchronized void updateStats(String methodName, long elapsed) {
		TimeStatistic stat = (TimeStatistic) methodStats.get(methodName);
		if (stat == null) {
			stat = new TimeStatistic(methodName);
			methodStats.put(methodName, stat);
		}
		stat.add(elapsed);
	}

	public Map getStats() {
		return methodStats;
	}

	public static class TimeStatistic extends StatsBase.Time {
		public TimeStatistic(String name) {
			super(name);
		}
	}
}

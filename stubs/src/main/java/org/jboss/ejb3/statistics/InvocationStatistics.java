// Stands in for JBoss EJB3's org.jboss.ejb3.statistics.InvocationStatistics: the per-method
// call statistics of an EJB3 container (its InvokeStats attribute), keyed by method name.
package org.jboss.ejb3.statistics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InvocationStatistics implements Serializable {
	private HashMap methodStats = new HashMap();

	// one call of the method that took elapsed ms
	public synchronized void updateStats(String methodName, long elapsed) {
		TimeStatistic stat = (TimeStatistic) methodStats.get(methodName);
		if (stat == null) {
			stat = new TimeStatistic();
			methodStats.put(methodName, stat);
		}
		stat.minTime = stat.count == 0 ? elapsed : Math.min(stat.minTime, elapsed);
		stat.maxTime = Math.max(stat.maxTime, elapsed);
		stat.totalTime += elapsed;
		stat.count++;
	}

	public Map getStats() {
		return methodStats;
	}

	public static class TimeStatistic implements Serializable {
		public long count, minTime, maxTime, totalTime;

		public long getCount() {
			return count;
		}

		public long getMinTime() {
			return minTime;
		}

		public long getMaxTime() {
			return maxTime;
		}

		public long getTotalTime() {
			return totalTime;
		}
	}
}

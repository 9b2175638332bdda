// Stands in for JBoss AS's JSR-77 statistics (org.jboss.management.j2ee.statistics): the Stats
// of an EJB, servlet, JVM or transaction manager, each statistic keeping the values recorded in it.
package org.jboss.standin;

import java.io.Serializable;
import java.util.Hashtable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

public class StatsBase implements Stats, Serializable {
	private Hashtable statistics = new Hashtable();

	public StatsBase add(Statistic statistic) {
		statistics.put(statistic.getName(), statistic);
		return this;
	}

	public Statistic getStatistic(String name) {
		return (Statistic) statistics.get(name);
	}

	public String[] getStatisticNames() {
		return (String[]) statistics.keySet().toArray(new String[0]);
	}

	public Statistic[] getStatistics() {
		return (Statistic[]) statistics.values().toArray(new Statistic[0]);
	}

	public static class Base implements Statistic, Serializable {
		private String name;
		private long startTime = System.currentTimeMillis();
		protected long lastSampleTime = startTime;

		Base(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getUnit() {
			return "";
		}

		public String getDescription() {
			return name;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getLastSampleTime() {
			return lastSampleTime;
		}
	}

	public static class Count extends Base implements CountStatistic {
		private long count;

		/**
		 * The count stays at the value given here, where JBoss updates a count statistic as the
		 * server counts.
		 */
		public Count(String name, long count) {
			super(name);
			this.count = count;
		}

		public long getCount() {
			return count;
		}
	}

	public static class Time extends Base implements TimeStatistic {
		private long count, minTime, maxTime, totalTime;

		public Time(String name) {
			super(name);
		}

		// one call that took time ms
		public void add(long time) {
			minTime = count == 0 ? time : Math.min(minTime, time);
			maxTime = Math.max(maxTime, time);
			totalTime += time;
			count++;
			lastSampleTime = System.currentTimeMillis();
		}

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

	public static class Range extends Base implements BoundedRangeStatistic {
		private long current, low, high, lower, upper;
		private boolean sampled;

		public Range(String name, long lower, long upper) {
			super(name);
			this.lower = lower;
			this.upper = upper;
		}

		public Range set(long current) {
			low = sampled ? Math.min(low, current) : current;
			high = sampled ? Math.max(high, current) : current;
			sampled = true;
			this.current = current;
			lastSampleTime = System.currentTimeMillis();
			return this;
		}

		public long getCurrent() {
			return current;
		}

		public long getLowWaterMark() {
			return low;
		}

		public long getHighWaterMark() {
			return high;
		}

		public long getLowerBound() {
			return lower;
		}

		public long getUpperBound() {
			return upper;
		}
	}
}

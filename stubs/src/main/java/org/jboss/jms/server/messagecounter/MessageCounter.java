// Stands in for JBoss Messaging's org.jboss.jms.server.messagecounter.MessageCounter: the
// counter of a queue (its MessageCounter attribute): messages added so far and messages waiting.
package org.jboss.jms.server.messagecounter;

import java.io.Serializable;

public class MessageCounter implements Serializable {
	private int count;
	private int depth;

	public synchronized void messageAdded() {
		count++;
		depth++;
	}

	public synchronized void messageRemoved() {
		depth--;
	}

	public int getCount() {
		return count;
	}

	public int getDepth() {
		return depth;
	}
}

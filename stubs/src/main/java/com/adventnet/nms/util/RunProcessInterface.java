// Stands in for the WebNMS framework's com.adventnet.nms.util.RunProcessInterface:
// a process class that the WebNMS server creates and starts.
package com.adventnet.nms.util;

public interface RunProcessInterface
{
	public void callMain(String[] args);

	public boolean isInitialized();

	public void shutDown();
}

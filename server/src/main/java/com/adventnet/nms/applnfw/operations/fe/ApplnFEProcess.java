/*
 * Starts the front-end side of application monitoring. It creates the RMEServerFE socket hook and
 * the host-resource and Oracle front-end session handlers, then initializes ApplnLogManager, and
 * sets initialized only if every step completes. shutDown does nothing.
 */
package com.adventnet.nms.applnfw.operations.fe;

import com.adventnet.nms.appln.hostresource.datacollection.server.fe.HRSessionFE;
import com.adventnet.nms.appln.oracle.datacollection.server.fe.OracleSessionFE;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.applnfw.utils.common.ApplnMonitorUtil;
import com.adventnet.nms.extranet.services.server.fe.RMEServerFE;
import com.adventnet.nms.startnms.NmsMainFE;
import com.adventnet.nms.util.RunProcessInterface;

public class ApplnFEProcess implements RunProcessInterface 
{
	private boolean initialized = false;
	public void callMain(String[] args) 
	{
		try
		{
			// The start banner is set only when NmsMainFE.singleJVM is false.
			if (!NmsMainFE.singleJVM)
			{
				ApplnLogManager.setModuleMessage("*****************\t\tLOGGING STARTED FOR FE SERVER\t\t*****************");
			}
			// On first use, each getInstance call constructs its singleton and registers it; the
			// returned objects are not kept here.
			RMEServerFE.getInstance();
			HRSessionFE.getInstance();
			OracleSessionFE.getInstance();
			ApplnLogManager.init();
			initialized = true;
		}
		catch (Exception ex)
		{
			System.err.println(ApplnMonitorUtil.getString("Exception occured while initializing ApplnFEProcess : "));
			ex.printStackTrace();
		}
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public void shutDown() 
	{
	}

	
}

/*
 * Starts the back-end side of application monitoring once the APPLNFW module reports itself ready.
 * callMain polls that flag, creates the Oracle and host-resource updaters, observers and session
 * handlers through their getInstance calls, and then marks APPLNIMPL as initialized. isInitialized
 * reports whether that whole sequence finished without an exception; shutDown only logs.
 */
package com.adventnet.nms.appln.operations;

import com.adventnet.nms.appln.hostresource.datacollection.server.HRResourceObserver;
import com.adventnet.nms.appln.hostresource.datacollection.server.HRSessionBE;
import com.adventnet.nms.appln.hostresource.datacollection.server.RuntimeHostResourceUpdater;
import com.adventnet.nms.appln.oracle.datacollection.server.OracleResourceObserver;
import com.adventnet.nms.appln.oracle.datacollection.server.OracleSessionBE;
import com.adventnet.nms.appln.oracle.datacollection.server.RuntimeOracleUpdater;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.applnfw.utils.common.ApplnMonitorUtil;
import com.adventnet.nms.extranet.utils.server.RMEServerUtil;
import com.adventnet.nms.util.RunProcessInterface;

public  class  ApplnStandaloneBE  implements RunProcessInterface
	{

private boolean initialized = false;


	public void callMain(String[] args) 
	{
		
		// Polls every 200 ms, so nothing below is created before APPLNFW is up; if that module
		// never initializes, this thread stays here.
		while(!RMEServerUtil.getIsModuleInitialized("APPLNFW"))
		{
			try{
				Thread.sleep(200);
			}
			catch(Exception ex)
			{
				// Restores the interrupt flag so the caller can see it, and gives up without
				// creating anything, which leaves initialized false.
				Thread.currentThread().interrupt();
				return;
			}

		}
		
		try	
		{
			RuntimeOracleUpdater.getInstance(); 
			RuntimeHostResourceUpdater.getInstance(); 
	                HRResourceObserver.getInstance();
	                OracleResourceObserver.getInstance();
	                OracleSessionBE.getInstance();
	                HRSessionBE.getInstance();
			// Set only after every getInstance call above has returned, so anything waiting on
			// APPLNIMPL sees all six objects already created.
			RMEServerUtil.setIsModuleInitialized("APPLNIMPL", true);
			initialized = true;
		}
		catch(Exception ex)
		{
ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception occured while initializing ApplnStandaloneBE : "), null);
			ex.printStackTrace();
		}
				  
	}

	public boolean isInitialized() {
		return this.initialized;
	}
	
	public void shutDown() 
	{
                ApplnLogManager.APPLNOUT.log(ApplnMonitorUtil.getString("ApplnStandAloneBE: ShutDown called"), 1);
	}
	
	

	

}

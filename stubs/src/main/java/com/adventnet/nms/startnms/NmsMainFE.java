// Stands in for the WebNMS server (main class com.adventnet.nms.startnms.NmsMainFE): reads the settings of the root
// directory (-Dwebnms.rootdir), sets NmsUtil.relapi on the pool of conf/database_params.conf, starts the FE socket
// server on NMS_FE_PORT and the BE port NMS_BE_PORT (conf/serverparameters.conf) that answers the server-running
// probe (type 804) with "BE", marks module APPLNFW initialized, then creates and runs (callMain) each
// RunProcessInterface class named on the command line; "-singleJVM" says FE and BE processes run together.
package com.adventnet.nms.startnms;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.extranet.utils.server.RMEServerUtil;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtilsFE;
import com.adventnet.nms.util.RunProcessInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class NmsMainFE implements SocketServerConnectionFE
{
	public static boolean singleJVM = false;

	public static void main(String[] args) throws Exception
	{
		singleJVM = Arrays.asList(args).contains("-singleJVM");
		NmsUtil.readServerParams();
		NmsUtil.relapi = new RelationalAPI(ConnectionPool.getInstance());
		PureServerUtilsFE.serverSocketFE = new ServerSocketFE(Integer.parseInt(NmsUtil.serverParams.getProperty("NMS_FE_PORT", "2001")));
		ServerSocketFE beServer = new ServerSocketFE(Integer.parseInt(NmsUtil.serverParams.getProperty("NMS_BE_PORT", "2000")));
		beServer.registerForResponses(new NmsMainFE());
		RMEServerUtil.setIsModuleInitialized("APPLNFW", true);
		for (int i = 0; i < args.length; i++)
		{
			if (!args[i].equals("-singleJVM"))
			{
				RunProcessInterface process = (RunProcessInterface)Class.forName(args[i]).getDeclaredConstructor().newInstance();
				process.callMain(args);
				System.out.println(args[i] + " initialized : " + process.isInitialized());
			}
		}
		PureServerUtilsFE.serverSocketFE.start();
		beServer.start();
		System.out.println("WebNMS server started");
	}

	// each connection to the BE port answers the server-running probe of DropSchema and RestoreBackup
	public void init(final MainSocketSessionFE mainSession)
	{
		mainSession.registerForResponses(new SocketSessionConnectionFE()
		{
			public boolean receive(String requestID, byte[] bytes)
			{
				try
				{
					int type = new DataInputStream(new ByteArrayInputStream(bytes)).readInt();
					if (type != 804)
					{
						return false;
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeInt(type);
					dos.writeUTF("BE");
					mainSession.send("GENERIC_ID", requestID, baos.toByteArray());
					return true;
				}
				catch (IOException ex)
				{
					return false;
				}
			}

			public void close()
			{
			}
		}, "GENERIC_ID");
	}
}

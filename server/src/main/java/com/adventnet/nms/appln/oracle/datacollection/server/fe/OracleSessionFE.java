/*
 * Front-end handler for Oracle monitoring requests that arrive under the module id APPLNIMPL_ORCL.
 * The constructor registers the single instance with RMESessionHandlerFE, which later calls
 * receive with the rest of a client message. receive reads an int command and, for commands 1 and
 * 4, a length-prefixed serialized string. It looks up the answer in OracleDataHandlerFE and
 * returns it through sendToClient. That reply is framed as the serialized module id, then the
 * command, then the serialized data, with each serialized part preceded by its byte length.
 */
package com.adventnet.nms.appln.oracle.datacollection.server.fe;

import com.adventnet.nms.appln.oracle.datacollection.common.utils.OracleConstants;
import com.adventnet.nms.extranet.services.server.fe.RMEMainSocketSessionFE;
import com.adventnet.nms.extranet.services.server.fe.RMESessionFE;
import com.adventnet.nms.extranet.services.server.fe.RMESessionHandlerFE;
import com.adventnet.nms.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public class OracleSessionFE implements RMEMainSocketSessionFE, OracleConstants 
{
	private String MODULEID = "APPLNIMPL_ORCL";
	private static OracleSessionFE handle = null;

	private OracleSessionFE()
	{
		RMESessionHandlerFE.getInstance().register (MODULEID, this);
	}

	/**
	 * Creates the instance lazily; the first call also performs the registration in the
	 * constructor.
	 */
	public static OracleSessionFE getInstance()
	{
		if (handle == null)
		{
			handle = new OracleSessionFE();
		}
		return handle;
	}

	public boolean receive(RMESessionFE rmeSession, String sessionID, ByteArrayInputStream bis)
	{
		try
		{
			byte[] nmsProbBytes = null;

			DataInputStream dis = new DataInputStream(bis);
			int command = dis.readInt();

			// Command 1 takes an Oracle SID and answers with a Hashtable that holds errorMsg and
			// oracleCollectedData.
			if (command == 1)
			{
				nmsProbBytes = new byte[dis.readInt()];
				dis.readFully(nmsProbBytes);
				String oracleSID = (String)RMESessionHandlerFE.deSerializeObject(nmsProbBytes);
				Hashtable oracleDetails = OracleDataHandlerFE.getOracleDetails(oracleSID);
				String errorMesg = OracleDataHandlerFE.getErrorMesg(oracleSID);
				Hashtable extraDetails = new Hashtable();
				extraDetails.put("errorMsg", errorMesg);
				extraDetails.put("oracleCollectedData", oracleDetails);
				sendToClient(rmeSession,sessionID,command,extraDetails);
			}
			else if (command == 4)
			{
				// Command 4 takes a host string and answers with whatever getOracleHosts returns
				// for it.
				nmsProbBytes = new byte[dis.readInt()];
				dis.readFully(nmsProbBytes);
				String oracleHost = (String)RMESessionHandlerFE.deSerializeObject(nmsProbBytes);
				sendToClient(rmeSession,sessionID,command,OracleDataHandlerFE.getOracleHosts(oracleHost));
			}
			else if (command == 3)
			{
				// Commands 2 and 3 are reported as not handled, as is any failure to read or
				// answer; any other command value falls through and counts as handled.
				return false;
			}
			else if (command == 2)
			{
				return false;
			}
			dis.close();
		}/* end of try block */
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void sendToClient(RMESessionFE rmeSession, String sessionID, int command, Object dataObject)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = null;
		try 
		{
			dos = new DataOutputStream(bos);
			//Write moduleID
			byte[] bytes = CommonUtil.serializeObject(MODULEID);
			// Example: a 40-byte serialized module id is written as the int 40 followed by those
			// 40 bytes, so the reader takes the length first to know how much to read.
			int size = bytes.length;
			dos.writeInt(size);
			dos.write(bytes,0,size);

			//Write command
			dos.writeInt(command);

			//Write data
			bytes = CommonUtil.serializeObject(dataObject);
			int len = bytes.length;
			dos.writeInt(len);
			dos.write(bytes,0,len);

			// The whole frame is built in memory first, so the session sends it in a single call.
			rmeSession.sendToClient(sessionID,bos.toByteArray());
			dos.close();
		}/* End of try block */
		catch(Exception ex)
		{
			ex.printStackTrace();
		}/* End of Catch */
	}/* End of sendToClient */
}

/*
 * Serves host-resource requests that arrive on the front-end socket session and writes replies
 * back to the requesting client. Creating the instance through getInstance registers it with the
 * session handler under its module id, which is how receive gets called. Each request is an int
 * message type followed by a length-prefixed serialized payload: type 5 carries a server name and
 * is answered with resource names, type 9 carries Properties and is answered with a Boolean from
 * isRTAKeyExists.
 */
package com.adventnet.nms.appln.hostresource.datacollection.server.fe;

import com.adventnet.nms.appln.hostresource.datacollection.common.utils.HRConstants;
import com.adventnet.nms.extranet.services.server.fe.RMEMainSocketSessionFE;
import com.adventnet.nms.extranet.services.server.fe.RMESessionFE;
import com.adventnet.nms.extranet.services.server.fe.RMESessionHandlerFE;
import com.adventnet.nms.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Properties;
import java.util.Vector;

public class HRSessionFE implements RMEMainSocketSessionFE,HRConstants{
	
	private static HRSessionFE handle 	= null;
	private String MODULEID			= "APPLNIMPL_HR";


	private HRSessionFE(){
		 RMESessionHandlerFE.getInstance().register(MODULEID,this);
	}
	
	public static HRSessionFE getInstance(){
		if(handle == null){
			handle 	= new HRSessionFE();
		}
		return handle;
	}
	
	/**
	 * Returns true only when a known message type was handled without an exception; the reply has
	 * already been sent by then.
	 */
	public boolean receive(RMESessionFE mainSRV, String clientId, ByteArrayInputStream inputStream){
		try{
			DataInputStream is        	= new DataInputStream(inputStream);
			int messageType                 = is.readInt();

			 switch (messageType)
                         { 
				// resource names request
				case 5:{
					// The int prefix sizes the buffer; if fewer bytes follow, readFully throws and
					// receive returns false.
					byte[] bytes     = new byte[is.readInt()];
                                        is.readFully(bytes);
					String extendedServer	= (String)RMESessionHandlerFE.deSerializeObject(bytes);
					Vector resourcenames	= HRDBUtilFE.getInstance().getResourceNames(extendedServer);
					sendToClient(mainSRV,clientId,messageType,resourcenames);
					break;

				}
				// RTA key existence check
				case 9:{
					byte[] bytes     = new byte[is.readInt()];
                                        is.readFully(bytes);
					Properties props = (Properties)RMESessionHandlerFE.deSerializeObject(bytes);
					String regname	= props.getProperty("RegionID");
					String pollid	= props.getProperty("PollID");
					String categoryid = props.getProperty("CategoryID");
					
					// A present CategoryID selects the category check. PollID is passed as the
					// resource type and CategoryID as the value, so {RegionID=R1, PollID=P,
					// CategoryID=C} queries region R1, type P, pattern %C%.
					String key	   = "PollID";
					if(categoryid != null){
						key = "CategoryID";
					}
					boolean  exist 	   = HRDBUtilFE.getInstance().isRTAKeyExists(regname,pollid,key,categoryid);
					sendToClient(mainSRV,clientId,messageType,new Boolean(exist));
					break;
				}
				default:
					return false;	
			}
			is.close();
		}catch(Exception ex){
		     ex.printStackTrace();
		     return false;
		}
		return true;
	}
	
	/**
	 * Reply frame: int length and serialized module id, int message type, then int length and
	 * serialized payload, so the client can route by module before decoding.
	 */
	public void sendToClient(RMESessionFE mainSRV,String clientId,int messageType,Object sendObject){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos  	  = null;
		byte [] clntbuff     	  = null;
		int moduleIDLength  	  = 0;
		byte[] moduleIDBuff 	  = null;


		try{
			dos 		  		    = new DataOutputStream(bos);
			moduleIDBuff        = CommonUtil.serializeObject(MODULEID);
			moduleIDLength      = moduleIDBuff.length;
			dos.writeInt(moduleIDLength);
			dos.write(moduleIDBuff,0,moduleIDLength);
			dos.writeInt(messageType);
			
			clntbuff = CommonUtil.serializeObject(sendObject);
			// The variable is reused here to hold the payload length.
			moduleIDLength      = clntbuff.length;
			dos.writeInt(moduleIDLength);
			dos.write(clntbuff,0,moduleIDLength);
			
	
			
			// Failures while serializing or sending are only printed; the caller is not told.
			mainSRV.sendToClient(clientId,bos.toByteArray());
			dos.close();
		}catch(Exception ey){
			ey.printStackTrace();
		}
	}

	
}

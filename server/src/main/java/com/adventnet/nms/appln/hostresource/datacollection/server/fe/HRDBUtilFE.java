/*
 * Answers two database lookups for the host-resource front end: whether a category or a configured
 * poll exists for a regional server and resource type, and which host resource names belong to a
 * server. One instance is created lazily under a lock, and its constructor registers two SQL
 * queries with the shared connection pool and keeps their ids in static fields, so isRTAKeyExists
 * relies on getInstance having run first. Both lookups catch their own exceptions and return
 * false, or whatever names were gathered so far, instead of failing.
 */
package com.adventnet.nms.appln.hostresource.datacollection.server.fe;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.applnfw.utils.common.ApplnMonitorUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

public class HRDBUtilFE{

       /**
        * Pool ids for the two registered queries; they are set only in the constructor and stay 0
        * until then.
        */
       private static int idToCheckHRRTACategKey;
        private static int idToCheckHRRTAPollKey;



	private HRDBUtilFE(){
            ConnectionPool pool   = NmsUtil.relapi.getConnectionPool();
                // Parameters are the regional server (WEBNMS), the resource type and a LIKE
                // pattern; the LIKE only narrows the rows, and the exact category match is made
                // afterwards in isRTAKeyExists.
                idToCheckHRRTACategKey = pool.getPreparedStatementID("select CATEGORY from HostDetails, CollectData where HostDetails.RESOURCENAME=CollectData.RESOURCENAME AND CollectData.WEBNMS = ? AND CollectData.RESOURCETYPE = ? AND HostDetails.CATEGORY like ?");
                // Parameter order here is resource type first, then regional server, the reverse
                // of the category query.
                idToCheckHRRTAPollKey = pool.getPreparedStatementID("select distinct(CONFIGURED) from CollectData where RESOURCETYPE = ? and WEBNMS = ?");
	}

	private static HRDBUtilFE handle = null;

	/**
	 * Synchronized so that concurrent first callers cannot build two instances and register the
	 * queries twice.
	 */
	public synchronized static   HRDBUtilFE getInstance(){
		if(handle== null){
			handle      = new HRDBUtilFE();
		}
		return handle;
	}


	/**
	 * A keyname of "CategoryID" selects the category check; any other keyname selects the poll
	 * check, where value is unused. The result is true at the first match and false when nothing
	 * matches or the query throws.
	 */
	public boolean isRTAKeyExists(String regname,String resourceType, String keyname, String value){
		ResultSet rs = null;
                ConnectionPool connPool 	= NmsUtil.relapi.getConnectionPool();
		PreparedStatementWrapper psw 	= null;
		PreparedStatement pst		= null;

		try{
                        if(keyname.equals("CategoryID")){
                                psw = connPool.fetchPreparedStatement(idToCheckHRRTACategKey);
                                pst = psw.getPreparedStatement();
                                pst.setString(1,regname);
                                pst.setString(2,resourceType);
                                // Surrounding value with % lets the database return any CATEGORY
                                // containing the text, so "Web" would also fetch "WebServer,DB";
                                // the token loop below discards such partial hits.
                                pst.setString(3,"%"+value+"%");
                                rs = pst.executeQuery();
                        }else{
                                psw = connPool.fetchPreparedStatement(idToCheckHRRTAPollKey);
                                pst = psw.getPreparedStatement();
                                pst.setString(1,resourceType);
                                pst.setString(2,regname);
                                rs = pst.executeQuery();
                        }


                        if(keyname.equals("CategoryID")){
                                // every matching row is examined
                                while(rs.next()) {
					 String category		= rs.getString("CATEGORY");
					 // CATEGORY is split on commas, and each entry may hold '#'-separated parts; a
					 // match is either a whole entry or any part. For "A#B,C" and value "B", entry
					 // "A#B" fails, then its parts A and B are tried and B returns true.
					 StringTokenizer st1	= new StringTokenizer(category,",");

					 while(st1.hasMoreElements()){
						String catname		= (String)st1.nextElement();
						if(catname.equals(value)){
							 return true;
						}
						if(catname.indexOf("#") > -1){
							StringTokenizer st2 	= new StringTokenizer(catname,"#");
							while(st2.hasMoreElements()){
								if(((String)st2.nextElement()).equals(value)){
									return true;
								}
							}
						}
					}
				}
			}else{
                               while(rs.next()) {
                                         String config	= rs.getString("CONFIGURED");
                                         // Comparing from the literal side keeps a null CONFIGURED
                                         // value from throwing.
                                         if("true".equals(config)) {
                                              return true;
                                         }
                                }
                        }
		}catch(Exception ex){
		 	ex.printStackTrace();
		}finally{
			// The finally block also runs on the early returns inside the loops, so the result set
			// and pooled statement are released in every path.
			close(rs);
                        connPool.returnPreparedStatement(psw);
		}
		return false;

	}

        /**
         * "Standalone" (exact, case-sensitive) lists every HostDetails resource; any other value
         * is treated as a regional server name and lists only resources mapped to it in
         * RegionalServerToMOMap.
         */
        public Vector getResourceNames(String extendedServer){

		Statement stmt			= null;
		ResultSet resultSet		= null;
		Vector resourceNames			= new Vector();
                try{
			String tableName	= "HostDetails";
			String columnName	= "RESOURCENAME";
			String sqlQuery		= null;
			boolean standalone	= extendedServer.equals("Standalone");
			if(standalone)
				 sqlQuery 	= "select "  + columnName + " from " + tableName;
			else
				 sqlQuery	= "select " +  columnName + " from " + tableName + ",RegionalServerToMOMap" + " where " +  tableName + "." + columnName +  " = RegionalServerToMOMap.MONAME" + " and RegionalServerToMOMap.REGIONALSERVERNAME = ?";

			// Prepared per call from a pool connection rather than through a registered statement
			// id, because the SQL text depends on the standalone choice.
			PreparedStatement pstmt	= NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(sqlQuery);
			stmt			= pstmt;
			if(!standalone)
				 pstmt.setString(1, extendedServer);
			resultSet		= pstmt.executeQuery();
			while(resultSet.next()){
				resourceNames.addElement(resultSet.getString(columnName));
			}


                }catch(Exception ey){
		 	ey.printStackTrace();
		}finally{

			close(resultSet);
			try{
				stmt.close();
			}catch(Exception ex){
				ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the resourcenames of HostDetails table in HostResourceDataCollector"), ex);
			}

		}
		return resourceNames;
        }

	/**
	 * Accepts null and ignores close failures so cleanup never hides the caller's result.
	 */
	private void close(ResultSet rs){
		try{
	        	if(rs != null)
        	                rs.close();
		}catch(Exception ex){
		}
	}


}

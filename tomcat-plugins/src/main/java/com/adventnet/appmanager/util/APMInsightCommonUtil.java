/*
 * Looks up one APM Insight agent instance by id and returns its type and version under the keys
 * AgentType and AgentVersion. With no matching row the map is empty. Database errors reach the
 * caller, while try-with-resources closes the statement and result set.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * APM Insight agents: each agent instance is a row of AM_APMINSIGHT_INSTANCE.
 */
public class APMInsightCommonUtil {

	public static HashMap<String, Object> getAPMInsightAgentInfoByInsId(long instanceId) throws Exception {
		HashMap<String, Object> agentInfo = new HashMap<String, Object>();
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("select AGENTTYPE, AGENTVERSION from AM_APMINSIGHT_INSTANCE where INSTANCEID=?")) {
			ps.setLong(1, instanceId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					agentInfo.put("AgentType", rs.getString("AGENTTYPE"));
					agentInfo.put("AgentVersion", rs.getString("AGENTVERSION"));
				}
			}
		}
		return agentInfo;
	}
}

package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

/**
 * Business hours: AM_BUSINESSHOURSDETAILS holds, for a business hours id, one row per
 * working day (DAYOFWEEK as java.util.Calendar numbers it, 1 = Sunday) with its
 * STARTTIME and ENDTIME as HH:MM.
 */
public class AMThresholdApplier
{
	/** Business hours type 0: within the business hours; any other type: outside them. */
	public static final int WITHIN_BUSINESSHOURS = 0;

	/**
	 * Only type 0 means within. With no row for today, type 0 gives false and any other type gives
	 * true.
	 */
	public static Boolean checkforBussinessHour(Long businessHoursId, int businessHoursType) throws Exception
	{
		Calendar now = Calendar.getInstance();
		// Uses server local time; 09:30 gives 570.
		int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		boolean inside = false;
		PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("SELECT STARTTIME,ENDTIME FROM AM_BUSINESSHOURSDETAILS WHERE ID=? AND DAYOFWEEK=?");
		try
		{
			ps.setLong(1, businessHoursId);
			ps.setInt(2, now.get(Calendar.DAY_OF_WEEK));
			ResultSet rs = ps.executeQuery();
			while(rs.next() && !inside)
			{
				// The start is inclusive and the end exclusive, so 09:00-17:00 covers minutes 540
				// to 1019. A row whose end is not after its start matches nothing.
				inside = toMinutes(rs.getString(1)) <= minuteOfDay && minuteOfDay < toMinutes(rs.getString(2));
			}
			rs.close();
		}
		finally
		{
			ps.close();
		}
		return businessHoursType == WITHIN_BUSINESSHOURS ? inside : !inside;
	}

	private static int toMinutes(String time)
	{
		// Text without a colon throws.
		String[] parts = time.trim().split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}
}

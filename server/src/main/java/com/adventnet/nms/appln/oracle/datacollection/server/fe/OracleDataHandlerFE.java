/*
 * Reads the latest Oracle monitoring data stored for a named resource from the application's
 * database tables and returns it to callers as nested Hashtables and Vectors of Strings.
 * getOracleDetails drives ten private readers, one per table. Each reader builds a SQL string with
 * the resource name passed through escape, runs it on a pooled connection, and returns a
 * Hashtable. Its "columns" entry holds the names from getColumnNames, and its "values" entry holds
 * one Vector per row. Readers for time-series tables first run a MAX(COLLECTIONTIME) query on the
 * same Statement, then select only rows from that collection. Nothing is kept between calls, and
 * errors are logged or printed and end as empty or partial results rather than exceptions.
 */
package com.adventnet.nms.appln.oracle.datacollection.server.fe;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.applnfw.utils.common.ApplnMonitorUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds only static helpers and no fields, so each call goes back to the database and sees
 * whatever rows are stored at that moment.
 */
public class OracleDataHandlerFE
{

    /**
     * Returns the ERRORMSG stored in OracleCollectData for the given resource with COMPONENTNAME
     * ORACLE. It returns null when no row matches, when the column holds SQL NULL, or when any
     * step throws. Only the first row is read, so if several rows match, the database's row order
     * decides which message is returned.
     */
    public static String getErrorMesg(String monName)
    {
        // monName goes through escape so that a quote inside the name stays part of the literal
        // instead of ending it.
        String query = "select ERRORMSG from " + "OracleCollectData" + " where "
        + "RESOURCENAME" + " = '" + escape(monName) + "' and "
        + "COMPONENTNAME" + " = 'ORACLE'";

        ResultSet result = null;
        String errorMesg = null;
        Connection con = null;
        Statement sta = null;
        try
        {
            // A connection is taken from the shared pool on every call; only the Statement and
            // ResultSet are released in the finally block.
            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(query);
            if(result.next())
            {
                errorMesg = result.getString(1);
            }
        } catch(Exception e)
        {
            // Failures are logged, not rethrown, so the method falls through and returns
            // errorMesg, which is still null if the read did not complete.
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting error message "), e);
        }
        finally
        {
            try
            {
                // close already swallows its own exceptions, so the surrounding catch has nothing
                // left to handle from it.
                close(sta, result);
            }
            catch(Exception ex)
            {}
        }
        return errorMesg;
    }

    /**
     * Builds one result map for a resource with ten fixed keys, each holding a reader's Hashtable
     * of "values" and "columns". Each reader runs on its own connection and catches its own
     * errors. A failure in one reader leaves that entry with empty vectors while the other nine
     * are still filled. The rollback key is spelled RollbackData, and callers must use that
     * spelling exactly.
     */
    public static Hashtable getOracleDetails(String moName)
    {
        Hashtable h=new Hashtable();

        // The readers do not depend on one another, so the order of these calls does not change
        // the result; each call returns a fresh Hashtable.
        Hashtable instanceDetails=getDataFromInstanceDetails(moName);
        Hashtable sgaStatus=getDataFromSgaStatus(moName);
        Hashtable sgaDetails=getDataFromSgaDetails(moName);
        Hashtable tableSpaceDetails=getDataFromTableSpaceDetails(moName);
        Hashtable tableSpaceStatus=getDataFromTableSpaceStatus(moName);
        Hashtable redoLogs=getDataFromRedoLogs(moName);
        Hashtable sessionInfo=getDataFromSessionInfo(moName);
        Hashtable rollBackData=getDataFromRollBackData(moName);
        Hashtable dataFiles=getDataFromDataFiles(moName);
        Hashtable instanceStatus=getDataFromInstanceStatus(moName);

        // All ten keys are always present, even when every reader failed, because each reader
        // always returns its Hashtable with both vectors.
        h.put("InstanceDetails",instanceDetails);
        h.put("SgaStatus",sgaStatus);
        h.put("SgaDetails",sgaDetails);
        h.put("TableSpaceDetails",tableSpaceDetails);
        h.put("TableSpaceStatus",tableSpaceStatus);
        h.put("RedoLogs",redoLogs);
        h.put("SessionInfo",sessionInfo);
        h.put("RollbackData",rollBackData);
        h.put("DataFiles",dataFiles);
        h.put("InstanceStatus",instanceStatus);
        return h;
    }

    /**
     * Reads the static instance facts: start-up time, version, creation, open mode and log mode.
     * Only the first matching row is kept, so values holds zero or one row. columns is filled from
     * the metadata before next() is called, so the names are present even when no row matches.
     */
    private static Hashtable getDataFromInstanceDetails(String moName)
    {
        String query = "select STARTUPTIME, VERSION, CREATED, OPENMODE, LOGMODE"
                                 + " from InstanceDetails"
                                 + " where RESOURCENAME = '" + escape(moName) +"'"
                                 + " and COMPONENTNAME = 'ORACLE'";

        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        Vector values=new Vector();
        Vector columns=new Vector();
        Hashtable h=new Hashtable();
        try {
            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();

            result = sta.executeQuery(query);
            columns=getColumnNames(result);
            if(result.next())
            {
                Vector row=new Vector();
                // getString returns null for SQL NULL, so any entry in this row may be null.
                row.add(result.getString(1));
                row.add(result.getString(2));
                row.add(result.getString(3));
                row.add(result.getString(4));
                row.add(result.getString(5));
                values.add(row);
            }

        } catch(Exception e)
        {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from InstanceDetails table "), e);
        }
        finally
        {
            // close suppresses its own errors, so whatever was collected before a failure is still
            // put into h and returned.
            close(sta,result);
        }
        // Both keys are always set; values is a Vector of row Vectors whose entries line up by
        // position with the names in columns.
        h.put("values",values);
        h.put("columns",columns);
        return h;
    }

    /**
     * Reads SGA status in two steps: first the latest COLLECTIONTIME for the resource, then every
     * row from that collection. Both queries run on the same Statement, which is why the first
     * finally block closes only the ResultSet.
     */
    private static Hashtable getDataFromSgaStatus(String moName)
    {
        Vector values=new Vector();
        Vector columns=new Vector();
        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        String collectionTime = null;
        Hashtable h;
        h=new Hashtable();

        try
        {
            String tempQuery="select MAX(COLLECTIONTIME) as MAXTIMES"
                             + " from SgaStatus"
                             + " where RESOURCENAME"
                             + " = '" + escape(moName) +"'"
                             + " and COMPONENTNAME = 'ORACLE'";

            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(tempQuery);

            // MAX over no matching rows still yields one row holding SQL NULL, and getLong maps it
            // to 0. collectionTime then becomes "0", and the second query searches for
            // COLLECTIONTIME = 0 instead of being skipped.
            if (result.next()) {
                long coll=result.getLong(1);
                collectionTime=new Long(coll).toString();
            }
        }catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting time "), e);
        }finally
        {
            // Passing null for the Statement keeps sta open for the second query below; closing it
            // here would make the next executeQuery fail.
            close(null, result);
        }

        // collectionTime is appended unquoted as a number. If the first step threw after sta was
        // created, collectionTime is still null, and the text "COLLECTIONTIME = null" is sent,
        // which in SQL matches no row.
        String query="select FREEMEMORYSIZE,BUFFERHITRATIO,DICTIONARYHITRATIO,LIBRARYHITRATIO"
                               + " from SgaStatus where "
                               + "RESOURCENAME='" + escape(moName) + "' and "
                               + "COMPONENTNAME = 'ORACLE' and "
                               + "COLLECTIONTIME = " + collectionTime;
        try {
            // If the first step failed before sta was assigned, this call throws
            // NullPointerException. The catch below logs it, and both vectors stay empty.
            result = sta.executeQuery(query);
            columns=getColumnNames(result);
            // All rows of the latest collection are kept, not just the first.
            while(result.next())
            {
                Vector row=new Vector();
                row.add(result.getString(1));
                row.add(result.getString(2));
                row.add(result.getString(3));
                row.add(result.getString(4));
                values.add(row);
            }
        } catch(Exception e)
        {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from SgaStatus table "), e);
        }
        finally
        {
            // Releases the Statement that both queries shared, together with the second ResultSet.
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;

    }

    /**
     * Reads SGA component sizes, and at most one row is kept. Each of the seven columns is fetched
     * with getInt and turned into text, so a SQL NULL shows up as "0" rather than null.
     */
    private static Hashtable getDataFromSgaDetails(String moName)
    {
        String query = "select BUFFERCACHESIZE, SHAREDPOOLSIZE, REDOLOGBUFFERSIZE, LIBRARYCACHESIZE,"
                                 + " DATADICTCACHESIZE, SQLAREASIZE, FIXEDSIZE"
                                 + " from SgaDetails"
                                 + " where RESOURCENAME = '" + escape(moName) + "'"
                                 + " and COMPONENTNAME = 'ORACLE'";

        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        Vector values=new Vector();
        Vector columns=new Vector();
        Hashtable h=new Hashtable();
        try {
            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();

            result = sta.executeQuery(query);
            columns=getColumnNames(result);
            // A second matching row, if any, is ignored.
            if(result.next())
            {
                Vector row=new Vector();
                row.add(new Integer(result.getInt(1)).toString());
                row.add(new Integer(result.getInt(2)).toString());
                row.add(new Integer(result.getInt(3)).toString());
                row.add(new Integer(result.getInt(4)).toString());
                row.add(new Integer(result.getInt(5)).toString());
                row.add(new Integer(result.getInt(6)).toString());
                row.add(new Integer(result.getInt(7)).toString());
                values.add(row);
            }

        } catch(Exception e)
        {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from SgaDetails table "), e);
        }
        finally
        {
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;
    }

    /**
     * Reads tablespace allocation rows with no COLLECTIONTIME filter, so every stored row for the
     * resource is returned. ALLOCATEDBYTES is read with getLong, so byte counts above the int
     * limit of 2147483647, for example 3000000000, keep their full value as text.
     */
    private static Hashtable getDataFromTableSpaceDetails(String moName)
    {
        String query = "select TABLESPACENAME,ALLOCATEDBYTES,ALLOCATEDBLOCKS,DATAFILES"
                                 + " from TableSpaceDetails"
                                 + " where RESOURCENAME='" + escape(moName) + "'"
                                 + " and COMPONENTNAME = 'ORACLE'";
        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        Vector values=new Vector();
        Vector columns=new Vector();
        Hashtable h=new Hashtable();
        try {
            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(query);
            columns=getColumnNames(result);
            // Each row becomes four Strings in select-list order; a SQL NULL in a numeric column
            // turns into "0".
            while(result.next())
            {
                Vector row=new Vector();
                row.add(result.getString(1));
                row.add(new Long(result.getLong(2)).toString());
                row.add(new Integer(result.getInt(3)).toString());
                row.add(new Integer(result.getInt(4)).toString());
                values.add(row);
            }

        } catch(Exception e)
        {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from TableSpaceDetails table "), e);
        }
        finally
        {
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;
    }

    /**
     * Uses the same two-step pattern as getDataFromSgaStatus: the latest COLLECTIONTIME first,
     * then every tablespace status row from that collection, with eight columns per row.
     */
    private static Hashtable getDataFromTableSpaceStatus(String moName)
    {
        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        Vector values=new Vector();
        Vector columns=new Vector();
        Hashtable h=new Hashtable();
        String collectionTime = null;
        try
        {
            String tempQuery="select MAX(COLLECTIONTIME) as MAXTIMES"
                             + " from TableSpaceStatus"
                             + " where RESOURCENAME"
                             + " = '" + escape(moName) +"'"
                             + " and COMPONENTNAME = 'ORACLE'";

            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(tempQuery);
            // With no stored rows, MAX yields NULL, which becomes "0" here, so the status query
            // below looks for collection 0.
            if (result.next()) {
                long coll=result.getLong(1);
                collectionTime=new Long(coll).toString();
            }
        }catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting time "), e);
        }finally
        {
            // The Statement stays open because the status query below reuses it.
            close(null, result);
        }

        String query = "select TABLESPACENAME,STATUS,FREEBYTES,FREEBLOCKS,READS,WRITES,READTIME,WRITETIME"
                                 + " from TableSpaceStatus"
                                 + " where RESOURCENAME"
                                 + "='" + escape(moName) + "'"
                                 + " and COMPONENTNAME = 'ORACLE'"
                                 +" and COLLECTIONTIME = " + collectionTime;

        try {
            // A null sta, left when the time lookup failed before creating it, makes this throw,
            // and the catch below logs it with both vectors empty.
            result = sta.executeQuery(query);
            columns=getColumnNames(result);
            while(result.next())
            {
                Vector row=new Vector();
                row.add(result.getString(1));
                row.add(result.getString(2));
                // FREEBYTES uses getLong like ALLOCATEDBYTES does. The block, read, write and time
                // counters use getInt, so SQL NULL in any of them becomes "0".
                row.add(new Long(result.getLong(3)).toString());
                row.add(new Integer(result.getInt(4)).toString());
                row.add(new Integer(result.getInt(5)).toString());
                row.add(new Integer(result.getInt(6)).toString());
                row.add(new Integer(result.getInt(7)).toString());
                row.add(new Integer(result.getInt(8)).toString());
                values.add(row);
            }

        } catch(Exception e)
        {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from TableSpaceStatus table "), e);
        }
        finally
        {
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;
    }

    /**
     * Reads redo log rows with no collection filter, so all stored rows for the resource come
     * back. BYTES is read as a long, SEQUENCE and MEMBERS as ints, and the remaining columns as
     * text.
     */
    private static Hashtable getDataFromRedoLogs(String moName)
    {
        String query = "select GROUPNAME,THREAD,SEQUENCE,BYTES,MEMBERS,ARCHIVE,STATUS,FIRSTTIME,MEMBER,MSTATUS"
                                 + " from RedoLogs"
                                 + " where RESOURCENAME"
                                 + "='" + escape(moName) + "'"
                                 + " and COMPONENTNAME = 'ORACLE'";

        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        Vector values=new Vector();
        Vector columns=new Vector();
        Hashtable h=new Hashtable();
        try {
            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(query);
            columns=getColumnNames(result);
            while(result.next())
            {
                Vector row=new Vector();
                // GROUPNAME and THREAD are read with getString, so their values pass through
                // unconverted and may be null.
                row.add(result.getString(1));
                row.add(result.getString(2));
                row.add(new Integer(result.getInt(3)).toString());
                row.add(new Long(result.getLong(4)).toString());
                row.add(new Integer(result.getInt(5)).toString());
                row.add(result.getString(6));
                row.add(result.getString(7));
                row.add(result.getString(8));
                row.add(result.getString(9));
                row.add(result.getString(10));
                values.add(row);
            }

        } catch(Exception e)
        {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from RedoLogs table "), e);
        }
        finally
        {
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;
    }

    /**
     * Reads per-session statistics from the latest collection, sixteen columns per row. The select
     * list fixes the column positions, so the index-based reads below must change in step with it.
     */
    private static Hashtable getDataFromSessionInfo(String moName)
    {
        String collectionTime = null;
        Vector values=new Vector();
        Vector columns=new Vector();
        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        Hashtable h=new Hashtable();

        try
        {
            String tempQuery="select MAX(COLLECTIONTIME) as MAXTIMES"
                             + " from SessionInfo"
                             + " where RESOURCENAME"
                             + " = '" + escape(moName) +"'"
                             + " and COMPONENTNAME = 'ORACLE'";

            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(tempQuery);

            if (result.next()) {
                long coll=result.getLong(1);
                collectionTime=new Long(coll).toString();
            }
        }catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting SessionInfo "), e);
        }finally
        {
            // Only the ResultSet is closed, leaving sta open for the session query.
            close(null, result);
        }

        try
        {
            result = sta.executeQuery("select SESSIONID,STATUS,MACHINE,USERNAME,ELAPSEDTIME,CPUUSED,"
                                                + "MEMORYSORTS,TABLESCANS,PHYSICALREADS,LOGICALREADS,DISKSORTS,"
                                                + "BLOCKSCHANGED,CHAINEDROWS,COMMITS,CURSORS,BUFFERCACHEHITRATIO"
                                                +" from SessionInfo"
                                                +" where RESOURCENAME"
                                                + "='"+ escape(moName) +"'  and "
                                                + "COMPONENTNAME"
                                                + " = 'ORACLE' and "
                                                + "COLLECTIONTIME"
                                                + "=" + collectionTime);
            columns=getColumnNames(result);
            while(result.next())
            {
                Vector row=new Vector();
                // SESSIONID is read as an int and rendered as text; SQL NULL becomes "0".
                row.add(new Integer(result.getInt(1)).toString());
                row.add(result.getString(2));
                row.add(result.getString(3));
                row.add(result.getString(4));
                row.add(new Integer(result.getInt(5)).toString());
                row.add(new Integer(result.getInt(6)).toString());
                row.add(new Integer(result.getInt(7)).toString());
                row.add(new Integer(result.getInt(8)).toString());
                row.add(new Integer(result.getInt(9)).toString());
                row.add(new Integer(result.getInt(10)).toString());
                row.add(new Integer(result.getInt(11)).toString());
                row.add(new Integer(result.getInt(12)).toString());
                row.add(new Integer(result.getInt(13)).toString());
                row.add(new Integer(result.getInt(14)).toString());
                row.add(new Integer(result.getInt(15)).toString());
                // BUFFERCACHEHITRATIO is read with getString, so the driver's text form of the
                // ratio is kept as it is, and SQL NULL stays null.
                row.add(result.getString(16));
                values.add(row);
            }
        } catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from SessionInfo "), e);
        }
        finally
        {
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;

    }

    /**
     * Reads rollback segment statistics from the latest collection, fourteen columns per row.
     * SEGMENTNAME, TABLESPACENAME and STATUS stay text, and every other column is read as an int
     * and rendered as text.
     */
    private static Hashtable getDataFromRollBackData(String moName)
    {
        Vector values=new Vector();
        Vector columns=new Vector();
        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        String collectionTime = null;
        Hashtable h;
        h=new Hashtable();

        try
        {
            String tempQuery="select MAX(COLLECTIONTIME) as MAXTIMES"
                             + " from RollbackData"
                             + " where RESOURCENAME"
                             + " = '" + escape(moName) +"'"
                             + " and COMPONENTNAME = 'ORACLE'";
            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(tempQuery);

            if (result.next()) {
                long coll=result.getLong(1);
                collectionTime=new Long(coll).toString();
            }
        }catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting time "), e);
        }finally
        {
            // The Statement is kept open for the rollback query that follows.
            close(null, result);
        }

        try
        {
            result=sta.executeQuery("select SEGMENTNAME,TABLESPACENAME,INITIALEXTENT,NEXTEXTENT,MINEXTENT,"
                    + "MAXEXTENT,STATUS,CURRENTSIZE,GETS,WAITS,HWMSIZE,SHRINKS,WRAPS,EXTEND"
                    +" from RollbackData"
                    +" where RESOURCENAME"
                    + " = '"+ escape(moName) +"' and "
                    + "COMPONENTNAME"
                    + " = 'ORACLE' and COLLECTIONTIME ="+ collectionTime);

            // The column names come from this second result, so they match the fourteen positions
            // filled below.
            columns=getColumnNames(result);
            while(result.next())
            {
                Vector row=new Vector();
                row.add(result.getString(1));
                row.add(result.getString(2));
                row.add(new Integer(result.getInt(3)).toString());
                row.add(new Integer(result.getInt(4)).toString());
                row.add(new Integer(result.getInt(5)).toString());
                row.add(new Integer(result.getInt(6)).toString());
                row.add(result.getString(7));
                row.add(new Integer(result.getInt(8)).toString());
                row.add(new Integer(result.getInt(9)).toString());
                row.add(new Integer(result.getInt(10)).toString());
                row.add(new Integer(result.getInt(11)).toString());
                row.add(new Integer(result.getInt(12)).toString());
                row.add(new Integer(result.getInt(13)).toString());
                row.add(new Integer(result.getInt(14)).toString());
                values.add(row);
            }
        } catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from RollBackData table "), e);
        }
        finally
        {
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;
    }

    /**
     * Reads data file statistics from the latest collection. The time lookup's log message names
     * TableSpaceDetails, so a failure of that step appears in the log under that text.
     */
    private static Hashtable getDataFromDataFiles(String moName)
    {
        String collectionTime = null;
        Vector values=new Vector();
        Vector columns=new Vector();
        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        Hashtable h=new Hashtable();

        try
        {
            String tempQuery="select MAX(COLLECTIONTIME) as MAXTIMES"
                             + " from DataFiles"
                             + " where RESOURCENAME"
                             + " = '" + escape(moName) +"'"
                             + " and COMPONENTNAME = 'ORACLE'";

            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(tempQuery);

            if (result.next()) {
                long coll=result.getLong(1);
                collectionTime=new Long(coll).toString();
            }
        }catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception in TableSpaceDetails "), e);
        }finally
        {
            // Only the ResultSet is released here, because sta is needed for the data file query.
            close(null, result);
        }

        try
        {
            result = sta.executeQuery("select FILE_NAME,TABLESPACENAME,STATUS,CREATEBYTES,READS,WRITES,AVGRDTIME,AVGWRTIME"
                                                +" from DataFiles"
                                                +" where RESOURCENAME"
                                                + "='"+ escape(moName) +"'  and "
                                                + "COMPONENTNAME"
                                                + " = 'ORACLE' and "
                                                + "COLLECTIONTIME"
                                                + "=" + collectionTime);
            columns=getColumnNames(result);
            while(result.next())
            {
                Vector row=new Vector();
                row.add(result.getString(1));
                row.add(result.getString(2));
                row.add(result.getString(3));
                // CREATEBYTES uses getLong; reads, writes and the two average times use getInt,
                // with SQL NULL becoming "0".
                row.add(new Long(result.getLong(4)).toString());
                row.add(new Integer(result.getInt(5)).toString());
                row.add(new Integer(result.getInt(6)).toString());
                row.add(new Integer(result.getInt(7)).toString());
                row.add(new Integer(result.getInt(8)).toString());
                values.add(row);
            }
        } catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from the DataFiles table "), e);
        }
        finally
        {
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;

    }

    /**
     * Reads instance-wide figures from the latest collection. Every column is fetched with
     * getString, so values arrive as the driver renders them, and SQL NULL stays null rather than
     * becoming "0".
     */
    private static Hashtable getDataFromInstanceStatus(String moName)
    {
        String collectionTime = null;
        Vector values=new Vector();
        Vector columns=new Vector();
        ResultSet result = null;
        Connection con = null;
        Statement sta = null;
        Hashtable h=new Hashtable();

        try
        {
            String tempQuery="select MAX(COLLECTIONTIME) as MAXTIMES"
                             + " from InstanceStatus"
                             + " where RESOURCENAME"
                             + " = '" + escape(moName) +"'"
                             + " and COMPONENTNAME = 'ORACLE'";

            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(tempQuery);

            if (result.next()) {
                long coll=result.getLong(1);
                collectionTime=new Long(coll).toString();
            }
        }catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception in InstanceStatus "), e);
        }finally
        {
            // The Statement remains open for the InstanceStatus query below.
            close(null, result);
        }

        try
        {
            result = sta.executeQuery("select DBSIZE,AVGEXECS,AVGUSERS,READS,WRITES,BLOCKSIZE"
                                                +" from InstanceStatus"
                                                +" where RESOURCENAME"
                                                + "='"+ escape(moName) +"'  and "
                                                + "COMPONENTNAME"
                                                + " = 'ORACLE' and "
                                                + "COLLECTIONTIME"
                                                + "=" + collectionTime);
            columns=getColumnNames(result);
            while(result.next())
            {
                Vector row=new Vector();
                row.add(result.getString(1));
                row.add(result.getString(2));
                row.add(result.getString(3));
                row.add(result.getString(4));
                row.add(result.getString(5));
                row.add(result.getString(6));
                values.add(row);
            }
        } catch (Exception e) {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("Exception while getting the data"
                + " from the InstanceStatus table "), e);
        }
        finally
        {
            close(sta,result);
        }
        h.put("values",values);
        h.put("columns",columns);
        return h;

    }

    /**
     * Lists the result's column names in select-list order using JDBC's 1-based indexes, so a
     * five-column select gives indexes 1 to 5. Metadata is available before next() is called, so
     * names are returned even for an empty result. On a metadata failure the error is logged, and
     * the names gathered so far are returned, possibly none.
     */
    private static Vector getColumnNames(ResultSet rs)
    {

        Vector columns=new Vector();
        try
        {
            ResultSetMetaData rsmd=rs.getMetaData();
            int count=rsmd.getColumnCount();
            for(int i=1;i<=count;i++)
            {
                columns.add(rsmd.getColumnName(i));
            }
        }catch(Exception e)
        {
            ApplnLogManager.APPLNERR.fail(ApplnMonitorUtil.getString("exception getting colNames"), e);
        }
        return columns;
    }

    /**
     * Maps each Oracle resource name to its CONFIGURED value from the joined tables. The exact
     * string "Standalone" selects every ORACLE row that has a CollectData entry. Any other name
     * limits the result to resources mapped to that regional server in RegionalServerToMOMap.
     */
    public static Hashtable getOracleHosts(String regionalServerName)
    {
        Hashtable oracleHosts = new Hashtable();

        String query = null;
        ResultSet result = null;
        Statement sta = null;
        Connection con = null;

        try
        {
            // A null regionalServerName throws NullPointerException here, inside the try, so the
            // catch prints it and an empty map is returned.
            if(regionalServerName.equals("Standalone"))
            {
                query = "select OracleCollectData.RESOURCENAME, CONFIGURED"
                                  + " from OracleCollectData"
                                  + ", " + "CollectData"
                                  + " where OracleCollectData.COMPONENTNAME"
                                  + " = 'ORACLE' and "
                                  + "OracleCollectData.RESOURCENAME = CollectData.RESOURCENAME";
            } else
            {
                query = "select OracleCollectData.RESOURCENAME, CONFIGURED"
                                  + " from OracleCollectData"
                                  + "," + "RegionalServerToMOMap"
                                  + "," + "CollectData"
                                  + " where OracleCollectData.RESOURCENAME = RegionalServerToMOMap.MONAME"
                                  + " and RegionalServerToMOMap.REGIONALSERVERNAME = '" + escape(regionalServerName) +"'"
                                  + " and OracleCollectData.COMPONENTNAME = 'ORACLE' and "
                                  + "OracleCollectData.RESOURCENAME = CollectData.RESOURCENAME";
            }

            con = ConnectionPool.getInstance().getConnection();
            sta = con.createStatement();
            result = sta.executeQuery(query);
            while(result.next())
            {
                // A resource listed twice keeps the CONFIGURED value of its last row. Hashtable
                // rejects null keys and values, so a NULL RESOURCENAME or CONFIGURED throws, the
                // loop stops, and the rows already added are returned.
                oracleHosts.put(result.getString("RESOURCENAME"), result.getString("CONFIGURED"));
            }
        }
        catch(Exception e)
        {
            // Failures here go to standard error through printStackTrace, not to the application
            // error log the other methods use.
            e.printStackTrace();
        }
        finally
        {
            close(sta, result);
        }
        return oracleHosts;
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escape(String value)
    {
        // For example, a'b becomes a''b, which the database reads back as a'b. A null input
        // returns null, and concatenating that into a query puts the four letters null between the
        // quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Releases a ResultSet and then a Statement, each in its own try, so a failure closing the
     * first still lets the second close. Either argument may be null, and close errors are dropped
     * without logging.
     */
    private static void close(Statement sta, ResultSet res)
    {
        try
        {
            if(res!=null)
            {
                res.close();
            }
        }
        catch(Exception e)
        {}
        try
        {
            if(sta!=null)
            {
                sta.close();
            }
        }
        catch(Exception e)
        {}
    }

}

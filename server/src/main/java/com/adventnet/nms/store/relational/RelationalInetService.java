/*
 * Builds the SQL that stores InetService records in the InetService table, keyed by the pair of
 * name and ownerName. The first call to init prepares get, insert, update and delete statements
 * once and keeps their IDs in static fields shared by every instance. Each getStatementsFor*
 * method then fetches the matching prepared statement by ID, binds values from the object or its
 * Properties, and appends it to the statements the superclass returns. So init must run before any
 * getStatementsFor* call.
 */
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.store.DBInterface;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RelationalInetService extends RelationalManagedObject 
{
    /**
     * Set after the first init, so later instances reuse the same statement IDs instead of
     * preparing the SQL again.
     */
    static boolean initialized = false;
    static int psIDForGet;
    static int psIDForAdd;
    static int psIDForDelete;
    static int psIDForUpdate;


    public void init(RelationalAPI relapi)
    {
	// The superclass init runs on every call, even once the statements here are already prepared.
	super.init(relapi);    
	if(initialized) 
	{
	    return;
	}
 
	String sql = "select * from InetService where ( ( "+RelationalUtil.getAlias("name")+" = ? ) AND ( "+RelationalUtil.getAlias("ownerName")+" = ? )"+")";	
	psIDForGet=relapi.getPreparedStatementID(sql);
	
	// Values are bound by position, so the order of the eleven markers must match the table's
	// column order: name, ownerName, interfaceName, targetName, targetAddress, portNo, protocol,
	// protocolVersion, thresholdName, applyThresholdOver, timeout.
	sql = "insert into InetService values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
	
	
	psIDForAdd=relapi.getPreparedStatementID(sql);
	
	// The nine SET markers come first and the two key markers last, so name and ownerName bind at
	// indexes 10 and 11.
	sql = "update "+
	    "InetService"+ " set " +
	    RelationalUtil.getAlias("interfaceName") + " = ?,"+
	    RelationalUtil.getAlias("targetName") + " = ?,"+
        RelationalUtil.getAlias("targetAddress") + " = ?,"+
        RelationalUtil.getAlias("portNo") + " = ?,"+
        RelationalUtil.getAlias("protocol") + " = ?,"+
        RelationalUtil.getAlias("protocolVersion") + " = ?,"+
        RelationalUtil.getAlias("thresholdName") + " = ?,"+
        RelationalUtil.getAlias("applyThresholdOver") + " = ?,"+
        RelationalUtil.getAlias("timeout") + " = ?"+
	    " where ( "+
	    "( "+RelationalUtil.getAlias("name")+" = ? ) AND ( "+RelationalUtil.getAlias("ownerName")+" = ? )"+")"; 

	psIDForUpdate=relapi.getPreparedStatementID(sql);
	sql = "delete from InetService where ( ( "+RelationalUtil.getAlias("name")+" = ? ) AND ( "+RelationalUtil.getAlias("ownerName")+" = ? )"+")";	
	psIDForDelete=relapi.getPreparedStatementID(sql);
	initialized = true;
	
    }
   
    public  boolean fillProperties(DBInterface dbobj, Properties props)
    {
	InetService inetSer = (InetService) dbobj;
	
	// Fails without a name, since name is half of the row key; ownerName may still be null.
	if(props==null || props.getProperty("name")==null) return false;
	inetSer.setName(props.getProperty("name"));
	inetSer.setOwnerName(props.getProperty("ownerName"));
	// The whole Properties set is kept, and the add and update methods later read their column
	// values from it.
	inetSer.setProperties(props);
	return true;
    } 

    /**
     * inetServices[0] is the name and inetServices[1] the ownerName, so the array needs at least
     * two entries.
     */
    public Vector getStatementsForGet(String[] inetServices)
    {
	Vector stmts = super.getStatementsForGet(inetServices);

	PreparedStatementWrapper psw = relapi.fetchPreparedStatement(psIDForGet);
	PreparedStatement ps = psw.getPreparedStatement();
	if(ps !=null) {
	    try {
		ps.setString(1, inetServices[0]);
		ps.setString(2, inetServices[1]);
		stmts.addElement(psw);
	    } catch(SQLException sqle) {
		System.err.println("Exception setting prepared statement for  InetService "+inetServices[0]+":"+sqle);
	    }
	}
	return stmts;
    }

    public Vector getCustomStatements(DBInterface dbobj, String[] attrs)
    {
	return super.getCustomStatements(dbobj, attrs);
    }

    public void fillCustomProperties(DBInterface dbobj, ResultSet rs, String interfaceName)
    {
	    super.fillCustomProperties(dbobj, rs, interfaceName);	
    }

    public void fillCustomProperties(DBInterface dbobj, ResultSet rs, PreparedStatement ps)
    {
	    super.fillCustomProperties(dbobj, rs, ps);
    }

    public void fillCustomProperties(DBInterface dbobj, ResultSet rs, int psID)
    {
	    super.fillCustomProperties(dbobj, rs, psID);
    }

    /**
     * The Properties must hold numeric strings for portNo and timeout.
     */
    public Vector getStatementsForAdd(DBInterface dbobj) 
    {
	InetService inetSer  = (InetService)dbobj;
	Vector stmts = super.getStatementsForAdd(dbobj);
	PreparedStatementWrapper psw = relapi.fetchPreparedStatement(psIDForAdd);
	PreparedStatement ps = psw.getPreparedStatement();
	if(ps !=null) {
	    Properties props = inetSer.getProperties();
	    try {
            ps.setString(1,db2str(props.getProperty("name")));
            ps.setString(2,db2str(props.getProperty("ownerName")));
            ps.setString(3,db2str(props.getProperty("interfaceName")));
            ps.setString(4,db2str(props.getProperty("targetName")));
            ps.setString(5,db2str(props.getProperty("targetAddress")));
            // A missing or non-numeric portNo makes parseInt throw NumberFormatException, which
            // the SQLException handler does not catch.
            ps.setInt(6, Integer.parseInt(props.getProperty("portNo")));
            ps.setString(7,db2str(props.getProperty("protocol")));
            ps.setString(8,db2str(props.getProperty("protocolVersion")));
            ps.setString(9,db2str(props.getProperty("thresholdName")));
            ps.setString(10,db2str(props.getProperty("applyThresholdOver")));
            ps.setInt(11,Integer.parseInt(props.getProperty("timeout")));
		    stmts.addElement(psw);
	    } catch(SQLException se) {
            System.err.println("Exception setting preparedStatement for  InetService :"+se);
            se.printStackTrace();
	    }
	}
	return stmts;
    }

    /**
     * The key is read from the object's name and ownerName, not from its Properties.
     */
    public Vector getStatementsForDelete(DBInterface dbobj)
    {
	InetService inetSer = (InetService) dbobj;
	Vector stmts = super.getStatementsForDelete(dbobj);
	PreparedStatementWrapper psw = relapi.fetchPreparedStatement(psIDForDelete);
	PreparedStatement ps = psw.getPreparedStatement();
	if(ps !=null) 
	{
	    try 
	    {
		Properties props = inetSer.getProperties();
		// Parameters 1 and 2 match the name and ownerName markers in the delete's WHERE clause.
		ps.setString(1,db2str(inetSer.getName()));
		ps.setString(2,db2str(inetSer.getOwnerName()));
		stmts.addElement(psw);
	    } 
	    catch(SQLException se)
	    {
		System.err.println("Exception setting preparedStatement for  InetService :"+se);
	    }
	}
	return stmts;
		
    }

    /**
     * Binds in the UPDATE's order, with the nine changed columns first and the name and ownerName
     * key last.
     */
    public Vector getStatementsForUpdate(DBInterface dbobj)
    {
	InetService inetSer  = (InetService)dbobj;
	Vector stmts = super.getStatementsForUpdate(dbobj);
	PreparedStatementWrapper psw = relapi.fetchPreparedStatement(psIDForUpdate);
	PreparedStatement ps = psw.getPreparedStatement();
	if(ps !=null) {
	    Properties props = inetSer.getProperties();
	    try {
            ps.setString(1,db2str(props.getProperty("interfaceName")));
            ps.setString(2,db2str(props.getProperty("targetName")));
            ps.setString(3,db2str(props.getProperty("targetAddress")));
            // As in add, portNo and timeout must be numeric, or parseInt throws before the
            // statement is added.
            ps.setInt(4, Integer.parseInt(props.getProperty("portNo")));
            ps.setString(5,db2str(props.getProperty("protocol")));
            ps.setString(6,db2str(props.getProperty("protocolVersion")));
            ps.setString(7,db2str(props.getProperty("thresholdName")));
            ps.setString(8,db2str(props.getProperty("applyThresholdOver")));
            ps.setInt(9,Integer.parseInt(props.getProperty("timeout")));
            ps.setString(10,db2str(props.getProperty("name")));
            ps.setString(11,db2str(props.getProperty("ownerName")));
		    stmts.addElement(psw);
	    } catch(SQLException se){
            System.err.println("Exception setting preparedStatement for  InetService :"+se);
            se.printStackTrace();
	    }
	}
	return stmts;
    }


}

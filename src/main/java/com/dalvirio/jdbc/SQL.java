/*
 * Wraps one SQL text and a JDBC connection, preparing a single PreparedStatement on the first call
 * that binds parameters and reusing it for every later execute, batch or query call. Values bind
 * by position, so array element i fills placeholder i+1. Failures print the statement name and the
 * SQL on one lowercase line to stderr, then rethrow. getUpdateCount and executeBatch use the
 * statement directly, so they need an earlier binding call.
 */
package com.dalvirio.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SQL {
	private PreparedStatement pstmt = null;
	private final Connection conn;
	private final String name;
	private final String sql;
	private boolean log = false;
	
	public SQL log(boolean log) {
		this.log = log;
		return this;
	}
	
	public Connection getConnection() throws SQLException {
		return conn;
	}
	
	public SQL(String name, String sql, Connection conn) throws SQLException {
		this.name = name;
		// strips // and /* */ comments, keeping double- and single-quoted strings intact
		this.sql = sql != null ? sql.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\"|'[^']*')|(?s)/\\*.*?\\*/", "$1 ") : null; 
		this.conn = conn;
	}
	
	/**
	 * Earlier bindings are not cleared here, so a call with fewer values than placeholders reuses
	 * the rest from the previous call.
	 */
	private void setParams(Object... params) throws SQLException {
		if (pstmt==null) {
			pstmt = conn.prepareStatement(sql);
		}
		for (int i=0;i<params.length;i++) {
			Object o = params[i];
			if (o instanceof Timestamp) {
				pstmt.setTimestamp(i+1,(Timestamp)o);
			} else {
				pstmt.setObject(i+1,o);
			}
		}
	}

	public int getUpdateCount() throws SQLException {
		return pstmt.getUpdateCount();
	}
	
	/**
	 * Returns true when the first result is a ResultSet; otherwise the affected row count is read
	 * afterwards through getUpdateCount.
	 */
	public boolean execute(Object... params) throws SQLException {
		setParams(params);
		if (log) System.out.println("EXECUTE > "+pstmt);
		try {
			return pstmt.execute();
		} catch (SQLException e) { 
			System.err.println("PreparedStatement error: "+name+"\n"+
				pstmt.toString().trim().toLowerCase().replaceAll("\\s+"," ")+"\n");
			throw e; 
		}
	}
	
	public int executeUpdate(Object... params) throws SQLException {
		setParams(params);
		if (log) System.out.println("EXECUTEUPDATE > "+pstmt);
		try {
			return pstmt.executeUpdate();
		} catch (SQLException e) { 
			System.err.println("PreparedStatement error: "+name+"\n"+
				pstmt.toString().trim().toLowerCase().replaceAll("\\s+"," ")+"\n");
			throw e; 
		}
	}
	
	/**
	 * Each call binds one row's values and queues it, so a batch of three rows takes three calls
	 * before executeBatch.
	 */
	public void addBatch(Object... params) throws SQLException {
		setParams(params);
		if (log) System.out.println("ADDBATCH > "+pstmt);
		try {
			pstmt.addBatch(); 
		} catch (SQLException e) { 
			System.err.println("PreparedStatement error: "+name+"\n"+
				pstmt.toString().trim().toLowerCase().replaceAll("\\s+"," ")+"\n");
			throw e; 
		}
	}
	
	/**
	 * clearParameters drops only the current bindings; rows already queued by addBatch still run,
	 * one count per row.
	 */
	public int[] executeBatch() throws SQLException {
		pstmt.clearParameters();
		try {
			return pstmt.executeBatch();
		} catch (SQLException e) { 
			System.err.println("PreparedStatement error: "+name+"\n"+
				pstmt.toString().trim().toLowerCase().replaceAll("\\s+"," ")+"\n");
			throw e; 
		}
	}
	
	/**
	 * Returns the first row's columns, index 0 for column 1, or null when the query yields no
	 * rows.
	 */
	public Object[] executeFirstQuery(Object... params) throws SQLException {
		setParams(params);
		if (log) System.out.println(pstmt);	
        try (ResultSet rs = pstmt.executeQuery()) {
        	int cols = rs.getMetaData().getColumnCount(); 
        	if (rs.next()) {
        		final Object[] obj = new Object[cols];
        		for(int i=0;i<cols;i++) obj[i] = rs.getObject(i+1);
        		rs.close();
    			return obj;
            }
    		rs.close();
            return null;
        }
	}
	
	/**
	 * The caller must close this ResultSet, and running the shared statement again closes it.
	 */
	public ResultSet executeResultSet(Object... params) throws SQLException {
		setParams(params);
            return pstmt.executeQuery();
	}
	
	/**
	 * Gives an empty list when no rows match; each row becomes a new array.
	 */
	public List<Object[]> executeQuery(Object... params) throws SQLException {
		List<Object[]> result = new ArrayList<Object[]>();
		setParams(params);
		if (log) System.out.println(pstmt);	
		try (ResultSet rs = pstmt.executeQuery()) {
			int cols = rs.getMetaData().getColumnCount(); 
			while (rs.next()) {
				final Object[] obj = new Object[cols]; 
				for(int i=0;i<cols;i++) obj[i] = rs.getObject(i+1);
				result.add(obj);
	        }
			rs.close();
        } catch (Exception e) {
		System.err.println("PreparedStatement error: "+name+"\n"+
			pstmt.toString().trim().toLowerCase().replaceAll("\\s+"," ")+"\n");
			throw e; 
		}
		return result;
	}

}

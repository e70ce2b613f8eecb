/*
 * Tests DBManager through two subclasses, Example and Rules, whose public SQL fields are filled by
 * the base class. Before each test, a fresh in-memory H2 database is opened and Example's create
 * query is run, and after each test the manager is closed. The tests check prepared queries, plain
 * SQL, whether connections are given back, object files, check digits, word distance and the
 * parsing of the SQL resource.
 */
package com.dalvirio.jdbc;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

public class DBManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public TestName test = new TestName();

    private Example m;

    @Before
    public void open() throws Exception {
        // Naming the in-memory database after the test method gives each test its own database, so
        // rows from one test never show up in another.
        m = new Example("org.h2.Driver", "sa", "", "jdbc:h2:mem:" + test.getMethodName());
        m.create.execute();
    }

    @After
    public void close() throws SQLException {
        // closesThePool has already closed the manager before this runs, so a second close must
        // not throw.
        m.close();
    }

    @Test
    public void loadsEachQueryIntoItsField() throws Exception {
        m.insert.executeUpdate(1, "a");
        assertArrayEquals(new Object[] {1, "a"}, m.find.executeFirstQuery(1));
        assertEquals(1, m.all.executeQuery().size());
    }

    @Test
    public void runsPreparedQueries() throws Exception {
        assertEquals(1, m.insert.executeUpdate(3, "c"));
        // The update count is that of the last executeUpdate, here the single-row insert of rut 3.
        assertEquals(1, m.insert.getUpdateCount());
        m.insert.addBatch(1, "a");
        m.insert.addBatch(2, "b");
        assertArrayEquals(new int[] {1, 1}, m.insert.executeBatch());
        List<Object[]> rows = m.all.executeQuery();
        assertEquals(3, rows.size());
        // Rut 3 was inserted first, yet row 0 is rut 1, so the order of the rows comes from the
        // all query and not from the order of insertion.
        assertArrayEquals(new Object[] {1, "a"}, rows.get(0));
        assertArrayEquals(new Object[] {2, "b"}, m.find.executeFirstQuery(2));
        // A key with no match gives null rather than an exception.
        assertNull(m.find.executeFirstQuery(9));
        // Try-with-resources closes the ResultSet because the caller owns it once executeResultSet
        // returns it.
        try (ResultSet rs = m.find.executeResultSet(3)) {
            assertTrue(rs.next());
            assertEquals("c", rs.getString(2));
        }
    }

    @Test
    public void runsPlainSqlAndReleasesConnections() throws Exception {
        // Every call below must bring the connection count back to this baseline.
        int active = m.getConnections();
        assertEquals(2, m.executeUpdate("INSERT INTO person VALUES (1, 'a'), (2, 'b')"));
        assertEquals(active, m.getConnections());
        List<Object[]> rows = m.executeQueryList("SELECT rut, name FROM person ORDER BY rut");
        assertArrayEquals(new Object[] {2, "b"}, rows.get(1));
        assertEquals(active, m.getConnections());
        ResultSet rs = m.executeQuery("SELECT COUNT(*) FROM person");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        // executeQuery leaves its ResultSet and Statement open, so the count matches only after
        // this close.
        m.closeResultSetAndStatement(rs);
        assertEquals(active, m.getConnections());
        rs = m.executeQuery("SELECT rut FROM person", 5);
        assertTrue(rs.next());
        m.closeResultSetAndStatement(rs);
        assertEquals(active, m.getConnections());
        Statement stmt = m.getStatement();
        assertEquals(1, stmt.executeUpdate("DELETE FROM person WHERE rut = 1"));
        m.closeStatement(stmt);
        assertEquals(active, m.getConnections());
    }

    @Test
    public void releasesConnectionsOfFailingSql() throws Exception {
        int active = m.getConnections();
        // Each failing call must still give back its connection, which the check after them
        // confirms.
        assertThrows(SQLException.class, () -> m.executeQueryList("SELECT nothing FROM person"));
        assertThrows(SQLException.class, () -> m.executeQuery("SELECT nothing FROM person"));
        assertThrows(SQLException.class, () -> m.executeQuery("SELECT nothing FROM person", 5));
        assertEquals(active, m.getConnections());
    }

    @Test
    public void closesThePool() throws Exception {
        assertFalse(m.isClosed());
        m.close();
        assertTrue(m.isClosed());
    }

    @Test
    public void savesAndReadsObjectFiles() throws Exception {
        // The key is a file path inside the rule's temporary folder, which is removed after the
        // test.
        String key = folder.getRoot() + "/list";
        m.setObject(key, new ArrayList<>(Arrays.asList("a", 1)));
        assertEquals(Arrays.asList("a", 1), m.getObject(key));
    }

    @Test
    public void computesRutCheckDigit() {
        assertEquals("1", m.dv(11111111));
        assertEquals("5", m.dv(12345678));
        assertEquals("K", m.dv(10000013));
        assertEquals("0", m.dv(10000004));
    }

    @Test
    public void measuresWordDistance() {
        // With null or an empty word, the distance is the length of the other word, here 5 for
        // "hello".
        assertEquals(0f, DBManager.wordDistance("hello", "hello"), 0f);
        assertEquals(1f, DBManager.wordDistance("abc", "abd"), 0f);
        assertEquals(5f, DBManager.wordDistance(null, "hello"), 0f);
        assertEquals(5f, DBManager.wordDistance("hello", ""), 0f);
    }

    @Test
    public void parsesTheSqlResource() throws Exception {
        Rules r = new Rules("jdbc:h2:mem:rules");
        try {
            assertArrayEquals(new Object[] {"//0"}, r.zero.executeFirstQuery());
            assertArrayEquals(new Object[] {2}, r.one.executeFirstQuery());
            // Queries one and two share a connection and zero has its own, with three connections
            // open in all.
            assertSame(r.one.getConnection(), r.two.getConnection());
            assertNotSame(r.zero.getConnection(), r.one.getConnection());
            assertEquals(3, r.getConnections());
            // Not every public SQL field is filled: missing and _hidden must stay null.
            assertNull(r.missing);
            assertNull(r._hidden);
        } finally {
            r.close();
        }
        // With three URIs, zero uses the first and two uses the third.
        r = new Rules("jdbc:h2:mem:rules", "jdbc:h2:mem:second", "jdbc:h2:mem:third");
        try {
            assertEquals("jdbc:h2:mem:rules", r.zero.getConnection().getMetaData().getURL());
            assertEquals("jdbc:h2:mem:third", r.two.getConnection().getMetaData().getURL());
        } finally {
            r.close();
        }
    }

    @Test(expected = SQLException.class)
    public void rethrowsAFailingStatement() throws Exception {
        m.insert.executeUpdate(1, "a");
        // The second insert of the same row fails, and its SQLException must reach the caller
        // rather than be swallowed.
        m.insert.executeUpdate(1, "a");
    }
}

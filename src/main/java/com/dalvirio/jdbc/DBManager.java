package com.dalvirio.jdbc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * DataBase manager wrapper: 
 * +Class getConnection and executeQuery, executeUpdate wrappers.
 * +Loads the queries of the extending class from the resource ClassName.sql:
 * every public SQL field whose name does not start with "_" gets the query
 * with the same name.
 * 
 * 
 * Extend this class ie. : Actividad_B2
 * create the resource Actividad_B2.sql next to the class:
 * -------------------------------
# find (1)=
SELECT * FROM 
...
...
# other =
select 1 from dual
-------------------------------
 * The optional number in parentheses is the index of the connection used by
 * the query (default 0). With several urls, index i connects to the i-th url.
 * eg.
 * 
 * public class Actividad_B2 extends DBManager{
 * public SQL find, other;
 * //...
 * }
 * 
 * ...
 * // to use:
 * m = new Actividad_B2(driver, user, pass, url);
 * 
 * */
public abstract class DBManager {

    // dbcp 
    private BasicDataSource dataSource;
    // one pool for each url; dataSource is the first
    private final List<BasicDataSource> dataSources = new LinkedList<>();
    private final HashMap<String, String> scriptMap = new HashMap<>();
    private final HashMap<String, Integer> connMap = new HashMap<>();


    /**
     * extending class should match:
     * for each query create a public SQL field with the same name
     * i.e. find, other et al
     * boolean log -> activate logging sql queries send to db
     *
     * @param driverClassName JDBC driver class
     * @param username database user
     * @param password database password
     * @param uri database urls
     * @param connectionProperties optional connection properties, may be null
     * @param log activates logging of the loaded queries
     */
    public DBManager(String driverClassName, String username, String password, String[] uri, String connectionProperties, boolean log) throws IllegalArgumentException, IllegalAccessException, SQLException {
        int bufferSize = 2048;
        char buffer[] = new char[bufferSize];
        StringBuilder sb = new StringBuilder();
        try (InputStreamReader is = new InputStreamReader(getClass().getResource(getClass().getSimpleName() + ".sql").openStream())) {
            int read;
            while ((read = is.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        } catch (IOException ex) {
            Logger.getLogger(DBManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        String scripts = sb.toString();
        // A query header is a line such as "# find (1) =" and must end in a newline right after
        // the "=", or it is not recognised and its text joins the previous query.
        Pattern pattern = Pattern.compile("\\s*#\\s*\\w+\\s*(\\(\\d+\\))?\\s*=\\s*\n");
        Matcher matcher = pattern.matcher(scripts);
        String name = null;
        int connIdx = 0;
        int begin = 0;
        int conns = 0;
        while (matcher.find()) {
            String newname = matcher.group();
            // Removing all whitespace and then the first and last character turns "# find (1) =\n"
            // into "find(1)".
            newname = newname.trim().replaceAll("[ \t\n\f\r]", "");
            newname = newname.substring(1, newname.length() - 1);
            int newIdx = 0;
            // Only a header with a parenthesised number ends in ")". The number is the connection
            // index, and a header without one uses 0.
            if (newname.endsWith(")")) {
                int pos = newname.indexOf("(");
                newIdx = Integer.parseInt(newname.substring(pos + 1, newname.length() - 1));
                newname = newname.substring(0, pos);
            }
            // Each header closes the query before it: that query's text runs from the end of the
            // previous header to the start of this one. Text before the first header is ignored.
            if (name != null) {
                String sql = scripts.substring(begin, matcher.start()).trim();
                // A repeated name replaces the earlier text and index.
                scriptMap.put(name, sql);
                connMap.put(name, connIdx);
                // conns tracks the highest connection index seen, so the connection array below
                // gets conns + 1 slots.
                if (connIdx > conns) {
                    conns = connIdx;
                }
            }
            name = newname;
            connIdx = newIdx;
            begin = matcher.end();
        }
        // The last query has no following header and runs to the end of the resource.
        if (name != null) {
            String sql = scripts.substring(begin).trim();
            scriptMap.put(name, sql);
            connMap.put(name, connIdx);
            if (connIdx > conns) {
                conns = connIdx;
            }
        }
        for (String u : uri) {
            dataSource = new BasicDataSource();
            dataSource.setDriverClassName(driverClassName);
            dataSource.setUsername(username);
            dataSource.setPassword(password);
            dataSource.setUrl(u);
            if (connectionProperties != null) {
                dataSource.setConnectionProperties(connectionProperties);
            }
            dataSources.add(dataSource);
        }
        dataSource = dataSources.get(0);
        // One pooled connection is opened for every index from 0 to the highest used, even for
        // indexes no query names. Queries with the same index share one connection. Index i
        // draws from the pool of the i-th url, and an index past the last url from the first.
        Connection conexion[] = new Connection[conns + 1];
        for (int i = 0; i <= conns; i++) {
            conexion[i] = i < dataSources.size() ? dataSources.get(i).getConnection() : getConnection();
        }
        // getFields returns only public fields, including inherited ones, so non-public SQL fields
        // are never filled.
        for (Field field : this.getClass().getFields()) {
            if (field.getType().equals(SQL.class)) {
                String fieldName = field.getName();
                if (!fieldName.startsWith("_")) {
                    try {
                        Integer i = connMap.get(fieldName);
                        // A field with no matching query in the resource is reported and left
                        // unassigned.
                        if (i != null) {
                            SQL sql = getSQL(fieldName, conexion[i]);
                            if (log) {
                                sql.log(log);
                            }
                            field.set(this, sql);
                        } else {
                            System.err.println(fieldName + " not found in " + this.getClass().getSimpleName() + ".sql");
                        }
                    } catch (IllegalAccessException | IllegalArgumentException | SQLException e) {
                        System.err.println(fieldName + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * extending class should match:
     * for each query create a public SQL field with the same name
     * i.e. find, other et al
     *
     * SQL fields whose name starts with "_" are not loaded.
     * e.g.:
     * public SQL find, other,...;
     */
    public DBManager(String driverClassName, String username, String password, String... uri) throws IllegalArgumentException, IllegalAccessException, SQLException {
        this(driverClassName, username, password, uri, null, false);
    }

    public void close() throws SQLException {
        for (BasicDataSource ds : dataSources) {
            ds.close();
        }
    }

    public boolean isClosed() {
        return dataSource.isClosed();
    }

    public int getConnections() {
        return dataSource.getNumActive();
    }

    /**
     * All rows are read into memory. Columns are 1-based in JDBC, hence i + 1. The statement and
     * its connection are released through closeStatement, also when the query fails.
     */
    public List<Object[]> executeQueryList(String query) throws SQLException {
        Statement stmt = getStatement();
        try {
            ResultSet rs = stmt.executeQuery(query);
            final int cols = rs.getMetaData().getColumnCount();
            LinkedList<Object[]> list = new LinkedList<>();
            while (rs.next()) {
                Object obj[] = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    obj[i] = rs.getObject(i + 1);
                }
                list.add(obj);
            }
            return list;
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Reads the object saved by setObject(key, obj) from the file key.obj
     *
     * @param key name of the file without the .obj extension
     * @return an object
     */
    public Object getObject(String key) throws FileNotFoundException, IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(key + ".obj");
                ObjectInputStream ois = new ObjectInputStream(fis)) {
            return ois.readObject();
        }
    }

    public void setObject(String key, Serializable object) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(key + ".obj");
                ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(object);
        }
    }

    /**
     * Algoritmo modulo11 para el calculo de digito verificador para Rut en
     * Chile
     *
     * @param rut
     * @return digito verificador correspondiente a rut
     */
    public String dv(int rut) {
        int m = 0;
        int s = 1;
        // Digits are taken from the least significant end, with weights 9, 8, 7, 6, 5, 4
        // repeating. s starts at 1 and is reduced modulo 11 at every step. A rut of 0 skips the
        // loop.
        for (int m2 = rut; m2 != 0; m2 /= 10) {
            s = (s + m2 % 10 * (9 - m++ % 6)) % 11;
        }
        // A nonzero s maps to a digit by adding 47, so 1 gives '0'. A zero s gives 'K'.
        return "" + (char) (s != 0 ? s + 47 : 'K');
    }

    /**
     *
     * @param sqlName name of the query in the .sql resource
     * @param conn connection for the statement
     * @return null if there is no query with that name
     */
    public final SQL getSQL(String sqlName, Connection conn) throws SQLException {
        String sql = scriptMap.get(sqlName);
        if (sql == null) {
            System.err.println("No existe el sql para: " + sqlName);
            return null;
        }
        return new SQL(sqlName, sql, conn);
    }

    public final Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     *
     * @param query sentencia a ejecutar
     * @return registros afectados
     * @throws SQLException
     */
    public int executeUpdate(String query) throws SQLException {
        try (Connection conn = this.getConnection(); Statement stmt = conn.createStatement()) {
            int result = stmt.executeUpdate(query);
            stmt.close();
            conn.close();
            return result;
        }
    }

    /**
     * The connection stays borrowed from the pool until the caller passes the ResultSet to
     * closeResultSetAndStatement. If the query fails, the connection is released at once.
     */
    public ResultSet executeQuery(String query, int seconds) throws SQLException {
        Connection conn = getConnection();
        try {
            Statement stmt = conn.createStatement();
            stmt.setQueryTimeout(seconds);
            return stmt.executeQuery(query);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public void closeStatement(Statement stmt) throws SQLException {
        try (Connection conn = stmt.getConnection()) {
            stmt.close();
            conn.close();
        }
    }

    public void closeResultSetAndStatement(ResultSet rs) throws SQLException {
        Connection conn;
        // The connection is taken from the statement before the statement closes, and is closed
        // last.
        try (Statement stmt = rs.getStatement()) {
            rs.close();
            conn = stmt.getConnection();
        }
        conn.close();
    }

    /**
     * Same contract as the timed variant: release the result with closeResultSetAndStatement.
     */
    public ResultSet executeQuery(String query) throws SQLException {
        Connection conn = getConnection();
        try {
            Statement stmt = conn.createStatement();
            return stmt.executeQuery(query);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * The caller owns the statement and its connection and should release both with
     * closeStatement.
     */
    public Statement getStatement() throws SQLException {
        return getConnection().createStatement();
    }

    /**
     * Approximate string distance: average length minus the characters matched
     * while allowing offsets of up to 5 positions.
     */
    public static float wordDistance(String s1, String s2) {
        // A null or empty string counts as length 0, so the distance is the other string's length.
        if (s1 == null || s1.isEmpty()) {
            return (s2 == null || s2.isEmpty()) ? 0 : s2.length();
        }
        if (s2 == null || s2.isEmpty()) {
            return s1.length();
        }
        int l1 = s1.length();
        int l2 = s2.length();
        int c = 0, o1 = 0, o2 = 0, lcs = 0;
        int limit = 5;
        // c advances on both strings at once, and o1 and o2 shift one side when the characters are
        // out of step.
        while (c + o1 < l1 && c + o2 < l2) {
            if (s1.charAt(c + o1) != s2.charAt(c + o2)) {
                o1 = 0;
                o2 = 0;
                // On a mismatch, the search looks up to 5 positions ahead, first in s1 and then in
                // s2. If nothing matches, both offsets stay 0.
                for (int i = 0; i < limit; i++) {
                    if (c + i < l1 && s1.charAt(c + i) == s2.charAt(c)) {
                        o1 = i;
                        break;
                    } else if (c + i < l2 && s1.charAt(c) == s2.charAt(c + i)) {
                        o2 = i;
                        break;
                    }
                }
            } else {
                lcs++;
            }
            c++;
        }
        // The result is the average length minus the matches. For example, "abc" and "abd" give 3
        // - 2 = 1, and equal strings give 0.
        float averageLength = (l1 + l2) / 2.0f;
        return averageLength - lcs;
    }

}

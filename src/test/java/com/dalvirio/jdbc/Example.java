/*
 * Demo program: it creates the table, inserts one row on its own and two as a batch, then prints
 * every row with its check digit and looks up one row by key.
 */
package com.dalvirio.jdbc;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Example caller: its queries are read from Example.sql beside this class.
 * Runs on an in-memory H2 database.
 */
public class Example extends DBManager {

    /**
     * Each field is filled by DBManager's constructor and is used only after super returns.
     */
    public SQL create, insert, all, find;

    public Example(String driverClassName, String username, String password, String... uri) throws IllegalArgumentException, IllegalAccessException, SQLException {
        super(driverClassName, username, password, uri);
    }

    public static void main(String[] args) throws Exception {
        Example m = new Example("org.h2.Driver", "sa", "", "jdbc:h2:mem:example");
        m.create.execute();
        m.insert.executeUpdate(11111111, "Ana");
        m.insert.addBatch(12345678, "Luis");
        m.insert.addBatch(10000013, "Eva");
        m.insert.executeBatch();
        for (Object[] row : m.all.executeQuery()) {
            // The first column is cast to Integer to get its check digit.
            System.out.println(row[0] + "-" + m.dv((Integer) row[0]) + " " + row[1]);
        }
        System.out.println("first: " + Arrays.toString(m.find.executeFirstQuery(12345678)));
        m.close();
    }
}

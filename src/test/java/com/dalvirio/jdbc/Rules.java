package com.dalvirio.jdbc;

import java.sql.SQLException;

/** Test caller whose Rules.sql exercises the rules of the .sql parser. */
public class Rules extends DBManager {

    /**
     * Rules.sql gives no query for missing or _hidden.
     */
    public SQL zero, one, two, missing, _hidden;

    public Rules(String... uri) throws IllegalArgumentException, IllegalAccessException, SQLException {
        super("org.h2.Driver", "sa", "", uri);
    }
}

/*
 * Test helper that builds MySQL connections from the test.db.* system properties. It offers a new
 * DriverManagerDataSource on each call, a DBManager wrapped around one, and sql, which runs setup
 * statements and returns the JdbcTemplate for later queries. The private constructor limits it to
 * static use.
 */
package galrirex;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import galrirex.database.DBManager;

/**
 * The test database from the system properties test.db.url, test.db.user and test.db.password.
 */
public final class TestDb {

    private TestDb() {
    }

    public static DataSource dataSource() {
        DriverManagerDataSource ds = new DriverManagerDataSource(System.getProperty("test.db.url"),
                System.getProperty("test.db.user"), System.getProperty("test.db.password"));
        ds.setDriverClassName("com.mysql.jdbc.Driver");
        return ds;
    }

    public static DBManager dbManager() {
        DBManager db = new DBManager();
        db.setDataSource(dataSource());
        return db;
    }

    /** Runs each statement, e.g. the DELETE and INSERT rows a test needs. */
    public static JdbcTemplate sql(String... statements) {
        // Every call opens its own data source. Statements run in the given order, and the first
        // one that throws stops the rest.
        JdbcTemplate jdbc = new JdbcTemplate(dataSource());
        for (String s : statements) {
            jdbc.execute(s);
        }
        return jdbc;
    }
}

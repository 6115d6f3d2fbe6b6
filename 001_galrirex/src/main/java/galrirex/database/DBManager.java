/*
 * Hands out JDBC statements from a single cached Connection taken from an injected DataSource.
 * setDataSource must run first: it stores the source and opens the connection eagerly. Every
 * statement method goes through getConnection, which reopens that connection when it is missing or
 * closed. Statements returned by getStatement and getPreparedStatement are left open for the
 * caller to close. doPreparedStatement binds typed parameters, executes an update and closes its
 * own statement.
 */
package galrirex.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 
 * Pristup k databazi pres DataSource
 */
public class DBManager {

    /**
     * Shared by all callers of this instance. It stays null until setDataSource is called; without
     * it getConnection fails with a NullPointerException.
     */
    private DataSource dataSource;
    private Connection connection;
    static Logger logger = Logger.getLogger(DBManager.class);

    /**
     * Pripravi Statement bez jakehokoli parametru
     * @return vraci Statement
     */
    public Statement getStatement() {
        try {
            // If no connection can be obtained, getConnection throws and null is returned.
            return getConnection().createStatement();
        } catch (SQLException e) {
            logger.fatal("Nebylo mozne vratit statement", e);
            return null;
        }


    }

    /**
     * Vrati statement
     * @param query
     * @return PreparedStatement
     */
    public PreparedStatement getPreparedStatement(String query) {
        // Failure to open a connection or to prepare the SQL is logged and turned into a null
        // return, so callers must check for null.
        try {
            return getConnection().prepareStatement(query);
        } catch (SQLException e) {
            logger.fatal("Nebylo mozne vratit prepared statement", e);
            return null;
        }

    }

    /**
     * Metoda pro nastaveni a provedeni prepared statementu.
     * Metoda vrací informaci o počtu updatevaných řádků
     * @param query
     * @param params velikost pole parametru se musi rovnat poctu parametru v query
     * @return 
     */
    @Deprecated
    public int doPreparedStatement(final String query, List<SQLParam> params) throws SQLException {

        final PreparedStatement pstm = this.getConnection().prepareStatement(query);
        try {
            int paramIndex = 0;
            // Parameters are bound in list order starting at index 1. Each type name must match
            // one of the literals below exactly, case included, and both "char" and "string" are
            // bound with setString. An unknown name throws before executeUpdate runs, and the
            // finally block still closes the statement.
            for (SQLParam actualParam : params) {
                paramIndex++;
                final String dataType = actualParam.getDataType();
                if (0 == dataType.compareTo("boolean")) {
                    pstm.setBoolean(paramIndex, actualParam.getBooleanValue());
                } else if (0 == dataType.compareTo("byte")) {
                    pstm.setByte(paramIndex, actualParam.getByteValue());
                } else if (0 == dataType.compareTo("char")) {
                    pstm.setString(paramIndex, actualParam.getStringValue());
                } else if (0 == dataType.compareTo("short")) {
                    pstm.setShort(paramIndex, actualParam.getShortValue());
                } else if (0 == dataType.compareTo("int")) {
                    pstm.setInt(paramIndex, actualParam.getIntValue());
                } else if (0 == dataType.compareTo("long")) {
                    pstm.setLong(paramIndex, actualParam.getLongValue());
                } else if (0 == dataType.compareTo("float")) {
                    pstm.setFloat(paramIndex, actualParam.getFloatValue());
                } else if (0 == dataType.compareTo("double")) {
                    pstm.setDouble(paramIndex, actualParam.getDoubleValue());
                } else if (0 == dataType.compareTo("string")) {
                    pstm.setString(paramIndex, actualParam.getStringValue());
                } else {
                    throw new SQLException("Chybny typ promenne" + actualParam.getDataType());
                }
            }
            return pstm.executeUpdate();
        } finally {
            pstm.close();
        }
    }

    /**
     * Metoda zjisti pocet vracenych zaznamu
     * @param resultSet
     * @return 
     */
    public static int getResultSetSize(ResultSet resultSet) {
        // Needs a scrollable result set: last() moves to the final row, whose row number is the
        // count, and beforeFirst() rewinds it for reading. For example, 5 rows give 5 and an empty
        // set gives 0. A SQLException before getRow leaves -1, while one thrown by beforeFirst
        // still returns the count already read.
        int size = -1;

        try {
            resultSet.last();
            size = resultSet.getRow();
            resultSet.beforeFirst();
        } catch (SQLException ex) {
        }

        return size;
    }

    /**
     * Vrati otevrene spojeni, zavrene nebo chybejici nahradi novym
     * @return connection
     */
    private Connection getConnection() throws SQLException {
        try {
            // The warning is logged on every reopen, including the first call when no connection
            // was ever opened.
            if (connection == null || connection.isClosed()) {
                logger.warn("Spojeni bylo uzavreno, získávám nove");
                connection = dataSource.getConnection();
                
            }
            return connection;
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DBManager.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Nastaveni DataSource
     * @param dataSource  zdroj spojeni
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        try {
            // A failure here is only logged. connection keeps its previous value, and the next
            // getConnection call tries again.
            this.connection = dataSource.getConnection();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DBManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}

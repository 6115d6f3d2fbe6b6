package galrirex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import galrirex.TestDb;

/**
 * doPreparedStatement binds each SQLParam by its type name and refuses an unknown type.
 */
public class DBManagerTest {

    private static final String INSERT = "INSERT INTO tcenik (Kategorie_Id, Chod_Id, PlatnostCenyOd, Cena1VcetneDPH, "
            + "Cena2VcetneDPH, DotChod, PocetKusu, PocetKusuDo) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    @Test
    public void bindsTypedValuesAndRefusesUnknownType() throws SQLException {
        JdbcTemplate jdbc = TestDb.sql("DELETE FROM tcenik");
        DBManager db = TestDb.dbManager();

        int rows = db.doPreparedStatement(INSERT, Arrays.asList(new SQLParam("Kategorie_Id", "7", "int"),
                new SQLParam("Chod_Id", "123456", "long"), new SQLParam("PlatnostCenyOd", "2024-02-29", "string"),
                new SQLParam("Cena1VcetneDPH", "45.5", "double"), new SQLParam("Cena2VcetneDPH", "60.25", "float"),
                new SQLParam("DotChod", "true", "boolean"), new SQLParam("PocetKusu", "3", "short"),
                new SQLParam("PocetKusuDo", "2", "byte")));
        assertEquals(1, rows);
        Map<String, Object> row = jdbc.queryForMap("SELECT Kategorie_Id, Chod_Id, CAST(PlatnostCenyOd AS CHAR) AS od, "
                + "Cena1VcetneDPH, Cena2VcetneDPH, DotChod, PocetKusu, PocetKusuDo FROM tcenik");
        assertEquals("7|123456|2024-02-29|45.50|60.25|true|3|2", row.get("Kategorie_Id") + "|" + row.get("Chod_Id") + "|"
                + row.get("od") + "|" + row.get("Cena1VcetneDPH") + "|" + row.get("Cena2VcetneDPH") + "|"
                + row.get("DotChod") + "|" + row.get("PocetKusu") + "|" + row.get("PocetKusuDo"));

        try {
            db.doPreparedStatement(INSERT, Arrays.asList(new SQLParam("Kategorie_Id", "8", "int"),
                    new SQLParam("Chod_Id", "1", "integer")));
            fail("unknown type accepted");
        } catch (SQLException expected) {
        }
        assertEquals(1, jdbc.queryForInt("SELECT COUNT(*) FROM tcenik"));
    }
}

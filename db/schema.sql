-- Canteen database: every table, column and stored function that the SQL of 001_galrirex (GalriRex)
-- and 002_cz (icant) uses. No sample data. Loaded by db/start-mariadb.sh.

-- Global settings, one row (id 1): read by galrirex.comm.GlobalSetting (001) and by its subclass
-- cz.tortalin.zw.icant.db.CanteenSetting (002). A missing row leaves every flag off.
CREATE TABLE rtr_settings (
    id INT NOT NULL PRIMARY KEY,
    weekends TINYINT(1) NOT NULL DEFAULT 0,
    watchTerminals TINYINT(1) NOT NULL DEFAULT 0,
    runMesses TINYINT(1) NOT NULL DEFAULT 0,
    useDonation TINYINT(1) NOT NULL DEFAULT 0,
    checkJidelnicek TINYINT(1) NOT NULL DEFAULT 0,
    useRelations TINYINT(1) NOT NULL DEFAULT 0,
    checkPasswordTask TINYINT(1) NOT NULL DEFAULT 0,
    flipCode TINYINT(1) NOT NULL DEFAULT 0,
    spotrebaAvailable TINYINT(1) NOT NULL DEFAULT 0,
    showLastOrderOnline TINYINT(1) NOT NULL DEFAULT 0,
    showLastOrderOffline TINYINT(1) NOT NULL DEFAULT 0,
    splitSoup TINYINT(1) NOT NULL DEFAULT 0,
    usePlatne TINYINT(1) NOT NULL DEFAULT 0,
    initialDateIncrement INT NOT NULL DEFAULT 0
);

-- ---- GalriRex (001_galrirex) tables ----

-- ---- icant (002_cz) tables and functions ----

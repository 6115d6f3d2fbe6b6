-- Stand-in for the MarkTime attendance database (an MS SQL server in the real plant), loaded into
-- the MariaDB databases marktime and marktime_test by db/start-mariadb.sh. Only what
-- galrirex.terminals.TerminalDochazkaMarkTime reads and writes. Clients connect with
-- sessionVariables=sql_mode=MSSQL, so [name] quotes an identifier as on MS SQL.

-- one row per passage written by the attendance terminal (inOut: 1 = prichod, 2 = odchod)
CREATE TABLE zw_commes (
    commes_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `date` DATETIME NOT NULL,
    `inOut` INT NOT NULL,
    type_id INT NOT NULL DEFAULT 0,
    chipCode VARCHAR(20) NOT NULL,
    user_id INT NOT NULL
);

-- passage types (the meal_id of the terminal's rtr_buttons rows points here)
CREATE TABLE zw_types (
    type_id INT NOT NULL PRIMARY KEY,
    typeText VARCHAR(50) NOT NULL
);

-- MarkTime users and their chips
CREATE TABLE j03user (
    j03ID INT NOT NULL PRIMARY KEY,
    j03Name VARCHAR(100) NOT NULL,
    j03chipcode VARCHAR(20)
);

-- MS SQL's getdate(): the server's current date and time
CREATE FUNCTION getdate() RETURNS DATETIME NOT DETERMINISTIC NO SQL RETURN NOW();

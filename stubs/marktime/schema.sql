-- Stand-in for the MarkTime attendance database (an MS SQL server in the real plant): an H2
-- database in its MSSQLServer mode, loaded with org.h2.tools.RunScript into the H2 server
-- (README, 001) or by the INIT of the tests' in-memory URL. Only what
-- galrirex.terminals.TerminalDochazkaMarkTime reads and writes; getdate() is built into that mode.

-- one row per passage written by the attendance terminal (inOut: 1 = prichod, 2 = odchod)
CREATE TABLE IF NOT EXISTS zw_commes (
    commes_id INT IDENTITY(1,1) PRIMARY KEY,
    date DATETIME NOT NULL,
    inOut INT NOT NULL,
    type_id INT DEFAULT 0 NOT NULL,
    chipCode VARCHAR(20) NOT NULL,
    user_id INT NOT NULL
);

-- passage types (the meal_id of the terminal's rtr_buttons rows points here)
CREATE TABLE IF NOT EXISTS zw_types (
    type_id INT NOT NULL PRIMARY KEY,
    typeText VARCHAR(50) NOT NULL
);

-- MarkTime users and their chips
CREATE TABLE IF NOT EXISTS j03user (
    j03ID INT NOT NULL PRIMARY KEY,
    j03Name VARCHAR(100) NOT NULL,
    j03chipcode VARCHAR(20)
);

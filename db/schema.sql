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

-- Terminals on the serial line; Router builds one terminal per row of its instanceNumber.
CREATE TABLE rtr_terminals (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    adress INT NOT NULL,
    Type INT NOT NULL,
    hasGraphicalDisplay TINYINT(1) NOT NULL DEFAULT 0,
    place_id INT NOT NULL DEFAULT 0,
    Mode INT NOT NULL DEFAULT 0,
    configuration VARCHAR(255) NULL,
    instanceNumber INT NOT NULL DEFAULT 0,
    watchStamp DATETIME NULL
);

-- Version of the running router (MainPort).
CREATE TABLE verze (
    ur VARCHAR(50) NULL,
    iCanteen VARCHAR(10) NULL
);

CREATE TABLE tcipy (
    Cip_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CipKod VARCHAR(32) NULL,
    CipPoradCislo VARCHAR(32) NULL,
    CipPoznamka VARCHAR(255) NULL,
    CipStav INT NOT NULL DEFAULT 0,
    KEY (CipKod)
);

-- One row per diner and validity period (PlatnostDo NULL or zero date: open-ended).
CREATE TABLE tstravnici (
    Stravnik_Id INT NOT NULL,
    PlatnostOd DATE NOT NULL,
    PlatnostDo DATE NULL,
    Kategorie_Id INT NOT NULL DEFAULT 0,
    Cip_Id INT NULL,
    simulacekr TINYINT(1) NOT NULL DEFAULT 0,
    limitkr DECIMAL(10,2) NOT NULL DEFAULT 0,
    Hromadny TINYINT(1) NOT NULL DEFAULT 0,
    -- icant: record id, evidence number, payment method (11 = inkaso), contact
    Stravnici_Id INT NOT NULL AUTO_INCREMENT,
    EvCis VARCHAR(32) NULL,
    ZpusobPlatbyMenu_Id INT NULL,
    inkMin DECIMAL(10,2) NULL,
    inkMax DECIMAL(10,2) NULL,
    StravnikGSM VARCHAR(32) NULL,
    StravnikEmail VARCHAR(255) NULL,
    PRIMARY KEY (Stravnik_Id, PlatnostOd),
    UNIQUE KEY (Stravnici_Id),
    KEY (Cip_Id)
);

CREATE TABLE tstravnicistat (
    Stravnik_Id INT NOT NULL PRIMARY KEY,
    StravnikJmeno VARCHAR(100) NULL,
    StravnikPrijmeni VARCHAR(100) NULL,
    defaultVydejna INT NOT NULL DEFAULT 0,
    fixvyd TINYINT(1) NOT NULL DEFAULT 0,
    DefVlastChodu_id INT NULL,
    -- icant: web login (accountLocked 0 = unlocked), settings and credit warning
    StravnikLoginName VARCHAR(100) NULL,
    StravnikPassword VARCHAR(255) NULL,
    accountLocked INT NOT NULL DEFAULT 0,
    role VARCHAR(50) NOT NULL DEFAULT 'ROLE_USER',
    locale VARCHAR(10) NOT NULL DEFAULT 'cs',
    homePage VARCHAR(100) NULL,
    saveVydejna TINYINT(1) NOT NULL DEFAULT 0,
    StravnikVarSymbol VARCHAR(20) NULL,
    kreditSend DECIMAL(10,2) NULL,
    lastKredit DATETIME NULL,
    zmenenyUdaje TINYINT(1) NOT NULL DEFAULT 0,
    KEY (StravnikLoginName)
);

CREATE TABLE tkategorie (
    Kategorie_Id INT NOT NULL PRIMARY KEY,
    specialniPravidlo INT NOT NULL DEFAULT 0,
    pocetdot INT NOT NULL DEFAULT 0,
    velikostPorce INT NULL
);

-- Places a diner may not collect at (used when fixvyd = 0).
CREATE TABLE tzakvyd (
    stravnik_id INT NOT NULL,
    vydejna_id INT NOT NULL,
    PRIMARY KEY (stravnik_id, vydejna_id)
);

-- Courses forbidden to a diner.
CREATE TABLE tzasji (
    Stravnik_Id INT NOT NULL,
    chod_id INT NOT NULL,
    PRIMARY KEY (Stravnik_Id, chod_id)
);

-- Orders. The unique key is the one the ON DUPLICATE KEY inserts rely on (one row per diner,
-- day, course and place). Platne >= 0 counts as valid.
CREATE TABLE tobjednavky (
    Objednavka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Stravnik_Id INT NOT NULL,
    Jidelna_Id INT NOT NULL DEFAULT 0,
    Vydejna_Id INT NOT NULL,
    Datum DATE NOT NULL,
    Chod_Id INT NOT NULL,
    Kusu INT NOT NULL DEFAULT 0,
    KusuC1 INT NULL DEFAULT 0,
    KusuC2 INT NULL DEFAULT 0,
    VlastChodu_Id INT NULL,
    CasObj TIME NULL,
    DatumObj DATE NULL,
    ZdrojObj_Id INT NULL,
    Platne INT NOT NULL DEFAULT 1,
    VydanoKusu INT NOT NULL DEFAULT 0,
    VydanoZdroj INT NULL,
    VydejPrvniDatum DATE NULL,
    VydejPrvniCas TIME NULL,
    VydejPosledniDatum DATE NULL,
    VydejPosledniCas TIME NULL,
    Burza TINYINT(1) NOT NULL DEFAULT 0,
    BurzaDatumCas DATETIME NULL,
    rating INT NULL,
    UNIQUE KEY uk_objednavka (Stravnik_Id, Datum, Chod_Id, Vydejna_Id)
);

-- Courses (entity cz.telroto.galrirex.entity.Chod). CisloChodu is the display segment number.
CREATE TABLE tchody (
    Chod_Id INT NOT NULL PRIMARY KEY,
    ChodTxt VARCHAR(100) NULL,
    ZkratkaChodu VARCHAR(20) NULL,
    PoradiNaJidelnicku INT NOT NULL DEFAULT 0,
    BarvaChodu SMALLINT NULL,
    PoradiChodu SMALLINT NOT NULL DEFAULT 0,
    SymbolTerminalu VARCHAR(10) NULL,
    VybranySymbol VARCHAR(10) NOT NULL DEFAULT '',
    ZobrazitChod TINYINT(1) NOT NULL DEFAULT 1,
    CisloChodu TINYINT NULL,
    TypChodu SMALLINT NOT NULL DEFAULT 0,
    DruhChodu INT NOT NULL DEFAULT 0,
    TiskChodu SMALLINT NOT NULL DEFAULT 0,
    TiskTerminal INT NOT NULL DEFAULT 0,
    PrioritaC12 INT NOT NULL DEFAULT 0,
    SkupChodu_id INT NULL
);

-- Prices per category and course; Cena1 subsidised (DotChod = 1, up to PocetKusuDo pieces), Cena2 full.
CREATE TABLE tcenik (
    Kategorie_Id INT NOT NULL,
    Chod_Id INT NOT NULL,
    PlatnostCenyOd DATE NOT NULL,
    PlatnostCenyDo DATE NULL,
    Cena1VcetneDPH DECIMAL(10,2) NOT NULL DEFAULT 0,
    Cena2VcetneDPH DECIMAL(10,2) NOT NULL DEFAULT 0,
    DotChod TINYINT(1) NOT NULL DEFAULT 0,
    PocetKusu INT NOT NULL DEFAULT 1,
    PocetKusuDo INT NOT NULL DEFAULT 0,
    KEY (Kategorie_Id, Chod_Id)
);

CREATE TABLE tvlastchodu (
    VlastChodu_Id INT NOT NULL PRIMARY KEY,
    ZkratkaVlast VARCHAR(20) NULL
);

CREATE TABLE tvydejny (
    Vydejna_Id INT NOT NULL PRIMARY KEY,
    VydejnaTxt VARCHAR(100) NULL,
    ZkrV VARCHAR(10) NULL,
    verejna TINYINT(1) NOT NULL DEFAULT 1
);

-- Menu: course cid offered at place Id_misto on Datum.
CREATE TABLE jidlo (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    Id_misto INT NOT NULL,
    Datum DATE NOT NULL,
    jidel_max INT NOT NULL DEFAULT 0,
    schvaleno TINYINT(1) NOT NULL DEFAULT 0,
    -- icant: item text and recipe ids (recepty.id)
    str VARCHAR(1000) NULL,
    r0 INT NULL, r1 INT NULL, r2 INT NULL, r3 INT NULL, r4 INT NULL, r5 INT NULL, r6 INT NULL, r7 INT NULL
);

-- Order/serving templates: course (variant) at place (id_misto) for a category (0 = all).
CREATE TABLE rtr_sablony (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    variant INT NOT NULL,
    id_misto INT NOT NULL,
    id_kategorie INT NULL DEFAULT 0,
    relace_id INT NULL,
    priority INT NOT NULL DEFAULT 0,
    platiOd DATE NULL,
    platiDo DATE NULL,
    daysObjednat INT NOT NULL DEFAULT 0,
    daysZrusit INT NOT NULL DEFAULT 0,
    objednatdo TIME NULL,
    zrusitdo TIME NULL,
    absolutelimitobjednat INT NOT NULL DEFAULT 0,
    absolutelimitzrusit INT NOT NULL DEFAULT 0,
    vydejod TIME NULL,
    vydejdo TIME NULL,
    VydejChoduDnyDelta INT NOT NULL DEFAULT 0,
    -- icant: weekday (1 = Monday, NULL = any), piece limit, bulk flag, times shown and exchange window
    dayOfWeek INT NULL,
    maxKusu INT NOT NULL DEFAULT 0,
    hromadne INT NOT NULL DEFAULT 0,
    objednatdodisplay TIME NULL,
    zrusitdodisplay TIME NULL,
    vydejoddisplay TIME NULL,
    vydejdodisplay TIME NULL,
    burzaod TIME NULL,
    burzado TIME NULL
);

-- Relations between a main and a dependent course.
CREATE TABLE rtr_relace (
    relace_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    hlavni_chod_id INT NOT NULL,
    zavisly_chod_id INT NOT NULL,
    automat TINYINT(1) NOT NULL DEFAULT 0,
    chody_cnt INT NOT NULL DEFAULT 0
);

CREATE TABLE rtr_offsetvelikosti (
    velikostPorce INT NOT NULL PRIMARY KEY,
    offsetVelikosti INT NOT NULL DEFAULT 0
);

-- Special display symbols per course, portion size (0 = any), course property and price index.
CREATE TABLE rtr_symbols (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    chod_id INT NOT NULL,
    symbol INT NOT NULL,
    velikostPorce INT NOT NULL DEFAULT 0,
    VlastnostChodu_Id INT NULL,
    indexCeny INT NOT NULL DEFAULT 0
);

-- Courses a terminal may issue, with portion size and serving window (NULL or 00:00:00 = always).
CREATE TABLE rtr_meals (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    terminal_id INT NOT NULL,
    meal_id INT NOT NULL,
    velikostPorce INT NULL,
    vydejod TIME NULL,
    vydejdo TIME NULL,
    moreBeep INT NOT NULL DEFAULT 0
);

-- Counters shown on a terminal (positions 1-8): remaining (showrest) or issued pieces.
CREATE TABLE rtr_messes (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    terminal_id INT NOT NULL,
    showposition INT NOT NULL,
    meal_id INT NOT NULL,
    showrest TINYINT(1) NOT NULL DEFAULT 0,
    velikostPorce INT NOT NULL DEFAULT 0,
    vydejod TIME NULL,
    vydejdo TIME NULL
);

-- Terminal keys: the course (or, on the attendance terminal, the passage type) of each button.
CREATE TABLE rtr_buttons (
    terminal_id INT NOT NULL,
    button INT NOT NULL,
    meal_id INT NOT NULL,
    PRIMARY KEY (terminal_id, button)
);

-- Account closings: balance at DatumUzaverky.
CREATE TABLE tuzaverka (
    Stravnik_Id INT NOT NULL,
    DatumUzaverky DATE NOT NULL,
    ZustatekKontaUz DECIMAL(10,2) NOT NULL DEFAULT 0,
    PRIMARY KEY (Stravnik_Id, DatumUzaverky)
);

CREATE TABLE tplatby (
    Platba_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Stravnik_Id INT NOT NULL,
    DruhPlatby_Id INT NOT NULL,
    Castka DECIMAL(10,2) NOT NULL DEFAULT 0,
    DatumPlatby DATE NULL,
    ZpusobPlatby_Id INT NULL,
    Uctenka_Id INT NULL
);

-- Payment kinds; DruhPlatbyKonto > 0 counts towards the account.
CREATE TABLE tdruhplatby (
    DruhPlatby_Id INT NOT NULL PRIMARY KEY,
    DruhPlatbyKonto INT NOT NULL DEFAULT 0,
    DruhPlatbyTxt VARCHAR(100) NULL
);

-- Pass recorder (TerminalPevi): known chips and recorded passages.
CREATE TABLE tChips (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ChipNumber VARCHAR(32) NOT NULL,
    KEY (ChipNumber)
);

CREATE TABLE tRequests (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ChipNumber VARCHAR(32) NULL,
    Date DATETIME NULL,
    Type VARCHAR(2) NULL,
    Reader VARCHAR(32) NULL
);

-- People at the access terminals (TerminalOrbisPristup*): < 0 denies, > 0 allows.
CREATE TABLE clovek (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    chip VARCHAR(32) NULL,
    prezdivka VARCHAR(100) NULL,
    jmeno VARCHAR(100) NULL,
    prijmeni VARCHAR(100) NULL,
    typ_cloveka INT NOT NULL DEFAULT 0,
    vstup_do_arealu INT NOT NULL DEFAULT 0,
    vstup_k_orgum INT NOT NULL DEFAULT 0,
    vstup_do_klubu INT NOT NULL DEFAULT 0,
    prijezd DATETIME NULL,
    odjezd DATETIME NULL,
    KEY (chip)
);

-- Supplier/canteen (entity cz.telroto.galrirex.entity.Dodavatel); the row with provozovna = 1 is the canteen.
CREATE TABLE dodavatel (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    provozovna INT NOT NULL DEFAULT 0,
    nazev VARCHAR(255) NULL,
    ulice VARCHAR(255) NULL,
    obec VARCHAR(255) NULL,
    psc VARCHAR(10) NULL,
    ico VARCHAR(20) NULL,
    dico VARCHAR(20) NULL,
    nazev_banky VARCHAR(255) NULL,
    cislo_uctu VARCHAR(50) NULL,
    kod_banky VARCHAR(10) NULL,
    pracovnik VARCHAR(255) NULL,
    telefon VARCHAR(50) NULL,
    email VARCHAR(255) NULL
);

-- ---- icant (002_cz) tables and functions ----

-- Web login history and audit (BaseAuditFunction): a repeat of the same diner, time and type
-- only increments count. Type 7 is a web login, message then holds the IP address.
CREATE TABLE rtr_statistics (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    stravnik_id INT NOT NULL,
    date DATETIME NOT NULL,
    type INT NOT NULL,
    message VARCHAR(1000) NULL,
    count INT NOT NULL DEFAULT 1,
    UNIQUE KEY uk_statistics (stravnik_id, date, type),
    KEY (stravnik_id, type, date)
);

-- Names of the audit types (AuditFunction.AuditType ids) per language.
CREATE TABLE rtr_audit_type (
    auditType INT NOT NULL,
    language VARCHAR(5) NOT NULL,
    auditTxt VARCHAR(100) NULL,
    PRIMARY KEY (auditType, language)
);

-- Ordering blocks: status 1 between TimeFrom and TimeTo (NULL = open-ended); 0 = any place/category.
CREATE TABLE rtr_status (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    status INT NOT NULL DEFAULT 0,
    vydejna_id INT NOT NULL DEFAULT 0,
    kategorie_id INT NOT NULL DEFAULT 0,
    TimeFrom DATETIME NULL,
    TimeTo DATETIME NULL
);

-- Allergens (cislo 0-24) and their translations; talergstr holds a diner's allergens.
CREATE TABLE alergeny (
    id INT NOT NULL PRIMARY KEY,
    cislo INT NOT NULL,
    nazev VARCHAR(100) NOT NULL DEFAULT '',
    popis VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE alergeny_lang (
    id_alergen INT NOT NULL,
    language VARCHAR(5) NOT NULL,
    text VARCHAR(100) NULL,
    popis VARCHAR(255) NULL,
    PRIMARY KEY (id_alergen, language)
);

CREATE TABLE talergstr (
    stravnik_id INT NOT NULL,
    alergeny_id INT NOT NULL,
    PRIMARY KEY (stravnik_id, alergeny_id)
);

-- Translations of courses, menu items, payment kinds/methods and order sources.
CREATE TABLE tchody_lang (
    id_chod INT NOT NULL,
    language VARCHAR(5) NOT NULL,
    text VARCHAR(100) NULL,
    PRIMARY KEY (id_chod, language)
);

CREATE TABLE jidlo_lang (
    id_jidlo BIGINT NOT NULL,
    language VARCHAR(5) NOT NULL,
    text VARCHAR(1000) NULL,
    PRIMARY KEY (id_jidlo, language)
);

CREATE TABLE tdruhplatby_lang (
    id_druhplatby INT NOT NULL,
    language VARCHAR(5) NOT NULL,
    text VARCHAR(100) NULL,
    PRIMARY KEY (id_druhplatby, language)
);

CREATE TABLE tzpusobplatby (
    ZpusobPlatby_Id INT NOT NULL PRIMARY KEY,
    ZpusobPlatbyTxt VARCHAR(100) NULL
);

CREATE TABLE tzpusobplatby_lang (
    id_zpusobplatby INT NOT NULL,
    language VARCHAR(5) NOT NULL,
    text VARCHAR(100) NULL,
    PRIMARY KEY (id_zpusobplatby, language)
);

CREATE TABLE tzdrojeobj (
    ZdrojObj_Id INT NOT NULL PRIMARY KEY,
    ZdrojObjTxt VARCHAR(100) NULL
);

CREATE TABLE tzdrojeobj_lang (
    id_zdrojobj INT NOT NULL,
    language VARCHAR(5) NOT NULL,
    text VARCHAR(100) NULL,
    PRIMARY KEY (id_zdrojobj, language)
);

-- Course types (tchody.TypChodu).
CREATE TABLE ttypychodu (
    TypChodu_Id INT NOT NULL PRIMARY KEY,
    TypChoduTxt VARCHAR(100) NULL
);

-- Recipes of a day, named by the menu item columns jidlo.r0-r7.
CREATE TABLE recepty (
    id INT NOT NULL,
    datum DATE NOT NULL,
    nazev VARCHAR(255) NULL,
    PRIMARY KEY (id, datum)
);

-- Shop: receipts, their item movements (poh) and goods (sklad); a payment may carry a receipt.
CREATE TABLE tuctenky (
    Uctenka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY
);

CREATE TABLE poh (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    id_uctenka INT NULL,
    id_zbozi INT NULL,
    id_objednavka INT NULL,
    mnozstvi DOUBLE NULL,
    prodcelkdph DOUBLE NULL,
    KEY (id_uctenka)
);

CREATE TABLE sklad (
    id INT NOT NULL PRIMARY KEY,
    nazev VARCHAR(255) NULL
);

-- Closed periods (obdobi MMyy) per diner (oscis = Stravnik_Id): balance, other charges and
-- order counts per meal symbol (O, S, V, DS, SV) with the date of the last order of each.
CREATE TABLE pavzust (
    oscis INT NOT NULL,
    obdobi VARCHAR(4) NOT NULL,
    zustatek DECIMAL(10,2) NOT NULL DEFAULT 0,
    jine DECIMAL(10,2) NOT NULL DEFAULT 0,
    PRIMARY KEY (oscis, obdobi)
);

CREATE TABLE pavpoctyobj (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    oscis INT NOT NULL,
    obdobi VARCHAR(4) NOT NULL,
    O INT NOT NULL DEFAULT 0,
    S INT NOT NULL DEFAULT 0,
    V INT NOT NULL DEFAULT 0,
    DS INT NOT NULL DEFAULT 0,
    SV INT NOT NULL DEFAULT 0,
    dto DATE NULL,
    dts DATE NULL,
    dtv DATE NULL,
    dtds DATE NULL,
    dtsv DATE NULL,
    UNIQUE KEY (oscis, obdobi)
);

-- Linked family accounts (switch user).
CREATE TABLE ic_family_accounts (
    stravnik1_id INT NOT NULL,
    stravnik2_id INT NOT NULL,
    PRIMARY KEY (stravnik1_id, stravnik2_id)
);

-- Messages to one diner (stravnik_id) or to all (NULL); requiresConfirmation > 1 blocks.
CREATE TABLE ic_message_type (
    messageType INT NOT NULL PRIMARY KEY,
    messageTxt VARCHAR(100) NULL
);

CREATE TABLE ic_messages (
    message_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    stravnik_id INT NULL,
    message TEXT NULL,
    messageType INT NOT NULL DEFAULT 0,
    showFrom DATETIME NOT NULL,
    showTill DATETIME NULL,
    requiresConfirmation INT NOT NULL DEFAULT 0
);

CREATE TABLE ic_message_confirmation (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    stravnik_id INT NOT NULL,
    message_id INT NOT NULL,
    date DATETIME NOT NULL,
    KEY (message_id, stravnik_id)
);

CREATE TABLE ic_userpreferences (
    stravnik_id INT NOT NULL,
    settingKey VARCHAR(64) NOT NULL,
    settingValue VARCHAR(255) NULL,
    PRIMARY KEY (stravnik_id, settingKey)
);

-- Password recovery tokens (result 1 = used) and requested template mails (result 1 = sent).
CREATE TABLE ic_passwordreset_request (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    stravnik_id INT NOT NULL,
    dateCreated DATETIME NOT NULL,
    validUntil DATETIME NOT NULL,
    token VARCHAR(64) NOT NULL,
    result INT NOT NULL DEFAULT 0,
    KEY (token)
);

CREATE TABLE ic_sendmail_request (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    stravnik_id INT NOT NULL,
    template_id INT NOT NULL,
    dateCreated DATETIME NOT NULL,
    dateRequestSend DATETIME NOT NULL,
    dateSent DATETIME NULL,
    result INT NOT NULL DEFAULT 0
);

DELIMITER //

-- Price of a diner's valid orders (Platne >= 0) dated od..do, at the price valid on the order
-- day for the category of the diner's record valid that day. With useDonation pieces are priced
-- as KusuC1 * Cena1 + KusuC2 * Cena2, otherwise every piece costs Cena1.
CREATE FUNCTION getpredpis(p_stravnik INT, p_useDonation TINYINT, p_od DATETIME, p_do DATETIME)
RETURNS DECIMAL(12,2)
READS SQL DATA
BEGIN
    DECLARE v_predpis DECIMAL(12,2);
    SELECT SUM(IF(p_useDonation,
                  IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH + IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH,
                  IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH))
      INTO v_predpis
      FROM tobjednavky AS TObj
      JOIN tstravnici AS TS ON TS.Stravnik_Id = TObj.Stravnik_Id AND TObj.Datum >= TS.PlatnostOd
           AND (TObj.Datum <= TS.PlatnostDo OR TS.PlatnostDo IS NULL OR TS.PlatnostDo = '0000-00-00')
      JOIN tcenik AS TCen ON TCen.Chod_Id = TObj.Chod_Id AND TCen.Kategorie_Id = TS.Kategorie_Id
           AND TCen.PlatnostCenyOd <= TObj.Datum AND (TCen.PlatnostCenyDo >= TObj.Datum OR TCen.PlatnostCenyDo IS NULL)
     WHERE TObj.Stravnik_Id = p_stravnik AND TObj.Platne >= 0
       AND TObj.Datum BETWEEN DATE(p_od) AND DATE(p_do);
    RETURN IFNULL(v_predpis, 0);
END //

-- Account balance of a diner, as JdbcSelectDao.getCredit in 001: the diner's last closing
-- (tuzaverka) up to today, plus payments of kinds with DruhPlatbyKonto > 0, less all valid
-- orders priced as in getpredpis. With useDonation orders from source 8 (paid apart) are left
-- out and the result is rounded to one decimal.
CREATE FUNCTION GetKonto(p_stravnik INT, p_useDonation TINYINT)
RETURNS DECIMAL(12,2)
READS SQL DATA
BEGIN
    DECLARE v_uzaverka DECIMAL(12,2);
    DECLARE v_platby DECIMAL(12,2);
    DECLARE v_objednano DECIMAL(12,2);
    DECLARE v_konto DECIMAL(12,2);
    SET v_uzaverka = (SELECT TUz.ZustatekKontaUz FROM tuzaverka AS TUz
        WHERE TUz.Stravnik_Id = p_stravnik AND TUz.DatumUzaverky <= CURDATE()
        ORDER BY TUz.DatumUzaverky DESC LIMIT 1);
    SET v_platby = (SELECT SUM(TPL.Castka) FROM tplatby AS TPL
        JOIN tdruhplatby AS TDP ON TPL.DruhPlatby_Id = TDP.DruhPlatby_Id
        WHERE TPL.Stravnik_Id = p_stravnik AND TDP.DruhPlatbyKonto > 0);
    SELECT SUM(IF(p_useDonation,
                  IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH + IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH,
                  IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH))
      INTO v_objednano
      FROM tobjednavky AS TObj
      JOIN tstravnici AS TS ON TS.Stravnik_Id = TObj.Stravnik_Id AND TObj.Datum >= TS.PlatnostOd
           AND (TObj.Datum <= TS.PlatnostDo OR TS.PlatnostDo IS NULL OR TS.PlatnostDo = '0000-00-00')
      JOIN tcenik AS TCen ON TCen.Chod_Id = TObj.Chod_Id AND TCen.Kategorie_Id = TS.Kategorie_Id
           AND TCen.PlatnostCenyOd <= TObj.Datum AND (TCen.PlatnostCenyDo >= TObj.Datum OR TCen.PlatnostCenyDo IS NULL)
     WHERE TObj.Stravnik_Id = p_stravnik AND TObj.Platne >= 0
       AND (NOT p_useDonation OR TObj.ZdrojObj_Id <> 8);
    SET v_konto = IFNULL(v_uzaverka, 0) + IFNULL(v_platby, 0) - IFNULL(v_objednano, 0);
    RETURN IF(p_useDonation, ROUND(v_konto, 1), v_konto);
END //

DELIMITER ;

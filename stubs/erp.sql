-- Stand-in for the shop ERP's tables: only the tables and columns that Query.java and syncDB.java
-- read and write on the server. Loaded into MariaDB by setup.sh.
DROP TABLE IF EXISTS tovar, dopscankod, kart, grouptovar, treegroup, record_ids, tsdsag, tsdsod;
CREATE TABLE tovar (kod INT PRIMARY KEY, tname VARCHAR(200), id_scan VARCHAR(50), fasov VARCHAR(20),
  article VARCHAR(50), grouptovar INT, co1 DECIMAL(15,3), co2 DECIMAL(15,3), act CHAR(1) DEFAULT 'T');
CREATE TABLE dopscankod (kod INT, id_scan VARCHAR(50));
CREATE TABLE kart (kod INT, kol DECIMAL(25,3));
CREATE TABLE grouptovar (kod INT PRIMARY KEY, gname VARCHAR(200));
CREATE TABLE treegroup (kod INT, level INT);
CREATE TABLE record_ids (Table_Name VARCHAR(50), Current_ID INT);
INSERT INTO record_ids VALUES ('tsdsag', 0);
CREATE TABLE tsdsag (kod INT PRIMARY KEY, num VARCHAR(60), data DATETIME, klkod INT, typd INT);
CREATE TABLE tsdsod (kod INT, id_scan VARCHAR(50), kodtov INT, kol DECIMAL(12,3), co DECIMAL(12,6));

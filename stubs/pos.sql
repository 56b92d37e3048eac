-- Stand-in for the brivaRo oPOS database (the POS is not here): the two tables posApps uses.
CREATE DATABASE IF NOT EXISTS pos;
CREATE USER IF NOT EXISTS 'pos'@'localhost' IDENTIFIED BY 'pos';
CREATE USER IF NOT EXISTS 'pos'@'127.0.0.1' IDENTIFIED BY 'pos';
GRANT ALL ON pos.* TO 'pos'@'localhost';
GRANT ALL ON pos.* TO 'pos'@'127.0.0.1';
USE pos;

-- The POS's scripts and templates; Ticket.Close runs when a ticket is closed
CREATE TABLE IF NOT EXISTS resources (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL UNIQUE,
    RESTYPE INT NOT NULL,
    CONTENT MEDIUMBLOB
);
INSERT IGNORE INTO resources (ID, NAME, RESTYPE, CONTENT)
    VALUES ('ticket.close', 'Ticket.Close', 0, '// Ticket.Close: shows the change of a cash payment');

CREATE TABLE IF NOT EXISTS customers (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    SEARCHKEY VARCHAR(255) NOT NULL,
    NAME VARCHAR(255) NOT NULL,
    FIRSTNAME VARCHAR(255),
    LASTNAME VARCHAR(255),
    EMAIL VARCHAR(255),
    PHONE VARCHAR(255)
);

-- Schema of the HSQLDB timetable that GraphNetworkFactory.addTimeTableNetwork reads with stop
-- features. Columns are read by position, Arret's third column must not be null, and Trajet's
-- time is in the unit of the timetable (ms, as for GTFS feeds).
CREATE TABLE Ligne (id VARCHAR(64) PRIMARY KEY, nom VARCHAR(255));
CREATE TABLE Arret (id VARCHAR(64) PRIMARY KEY, nom VARCHAR(255), code VARCHAR(64) NOT NULL);
CREATE TABLE Rame (id VARCHAR(64) PRIMARY KEY, jours VARCHAR(8), ligne VARCHAR(64) REFERENCES Ligne(id));
CREATE TABLE Trajet (arret VARCHAR(64) REFERENCES Arret(id), rame VARCHAR(64) REFERENCES Rame(id), heure BIGINT);

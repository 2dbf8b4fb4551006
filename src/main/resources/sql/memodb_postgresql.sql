-- Tables that com.lorravik.estimator.db.DBPersistor writes (-db postgresql:<server>:<port>:<database>:<user>:<pw> -job <id>).
-- DBPersistor prefixes every table with the database name given in -db, so the schema carries that name:
-- memodb here. Load with: psql -h localhost -U <user> -d memodb -f memodb_postgresql.sql
-- The tables whose generated id the code reads (libctx, cut, macro) have it as their first column.
CREATE SCHEMA IF NOT EXISTS memodb;

CREATE TABLE IF NOT EXISTS memodb.job_status (
  job_id         INTEGER NOT NULL,
  jtime          TIMESTAMP NOT NULL,
  version        VARCHAR(255),
  args           TEXT,
  time_taken     INTEGER,
  success        BOOLEAN,
  external_error TEXT,
  internal_error TEXT
);

CREATE TABLE IF NOT EXISTS memodb.job_jsn_dump (
  job_id  INTEGER NOT NULL,
  jtime   TIMESTAMP NOT NULL,
  jsn_txt TEXT
);

CREATE TABLE IF NOT EXISTS memodb.libctx (
  id   SERIAL PRIMARY KEY,
  v    VARCHAR(255),
  t    VARCHAR(255),
  dr   TEXT,
  ue   TEXT,
  libs TEXT
);

CREATE TABLE IF NOT EXISTS memodb.cut (
  id        SERIAL PRIMARY KEY,
  cid       VARCHAR(255),
  a         VARCHAR(255),
  w         INTEGER,
  b         INTEGER,
  f         BIGINT,
  c         VARCHAR(255),
  nr        INTEGER,
  ns        BOOLEAN,
  fm        BOOLEAN,
  lat       INTEGER,
  bcl       TEXT,
  ccl       TEXT,
  af        TEXT,
  ul        TEXT,
  el        TEXT,
  lf        TEXT,
  cf        TEXT,
  libctx_id INTEGER REFERENCES memodb.libctx(id)
);

CREATE TABLE IF NOT EXISTS memodb.cut_diag (
  cut_id INTEGER REFERENCES memodb.cut(id),
  diag   TEXT
);

CREATE TABLE IF NOT EXISTS memodb.job_cuts (
  job_id INTEGER NOT NULL,
  jtime  TIMESTAMP NOT NULL,
  cut_id INTEGER REFERENCES memodb.cut(id)
);

CREATE TABLE IF NOT EXISTS memodb.macro (
  id                    SERIAL PRIMARY KEY,
  rid                   INTEGER,
  area_mm               DOUBLE PRECISION,
  cell_area_mm          DOUBLE PRECISION,
  max_power_mw          DOUBLE PRECISION,
  static_power_mw       DOUBLE PRECISION,
  read_access_power_mw  DOUBLE PRECISION,
  write_access_power_mw DOUBLE PRECISION,
  amp                   INTEGER,
  gate_count            DOUBLE PRECISION,
  latency               INTEGER,
  cell_count_breakup    TEXT,
  macro_summary         TEXT
);

CREATE TABLE IF NOT EXISTS memodb.cut_macros (
  cut_id   INTEGER REFERENCES memodb.cut(id),
  macro_id INTEGER REFERENCES memodb.macro(id)
);

-- Schema of the blank base database (base.sqlite beside this file) that
-- managers.DatabaseManager.createNewDatabase copies and attaches; util.Converter fills it through
-- model/** and model/storage/**. Build the binary from this text:
--   rm -f resources/db/base.sqlite && sqlite3 resources/db/base.sqlite < resources/db/base.sql
--
-- Types follow model.util.SourceResult: what is read with getDouble is REAL, ids and flags are
-- INTEGER, flags are NOT NULL DEFAULT 0 (getBool does not accept NULL), and the dates every load
-- selects are filled by the database. patterns_id has no foreign key: model.Pattern is never
-- stored and its id is always 0.

CREATE TABLE versions (
  id INTEGER PRIMARY KEY,
  type TEXT NOT NULL,
  version TEXT NOT NULL,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE datapacks (
  id INTEGER PRIMARY KEY,
  parent_id INTEGER REFERENCES datapacks(id),
  name TEXT,
  format_version REAL DEFAULT 0,
  date TEXT,
  age_units TEXT,
  default_chronostrat TEXT,
  chart_title TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

-- type: 'Blank', 'Block', 'Chron', 'Event', 'Facies', 'Freehand', 'Point', 'Range', 'Sequence'
-- or 'Transect' (ModelIdentifier.getTypeName). overlay_id is the host column of an overlay
-- (overlay_pos > 0) or underlay (overlay_pos < 0), NULL for any other column.
CREATE TABLE columns (
  id INTEGER PRIMARY KEY,
  title TEXT,
  type TEXT,
  width REAL DEFAULT 0,
  color TEXT,
  default_show_title INTEGER NOT NULL DEFAULT 0,
  on_off INTEGER NOT NULL DEFAULT 0,
  popup_text TEXT,
  datapacks_id INTEGER NOT NULL REFERENCES datapacks(id),
  overlay_pos INTEGER NOT NULL DEFAULT 0,
  overlay_id INTEGER REFERENCES columns(id),
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

-- columns_id is only read by DataStorage.findByAge(Column, ...); the data of a column is found
-- through the <type>_columns_id of its <type>_data row.
CREATE TABLE data (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER REFERENCES columns(id),
  begin_age REAL DEFAULT 0,
  end_age REAL DEFAULT 0,
  uncertainty TEXT,
  priority INTEGER NOT NULL DEFAULT 0,
  popup TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE blank_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE block_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

-- linestyle: 'solid', 'dashed' or 'dotted' (model.LineStyles)
CREATE TABLE block_data (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  block_columns_id INTEGER NOT NULL REFERENCES block_columns(id),
  label TEXT,
  linestyle TEXT,
  color TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE chron_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  series_width REAL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE chron_data (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  chron_columns_id INTEGER NOT NULL REFERENCES chron_columns(id),
  label TEXT,
  polarity TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE event_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

-- type: FAD, LAD or EVENT
CREATE TABLE event_data (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  event_columns_id INTEGER NOT NULL REFERENCES event_columns(id),
  label TEXT,
  linestyle TEXT,
  type TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE facies_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  series_width REAL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE facies_data (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  facies_columns_id INTEGER NOT NULL REFERENCES facies_columns(id),
  pattern TEXT,
  label TEXT,
  series_label TEXT,
  members TEXT,
  linetype INTEGER NOT NULL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE freehand_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE freehand_images (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  freehand_columns_id INTEGER NOT NULL REFERENCES freehand_columns(id),
  image TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE freehand_polygons (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  freehand_columns_id INTEGER NOT NULL REFERENCES freehand_columns(id),
  closed INTEGER NOT NULL DEFAULT 0,
  patterns_id INTEGER,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE freehand_points (
  id INTEGER PRIMARY KEY,
  freehand_polygons_id INTEGER NOT NULL REFERENCES freehand_polygons(id),
  width_pos REAL DEFAULT 0,
  age_pos REAL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE point_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  line INTEGER NOT NULL DEFAULT 0,
  fill_color TEXT,
  range_low REAL DEFAULT 0,
  range_high REAL DEFAULT 0,
  smoothed INTEGER NOT NULL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE point_data (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  point_columns_id INTEGER NOT NULL REFERENCES point_columns(id),
  x_value REAL DEFAULT 0,
  age_value REAL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE range_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE range_data (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  range_columns_id INTEGER NOT NULL REFERENCES range_columns(id),
  label TEXT,
  abundance TEXT,
  color TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE sequence_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  trend INTEGER NOT NULL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

-- sequence_boundry keeps the spelling the code uses; severity: 'major', 'medium', 'minor' or ''
CREATE TABLE sequence_data (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  sequence_columns_id INTEGER NOT NULL REFERENCES sequence_columns(id),
  label TEXT,
  sequence_boundry INTEGER NOT NULL DEFAULT 0,
  severity TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE transect_columns (
  id INTEGER PRIMARY KEY,
  columns_id INTEGER NOT NULL REFERENCES columns(id),
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE transect_polygons (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  transect_columns_id INTEGER NOT NULL REFERENCES transect_columns(id),
  patterns_id INTEGER,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

-- a line runs from (width_start, age_start) to (width_stop, age_stop); type is its datafile
-- style ('' straight, 'jagged', 'wavy', ...)
CREATE TABLE transect_lines (
  id INTEGER PRIMARY KEY,
  transect_polygons_id INTEGER NOT NULL REFERENCES transect_polygons(id),
  type TEXT,
  width_start REAL DEFAULT 0,
  width_stop REAL DEFAULT 0,
  age_start REAL DEFAULT 0,
  age_stop REAL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE transect_texts (
  id INTEGER PRIMARY KEY,
  data_id INTEGER NOT NULL REFERENCES data(id),
  transect_columns_id INTEGER NOT NULL REFERENCES transect_columns(id),
  title TEXT,
  width_pos REAL DEFAULT 0,
  age_pos REAL DEFAULT 0,
  width REAL DEFAULT 0,
  spread REAL DEFAULT 0,
  style TEXT,
  deleted INTEGER NOT NULL DEFAULT 0,
  creation_date TEXT DEFAULT CURRENT_TIMESTAMP,
  last_modified TEXT DEFAULT CURRENT_TIMESTAMP
);

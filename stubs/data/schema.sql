-- Schema of the congress database the stub builds (stand-in for the data server's SQLite file).
-- The plainest tables against which the app's SQL runs; every column is untyped-friendly TEXT/INTEGER.
-- Conventions of the sample data: info.id = information.id, person.id = contactinfo.id (some queries join either way).
-- infotype.other: 0 = venue info type (Info tab), 1 = hotel (type 'hotel'), 2 = congress info, 3 = news tag.

CREATE TABLE congress (id INTEGER PRIMARY KEY, name TEXT, start_time TEXT, end_time TEXT, logo_id INTEGER, contactinfo_id INTEGER, twitter TEXT);
CREATE TABLE conference (id INTEGER PRIMARY KEY, congress_id INTEGER, cedescription_id INTEGER);
CREATE TABLE cedescription (id INTEGER PRIMARY KEY, name TEXT, longname TEXT, description TEXT, start_date TEXT, end_date TEXT, logo_id INTEGER);
CREATE TABLE cedescription_institution (cedescription_id INTEGER, institution_id INTEGER);
CREATE TABLE institution (id INTEGER PRIMARY KEY, name TEXT, longname TEXT, contactinfo_id INTEGER);
CREATE TABLE agenda (id INTEGER PRIMARY KEY, conference_id INTEGER, session_id INTEGER);
CREATE TABLE contactinfo (id INTEGER PRIMARY KEY, name TEXT, familyname TEXT, email TEXT, phone TEXT, link TEXT);
CREATE TABLE person (id INTEGER PRIMARY KEY, contactinfo_id INTEGER, photo_id INTEGER);
CREATE TABLE personrole (id INTEGER PRIMARY KEY, description TEXT);
CREATE TABLE event_person (event_id INTEGER, person_id INTEGER, personrole_id INTEGER, sort_index INTEGER);
CREATE TABLE session_person (session_id INTEGER, person_id INTEGER);
CREATE TABLE tsession (id INTEGER PRIMARY KEY, name TEXT, abstract TEXT, description TEXT, place_id INTEGER,
  start_time TEXT, end_time TEXT, start_time_utc TEXT, end_time_utc TEXT);
CREATE TABLE event (id INTEGER PRIMARY KEY, session_id INTEGER, title TEXT, abstract TEXT, sort_index INTEGER, rating INTEGER,
  start_time TEXT, end_time TEXT, start_time_utc TEXT, end_time_utc TEXT);
CREATE TABLE document (id INTEGER PRIMARY KEY, event_id INTEGER, name TEXT, link TEXT);
CREATE TABLE track (id INTEGER PRIMARY KEY, description TEXT);
CREATE TABLE session_track (session_id INTEGER, track_id INTEGER);
CREATE TABLE linkinfo (id INTEGER PRIMARY KEY, name TEXT, link TEXT);
CREATE TABLE videostream (id INTEGER PRIMARY KEY, videolink TEXT, linkinfo_id INTEGER);
CREATE TABLE event_videostream (event_id INTEGER, videostream_id INTEGER);
CREATE TABLE session_videostream (session_id INTEGER, videostream_id INTEGER);
CREATE TABLE image_data (id INTEGER PRIMARY KEY, image_link TEXT, image_location TEXT);
CREATE TABLE image_bytes (id INTEGER PRIMARY KEY, image_bytes TEXT, image_name TEXT);
CREATE TABLE venue (id INTEGER PRIMARY KEY, congress_id INTEGER, name TEXT, description TEXT, map_url TEXT);
CREATE TABLE map (id INTEGER PRIMARY KEY, venue_id INTEGER, name TEXT, image_data_id INTEGER, sort_index INTEGER);
CREATE TABLE region (id INTEGER PRIMARY KEY, map_id INTEGER, coordinates TEXT);
CREATE TABLE place (id INTEGER PRIMARY KEY, name TEXT, region_id INTEGER);
CREATE TABLE infotype (id INTEGER PRIMARY KEY, description TEXT, other INTEGER, type TEXT);
CREATE TABLE information (id INTEGER PRIMARY KEY, name TEXT, description TEXT, link TEXT, map_url TEXT);
CREATE TABLE info (id INTEGER PRIMARY KEY, infotype_id INTEGER, information_id INTEGER);
CREATE TABLE congress_info (congress_id INTEGER, info_id INTEGER);
CREATE TABLE exhibition (id INTEGER PRIMARY KEY, congress_id INTEGER, cedescription_id INTEGER);
CREATE TABLE exhibition_extra (id INTEGER PRIMARY KEY, extra_json TEXT);
CREATE TABLE exhibition_image (exhibition_id INTEGER, image_data_id INTEGER);
CREATE TABLE stand (id INTEGER PRIMARY KEY, name TEXT, abstract TEXT, stand_no TEXT, logo_id INTEGER, contactinfo_id INTEGER,
  region_id INTEGER, institution_id INTEGER);
CREATE TABLE exhibition_stand (exhibition_id INTEGER, stand_id INTEGER);
CREATE TABLE stand_info (stand_id INTEGER, info_id INTEGER);
CREATE TABLE stand_person (stand_id INTEGER, person_id INTEGER);
CREATE TABLE sponsorlevel (id INTEGER PRIMARY KEY, name TEXT, primary_level INTEGER, sort_index INTEGER);
CREATE TABLE sponsor (id INTEGER PRIMARY KEY, congress_id INTEGER, sponsorlevel_id INTEGER, name TEXT, longname TEXT, label TEXT,
  description TEXT, webpage TEXT, logo_id INTEGER, contactinfo_id INTEGER, sort_index INTEGER);
CREATE TABLE sponsor_info (sponsor_id INTEGER, info_id INTEGER);
CREATE TABLE attendees (id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, email TEXT, bio TEXT, affiliation TEXT, image_link TEXT);
CREATE TABLE planner_session (session_id INTEGER);
CREATE TABLE planner_event (event_id INTEGER);
CREATE TABLE planner_stand (stand_id INTEGER);

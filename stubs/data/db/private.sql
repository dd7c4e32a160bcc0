-- Sample data of the private congress (stand-in for the data server's content); tokens as in default.sql.

INSERT INTO image_data (id, image_link, image_location) VALUES (1, NULL, NULL), (2, '{base}/plans/{name}/1.png', NULL);
INSERT INTO image_bytes (id, image_bytes, image_name) VALUES (1, '{png:37474F}', 'logo.png');
INSERT INTO contactinfo (id, name, familyname, email, phone, link) VALUES
 (1, 'Helena', 'Board', 'helena.board@board.example', 'Board of Directors', NULL),
 (2, 'Marek', 'Finance', 'marek.finance@board.example', 'Finance Committee', NULL),
 (20, 'Board', 'Office', 'office@board.example', '+48 22 999 99 99', 'www.board.example');
INSERT INTO person (id, contactinfo_id, photo_id) VALUES (1, 1, NULL), (2, 2, NULL);
INSERT INTO personrole (id, description) VALUES (1, 'Author'), (2, 'Speaker'), (3, 'Chair');
INSERT INTO congress (id, name, start_time, end_time, logo_id, contactinfo_id, twitter) VALUES
 ({localId}, '{longname}', '{d0} 09:00:00', '{d9} 18:00:00', 1, 20, NULL);
INSERT INTO cedescription (id, name, longname, description, start_date, end_date, logo_id) VALUES
 (1, 'Board', 'Board Agenda', '<p>Closed meeting of the board.</p>', '{d0}', '{d9}', NULL);
INSERT INTO conference (id, congress_id, cedescription_id) VALUES (1, {localId}, 1);
INSERT INTO venue (id, congress_id, name, description, map_url) VALUES (1, {localId}, '{place}', '<p>Board room, 5th floor.</p>', NULL);
INSERT INTO map (id, venue_id, name, image_data_id, sort_index) VALUES (1, 1, 'Fifth floor', 2, 1);
INSERT INTO region (id, map_id, coordinates) VALUES (1, 1, '2;600,400,200,200');
INSERT INTO place (id, name, region_id) VALUES (1, 'Board room', 1);
INSERT INTO track (id, description) VALUES (1, '#37474F');
INSERT INTO tsession (id, name, abstract, description, place_id, start_time, end_time, start_time_utc, end_time_utc) VALUES
 (1, 'Annual report', 'Report of the year.', 'Closed session.', 1, '{d0} 10:00:00', '{d0} 12:00:00', '{d0} 09:00:00', '{d0} 11:00:00'),
 (2, 'Budget', 'Budget for next year.', 'Closed session.', 1, '{d1} 10:00:00', '{d1} 12:00:00', '{d1} 09:00:00', '{d1} 11:00:00');
INSERT INTO agenda (id, conference_id, session_id) VALUES (1, 1, 1), (2, 1, 2);
INSERT INTO session_track (session_id, track_id) VALUES (1, 1), (2, 1);
INSERT INTO session_person (session_id, person_id) VALUES (1, 1), (2, 1);
INSERT INTO event (id, session_id, title, abstract, sort_index, rating, start_time, end_time, start_time_utc, end_time_utc) VALUES
 (1, 1, 'Report of the chair', 'The year in numbers.', 1, 0, '{d0} 10:00:00', '{d0} 11:00:00', '{d0} 09:00:00', '{d0} 10:00:00'),
 (2, 2, 'Budget proposal', 'Figures and vote.', 1, 0, '{d1} 10:00:00', '{d1} 11:00:00', '{d1} 09:00:00', '{d1} 10:00:00');
INSERT INTO event_person (event_id, person_id, personrole_id, sort_index) VALUES (1, 1, 2, 1), (2, 2, 2, 1);
INSERT INTO infotype (id, description, other, type) VALUES (1, 'General information', 0, 'info'), (3, 'About the meeting', 2, 'congress');
INSERT INTO information (id, name, description, link, map_url) VALUES
 (1, 'Access', '<p>Badge required at the entrance.</p>', NULL, NULL), (6, 'Confidential', '<p>Materials stay in the room.</p>', NULL, NULL);
INSERT INTO info (id, infotype_id, information_id) VALUES (1, 1, 1), (6, 3, 6);
INSERT INTO congress_info (congress_id, info_id) VALUES ({localId}, 1), ({localId}, 6);

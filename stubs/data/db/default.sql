-- Sample data of a congress database (stand-in for the data server's content).
-- Tokens filled in per congress by stub.CongressDb: {localId} {name} {longname} {place} {d0}..{d9}
-- (dates of the congress days, the last day repeated past the end), {base} (stub URL), {png:RRGGBB} (stored PNG, Base64).

INSERT INTO image_data (id, image_link, image_location) VALUES
 (1, NULL, NULL), (2, '{base}/images/120x120/1E88E5.png?t=Conf', NULL), (3, NULL, NULL),
 (4, '{base}/images/96x96/8E24AA.png?t=AK', NULL), (5, '{base}/images/96x96/00897B.png?t=TW', NULL),
 (6, '{base}/plans/{name}/1.png', NULL), (7, '{base}/plans/{name}/2.png', NULL),
 (8, NULL, NULL), (9, '{base}/images/120x120/F4511E.png?t=A2', NULL), (10, '{base}/images/120x120/6D4C41.png?t=B1', NULL),
 (11, '{base}/images/120x120/546E7A.png?t=B2', NULL), (12, NULL, NULL), (13, '{base}/images/160x80/FDD835.png?t=Gold', NULL),
 (14, '{base}/images/640x240/B0BEC5.png?t=Exhibition', NULL);
INSERT INTO image_bytes (id, image_bytes, image_name) VALUES
 (1, '{png:C62828}', 'logo.png'), (3, '{png:3949AB}', 'speaker.png'), (8, '{png:43A047}', 'stand.png'), (12, '{png:90A4AE}', 'sponsor.png');

INSERT INTO contactinfo (id, name, familyname, email, phone, link) VALUES
 (1, 'Anna', 'Kowalska', 'anna.kowalska@uni.example', 'Medical University<br />Warsaw', '{base}/images/96x96/8E24AA.png?t=AK'),
 (2, 'Tomasz', 'Wisniewski', 'tomasz.wisniewski@clinic.example', 'City Clinic', NULL),
 (3, 'Maria', 'Lewandowska', 'maria.lewandowska@uni.example', 'Institute of Cardiology', NULL),
 (4, 'John', 'Smith', 'john.smith@hospital.example', 'General Hospital<br />London', NULL),
 (5, 'Eva', 'Novak', 'eva.novak@uni.example', 'Charles University', NULL),
 (6, 'Piotr', 'Zielinski', 'piotr.zielinski@lab.example', 'Research Lab', NULL),
 (7, 'Laura', 'Rossi', 'laura.rossi@uni.example', 'University of Milan', NULL),
 (8, 'Jan', 'Nowak', 'jan.nowak@clinic.example', 'Children''s Hospital', NULL),
 (20, 'Congress', 'Office', 'office@{name}.example', '+48 22 000 00 00', 'www.{name}.example'),
 (21, 'Scientific', 'Secretariat', 'science@{name}.example', '+48 22 000 00 01', 'www.{name}.example/science'),
 (22, 'Adam', 'Sales', 'sales@medtech.example', '+48 22 111 11 11', 'www.medtech.example'),
 (23, 'Beata', 'Market', 'info@pharma.example', '+48 22 222 22 22', 'www.pharma.example'),
 (24, 'Carl', 'Booth', 'hello@devices.example', '+49 30 333 33 33', 'www.devices.example'),
 (25, 'Dora', 'Partner', 'partners@gold.example', '+48 22 444 44 44', 'www.gold.example');
INSERT INTO person (id, contactinfo_id, photo_id) VALUES (1, 1, 4), (2, 2, 5), (3, 3, 3), (4, 4, NULL), (5, 5, NULL),
 (6, 6, NULL), (7, 7, NULL), (8, 8, NULL), (22, 22, NULL), (23, 23, NULL);
INSERT INTO personrole (id, description) VALUES (1, 'Author'), (2, 'Speaker'), (3, 'Chair'), (4, 'Moderator'), (5, 'Discussant');

INSERT INTO congress (id, name, start_time, end_time, logo_id, contactinfo_id, twitter) VALUES
 ({localId}, '{longname}', '{d0} 09:00:00', '{d9} 18:00:00', 1, 20, '{name}');
INSERT INTO cedescription (id, name, longname, description, start_date, end_date, logo_id) VALUES
 (1, 'Main Programme', 'Main Scientific Programme', '<p>Plenary lectures and sessions of <b>{longname}</b>.</p>', '{d0}', '{d9}', 2),
 (2, 'Workshops', 'Hands-on Workshops', '<p>Practical workshops in small groups.</p>', '{d1}', '{d9}', NULL),
 (3, 'Exhibition', 'Industry Exhibition', '<p>Companies present devices and services in Hall A.</p>', '{d0}', '{d9}', 14);
INSERT INTO conference (id, congress_id, cedescription_id) VALUES (1, {localId}, 1), (2, {localId}, 2);
INSERT INTO institution (id, name, longname, contactinfo_id) VALUES
 (1, 'Secretariat', 'Scientific Secretariat', 21), (2, 'MedTech', 'MedTech Devices Ltd', 22),
 (3, 'PharmaCo', 'PharmaCo Group', 23), (4, 'Devices', 'Devices International', 24);
INSERT INTO cedescription_institution (cedescription_id, institution_id) VALUES (1, 1), (2, 1);

INSERT INTO venue (id, congress_id, name, description, map_url) VALUES
 (1, {localId}, '{place}', '<p>The congress venue: two halls and seminar rooms, 10 minutes from the central station.</p>', 'https://www.openstreetmap.org/?mlat=52.2297&mlon=21.0122');
INSERT INTO map (id, venue_id, name, image_data_id, sort_index) VALUES (1, 1, 'Ground floor', 6, 1), (2, 1, 'First floor', 7, 2);
INSERT INTO region (id, map_id, coordinates) VALUES
 (1, 1, '2;300,200,40,40'), (2, 2, '2;350,250,50,50'), (3, 1, '2;520,140,420,60'), (4, 1, '2;640,140,540,60'),
 (5, 1, '1;480,300,40'), (6, 2, '2;500,380,400,300'), (7, 2, '2;760,560,600,420');
INSERT INTO place (id, name, region_id) VALUES (1, 'Hall A', 1), (2, 'Hall B', 2), (3, 'Room 101', 7);

INSERT INTO track (id, description) VALUES (1, '#E53935'), (2, '#1E88E5'), (3, '#43A047');
INSERT INTO tsession (id, name, abstract, description, place_id, start_time, end_time, start_time_utc, end_time_utc) VALUES
 (1, 'Opening Ceremony', 'Welcome of the participants.', 'Opening of {longname}.', 1, '{d0} 09:00:00', '{d0} 10:00:00', '{d0} 08:00:00', '{d0} 09:00:00'),
 (2, 'Heart Failure Today', 'New treatments of heart failure.', 'Plenary session.', 1, '{d0} 10:30:00', '{d0} 12:30:00', '{d0} 09:30:00', '{d0} 11:30:00'),
 (3, 'Imaging Workshop', 'Ultrasound and MRI in practice.', 'Workshop, limited places.', 3, '{d0} 14:00:00', '{d0} 16:00:00', '{d0} 13:00:00', '{d0} 15:00:00'),
 (4, 'Genetics and Medicine', 'From genome to clinic.', 'Plenary session.', 2, '{d1} 09:00:00', '{d1} 11:00:00', '{d1} 08:00:00', '{d1} 10:00:00'),
 (5, 'Paediatric Cases', 'Case discussions.', 'Interactive session.', 2, '{d1} 11:30:00', '{d1} 13:00:00', '{d1} 10:30:00', '{d1} 12:00:00'),
 (6, 'Suturing Workshop', 'Hands-on training.', 'Workshop, limited places.', 3, '{d1} 14:00:00', '{d1} 17:00:00', '{d1} 13:00:00', '{d1} 16:00:00'),
 (7, 'Future of Digital Health', 'Apps, data and patients.', 'Closing plenary.', 1, '{d2} 09:00:00', '{d2} 11:00:00', '{d2} 08:00:00', '{d2} 10:00:00'),
 (8, 'Closing Ceremony', 'Awards and farewell.', 'Closing.', 1, '{d2} 11:30:00', '{d2} 12:30:00', '{d2} 10:30:00', '{d2} 11:30:00');
INSERT INTO agenda (id, conference_id, session_id) VALUES (1, 1, 1), (2, 1, 2), (3, 2, 3), (4, 1, 4), (5, 1, 5), (6, 2, 6), (7, 1, 7), (8, 1, 8);
INSERT INTO session_track (session_id, track_id) VALUES (1, 1), (2, 1), (3, 2), (4, 3), (5, 3), (6, 2), (7, 1), (8, 1);
INSERT INTO session_person (session_id, person_id) VALUES (1, 3), (2, 3), (3, 6), (4, 5), (5, 8), (6, 6), (7, 4), (8, 3);
INSERT INTO event (id, session_id, title, abstract, sort_index, rating, start_time, end_time, start_time_utc, end_time_utc) VALUES
 (1, 1, 'Welcome address', 'Words of welcome from the chair.', 1, 0, '{d0} 09:00:00', '{d0} 09:30:00', '{d0} 08:00:00', '{d0} 08:30:00'),
 (2, 1, 'Keynote: Medicine in ten years', 'A look at the next decade.', 2, 1, '{d0} 09:30:00', '{d0} 10:00:00', '{d0} 08:30:00', '{d0} 09:00:00'),
 (3, 2, 'Drugs for heart failure', 'Evidence from recent trials.', 1, 1, '{d0} 10:30:00', '{d0} 11:15:00', '{d0} 09:30:00', '{d0} 10:15:00'),
 (4, 2, 'Devices for heart failure', 'Pumps, pacing and monitoring.', 2, 1, '{d0} 11:15:00', '{d0} 12:00:00', '{d0} 10:15:00', '{d0} 11:00:00'),
 (5, 2, 'Discussion', 'Questions from the audience.', 3, 0, '{d0} 12:00:00', '{d0} 12:30:00', '{d0} 11:00:00', '{d0} 11:30:00'),
 (6, 3, 'Ultrasound basics', 'Probes and views.', 1, 1, '{d0} 14:00:00', '{d0} 15:00:00', '{d0} 13:00:00', '{d0} 14:00:00'),
 (7, 3, 'MRI reading', 'Reading cardiac MRI.', 2, 1, '{d0} 15:00:00', '{d0} 16:00:00', '{d0} 14:00:00', '{d0} 15:00:00'),
 (8, 4, 'Genome sequencing in clinic', 'Costs and benefits.', 1, 1, '{d1} 09:00:00', '{d1} 10:00:00', '{d1} 08:00:00', '{d1} 09:00:00'),
 (9, 4, 'Gene therapy', 'What works today.', 2, 1, '{d1} 10:00:00', '{d1} 11:00:00', '{d1} 09:00:00', '{d1} 10:00:00'),
 (10, 5, 'A child with fever', 'Case report.', 1, 1, '{d1} 11:30:00', '{d1} 12:15:00', '{d1} 10:30:00', '{d1} 11:15:00'),
 (11, 5, 'A rare rash', 'Case report.', 2, 1, '{d1} 12:15:00', '{d1} 13:00:00', '{d1} 11:15:00', '{d1} 12:00:00'),
 (12, 6, 'Knots and stitches', 'Training on models.', 1, 0, '{d1} 14:00:00', '{d1} 17:00:00', '{d1} 13:00:00', '{d1} 16:00:00'),
 (13, 7, 'Apps for patients', 'Which apps help.', 1, 1, '{d2} 09:00:00', '{d2} 10:00:00', '{d2} 08:00:00', '{d2} 09:00:00'),
 (14, 7, 'Health data and privacy', 'Rules and practice.', 2, 1, '{d2} 10:00:00', '{d2} 11:00:00', '{d2} 09:00:00', '{d2} 10:00:00'),
 (15, 8, 'Awards', 'Best poster and best paper awards.', 1, 0, '{d2} 11:30:00', '{d2} 12:30:00', '{d2} 10:30:00', '{d2} 11:30:00');
INSERT INTO event_person (event_id, person_id, personrole_id, sort_index) VALUES
 (1, 3, 2, 1), (2, 4, 2, 1), (2, 4, 1, 1), (3, 1, 2, 1), (3, 2, 1, 2), (3, 1, 1, 1), (4, 2, 2, 1), (4, 7, 1, 1),
 (5, 5, 4, 1), (5, 8, 5, 2), (6, 6, 2, 1), (7, 6, 2, 1), (7, 7, 1, 1), (8, 5, 2, 1), (8, 1, 1, 1), (9, 7, 2, 1),
 (10, 8, 2, 1), (11, 8, 2, 1), (11, 5, 1, 1), (12, 6, 2, 1), (13, 4, 2, 1), (14, 1, 2, 1), (14, 2, 4, 2), (15, 3, 2, 1);
INSERT INTO document (id, event_id, name, link) VALUES
 (1, 2, 'Keynote slides', '{base}/docs/keynote.pdf'), (2, 3, 'Trial summary', '{base}/docs/trials.pdf'), (3, 13, 'App list', 'www.{name}.example/apps');
INSERT INTO linkinfo (id, name, link) VALUES (1, 'native', 'www.{name}.example/live'), (2, 'Workshop room', 'www.{name}.example/live2');
INSERT INTO videostream (id, videolink, linkinfo_id) VALUES (1, '{base}/streams/hall-a.mp4', 1), (2, '{base}/streams/room-101.mp4', 2);
INSERT INTO session_videostream (session_id, videostream_id) VALUES (2, 1), (7, 1), (3, 2);
INSERT INTO event_videostream (event_id, videostream_id) VALUES (2, 1), (8, 1), (6, 2);

INSERT INTO infotype (id, description, other, type) VALUES
 (1, 'General information', 0, 'info'), (2, 'Hotels', 1, 'hotel'), (3, 'About the congress', 2, 'congress'),
 (4, 'News tags', 3, 'twitter'), (5, 'Transport', 0, 'info');
INSERT INTO information (id, name, description, link, map_url) VALUES
 (1, 'Registration', '<p>Registration desk opens at 8:00 every day in the main hall.</p>', NULL, NULL),
 (2, 'Wi-Fi', '<p>Network <b>{name}</b>, password on your badge.</p>', NULL, NULL),
 (3, 'Grand Hotel', '<p>Five minutes on foot. Congress rate on request.</p>', 'www.grandhotel.example', 'https://www.openstreetmap.org/?mlat=52.231&mlon=21.011'),
 (4, 'City Inn', '<p>Budget hotel, tram 4 to the venue.</p>', 'www.cityinn.example', 'https://www.openstreetmap.org/?mlat=52.225&mlon=21.020'),
 (5, 'Park Residence', '<p>Quiet apartments next to the park.</p>', 'www.parkresidence.example', NULL),
 (6, 'Organiser', '<p>{longname} is organised by the Scientific Secretariat.</p>', 'www.{name}.example', NULL),
 (7, 'CME credits', '<p>Participants receive 18 CME credits.</p>', NULL, NULL),
 (8, 'Tag', '{name}', NULL, NULL),
 (9, 'Tag', 'medicine', NULL, NULL),
 (10, 'Airport', '<p>Bus 175 from the airport, 30 minutes.</p>', NULL, 'https://www.openstreetmap.org/?mlat=52.165&mlon=20.967'),
 (11, 'Product launch', '<p>New ultrasound device shown at 11:00 daily.</p>', 'www.medtech.example/launch', NULL),
 (12, 'Free samples', '<p>Ask at the stand.</p>', NULL, NULL),
 (13, 'Partnership', '<p>Gold partner of {longname}.</p>', 'www.gold.example/partner', NULL);
INSERT INTO info (id, infotype_id, information_id) VALUES
 (1, 1, 1), (2, 1, 2), (3, 2, 3), (4, 2, 4), (5, 2, 5), (6, 3, 6), (7, 3, 7), (8, 4, 8), (9, 4, 9), (10, 5, 10),
 (11, 1, 11), (12, 1, 12), (13, 1, 13);
INSERT INTO congress_info (congress_id, info_id) VALUES
 ({localId}, 1), ({localId}, 2), ({localId}, 3), ({localId}, 4), ({localId}, 5), ({localId}, 6), ({localId}, 7),
 ({localId}, 8), ({localId}, 9), ({localId}, 10);

INSERT INTO exhibition (id, congress_id, cedescription_id) VALUES (1, {localId}, 3);
INSERT INTO exhibition_extra (id, extra_json) VALUES (1, '{"vote":{"allow":"1"}}');
INSERT INTO exhibition_image (exhibition_id, image_data_id) VALUES (1, 14);
INSERT INTO stand (id, name, abstract, stand_no, logo_id, contactinfo_id, region_id, institution_id) VALUES
 (1, 'MedTech Devices', '<p>Ultrasound and monitoring devices.</p>', 'A1', 8, 22, 3, 2),
 (2, 'PharmaCo', '<p>Medicines for the heart and the lungs.</p>', 'A2', 9, 23, 4, 3),
 (3, 'Devices International', '<p>Surgical instruments.</p>', 'B1', 10, 24, 5, 4),
 (4, 'Medical Books', '<p>Textbooks and journals.</p>', 'B2', 11, NULL, 6, NULL);
INSERT INTO exhibition_stand (exhibition_id, stand_id) VALUES (1, 1), (1, 2), (1, 3), (1, 4);
INSERT INTO stand_info (stand_id, info_id) VALUES (1, 11), (2, 12);
INSERT INTO stand_person (stand_id, person_id) VALUES (1, 22), (2, 23);

INSERT INTO sponsorlevel (id, name, primary_level, sort_index) VALUES (1, 'Platinum partners', 1, 1), (2, 'Gold partners', 1, 2), (3, 'Supporters', 0, 3);
INSERT INTO sponsor (id, congress_id, sponsorlevel_id, name, longname, label, description, webpage, logo_id, contactinfo_id, sort_index) VALUES
 (1, {localId}, 1, 'MedTech', 'MedTech Devices Ltd', 'Platinum partner', '<p>Makers of ultrasound devices.</p>', 'www.medtech.example', 8, 22, 1),
 (2, {localId}, 2, 'Gold Insurance', 'Gold Insurance S.A.', 'Gold partner', '<p>Insurance for doctors.</p>', 'www.gold.example', 13, 25, 1),
 (3, {localId}, 3, 'PharmaCo', 'PharmaCo Group', 'Supporter', '<p>Medicines since 1950.</p>', 'www.pharma.example', 12, 23, 1),
 (4, {localId}, 3, 'City of Warsaw', 'City of Warsaw', 'Supporter', '<p>Host city.</p>', 'www.city.example', NULL, NULL, 2);
INSERT INTO sponsor_info (sponsor_id, info_id) VALUES (2, 13);

INSERT INTO attendees (id, first_name, last_name, email, bio, affiliation, image_link) VALUES
 (1, 'Olga', 'Mazur', 'olga.mazur@uni.example', 'Resident in cardiology.', 'Medical University', '{base}/images/96x96/D81B60.png?t=OM'),
 (2, 'Peter', 'Brown', 'peter.brown@clinic.example', 'Nurse practitioner.', 'City Clinic', NULL),
 (3, 'Anna', 'Kowalska', 'anna.kowalska@uni.example', 'Listed as a speaker too.', 'Medical University', NULL);

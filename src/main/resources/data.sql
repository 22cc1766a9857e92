-- Seed data, re-run at each start: rows that exist already are kept as they are.

INSERT IGNORE INTO WORKSTATION (id, no) VALUES (1, '1'), (2, '2'), (3, '3'), (4, '4'), (5, '5'), (6, '6');

INSERT IGNORE INTO CHUTE_GROUP (id, no, alarm) VALUES (1, '1', 0), (2, '2', 0);

-- chutes 001-006 in two groups, and 601, the physical-exception chute
INSERT IGNORE INTO CHUTE (id, no, container_full, chute_full, packed, locked, type, axis_x, axis_y, chute_group_no) VALUES
    (1, '001', 0, 0, 1, 0, 0, 1, 1, '1'),
    (2, '002', 0, 0, 1, 0, 0, 2, 1, '1'),
    (3, '003', 0, 0, 1, 0, 0, 3, 1, '1'),
    (4, '004', 0, 0, 1, 0, 0, 4, 1, '2'),
    (5, '005', 0, 0, 1, 0, 0, 5, 1, '2'),
    (6, '006', 0, 0, 1, 0, 0, 6, 1, '2'),
    (601, '601', 0, 0, 1, 0, 1, 7, 1, '2');

INSERT IGNORE INTO SYSTEM_CONFIG (no, config) VALUES ('system_config', '{"photo_path":"/export/photo/","photo_url_prefix":"http://127.0.0.1:8080/photo/","photo_upload_url":"http://127.0.0.1:18080/photo/upload","heartbeat_url":"http://127.0.0.1:18080/heartbeat","weight_max":"30000","length_max":"1000","width_max":"800","height_max":"800","wcs_state":"1"}');

CREATE TABLE IF NOT EXISTS SYSTEM_CONFIG (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    no          VARCHAR(64) NOT NULL UNIQUE,
    config      LONGTEXT
);

CREATE TABLE IF NOT EXISTS CHUTE_GROUP (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    no          VARCHAR(32) NOT NULL UNIQUE,
    alarm       TINYINT(1)
);

CREATE TABLE IF NOT EXISTS CHUTE (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    create_time    DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    no             VARCHAR(32) NOT NULL UNIQUE,
    container_full INT,
    chute_full     INT,
    packed         INT,
    locked         INT,
    type           INT,
    axis_x         FLOAT,
    axis_y         FLOAT,
    chute_group_no VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS WORKSTATION (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    no          VARCHAR(32) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS WARNING (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    create_time    DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    level          INT,
    type           INT,
    message        VARCHAR(1024),
    workstation_no VARCHAR(32),
    vehicle_no     VARCHAR(32),
    camera_no      INT,
    logic_no       VARCHAR(64),
    chute_no       VARCHAR(32),
    barcode        VARCHAR(128),
    task_id        BIGINT
);

CREATE TABLE IF NOT EXISTS DELIVER_TASK (
    id                    BIGINT AUTO_INCREMENT PRIMARY KEY,
    create_time           DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    state                 INT,
    original_task_id      BIGINT,
    load_workstation_time DATETIME(3),
    photo_id              VARCHAR(128),
    weight                INT,
    length                INT,
    width                 INT,
    height                INT,
    load_time             DATETIME(3),
    unload_time           DATETIME(3),
    plan_chute_no         VARCHAR(255),
    actual_chute_no       VARCHAR(32),
    apply_id              BIGINT,
    workstation_no        VARCHAR(32),
    logic_no              VARCHAR(64),
    camera_no             VARCHAR(32),
    barcode               VARCHAR(128),
    postal_code           VARCHAR(32),
    street_name           VARCHAR(255),
    country               VARCHAR(32),
    build_name            VARCHAR(255),
    building_no           VARCHAR(64),
    unit                  VARCHAR(64),
    floor                 VARCHAR(64),
    city                  VARCHAR(128),
    manual_barcode        VARCHAR(128),
    manual_postcode       VARCHAR(32),
    manual_country        VARCHAR(32),
    source_chute_no       VARCHAR(32),
    error_reason          VARCHAR(255),
    vehicle_no            VARCHAR(32),
    circulation_count     INT
);

CREATE TABLE IF NOT EXISTS DELIVER_TASK_HISTORY LIKE DELIVER_TASK;

CREATE TABLE IF NOT EXISTS COMMUNICATION_TASK (
    id                 BIGINT AUTO_INCREMENT PRIMARY KEY,
    create_time        DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    type               INT,
    business_type      INT,
    state              INT,
    retry_able         TINYINT(1),
    data               LONGTEXT,
    uri                VARCHAR(1024),
    request_id         VARCHAR(64),
    message            TEXT,
    auto_retry_times   INT,
    manual_retry_times INT
);

-- The audit tables that AuditReport reads, with the HSQLDB names of DialectEnum
CREATE TABLE SESSIONS (
  session_id VARCHAR(200),
  session_type VARCHAR(200),
  user_id VARCHAR(200),
  start TIMESTAMP
);
CREATE TABLE INSTANCES (
  instance_id VARCHAR(200),
  session_id VARCHAR(200),
  service_id VARCHAR(200),
  content_id VARCHAR(200),
  engine_id VARCHAR(200),
  status VARCHAR(20),
  user VARCHAR(200),
  start TIMESTAMP,
  message VARCHAR(1000),
  duration DECIMAL(12,3),
  dayOfWeek INTEGER,
  dayOfMonth INTEGER,
  hour INTEGER
);
CREATE TABLE COMPONENTS (
  instance_id VARCHAR(200),
  session_id VARCHAR(200),
  service_id VARCHAR(200),
  content_id VARCHAR(200),
  component_id VARCHAR(200),
  status VARCHAR(20),
  message VARCHAR(1000),
  instance_duration DECIMAL(12,3),
  duration DECIMAL(12,3),
  start TIMESTAMP
);

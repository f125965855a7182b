-- Tables of the request and scheduling service (MariaDB). Column names match the bean properties.
CREATE TABLE IF NOT EXISTS ai_request (
  id INT AUTO_INCREMENT PRIMARY KEY, groupId INT NOT NULL DEFAULT 0, groupName VARCHAR(255),
  frequency VARCHAR(32), status VARCHAR(32), reportStatus VARCHAR(32), startDate DATETIME, endDate DATETIME,
  userName VARCHAR(255), created_by VARCHAR(255), created_on DATETIME, last_updated_by VARCHAR(255),
  fileId VARCHAR(64), requestFor VARCHAR(64), sched_pattern VARCHAR(255), reportEndUser VARCHAR(255),
  output_path VARCHAR(1024), output_name VARCHAR(255), output_suffix VARCHAR(255), output_privileges VARCHAR(1024),
  output_visibility VARCHAR(32), output_format VARCHAR(32), output_id INT NOT NULL DEFAULT 0, delivery_path VARCHAR(1024),
  no_of_try_runReport INT NOT NULL DEFAULT 0, try_frequency_runReport VARCHAR(32),
  recurringId INT NOT NULL DEFAULT 0, nextCreated INT NOT NULL DEFAULT 0,
  email_required INT NOT NULL DEFAULT 0, email_address VARCHAR(1024), email_toUsers VARCHAR(1024), email_toRoles VARCHAR(1024),
  email_templateId INT NOT NULL DEFAULT 0, no_of_try_email INT NOT NULL DEFAULT 0, try_frequency_email VARCHAR(32),
  approvalRequired INT NOT NULL DEFAULT 0, approvalTo_entity VARCHAR(32), approvalTo_id VARCHAR(255),
  no_of_try_approval INT NOT NULL DEFAULT 0, try_frequency_approval VARCHAR(32), approvalNotificationId INT NOT NULL DEFAULT 0,
  approvedBy VARCHAR(255), groupApprovalRequired INT NOT NULL DEFAULT 0, groupApprovalTo_entity VARCHAR(32),
  groupApprovalTo_id VARCHAR(255), no_of_try_groupApproval INT NOT NULL DEFAULT 0, try_frequency_groupApproval VARCHAR(32),
  grpApprovalNotificationId INT NOT NULL DEFAULT 0, groupApprovedBy VARCHAR(255),
  onSuccessNextJobId INT NOT NULL DEFAULT 0, onFailNextJobId INT NOT NULL DEFAULT 0);

CREATE TABLE IF NOT EXISTS ai_request_task (
  id INT AUTO_INCREMENT PRIMARY KEY, requestId INT NOT NULL, taskName VARCHAR(64), status VARCHAR(32),
  comments VARCHAR(255), trial INT NOT NULL DEFAULT 0, startTime DATETIME, endTime DATETIME, errorLog VARCHAR(255));

CREATE TABLE IF NOT EXISTS ai_recurring_request (
  id INT AUTO_INCREMENT PRIMARY KEY, requestId INT NOT NULL DEFAULT 0, owner VARCHAR(255), description VARCHAR(1024),
  sched_pattern VARCHAR(255), scheduleTime DATETIME, startDate DATETIME, endDate DATETIME, status VARCHAR(32),
  nextRuntime DATETIME, lastRunTime DATETIME);

CREATE TABLE IF NOT EXISTS ai_request_parameter (
  id INT AUTO_INCREMENT PRIMARY KEY, requestId INT NOT NULL, paramName VARCHAR(255), paramValue TEXT, paramType VARCHAR(255));

CREATE TABLE IF NOT EXISTS ai_event (
  id INT AUTO_INCREMENT PRIMARY KEY, event_no VARCHAR(255), type VARCHAR(255), owner VARCHAR(255),
  email_templateId INT NOT NULL DEFAULT 0);

CREATE TABLE IF NOT EXISTS ai_event_mail (
  id INT AUTO_INCREMENT PRIMARY KEY, event_id INT NOT NULL, entity VARCHAR(32), recipient VARCHAR(255));

CREATE TABLE IF NOT EXISTS ai_event_request (
  id INT AUTO_INCREMENT PRIMARY KEY, event_id INT NOT NULL, request_id INT NOT NULL, updated_by VARCHAR(255));

CREATE TABLE IF NOT EXISTS ai_notification (
  id INT AUTO_INCREMENT PRIMARY KEY, entityId VARCHAR(255), entity VARCHAR(32), message VARCHAR(2048), type VARCHAR(32),
  created_on DATETIME, acknowledgedBy VARCHAR(255));

CREATE TABLE IF NOT EXISTS ai_file (
  id INT AUTO_INCREMENT PRIMARY KEY, category VARCHAR(32), folder VARCHAR(1024), name VARCHAR(255), format VARCHAR(32),
  filePath VARCHAR(2048), owner VARCHAR(255), visibility VARCHAR(32), archived INT NOT NULL DEFAULT 0,
  created_on DATETIME, last_modified DATETIME);

CREATE TABLE IF NOT EXISTS ai_file_privilege (
  id INT AUTO_INCREMENT PRIMARY KEY, fileId INT NOT NULL, entityId VARCHAR(255), privilege VARCHAR(32));

CREATE TABLE IF NOT EXISTS ai_file_output_type (
  id INT AUTO_INCREMENT PRIMARY KEY, fileId INT NOT NULL, outputType VARCHAR(32));

CREATE TABLE IF NOT EXISTS ai_report_management (
  id INT AUTO_INCREMENT PRIMARY KEY, lovId INT NOT NULL DEFAULT 0, lovMappingId INT NOT NULL DEFAULT 0, lovRowId VARCHAR(255),
  owner VARCHAR(255), name VARCHAR(255), previousRunId INT, previousRunTime DATETIME, currentRunId INT,
  currentRunTime DATETIME, comments VARCHAR(2048));

CREATE TABLE IF NOT EXISTS ai_user (
  id INT AUTO_INCREMENT PRIMARY KEY, userName VARCHAR(255), department VARCHAR(255), password VARCHAR(255),
  firstName VARCHAR(255), lastName VARCHAR(255), status VARCHAR(32), email VARCHAR(255), backupUserId VARCHAR(255),
  managerUserId VARCHAR(255), dashboardOption INT NOT NULL DEFAULT 0, alertsOption INT NOT NULL DEFAULT 0,
  reportOption INT NOT NULL DEFAULT 0, mergeReportOption INT NOT NULL DEFAULT 0, adhocOption INT NOT NULL DEFAULT 0,
  resourceOption INT NOT NULL DEFAULT 0, quickRunOption INT NOT NULL DEFAULT 0, mappingOption INT NOT NULL DEFAULT 0,
  messageOption INT NOT NULL DEFAULT 0, datasetOption INT NOT NULL DEFAULT 0, parameterOption INT NOT NULL DEFAULT 0,
  annotationOption INT NOT NULL DEFAULT 0, notificationOption INT NOT NULL DEFAULT 0, requestOption INT NOT NULL DEFAULT 0,
  adminOption INT NOT NULL DEFAULT 0, scheduleOption INT NOT NULL DEFAULT 0, userType VARCHAR(32), landing_page VARCHAR(255),
  showname VARCHAR(32), showimage VARCHAR(32), default_dashboard VARCHAR(255), locale VARCHAR(32), timezone VARCHAR(64),
  notification VARCHAR(32));

CREATE TABLE IF NOT EXISTS ai_backupuser (id INT AUTO_INCREMENT PRIMARY KEY, userName VARCHAR(255));

CREATE TABLE IF NOT EXISTS ai_role (
  id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), email VARCHAR(255), department VARCHAR(255),
  adminOption INT NOT NULL DEFAULT 0);

CREATE TABLE IF NOT EXISTS ai_ldap_user_role (id INT AUTO_INCREMENT PRIMARY KEY, user_role VARCHAR(255), user_roleName VARCHAR(255));

CREATE TABLE IF NOT EXISTS ai_license (
  id INT AUTO_INCREMENT PRIMARY KEY, machine_name VARCHAR(255), machine_id VARCHAR(255), last_used DATETIME,
  status VARCHAR(32), token VARCHAR(1024), is_primary INT NOT NULL DEFAULT 0, license_filename VARCHAR(255),
  created_on DATETIME, cpuoruser VARCHAR(32), ulimit INT NOT NULL DEFAULT 0, expiry_date DATETIME);

CREATE TABLE IF NOT EXISTS ai_anot_privilege (id INT AUTO_INCREMENT PRIMARY KEY, dashboard_id VARCHAR(255), widget_id VARCHAR(255));

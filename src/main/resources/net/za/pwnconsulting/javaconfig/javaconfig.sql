-- Tables of the database-backed parts of JavaConfig. Name the tables and columns to the
-- application's j2ee-app.xml parameters as noted.

-- Table locks (J2EELockLocator): DBLockTableName, DBLockNameFieldName, DBLockObjectKeyFieldName,
-- DBLockOwnerFieldName, DBLockTypeFieldName, DBLockedOnFieldName
create table jc_lock (
  lock_name varchar(255) not null,
  object_key varchar(255) not null,
  lock_owner varchar(255) not null,
  lock_type int not null,
  locked_on timestamp not null
);

-- Shared object storage (HAJNDIStorage): DBStorageTableName, DBStorageNameFieldName,
-- DBStorageObjectFieldName
create table jc_storage (
  object_name varchar(255) not null,
  object_value blob
);

-- State of HA cron timer tasks (HACronTimerTask): DBStateTableName, DBStateKeyFieldName,
-- DBStateValueFieldName
create table jc_cron_state (
  state_key varchar(255) not null,
  state_value varchar(255)
);

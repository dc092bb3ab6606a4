package com.calrodor.ui.servlet;

import org.pentaho.platform.repository.hibernate.HibernateUtil;

/**
 * Enum to describe information about the different database dialects we use within Pentaho.
 *
 */
public enum DialectEnum {
	/**
	 * HSQLDB and MYSQL5 share one set of formats and names. ORACLE and POSTGRESQL share a second
	 * set with different column names and lower-case table names. Arguments must stay in the
	 * constructor's parameter order.
	 */
	HSQLDB(
			"yyyy-MM-dd", //  Date format //$NON-NLS-1$
			"yyyy-MM-dd HH:mm:ss", // date time format //$NON-NLS-1$
			"start", //  start date column name //$NON-NLS-1$
			"user", // user column name //$NON-NLS-1$
			"hour", // hour column name //$NON-NLS-1$
			"Count", // count column name //$NON-NLS-1$
			"COMPONENTS", // components table name //$NON-NLS-1$
			"INSTANCES", // instances table name //$NON-NLS-1$
			"SESSIONS"), // sessions table name //$NON-NLS-1$

	MYSQL5(
			"yyyy-MM-dd", // Date format //$NON-NLS-1$
			"yyyy-MM-dd HH:mm:ss", // date time format //$NON-NLS-1$
			"start", // start date column name //$NON-NLS-1$
			"user", // user column name //$NON-NLS-1$
			"hour", // hour column name //$NON-NLS-1$
			"Count", // count column name //$NON-NLS-1$
			"COMPONENTS", // components table name //$NON-NLS-1$
			"INSTANCES", // instances table name //$NON-NLS-1$
			"SESSIONS"), // sessions table name //$NON-NLS-1$

	ORACLE(
			"dd-MMM-yyyy", // Date format //$NON-NLS-1$
			"dd-MMM-yyyy hh:mm:ss", // date time format //$NON-NLS-1$
			"startdt", // start date column name //$NON-NLS-1$
			"usernm", // user column name //$NON-NLS-1$
			"hourcol", // hour column name //$NON-NLS-1$
			"Countcol", // count column name //$NON-NLS-1$
			"components", // components table name //$NON-NLS-1$
			"instances", // instances table name //$NON-NLS-1$
			"sessions"), // sessions table name //$NON-NLS-1$

	POSTGRESQL(
			"dd-MMM-yyyy", // Date format //$NON-NLS-1$
			"dd-MMM-yyyy hh:mm:ss", // date time format //$NON-NLS-1$
			"startdt", // start date column name //$NON-NLS-1$
			"usernm", // user column name //$NON-NLS-1$
			"hourcol", // hour column name //$NON-NLS-1$
			"Countcol", // count column name //$NON-NLS-1$
			"components", // components table name //$NON-NLS-1$
			"instances", // instances table name //$NON-NLS-1$
			"sessions"); // sessions table name //$NON-NLS-1$

	/**
	 * The prefixes are lower case because they are matched against the lower-cased dialect
	 * property.
	 */
	private static final String HIBERNATE_DIALECT_PREFIX_POSTGRESQL = "org.hibernate.dialect.postgresql"; //$NON-NLS-1$

	private static final String HIBERNATE_DIALECT_PREFIX_ORACLE = "org.hibernate.dialect.oracle"; //$NON-NLS-1$

	private static final String HIBERNATE_DIALECT_PREFIX_MYSQL = "org.hibernate.dialect.mysql"; //$NON-NLS-1$

	private final String dateFormat;

	private final String dateTimeFormat;

	private final String startColName;

	private final String userColName;

	private final String hourColName;

	private final String countColName;

	private final String componentsTableName;

	private final String instancesTableName;

	private final String sessionsTableName;

	DialectEnum(
			final String dateFormat,
			final String dateTimeFormat,
			final String startColName,
			final String userColName,
			final String hourColName,
			final String countColName,
			final String componentsTableName,
			final String instancesTableName,
			final String sessionsTableName) {
		this.dateFormat = dateFormat;
		this.dateTimeFormat = dateTimeFormat;
		this.startColName = startColName;
		this.userColName = userColName;
		this.hourColName = hourColName;
		this.countColName = countColName;
		this.componentsTableName = componentsTableName;
		this.instancesTableName = instancesTableName;
		this.sessionsTableName = sessionsTableName;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public String getStartColName() {
		return startColName;
	}

	public String getUserColName() {
		return userColName;
	}

	public String getHourColName() {
		return hourColName;
	}

	public String getCountColName() {
		return countColName;
	}

	public String getComponentsTableName() {
		return componentsTableName;
	}

	public String getInstancesTableName() {
		return instancesTableName;
	}

	public String getSessionsTableName() {
		return sessionsTableName;
	}

	/**
	 * Maps the Hibernate "dialect" property to an entry by prefix, ignoring case. For example,
	 * org.hibernate.dialect.MySQL5InnoDBDialect lower-cases to a string starting with the MySQL
	 * prefix and yields MYSQL5.
	 */
	public static DialectEnum getPentahoDialect() {
		// The property must be set, because a null value throws NullPointerException at
		// toLowerCase.
		String hibDialect = HibernateUtil.getConfiguration().getProperty("dialect").toLowerCase(); //$NON-NLS-1$
		if (hibDialect.startsWith(HIBERNATE_DIALECT_PREFIX_MYSQL)) {
			return MYSQL5;
		} else if (hibDialect.startsWith(HIBERNATE_DIALECT_PREFIX_ORACLE)) {
			return ORACLE;
		} else if (hibDialect.startsWith(HIBERNATE_DIALECT_PREFIX_POSTGRESQL)) {
			return POSTGRESQL;
		} else {
			// Any dialect that matches none of the prefixes falls back to HSQLDB.
			return HSQLDB;
		}
	}
}

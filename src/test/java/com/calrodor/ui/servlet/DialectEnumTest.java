/*
 * Checks that DialectEnum.getPentahoDialect maps the dialect class named in a hibernate.properties
 * under solution.path to its entry. Each case is written to a fresh file in a temporary solution
 * folder.
 */
package com.calrodor.ui.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The audit database's dialect, from the dialect of hibernate.properties.
 */
class DialectEnumTest {

  @TempDir
  Path solution;

  @AfterEach
  void restoreSolution() {
    System.clearProperty("solution.path");
  }

  /**
   * Rewrites the properties file before each lookup. The four lookups in one test expect four
   * different answers, so getPentahoDialect must read the file on each call.
   */
  private DialectEnum dialectOf(final String hibernateDialect) throws Exception {
    Files.createDirectories(solution.resolve("system/hibernate"));
    Files.writeString(solution.resolve("system/hibernate/hibernate.properties"), "dialect=" + hibernateDialect);
    System.setProperty("solution.path", solution.toString());
    return DialectEnum.getPentahoDialect();
  }

  @Test
  void mapsTheHibernateDialectToItsEntry() throws Exception {
    assertEquals(DialectEnum.MYSQL5, dialectOf("org.hibernate.dialect.MySQL5InnoDBDialect"));
    assertEquals(DialectEnum.ORACLE, dialectOf("org.hibernate.dialect.Oracle10gDialect"));
    assertEquals(DialectEnum.POSTGRESQL, dialectOf("org.hibernate.dialect.PostgreSQLDialect"));
    // H2's dialect is expected to map to the HSQLDB entry.
    assertEquals(DialectEnum.HSQLDB, dialectOf("org.hibernate.dialect.H2Dialect"));
  }
}

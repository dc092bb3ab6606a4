/*
 * Runs each diagnostic tester's performTest against files written into a temporary solution
 * folder, and checks a passing and a failing case for each. Before every test the two saved system
 * properties are recorded and solution.path is set to the folder. After every test they are
 * restored and base.url is cleared, so one test's changes do not reach the next. Expected names
 * such as Base URL are the texts the message bundle gives for the testers' keys.
 */
package com.calrodor.diagnostics.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTestResult;
import com.calrodor.util.SubscriptionVersionHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.VersionHelper;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

/**
 * Each tester's checks, both ways, on a solution folder of the test's own.
 */
class DiagnosticTestersTest {

  /**
   * A fresh empty folder for each test. The assertions expect the testers' solution paths to
   * resolve under it.
   */
  @TempDir
  Path solution;

  /**
   * The properties that tests change and that restoreProperties puts back, in this order.
   * savedValues[1] therefore holds the original temporary folder.
   */
  private final String[] savedProperties = { "java.class.path", "java.io.tmpdir" };

  private final String[] savedValues = new String[savedProperties.length];

  @BeforeEach
  void useOwnSolution() {
    for (int i = 0; i < savedProperties.length; i++) {
      savedValues[i] = System.getProperty(savedProperties[i]);
    }
    System.setProperty("solution.path", solution.toString());
  }

  @AfterEach
  void restoreProperties() {
    for (int i = 0; i < savedProperties.length; i++) {
      System.setProperty(savedProperties[i], savedValues[i]);
    }
    System.clearProperty("solution.path");
    System.clearProperty("base.url");
  }

  /**
   * Writes a file below the solution folder, creating its parent folders first.
   */
  private void write(final String path, final String text) throws Exception {
    Files.createDirectories(solution.resolve(path).getParent());
    Files.writeString(solution.resolve(path), text);
  }

  /** Each item as CODE|name|value, a display item with no code. */
  private static List<String> items(final BaseDiagnosticTester tester) throws Exception {
    final List<String> items = new ArrayList<String>();
    for (final IDiagnosticDisplay item : tester.performTest()) {
      // An empty code keeps the three fields apart, so a display item reads as |name|value.
      final String code = item instanceof IDiagnosticTestResult ? ((IDiagnosticTestResult) item).getResultCode().toString() : "";
      items.add(code + "|" + item.getName() + "|" + item.getValue());
    }
    return items;
  }

  @Test
  void pentahoXmlParsesAndBaseUrlMatchesTheRequest() throws Exception {
    write("system/pentaho.xml", "<pentaho-system/>");
    // The configured base URL, matching the request built below: the mock's default scheme http,
    // example.test, port 8080 and context /pentaho.
    System.setProperty("base.url", "http://example.test:8080/pentaho/");
    final PentahoXmlTester tester = new PentahoXmlTester();
    final MockHttpServletRequest request = new MockHttpServletRequest();
    request.setServerName("example.test");
    request.setServerPort(8080);
    request.setContextPath("/pentaho");
    tester.setRequest(request);
    assertEquals(List.of("PASS|pentaho.xml file|" + solution.resolve("system/pentaho.xml"), "PASS|Base URL|http://example.test:8080/pentaho/"),
        items(tester));

    // Changes each input once. The context path /other makes the rebuilt URL differ, giving a
    // WARNING built from two message texts, and the unclosed root element makes parsing fail.
    request.setContextPath("/other");
    write("system/pentaho.xml", "<pentaho-system>");
    final List<String> failed = items(tester);
    assertTrue(failed.get(0).startsWith("FAIL|pentaho.xml file|"), failed.toString());
    assertEquals("WARNING|Base URL|Configured base URL: http://example.test:8080/pentaho/, URL of this request: http://example.test:8080/other/",
        failed.get(1));

    // With the file gone, the first item is the not-found FAIL.
    Files.delete(solution.resolve("system/pentaho.xml"));
    assertTrue(items(tester).get(0).startsWith("FAIL|pentaho.xml file|File not found: "));
  }

  @Test
  void emailServerGreetsOrCannotBeReached() throws Exception {
    // Port 0 lets the system pick a free port, which is then written into the config file.
    try (ServerSocket server = new ServerSocket(0)) {
      write("system/smtp-email/email_config.xml", "<email-smtp><properties><mail.smtp.host>localhost</mail.smtp.host>"
          + "<mail.smtp.port>" + server.getLocalPort() + "</mail.smtp.port></properties></email-smtp>");
      // Accepts one connection and sends a 220 greeting, so the tester's readLine gets a ready
      // reply.
      final Thread greeter = new Thread(() -> {
        try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
          out.write("220 test ESMTP ready\r\n".getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      greeter.start();
      assertEquals(List.of("|SMTP host|localhost", "|SMTP port|" + server.getLocalPort(), "PASS|SMTP server greeting|220 test ESMTP ready"),
          items(new EmailTester()));
      greeter.join();
    }
    // The server socket is closed now, so connecting to its port fails. The host and port items
    // still come first, which puts the FAIL at index 2.
    final List<String> refused = items(new EmailTester());
    assertTrue(refused.get(2).startsWith("FAIL|SMTP server greeting|"), refused.toString());
  }

  @Test
  void dataSourcesOpenOrFail() throws Exception {
    // Two data sources: Audit opens an in-memory HSQLDB database, and Broken has a URL no driver
    // accepts and no user or password keys. The sorted names put Audit first.
    write("system/simple-jndi/jdbc.properties", "Audit/driver=org.hsqldb.jdbc.JDBCDriver\nAudit/url=jdbc:hsqldb:mem:diagnostics\n"
        + "Audit/user=SA\nAudit/password=\nBroken/driver=org.hsqldb.jdbc.JDBCDriver\nBroken/url=jdbc:nothing:here\n");
    final List<String> results = items(new DataSourceTester());
    assertEquals("PASS|Audit|jdbc:hsqldb:mem:diagnostics", results.get(0));
    assertTrue(results.get(1).startsWith("FAIL|Broken|No suitable driver"), results.toString());
  }

  @Test
  void hibernateSettingsConnectOrFail() throws Exception {
    // The assertions expect HibernateConfigTester to read this file. The second write, expected to
    // be seen on the next call, drops the dialect and gives a URL no driver accepts.
    write("system/hibernate/hibernate.properties", "dialect=org.hibernate.dialect.HSQLDialect\nconnection.driver_class=org.hsqldb.jdbc.JDBCDriver\n"
        + "connection.url=jdbc:hsqldb:mem:diagnostics\nconnection.username=SA\nconnection.password=\n");
    assertEquals(List.of("|Dialect|org.hibernate.dialect.HSQLDialect", "|Connection URL|jdbc:hsqldb:mem:diagnostics",
        "PASS|Database connection|jdbc:hsqldb:mem:diagnostics"), items(new HibernateConfigTester()));
    write("system/hibernate/hibernate.properties", "connection.driver_class=org.hsqldb.jdbc.JDBCDriver\nconnection.url=jdbc:nothing:here\n");
    assertTrue(items(new HibernateConfigTester()).get(2).startsWith("FAIL|Database connection|No suitable driver"));
  }

  @Test
  void tempDirectoryTakesAFileOrFails() throws Exception {
    // The original temporary folder should take a file. The path missing below the solution folder
    // does not exist, so createTempFile fails.
    assertEquals(List.of("PASS|Temporary directory|" + savedValues[1]), items(new TempDirectoryTester()));
    System.setProperty("java.io.tmpdir", solution.resolve("missing").toString());
    assertTrue(items(new TempDirectoryTester()).get(0).startsWith("FAIL|Temporary directory|"));
  }

  @Test
  void classpathEntriesExistOrNotAndLibraryJarsAreListed() throws Exception {
    Files.createDirectories(solution.resolve("webapp/WEB-INF/lib"));
    Files.createFile(solution.resolve("webapp/WEB-INF/lib/one.jar"));
    final String missing = solution.resolve("missing.jar").toString();
    // Two entries: the existing solution folder, which passes, and a jar path that was never
    // created, which fails. The context's lib folder holds one.jar, which is listed as an uncoded
    // item.
    System.setProperty("java.class.path", solution + java.io.File.pathSeparator + missing);
    final ClasspathTester tester = new ClasspathTester();
    tester.setContext(new MockServletContext("file:" + solution.resolve("webapp")));
    assertEquals(List.of("PASS|Class path entry|" + solution, "FAIL|Class path entry|" + missing,
        "|Web application library|/WEB-INF/lib/one.jar"), items(tester));
  }

  @Test
  void systemPropertiesAndVersionsAreShown() throws Exception {
    final List<String> properties = items(new JavaSystemPropertiesTester());
    assertTrue(properties.contains("|solution.path|" + solution), properties.toString());
    final List<String> names = new ArrayList<String>();
    // Takes the name field of each item and checks that the list equals its natural sort, the
    // order the tester's TreeSet gives.
    properties.forEach(item -> names.add(item.split("\\|")[1]));
    final List<String> sorted = new ArrayList<String>(names);
    sorted.sort(null);
    assertEquals(sorted, names);
    assertEquals(List.of("|Platform version|" + new VersionHelper().getVersionInformation(PentahoSystem.class),
        "|Subscription version|" + new SubscriptionVersionHelper().getVersionInformation()), items(new PentahoVersionInfoTester()));
  }
}

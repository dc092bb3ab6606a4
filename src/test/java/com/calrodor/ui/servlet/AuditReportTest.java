/*
 * Runs AuditReportList and AuditReport against an in-memory HSQLDB audit database, then checks the
 * HTML they return for counts, ordering, durations, filters, charts and escaping. The database is
 * built once for the class from the solution's audit DDL and a small fixed data set. Every test
 * shares that data, so a test that adds rows must remove them before it ends, and the expected
 * numbers below are worked out from the inserted rows. Each test runs with the licence verifier
 * mocked to accept; the mock is opened before the test and closed after it.
 */
package com.calrodor.ui.servlet;

import static com.calrodor.ServletTestSupport.count;
import static com.calrodor.ServletTestSupport.get;
import static com.calrodor.ServletTestSupport.mockLicensedVerifier;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calrodor.commons.dsc.PentahoLicenseVerifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The audit report menu and the reports, on the audit tables made from solution/'s DDL.
 */
class AuditReportTest {

  /**
   * Static mock of the licence verifier for the current test. Mockito refuses a second static mock
   * of the same class on one thread while one is still open, so this one is closed after each
   * test.
   */
  private MockedStatic<PentahoLicenseVerifier> licence;

  /**
   * Runs once before all tests, so every test sees the same rows; nothing here resets them between
   * tests.
   */
  @BeforeAll
  static void createAuditData() throws Exception {
    try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:audit", "SA", "");
        Statement statement = connection.createStatement()) {
      // Clears whatever an earlier run left in the named in-memory database, so the CREATE
      // statements of the DDL do not collide with existing tables.
      statement.execute("DROP SCHEMA PUBLIC CASCADE");
      // Strips each '--' comment up to the end of its line, then splits the script on semicolons;
      // the piece after the last semicolon is blank and is skipped. The script therefore must not
      // hold a semicolon or '--' inside a string literal.
      for (final String ddl : Files.readString(Paths.get("solution/system/audit/audit_tables.sql")).replaceAll("--.*", "").split(";")) {
        if (!ddl.isBlank()) {
          statement.execute(ddl);
        }
      }
      // Three sessions: s1 and s3 are of type http, and s2 is of type web with no user. s3 falls
      // in an earlier year than the others.
      statement.execute("INSERT INTO SESSIONS VALUES ('s1', 'http', 'joe', TIMESTAMP '2026-12-10 09:00:00'),"
          + " ('s2', 'web', NULL, TIMESTAMP '2026-12-12 09:00:00'), ('s3', 'http', 'ann', TIMESTAMP '2025-01-05 09:00:00')");
      // Instances i1 and i2 both run contentA for joe and succeed. i3 runs contentB with no user
      // and fails with the message 'boom'. i1 and i3 start at hour 10, i2 at hour 11.
      statement.execute("INSERT INTO INSTANCES VALUES"
          + " ('i1', 's1', 'svcA', 'contentA', 'e', 'success', 'joe', TIMESTAMP '2026-12-10 10:00:00', 'ok', 2.0, 5, 10, 10),"
          + " ('i2', 's1', 'svcA', 'contentA', 'e', 'success', 'joe', TIMESTAMP '2026-12-11 11:00:00', 'ok', 4.0, 6, 11, 11),"
          + " ('i3', 's2', 'svcB', 'contentB', 'e', 'fail', NULL, TIMESTAMP '2026-12-12 10:00:00', 'boom', 1.0, 7, 12, 10)");
      // Adds twelve more successful instances, b1 to b12, in session s3, each with its own content
      // bulk101 to bulk112 and all at hour 10. The data then holds 14 distinct contents and 14
      // instances at hour 10.
      for (int i = 1; i <= 12; i++) {
        statement.execute("INSERT INTO INSTANCES VALUES ('b" + i + "', 's3', 'svcB', 'bulk" + (100 + i) + "', 'e', 'success', 'ann',"
            + " TIMESTAMP '2025-01-05 10:00:00', 'ok', 3.0, 1, 5, 10)");
      }
      // One component row per instance of s1 and s2: compX for i1 and i2, and compY for the
      // failing i3 with the message 'broken'. The second number of each row (1.0 and 3.0 for
      // compX) is the one the duration summary is expected to add up.
      statement.execute("INSERT INTO COMPONENTS VALUES"
          + " ('i1', 's1', 'svcA', 'contentA', 'compX', 'success', 'ok', 2.0, 1.0, TIMESTAMP '2026-12-10 10:00:00'),"
          + " ('i2', 's1', 'svcA', 'contentA', 'compX', 'success', 'ok', 4.0, 3.0, TIMESTAMP '2026-12-11 11:00:00'),"
          + " ('i3', 's2', 'svcB', 'contentB', 'compY', 'fail', 'broken', 1.0, 0.5, TIMESTAMP '2026-12-12 10:00:00')");
    }
  }

  @BeforeEach
  void licensed() {
    licence = mockLicensedVerifier();
  }

  @AfterEach
  void closeLicence() {
    licence.close();
  }

  /**
   * Runs a fresh AuditReport for the given query string and returns the page it writes.
   */
  private static String report(final String query) throws Exception {
    return get(new AuditReport(), query);
  }

  @Test
  void menuLinksEveryReportForEachPeriod() throws Exception {
    // The menu takes no parameters. Sixteen rows with 80 report links fits five links per row, and
    // 64 start dates (80 less 16) fits one link per row that carries no date1.
    final String page = get(new AuditReportList(), "");
    assertEquals(16, count(page, "<tr><td style='text-align:right'>"));
    assertEquals(80, count(page, "<a href='AuditReport?"));
    assertEquals(80, count(page, "&desc="));
    assertEquals(64, count(page, "&date1="));
    // Takes the first date1 value, URL-decodes it and parses it. SimpleDateFormat.parse throws on
    // a value that does not fit this pattern, which fails the test.
    final Matcher date = Pattern.compile("&date1=([^&]+)&").matcher(page);
    assertTrue(date.find());
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(URLDecoder.decode(date.group(1), StandardCharsets.UTF_8));
  }

  @Test
  void summaryTableCountsContentInTheOrderAsked() throws Exception {
    // contentA has two instances (i1, i2) and contentB has one (i3). So the descending sort must
    // list contentA first and the ascending sort must list contentB first.
    final String contentA = ">contentA</a></td><td style='text-align:right'>2</td></tr>";
    final String contentB = ">contentB</a></td><td style='text-align:right'>1</td></tr>";
    final String descending = report("count=on&show=content&show2=table&sort=countDesc");
    assertTrue(descending.indexOf(contentA) >= 0 && descending.indexOf(contentA) < descending.indexOf(contentB), descending);
    final String ascending = report("count=on&show=content&show2=table&sort=countAsc");
    assertTrue(ascending.indexOf(contentB) >= 0 && ascending.indexOf(contentA) > ascending.indexOf(contentB), ascending);
  }

  @Test
  void summaryTableShowsDurationsByComponent() throws Exception {
    // The columns come in the fixed order Total, Min, Max, Avg, whatever the order of the
    // parameters. For compX the durations 1.0 and 3.0 give total 4, min 1, max 3 and avg 2, each
    // shown with three decimals.
    final String page = report("total=on&avg=on&max=on&min=on&show=component&show2=table&sort=avgDesc");
    assertTrue(page.contains(">Total Duration</td><td class=\"portlet-table-header\" >Min Duration</td>"
        + "<td class=\"portlet-table-header\" >Max Duration</td><td class=\"portlet-table-header\" >Avg Duration</td>"), page);
    assertTrue(page.contains(">compX</a></td><td style='text-align:right'>4.000</td><td style='text-align:right'>1.000</td>"
        + "<td style='text-align:right'>3.000</td><td style='text-align:right'>2.000</td></tr>"), page);
  }

  @Test
  void detailTablesKeepTheFailuresOfInstancesAndComponents() throws Exception {
    // fstatus=fail keeps only failing rows, so i3 appears with its message and the successful i1
    // does not. The same filter applies to the component detail, where i3 carries 'broken'.
    // sort=invalid is a sort value the report does not know, and it must still answer.
    final String instances = report("show=content&show2=detail&sort=invalid&fstatus=fail&pov=hide");
    assertTrue(instances.contains(">i3</td><td style='text-align:left'>boom</td>"), instances);
    assertFalse(instances.contains(">i1</td>"), instances);
    final String components = report("show=component&show2=detail&sort=invalid&fstatus=fail&pov=hide");
    assertTrue(components.contains(">i3</td><td style='text-align:left'>broken</td>"), components);
    assertFalse(components.contains(">i1</td>"), components);
  }

  @Test
  void chartsShowEachCategoryWithItsValueUpToTheirSize() throws Exception {
    // Counts instances per hour: i1, i3 and b1 to b12 start at hour 10, giving 14. i2 starts at
    // hour 11 and lands in another category.
    final String hours = report("count=on&show=hours&show2=chart&sort=invalid&pov=hide");
    assertTrue(hours.contains("<tr><td class='category'>10</td><td class='value'>14</td></tr>"), hours);
    // There are 14 distinct contents, so top10 is cut to 10 rows while top20 shows all 14. Each
    // category links back through selectItem to set the fcontent filter.
    final String top10 = report("count=on&show=content&show2=top10&sort=countDesc");
    assertEquals(10, count(top10, "<tr><td class='category'>"));
    assertTrue(top10.contains("<a href='javascript:selectItem( \"fcontent\", \"contentA\" )'>contentA</a></td><td class='value'>2</td>"), top10);
    assertEquals(14, count(report("count=on&show=content&show2=top20&sort=countDesc"), "<tr><td class='category'>"));
  }

  @Test
  void showQueryShowsTheEscapedQueryAndRunsNothing() throws Exception {
    // showquery=on puts the SQL on the page instead of running it, hence no table header. The
    // filter value a'b first has its quote doubled for SQL (a''b), and the whole text is then
    // HTML-escaped, so each quote becomes &#39;.
    final String page = report("count=on&show=content&show2=table&fcontent=a'b&showquery=on");
    assertTrue(page.contains("select I.content_id as &quot;Content Id&quot;, count(*) as &quot;Count&quot;"), page);
    assertTrue(page.contains("I.content_id=&#39;a&#39;&#39;b&#39;"), page);
    assertFalse(page.contains("class=\"portlet-table-header\""), page);
  }

  @Test
  void filterListsHoldTheDistinctValuesWithTheChosenOneSelected() throws Exception {
    // Each filter list holds the distinct values in sorted order, with the chosen one marked
    // selected. A NULL user is offered as the value _null_, shown as null and listed before the
    // names. The content list has bulk112, the last bulk value, right before contentA.
    final String page = report("show=content&show2=table&fstatus=fail&fuser=_null_");
    assertTrue(page.contains("<option value='fail' selected>fail</option><option value='success' >success</option></select>"), page);
    assertTrue(page.contains("<option value='compX' >compX</option><option value='compY' >compY</option></select>"), page);
    assertTrue(page.contains("<option value='http' >http</option><option value='web' >web</option></select>"), page);
    assertTrue(page.contains("<option value='_null_' selected>null</option><option value='ann' >ann</option><option value='joe' >joe</option></select>"), page);
    assertTrue(page.contains("<option value='bulk112' >bulk112</option><option value='contentA' >contentA</option><option value='contentB' >contentB</option></select>"), page);
    assertTrue(page.contains("<option value='svcA' >svcA</option><option value='svcB' >svcB</option></select>"), page);
  }

  @Test
  void auditValuesAreEncodedInTheFilterListsTablesAndDrillLinks() throws Exception {
    try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:audit", "SA", "");
        Statement statement = connection.createStatement()) {
      // Adds a row whose content holds &, an SQL-doubled quote, double quotes, $ and %, and whose
      // message holds <. This checks the encoding on every output path.
      statement.execute("INSERT INTO INSTANCES VALUES ('q1', 's1', 'svcA', 'Q&A''s \"$5\" 50%', 'e', 'success', 'joe',"
          + " TIMESTAMP '2026-12-10 10:00:00', 'a < b', 2.0, 5, 10, 10)");
      try {
        final String table = report("count=on&show=content&show2=table&sort=countDesc");
        assertTrue(table.contains("<option value='Q&amp;A&#39;s &quot;$5&quot; 50%' >Q&amp;A&#39;s &quot;$5&quot; 50%</option>"), table);
        // In the drill link the value is HTML-escaped, its quotes are also backslash-escaped for
        // the JavaScript string, and % becomes %25 as in a URL.
        assertTrue(table.contains("<a href='javascript:selectItem( \"fcontent\", \"Q&amp;A\\&#39;s \\&quot;$5\\&quot; 50%25\" )'>"
            + "Q&amp;A&#39;s &quot;$5&quot; 50%</a></td>"), table);
        // The same content, given URL-encoded as the fcontent filter, must find q1, and q1's
        // message must come out HTML-escaped.
        final String detail = report("show=content&show2=detail&fcontent=Q%26A's+\"$5\"+50%25");
        assertTrue(detail.contains(">q1</td><td style='text-align:left'>a &lt; b</td>"), detail);
      } finally {
        // Removes q1 even when an assertion fails, because the rows are shared with the other
        // tests and q1 would change their counts.
        statement.execute("DELETE FROM INSTANCES WHERE instance_id = 'q1'");
      }
    }
  }

  @Test
  void userAndDateFiltersNarrowTheRows() throws Exception {
    // fuser=_null_ matches rows whose user is NULL. Only i3 qualifies, not joe's i1 or ann's bulk
    // rows.
    final String noUser = report("show=content&show2=detail&fuser=_null_");
    assertTrue(noUser.contains(">i3</td>") && !noUser.contains(">i1</td>") && !noUser.contains(">b1</td>"), noUser);
    // date1 is the start of the day i2 runs, and date2 is that same day with no time. i2 starts at
    // 11:00, so date2 must reach past that day's midnight to keep it, while i1 (the day before)
    // and i3 (the day after) fall out.
    final String oneDay = report("show=content&show2=detail&date1=2026-12-11+00:00:00&date2=2026-12-11");
    assertTrue(oneDay.contains(">i2</td>") && !oneDay.contains(">i1</td>") && !oneDay.contains(">i3</td>"), oneDay);
  }

  @Test
  void countCheckboxHasItsOwnLabel() throws Exception {
    // The word Count must follow the checked count box as its label, before the next input.
    assertTrue(report("count=on&show=content&show2=table").contains("name='count' checked/>Count<input"));
  }
}

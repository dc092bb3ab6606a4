/*
 * Runs LoadDBRepositoryFromVersionControl on a temporary solution folder. There, an
 * objects.properties maps the version control interface to a command-line implementation that runs
 * system/versionControl.sh. Each test writes the mapping and a shell script as needed, then checks
 * the XML result: either success, or failure with one message per line of error output followed by
 * the general update error. solution.path and the licence mock are set before each test and
 * cleared after it.
 */
package com.calrodor.ui.servlet;

import static com.calrodor.ServletTestSupport.get;
import static com.calrodor.ServletTestSupport.mockLicensedVerifier;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import com.calrodor.commons.dsc.PentahoLicenseVerifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

/**
 * Updating the solution from version control, through /VersionControl, on a solution folder of
 * the test's own.
 */
class VersionControlTest {

  /**
   * Object factory mappings: version control goes to the class that runs the script, and the
   * solution repository to the folder-based one. Without this file no version control is found.
   */
  private static final String MAPPINGS = "com.calrodor.repository.IVersionControl=com.calrodor.util.CommandLineVersionControl\n"
      + "org.pentaho.platform.api.repository.ISolutionRepository=org.pentaho.platform.repository.solution.SolutionFolderRepository\n";

  private static final String VC_ERROR = "<message>LoadDBRepositoryFromVersionControlComponent.ERROR_0002 - "
      + "The solution could not be updated from version control</message>";

  @TempDir
  Path solution;

  private MockedStatic<PentahoLicenseVerifier> licence;

  @BeforeEach
  void licensed() throws Exception {
    licence = mockLicensedVerifier();
    Files.createDirectories(solution.resolve("system"));
    System.setProperty("solution.path", solution.toString());
  }

  @AfterEach
  void closeLicence() {
    licence.close();
    System.clearProperty("solution.path");
  }

  /**
   * Writes the script with a sh shebang and marks it executable, because it is run as a program.
   */
  private void script(final String body) throws Exception {
    final Path script = solution.resolve("system/versionControl.sh");
    Files.writeString(script, "#!/bin/sh\n" + body);
    script.toFile().setExecutable(true);
  }

  /**
   * Trims the page so tests can compare it exactly or match its end.
   */
  private String update() throws Exception {
    return get(new LoadDBRepositoryFromVersionControl(), "").trim();
  }

  @Test
  void successfulScriptRunsInTheSolutionFolder() throws Exception {
    Files.writeString(solution.resolve("system/objects.properties"), MAPPINGS);
    // pwd writes the script's working directory to a file given by a relative path, so the file
    // lands where the script ran.
    script("pwd > ran-in.txt\necho updated\n");
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><result result-type=\"success\"/></root>", update());
    // toRealPath resolves symbolic links in the temporary path, so it matches the physical
    // directory the script reports.
    assertEquals(solution.toRealPath().toString(), Files.readString(solution.resolve("ran-in.txt")).trim());
  }

  @Test
  void errorOutputOfTheScriptFails() throws Exception {
    Files.writeString(solution.resolve("system/objects.properties"), MAPPINGS);
    // Each line the script writes to standard error becomes one message, in order. Any error
    // output marks the update failed, even though the script exits normally.
    script("echo first problem >&2\necho second problem >&2\n");
    assertTrue(update().endsWith("<root><result result-type=\"failed\"><message>first problem</message>"
        + "<message>second problem</message>" + VC_ERROR + "</result></root>"));
  }

  @Test
  void muchErrorOutputBeforeTheEndOfStandardOutputIsAllRead() throws Exception {
    Files.writeString(solution.resolve("system/objects.properties"), MAPPINGS);
    // Writes 5000 error lines before the final line on standard output. If the error stream were
    // not read while standard output is, the pipe could fill and both sides would wait forever.
    script("i=0\nwhile [ $i -lt 5000 ]; do echo \"warning $i: a file was skipped\" >&2; i=$((i+1)); done\necho updated\n");
    // The timeout runs the call on another thread and stops it after 30 seconds. Static mocks
    // apply only on the thread that opened them, so a second licence mock is opened there.
    final String result = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
      try (MockedStatic<PentahoLicenseVerifier> licenceOfThisThread = mockLicensedVerifier()) {
        return update();
      }
    });
    assertTrue(result.endsWith("<message>warning 4999: a file was skipped</message>" + VC_ERROR + "</result></root>"));
  }

  @Test
  void missingScriptFails() throws Exception {
    Files.writeString(solution.resolve("system/objects.properties"), MAPPINGS);
    // With no script in the folder, the command-line class reports its own error before the
    // general one.
    assertTrue(update().endsWith("<root><result result-type=\"failed\"><message>CommandLineVersionControl.ERROR_0001 - "
        + "No version control script was found</message>" + VC_ERROR + "</result></root>"));
  }

  @Test
  void noVersionControlMappedFails() throws Exception {
    // Without objects.properties nothing maps version control, so only the general update error is
    // reported.
    assertTrue(update().endsWith("<root><result result-type=\"failed\">" + VC_ERROR + "</result></root>"));
  }
}

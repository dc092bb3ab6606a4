/*
 * Stand-in for the host platform's solution repository, which no registry serves: a reload
 * rescans the solution folder and logs how many files it holds. Mapped in
 * <solution>/system/objects.properties.
 */
package org.pentaho.platform.repository.solution;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.repository.ISolutionRepository;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class SolutionFolderRepository implements ISolutionRepository {

  private static final Log logger = LogFactory.getLog(SolutionFolderRepository.class);

  public void reloadSolutionRepository(final IPentahoSession session, final int loggingLevel) {
    final Path root = Paths.get(PentahoSystem.getApplicationContext().getSolutionPath("")); //$NON-NLS-1$
    try (Stream<Path> files = Files.walk(root)) {
      logger.info("Solution repository reloaded: " + files.filter(Files::isRegularFile).count() + " files in " + root); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

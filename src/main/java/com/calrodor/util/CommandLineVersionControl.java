/*
 * Runs a version-control script from the solution's system folder and reports any problems as a
 * list of strings. The script is .sh or .bat depending on the operating system, and its path is
 * resolved through the application context. It runs in a working directory chosen from the license
 * verification result. Stdin is closed at once, stdout is logged line by line and stderr is
 * collected on a second thread, and both are read to the end before the process exit is awaited.
 */
package com.calrodor.util;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.PentahoLicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;
import com.calrodor.repository.IVersionControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.services.PentahoMessenger;

public class CommandLineVersionControl extends PentahoMessenger implements IVersionControl
{
  private static final long serialVersionUID = 1L;

  public static final String NO_VERSION_CONTROL = ProMessages.getInstance().getString("CommandLineVersionControl.ERROR_0001_NO_VC"); //$NON-NLS-1$

  
  public static final String VERSION_CONTROL_ERROR= "VCERROR";
  
  private static final String BATCHFILE_LOCATION = "system/versionControl";

  private static final Log logger = LogFactory
      .getLog( CommandLineVersionControl.class );

  /**
   * An empty list means success. Otherwise the list holds the missing-script message, the script's
   * stderr lines, or the message of an IOException or interruption. Stdout is only logged.
   */
  public List doUpdateSolutionRepository()
  {
    PentahoDscContent dcontent = PentahoLicenseVerifier.verify( new PParam() );
    
    List errorList = new ArrayList();
    try
    {
      String batchFile = null;
      // The check ignores case, so an os.name such as "Windows 10" selects the .bat script and any
      // name without WINDOWS, such as "Linux", selects the .sh script.
      if ( System.getProperty( "os.name" ).toUpperCase().indexOf( "WINDOWS" ) == -1 )
      {
        batchFile = BATCHFILE_LOCATION + ".sh";
      }
      else
      {
        batchFile = BATCHFILE_LOCATION + ".bat";
      }

      // This turns the relative name into a path under the solution root, and that path is both
      // checked for existence and executed.
      batchFile = PentahoSystem.getApplicationContext().getSolutionPath(batchFile);
      File file = new File( batchFile );

      // If the script is missing, the list holds only the NO_VERSION_CONTROL message and nothing
      // is started.
      if(!file.exists())
      {
        errorList.add(NO_VERSION_CONTROL);
        return errorList;
      }
      
      // the license's extra value selects the working directory of the script
      int x = (Integer)dcontent.getExtra();
      // An extra value of 1 runs the script in the solution root itself, while 0 or a negative
      // value runs it in the solncontent folder below it.
      String solutionRoot = PentahoSystem.getApplicationContext().getSolutionPath( x > 0 ? "" : "solncontent" );
      
      Runtime runtime = Runtime.getRuntime();

      Process process = runtime.exec( batchFile , null, new File(solutionRoot)  );

      final BufferedReader stdError = new BufferedReader( new InputStreamReader( process.getErrorStream() ) );
      BufferedReader stdOut = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
      // Closing stdin signals end of input, so a script that reads from it gets end-of-file
      // instead of waiting forever.
      process.getOutputStream().close();
      
      String s = null;
      
      // Stderr is read on its own thread while stdout is read here, so the script never blocks
      // on a full pipe.
      final List stdErrorLines = new ArrayList();
      Thread stdErrorReader = new Thread()
      {
        public void run()
        {
          try
          {
            String line = null;
            while ( ( line = stdError.readLine() ) != null )
            {
              stdErrorLines.add(line);
            }
            stdError.close();
          }
          catch ( IOException e )
          {
            stdErrorLines.add(e.getMessage());
          }
        }
      };
      stdErrorReader.start();
      while ( ( s = stdOut.readLine() ) != null )
      {
        logger.info( s );
      }
      stdOut.close();
      
      // The reader thread must finish before its lines are copied, so the list is complete and no
      // longer being added to during addAll.
      stdErrorReader.join();
      // The exit code is not examined, so only text on stderr counts as an error.
      process.waitFor();
      errorList.addAll(stdErrorLines);
    }
    catch ( IOException e )
    {
      errorList.add(e.getMessage());
    }
    catch ( InterruptedException e )
    {
      // The interrupt flag is set again so code further up can still see that the thread was
      // interrupted.
      Thread.currentThread().interrupt();
      errorList.add(e.toString());
    }
    
    return errorList;
    
  }

	public Log getLogger() 
	{
    return logger;
	}	
  
}

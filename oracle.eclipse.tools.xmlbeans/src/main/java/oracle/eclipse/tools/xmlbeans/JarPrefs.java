/*
 * Holds a project's jar-generation settings: a boolean kept in the Eclipse preferences node and a
 * JarPackageData description kept in the .xbeans-jar-package-data file at the project root. load
 * reads both parts. save writes both and flips a marker preference. preferenceChange reacts to
 * that marker by rereading the file, so a JarPrefs registered as a listener on the same node picks
 * up the saved description. The setters change only memory until save is called.
 */
package oracle.eclipse.tools.xmlbeans;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.ui.jarpackager.IJarDescriptionReader;
import org.eclipse.jdt.ui.jarpackager.IJarDescriptionWriter;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;

public final class JarPrefs implements IEclipsePreferences.IPreferenceChangeListener
{
  public static final String GENERATE_JAR_PREF = "generate_jar";
  public static final boolean DEFAULT_GENERATE_JAR = false;
  public static final String DEFAULT_JAR_PATH = "xmlbeans.jar";
  public static final String JAR_DATA_MODIFIED_PREF = "jar_data_modified";
  public static final String JAR_PACKAGE_DATA_FILE = ".xbeans-jar-package-data";
  
  private boolean fGenerateJar = DEFAULT_GENERATE_JAR;
  /**
   * Null when the data file does not exist.
   */
  private JarPackageData fJarPackageData = null;
  private IEclipsePreferences fPrefsNode;
  private IProject fProject;
    
  public JarPrefs(IEclipsePreferences prefsNode, IProject project)
  {
    fPrefsNode = prefsNode;
    fProject = project;
  }
  
  public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event)
  {
    String prefName = event.getKey();
    
    if (prefName.equals(GENERATE_JAR_PREF))
    {
      // When the key is removed, the new value is null, and parseBoolean turns null into false.
      setGenerateJar(Boolean.parseBoolean((String)event.getNewValue()));
    }
    else if (prefName.equals(JAR_DATA_MODIFIED_PREF))
    {
      loadJarPackageData();
    }
  }
  
  protected boolean save()
  {
    fPrefsNode.putBoolean(GENERATE_JAR_PREF, fGenerateJar);
    // The stored value is only a signal: it is inverted on every save so the node always sees a
    // change. When the key is unset, the default true makes the first save write false.
    fPrefsNode.putBoolean(JAR_DATA_MODIFIED_PREF, !fPrefsNode.getBoolean(JAR_DATA_MODIFIED_PREF, true));
    // write the jar package data to a file - this is the .xbeans-jar-package-data file  
    IFile dataFile = getJarPackageDataFile();
    if (!dataFile.exists())
    {
      try
      {
        // Creates an empty workspace file so that it exists before it is written directly through
        // the file system below, and refreshed after.
        dataFile.create(new ByteArrayInputStream(new byte[0]), true, null);
      }
      catch (CoreException ce)
      {
        LoggingService.logException(XMLBeansBuilderPlugin.getDefault(),
                                  ce,
                                  XMLBeansBuilderPlugin.getString("error-creating-file", dataFile.getFullPath()));
        return false;
      }
    }
    
    IJarDescriptionWriter writer = null;
    
    try
    {
      // Written through java.io at the file's local path, which bypasses the workspace, so the
      // refreshLocal that follows is needed to bring the workspace back in sync.
      writer = fJarPackageData.createJarDescriptionWriter(new FileOutputStream(dataFile.getLocation().toFile()));
      writer.write(fJarPackageData);
      // Closed before the refresh so the workspace sees the whole file; the close below is then a
      // no-op.
      writer.close();
      dataFile.refreshLocal(IResource.DEPTH_ZERO, null);
    }
    catch (FileNotFoundException fnfe)
    {
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(),
                                  fnfe,
                                  XMLBeansBuilderPlugin.getString("error-writing-jar-package-data", dataFile.getName()));
      // A failure is logged and reported as false. The preference values put above stay put
      // whether or not the file was written.
      return false;
    }
    catch (CoreException ce)
    {
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(),
                                  ce,
                                  XMLBeansBuilderPlugin.getString("error-writing-jar-package-data", dataFile.getName()));
      return false;
    }
    finally
    {
      if (writer != null)
      {
        try
        {
          writer.close();
        }
        // Probably the underlying stream is already closed, just ignore.
        catch (CoreException ce)
        {
        }
      }
    }
    
    return true;
  }
  
  /**
   * Both parts are reread, which replaces any unsaved values set through the setters.
   */
  public void load()
  {
    // read the generate-jar preference and the .xbeans-jar-package-data
    fGenerateJar = fPrefsNode.getBoolean(GENERATE_JAR_PREF, DEFAULT_GENERATE_JAR);
    loadJarPackageData();
  }
         
  private void loadJarPackageData()
  {
    // read the .xbeans-jar-package-data   
    IFile dataFile = getJarPackageDataFile();
    if (!dataFile.exists())
    {
      // No file means no description: getJarPackageData then returns null.
      fJarPackageData = null;
      return;
    }
    IJarDescriptionReader reader = null;
    try
    {
      // A fresh object is assigned before reading, so if getContents or read fails, the field
      // holds a default or partly read description rather than null or the previous one.
      fJarPackageData = new JarPackageData();
      reader = fJarPackageData.createJarDescriptionReader(dataFile.getContents());
      reader.read(fJarPackageData);        
    }
    catch (CoreException ce)
    {
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(),
                                  ce,
                                  XMLBeansBuilderPlugin.getString("error-reading-jar-package-data", dataFile.getName()));
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        // Probably the underlying stream is already closed, just ignore.
        catch (CoreException ce)
        {
        }
      }
    }
  }
  
  /**
   * Returns only a handle. The file may not exist, which save and loadJarPackageData each check.
   */
  private IFile getJarPackageDataFile()
  {
    // the .xbeans-jar-package-data file in the project root
    IPath jarPackageDataPath = fProject.getFullPath().append(JAR_PACKAGE_DATA_FILE);
    
    return ResourcesPlugin.getWorkspace().getRoot().getFile(jarPackageDataPath);
  }

  public boolean generateJar()
  {
    return fGenerateJar;
  }

  public void setGenerateJar(boolean generateJar)
  {
    this.fGenerateJar = generateJar;
  }

  public JarPackageData getJarPackageData()
  {
    return fJarPackageData;
  }

  public void setJarPackageData(JarPackageData jarPackageData)
  {
    this.fJarPackageData = jarPackageData;
  }
}

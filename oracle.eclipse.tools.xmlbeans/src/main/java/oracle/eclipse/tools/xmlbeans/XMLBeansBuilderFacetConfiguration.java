/*
 * Collects the facet wizard's choices of gen root, gen-class root and schema type system name.
 * They are held first in a default-scope XMLBeansPrefs. Once setProject is called, they are copied
 * into project preferences and saved. The setters only change fields; the roots reach the prefs
 * through getXMLBeansPrefs or setProject.
 */
package oracle.eclipse.tools.xmlbeans;

import oracle.eclipse.tools.common.builder.BuilderPathPrefs;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;
import org.osgi.service.prefs.BackingStoreException;

public final class XMLBeansBuilderFacetConfiguration
{
  private XMLBeansPrefs prefs;
  
  /**
   * These start at the XMLBeansPrefs defaults until the wizard sets them.
   */
  private IPath _genRoot = Path.fromOSString(XMLBeansPrefs.DEFAULT_GEN_ROOT);
  private IPath _genClassRoot = Path.fromOSString(XMLBeansPrefs.DEFAULT_GEN_CLASS_ROOT);
  private String _schemaTypeName;
  
  public XMLBeansBuilderFacetConfiguration()
  {
    // The default-scope node is cleared for every new configuration. A failure to clear is logged,
    // and the object is still built.
    prefs = new XMLBeansPrefs(new DefaultScope());
    //  Blow away any old defaults to ensure a clean workspace go forward.
    try
    {
      clearPrefs();
    }
    catch (BackingStoreException bse)
    {
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), bse);
    }
  }
  
  private void clearPrefs() throws BackingStoreException
  {
    IEclipsePreferences prefsNode = prefs.getPrefsNode();
    prefsNode.clear();
    prefsNode.flush();
  }
  
  /**
   * Writes the current roots into the prefs on each call, so the returned bundle reflects any
   * setters called since the last call.
   */
  public synchronized XMLBeansPrefs getXMLBeansPrefs()
  {
    // The roots chosen here are what the install delegate validates.
    prefs.setPrefFromPath(XMLBeansPrefs.GEN_ROOT_PREF, _genRoot);
    prefs.setPrefFromPath(BuilderPathPrefs.DEFAULT_OUTPUT_PREF, _genClassRoot);
    return prefs;
  }

  public synchronized void setProject(IProject project) throws BackingStoreException
  {
    if (prefs != null)
    {
      // Built from the project and the default-scope prefs. The schema type name is then removed
      // from the default-scope node, which leaves the name only in the project prefs.
      XMLBeansPrefs newPrefs = new XMLBeansPrefs(project, prefs);
      prefs.getPrefsNode().remove(XMLBeansPrefs.SCHEMA_TYPE_NAME_PREF);
      newPrefs.setPrefFromPath(XMLBeansPrefs.GEN_ROOT_PREF, _genRoot);
      newPrefs.setPrefFromPath(BuilderPathPrefs.DEFAULT_OUTPUT_PREF,
                               _genClassRoot);
      if (_schemaTypeName != null)
      {
        newPrefs.getPrefsNode().put(XMLBeansPrefs.SCHEMA_TYPE_NAME_PREF,
                                    _schemaTypeName);
      }
      else
      {
        // With no name chosen, the project's default type system name is stored instead.
        newPrefs.getPrefsNode().put(XMLBeansPrefs.SCHEMA_TYPE_NAME_PREF,
                                    XMLBeansPrefs.getDefaultSchemaTypeSystemName(project));
      }
      newPrefs.save();
    
      // From here on, getXMLBeansPrefs writes the roots into the project prefs.
      prefs = newPrefs;
    }
    else
      prefs = new XMLBeansPrefs(project);
  }
  
  public void setGenRoot(IPath genRoot)
  {
    _genRoot = genRoot;
  }
  
  public void setGenClassRoot(IPath genClassRoot)
  {
    _genClassRoot = genClassRoot;
  }
  
  public void setSchemaTypeName(String schemaTypeName)
  {
    _schemaTypeName = schemaTypeName;
  }

  public static final class Factory implements IActionConfigFactory
  {
    /**
     * Each call gives a fresh configuration, which clears the default-scope node again.
     */
    public Object create()
    {
      return new XMLBeansBuilderFacetConfiguration();
    }
  }
}

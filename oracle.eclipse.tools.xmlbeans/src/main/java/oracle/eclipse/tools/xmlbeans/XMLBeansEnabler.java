/*
 * Wires XMLBeans into a project's build path and WTP deployment as a specialisation of
 * BuilderPathEnabler, which calls back into the protected hooks here for the builder id, builder
 * ordering and library, container and source entries. updateBuilder unlinks gen roots whose paths
 * changed, lets the superclass update the builder, cleans the old roots, then links the new ones
 * into the project's virtual component. createDirs and createFolder make the gen-java and
 * gen-classes folders as derived resources and record them in the builder state when a builder
 * exists. builderRemoved undoes this: it unlinks the roots, cleans output, deletes the
 * source-paths file and clears the preference node. The _calledFromFacetDelegate flag must be set
 * before updateBuilder to force linking.
 */
package oracle.eclipse.tools.xmlbeans;

import oracle.eclipse.tools.common.builder.BuilderPathEnabler;
import oracle.eclipse.tools.common.builder.BuilderPathPrefs;
import oracle.eclipse.tools.common.builder.BuilderUtils;
import oracle.eclipse.tools.common.builder.IBuilderPrefs;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.wtp.WtpProjectUtil;
import oracle.eclipse.tools.xmlbeans.builder.IXMLBeansState;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansCleaner;
import oracle.eclipse.tools.xmlbeans.lib.IXMLBeansLibConstants;
import oracle.eclipse.tools.xmlbeans.lib.XBeansLibClasspathContainer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The XMLBeansEnabler enables XMLBeans for a project by setting up the
 * appropriate source and classpath entries for the project, creating gen-java
 * and gen-classes folders for the project, and creating the state files for the
 * builder.
 */
public final class XMLBeansEnabler extends BuilderPathEnabler
{
  /**
   * Once set by setCalledFromFacetDelegate it is never reset on this instance, so later
   * updateBuilder calls also link gen roots even when the builder facet is absent.
   */
  private boolean _calledFromFacetDelegate = false;
  

  /**
   * Constructor, calls super
   */
  public
  XMLBeansEnabler()
  {
    super();
  }
  
  
  public void setCalledFromFacetDelegate()
  {
    _calledFromFacetDelegate = true;
  }

  /**
   * Should the XMLBeans builder run before the Java compiler.
   */
  protected boolean
  beforeJavaBuilder()
  {
    return true;
  }

  /**
   * Return the XMLBeans builder id
   */
  protected String
  getBuilderID()
  {
    return IXMLBeansConstants.BUILDER_ID;
  }

  /**
   * Modifies the file system the first time an XMLBeans nature is assigned to a
   * project.
   * 
   * @throws CoreException
   */
  @Override
  public void updateBuilder(IProject project, IBuilderPrefs oldPrefs,
      IBuilderPrefs newPrefs, IProgressMonitor monitor) throws CoreException
  {
    // Both casts fail with ClassCastException for non-XMLBeans prefs; oldPrefs may be null on
    // first enablement, and casting null is allowed.
    XMLBeansPrefs oldXBeanPrefs = (XMLBeansPrefs)oldPrefs;
    XMLBeansPrefs newXBeanPrefs = (XMLBeansPrefs)newPrefs;
    
    // unlink previous gen roots that have changed when the builder feature
    // is installed
    boolean hasBuilderFeature = XMLBeansBuilderFacet.isInstalled(project);
    // Old links are removed only when there were previous prefs and a root actually changed;
    // comparison is on full workspace paths.
    if (hasBuilderFeature && oldPrefs != null)
    {
      if (!oldXBeanPrefs.getGenClassRoot().equals(newXBeanPrefs.getGenClassRoot()))
      {
        // removeFirstSegments(1) drops the project segment to get a project-relative path, e.g.
        // /proj/gen-classes becomes gen-classes, which is the form the virtual folder link
        // expects.
        unlinkGeneratedRootDir(project, oldXBeanPrefs.getGenClassRoot().removeFirstSegments(1));
      }
      if (!oldXBeanPrefs.getGenRoot().equals(newXBeanPrefs.getGenRoot()))
      {
        unlinkGeneratedRootDir(project, oldXBeanPrefs.getGenRoot().removeFirstSegments(1));
      }
    }
    // The superclass update runs between unlinking and cleaning, so old links are gone before the
    // build path is rewritten and old roots are cleaned only afterwards.
    super.updateBuilder(project, oldPrefs, newPrefs, monitor);
    // Clean old gen roots if they have changed
    if (oldPrefs != null)
    {
      if (!oldXBeanPrefs.getGenRoot().equals(newXBeanPrefs.getGenRoot()))
      {
        XMLBeansCleaner.cleanRoot(oldXBeanPrefs.getGenRoot(), true, monitor);
      }
      if (!oldXBeanPrefs.getGenClassRoot().equals(newXBeanPrefs.getGenClassRoot()))
      {
        XMLBeansCleaner.cleanRoot(oldXBeanPrefs.getGenClassRoot(), true, monitor);
      }
    }
    
    // Link new genroots if:
    //   -- The enabler is called from the facet
    //   -- or the builder feature is installed (with or without the facet)
    //   -- AND (a) there is no old gen root 
    //   -- or (b) the gen root has changed  
    if (_calledFromFacetDelegate || hasBuilderFeature)
    {
      // The null check comes first and short-circuits, so oldXBeanPrefs is never dereferenced on
      // first enablement; in that case both roots are linked.
      if ((oldPrefs == null) || !oldXBeanPrefs.getGenClassRoot().equals(newXBeanPrefs.getGenClassRoot()))
      {
        linkGeneratedRootDir(project, newXBeanPrefs.getGenClassRoot().removeFirstSegments(1));
      }
      if ((oldPrefs == null) || !oldXBeanPrefs.getGenRoot().equals(newXBeanPrefs.getGenRoot()))
      {
        linkGeneratedRootDir(project, newXBeanPrefs
            .getGenRoot().removeFirstSegments(1));
      }
    }
  }
  
  public void linkGeneratedRootDir(IProject project, IPath path)
      throws CoreException
  {
    modifyGeneratedRootLink(project, path, true);
  }

  public void unlinkGeneratedRootDir(IProject project, IPath path)
      throws CoreException
  {
    modifyGeneratedRootLink(project, path, false);
  }

  private void modifyGeneratedRootLink(IProject project, IPath path, boolean add)
      throws CoreException
  {
    // Closed or missing projects are skipped silently rather than raising an error.
    if (project == null || !project.isAccessible())
      return;
    IVirtualComponent wtpcomp = ComponentCore.createComponent(project);
    if (wtpcomp != null)
    {
      IVirtualFolder f;
      // Dynamic web projects get the gen roots linked under /WEB-INF/classes of the component;
      // other projects link them at the component root.
      if(WtpProjectUtil.isDynamicWebProject(project))
        f = wtpcomp.getRootFolder().getFolder("/WEB-INF/classes");
      else 
        f = wtpcomp.getRootFolder();
      if (add) 
        f.createLink(path, 0, null);
      else 
        f.removeLink(path, 0, null);
    }
  }

  /**
   * Create the XMLBeans folders if necessary.
   * 
   * @param project
   *          The project for which to create the folders.
   * @throws CoreException
   */
  public boolean
  createDirs(IProject project, IBuilderPrefs prefs) throws CoreException
  {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    XMLBeansPrefs xbeansPrefs = (XMLBeansPrefs)prefs;

    // state stays null when the project has no builder; folders are then still created but not
    // recorded.
    XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);
    IXMLBeansState state = null;
    if (builder != null)
      state = (IXMLBeansState)builder.getState();
    boolean created = false;
    // With Java generation skipped, no folders are created and the method returns false.
    if (!xbeansPrefs.isSkipJavaGeneration())
    {
      created = createFolder(root.getFolder(xbeansPrefs.getGenRoot()), state);
      // The |= runs the second createFolder even if the first created a folder; the result is true
      // if either folder was new.
      created |= createFolder(root.getFolder(xbeansPrefs.getGenClassRoot()),
          state);
    } 
    return created;
  }
  
  public static boolean
  createFolder(IFolder folder, IXMLBeansState state)
    throws CoreException
  {
    // Existing folders are left alone and give false. Missing parents are created first by
    // recursion, so for /proj/a/b with only /proj present, a is created, marked derived and
    // recorded, then b. A missing parent that is not a folder (for example a missing project)
    // raises CoreException.
    if (!folder.exists()) 
    {
      IContainer parent = folder.getParent();
      if (!parent.exists())
      {
        if (!(parent instanceof IFolder)) {
          throw new CoreException(new Status(IStatus.ERROR,
              XMLBeansBuilderPlugin.PLUGIN_ID,
              IStatus.OK, 
              XMLBeansBuilderPlugin.getResourceString("not-a-folder"), 
              null));
        } else {
          createFolder((IFolder)parent, state);
        }
      }
      // force=true creates the folder even if out of sync with the file system; it is then marked
      // derived.
      folder.create(true,true,null);
      folder.setDerived(true);
      if (state != null)
      {
        state.getFolders().add(folder);
      }
      return true;
    }
    return false;
  }

  @Override
  protected void
  builderRemoved(IProject project, IBuilderPrefs prefs)
    throws CoreException
  {
    // The builder is fetched before removeBuilder so the instance can still be handed to the
    // cleaner below.
    super.builderRemoved(project, prefs);
    XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);
    XMLBeansBuilder.removeBuilder(project);
    XMLBeansPrefs xbeanPrefs = (XMLBeansPrefs)prefs;
    unlinkGeneratedRootDir(project, xbeanPrefs.getGenRoot().removeFirstSegments(1));
    unlinkGeneratedRootDir(project, xbeanPrefs.getGenClassRoot().removeFirstSegments(1));
    XMLBeansCleaner.clean(null, true, builder, xbeanPrefs);
    IFile sourcePathsFile = ((XMLBeansPrefs)prefs).getSourcePathsFile();
    // The source-paths file is deleted only if present, with force and without keeping local
    // history.
    if (sourcePathsFile.exists()) {
      sourcePathsFile.delete(true, false, null);
    }
    try
    {
      IEclipsePreferences prefsNode = xbeanPrefs.getPrefsNode();
      // The preference node is cleared and flushed to persist the removal; a storage failure is
      // logged and rethrown as CoreException so callers see that disabling failed.
      prefsNode.clear();
      prefsNode.flush();
    }
    catch (BackingStoreException bse)
    {
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), bse);    
      CoreException ce = new CoreException(new Status(IStatus.ERROR, XMLBeansBuilderPlugin.PLUGIN_ID,
          IStatus.OK, XMLBeansBuilderPlugin.getResourceString("error-disabling-builder"), bse));
      throw ce;
    }
  }

  /**
   * Deletes the old gen-java and gen-classes folders
   * 
   * @param monitor
   *          A progress monitor to use for this op.
   * @throws CoreException
   */
  public void
  cleanOldData(IBuilderPrefs oldPrefs, IProgressMonitor monitor)
    throws CoreException
  {
    // The monitor is optional; the task has three units, one per step, and the finally block ends
    // it even if a step throws.
    if (monitor != null) {
      monitor.beginTask(
          XMLBeansBuilderPlugin.getResourceString("clean"), 3);
    }
    XMLBeansPrefs xbeanPrefs;
    try {
      xbeanPrefs = (XMLBeansPrefs)oldPrefs;

      // delete any old error markers that exist
      XMLBeansCleaner.cleanMarkers(xbeanPrefs);
      if (monitor != null) {
        monitor.worked(1);
      }

      // delete the gen directories
      XMLBeansCleaner.cleanGenRoots(xbeanPrefs, false, monitor);
      if (monitor != null) {
        monitor.worked(1);
      }

      // flush the current builder state contained in the project's settings
      // dir
      XMLBeansCleaner.flushState(xbeanPrefs);
      if (monitor != null) {
        monitor.worked(1);
      }
    }
    finally {
      if (monitor != null) {
        monitor.done();
      }
    }
  }

  /**
   * Sets the java version preference to 1.4 when the project's compiler
   * compliance is 1.4 or lower.
   * 
   * @throws CoreException
   */
  protected void
  builderAdded(IProject project, IBuilderPrefs prefs)
    throws CoreException
  {
    // getOptions(true) includes inherited workspace options, so a project without its own
    // compliance setting still reports one.
    IJavaProject javaProject = JavaCore.create(project);
    XMLBeansPrefs xbeanPrefs = (XMLBeansPrefs)prefs;
    @SuppressWarnings ("unchecked")
    String compilerCompliance = (String)javaProject.getOptions(true).get(
        JavaCore.COMPILER_COMPLIANCE);
    // The check is a string comparison: "1.3" and "1.4" compare at or below "1.4" and set the
    // preference, while "1.5" compares above and leaves it unchanged.
    if ((compilerCompliance != null)
        && ("1.4".compareTo(compilerCompliance) >= 0))
    {
      xbeanPrefs.getPrefsNode().put(XMLBeansPrefs.JAVA_VERSION_PREF,
          "1.4");
      xbeanPrefs.save();
    }
  }

  protected BuilderUtils.BuildPathInfo[]
  getLibraryPaths(IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs)
  {
    // No library entry is returned when generation is skipped, and none for dynamic web projects,
    // whose gen roots are linked into /WEB-INF/classes by modifyGeneratedRootLink instead.
    if (((XMLBeansPrefs)newPrefs).isSkipJavaGeneration())
    {
      // no gen-classes folder is used when java generation is skipped
      return EMPTY_BUILD_PATHS;
    }
    if (WtpProjectUtil.isDynamicWebProject(project))
    {
      return EMPTY_BUILD_PATHS;
    }
    IPath newPath = ((XMLBeansPrefs)newPrefs).getGenClassRoot();
    IPath oldPath = null;
    if (oldPrefs != null)
    {
      oldPath = ((XMLBeansPrefs)oldPrefs).getGenClassRoot();
    }
    // The old path lets the superclass replace the previous gen-classes entry; it is null on first
    // enablement.
    return new BuilderUtils.BuildPathInfo[] { new BuilderUtils.BuildPathInfo(newPath, oldPath, IClasspathEntry.CPE_LIBRARY, true) };
  }

  protected BuilderUtils.BuildPathInfo[]
  getContainerPaths(IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs)
  {
    // Only projects without the XMLBeans facet get a library container entry, reusing the
    // container already on the classpath if present and otherwise defaulting to the 2.3 container;
    // no old path is given.
    if (!XMLBeansFacet.isInstalled(project))
    {
      IPath containerPath = IXMLBeansLibConstants.V23_XBEANS_CONTAINER;
      IPath currentContainerPath = XBeansLibClasspathContainer.getCurrentXMLBeansContainerPath(project);
      if (currentContainerPath != null)
      {
        containerPath = currentContainerPath;
      }
      return new BuilderUtils.BuildPathInfo[] { new BuilderUtils.BuildPathInfo(containerPath, null, IClasspathEntry.CPE_CONTAINER, false) };
    }
    else
    {
      return EMPTY_BUILD_PATHS;
    }
  }

  protected BuilderUtils.BuildPathInfo[]
  getSourcePaths(IProject project, BuilderPathPrefs newPrefs, BuilderPathPrefs oldPrefs)
  {
    if (((XMLBeansPrefs)newPrefs).isSkipJavaGeneration())
    {
      // no gen-java folder is used when java generation is skipped
      return EMPTY_BUILD_PATHS;
    }
    IPath newPath = ((XMLBeansPrefs)newPrefs).getGenRoot();
    IPath oldPath = null;
    if (oldPrefs != null)
    {
      oldPath = ((XMLBeansPrefs)oldPrefs).getGenRoot();
    }
    // The gen-java root becomes a source entry, with the previous root passed as the old path so
    // it can be replaced.
    return new BuilderUtils.BuildPathInfo[] { new BuilderUtils.BuildPathInfo(newPath, oldPath, IClasspathEntry.CPE_SOURCE) };
  }
}

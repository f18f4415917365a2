/*
 * Builds the workspace fixtures that the tests share: plain and Java projects, facet installs and
 * version changes, files written and read back, builds, and queries over markers and class paths.
 * create switches workspace auto-building off before anything else, so no builder runs until a
 * test calls build. createJava builds on create, and createXMLBeans builds on createJava. All
 * projects live in the one shared workspace, so tests call deleteAll afterwards. rootCause walks
 * chained causes and CoreException statuses to reach the innermost exception.
 */
package oracle.eclipse.tools.xmlbeans.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderFacet;
import oracle.eclipse.tools.xmlbeans.XMLBeansFacet;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProject.Action;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Workspace projects for the tests, set up the way the IDE sets them up.
 */
final class Projects
{
  static IProject create(String name, String... natures) throws CoreException
  {
    IWorkspaceDescription workspace = ResourcesPlugin.getWorkspace().getDescription();
    // Auto-building is switched off for the whole workspace and is never turned back on here, so
    // builders run only through build below.
    workspace.setAutoBuilding(false);
    ResourcesPlugin.getWorkspace().setDescription(workspace);
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    // The project must be created and opened before its description can be read and its natures
    // set.
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    description.setNatureIds(natures);
    project.setDescription(description, null);
    return project;
  }

  /** A Java project with source folder src, output bin and the JRE. */
  static IJavaProject createJava(String name, String... otherNatures) throws CoreException
  {
    List<String> natures = new ArrayList<String>();
    natures.add(JavaCore.NATURE_ID);
    Collections.addAll(natures, otherNatures);
    IProject project = create(name, natures.toArray(new String[0]));
    // The src folder is created before it goes on the raw class path as a source entry.
    project.getFolder("src").create(true, true, null);
    IJavaProject javaProject = JavaCore.create(project);
    // Replaces the raw class path with exactly two entries, src first and the JRE container
    // second, which the tests read as index 0 and index 1. It also sets bin as the output
    // location.
    javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
        JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), null);
    return javaProject;
  }

  static IFacetedProject install(IProject project, String facetId, String version, Object config) throws CoreException
  {
    // Passing true converts the project to a faceted project if it is not one yet.
    IFacetedProject faceted = ProjectFacetsManager.create(project, true, null);
    // The version string must name a version the facet defines; config is passed on to the facet
    // install and may be null.
    faceted.installProjectFacet(ProjectFacetsManager.getProjectFacet(facetId).getVersion(version), config, null);
    return faceted;
  }

  static void changeVersion(IProject project, String facetId, String version) throws CoreException
  {
    IProjectFacet facet = ProjectFacetsManager.getProjectFacet(facetId);
    // Applies a single VERSION_CHANGE action with no config to the faceted project.
    ProjectFacetsManager.create(project).modify(Collections.singleton(
        new Action(Action.Type.VERSION_CHANGE, facet.getVersion(version), null)), null);
  }

  /** A Java project with the XMLBeans 2.3 library facet and the builder facet. */
  static IProject createXMLBeans(String name) throws CoreException
  {
    IProject project = createJava(name).getProject();
    // The library facet goes in before the builder facet, at 2.3, while the builder facet goes in
    // at 2.2.
    install(project, XMLBeansFacet.ID, "2.3", null);
    install(project, XMLBeansBuilderFacet.ID, "2.2", null);
    return project;
  }

  static IFile write(IContainer container, String path, String content) throws CoreException
  {
    // The path is relative to the container, so write(project, ".settings/a.xml", ...) lands in
    // the project's .settings folder.
    IFile file = container.getFile(new org.eclipse.core.runtime.Path(path));
    ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    // An existing file is overwritten with force and without keeping history; otherwise a new file
    // is created.
    if (file.exists())
      file.setContents(in, true, false, null);
    else
    {
      // Only the immediate parent is created, and only when it is a folder rather than the
      // project; a parent whose own parent is also missing is not handled here.
      if (file.getParent() instanceof IFolder && !file.getParent().exists())
        ((IFolder) file.getParent()).create(true, true, null);
      file.create(in, true, null);
    }
    return file;
  }

  static String read(IFile file) throws Exception
  {
    // Reads from the file's location on disk rather than through the workspace, so the result is
    // the bytes actually on disk.
    return new String(java.nio.file.Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
  }

  static void build(IProject project, int kind) throws Exception
  {
    // For a full or clean kind the project is built with that kind first, and every call then ends
    // with an incremental build of the whole workspace.
    if (kind != IncrementalProjectBuilder.INCREMENTAL_BUILD)
      project.build(kind, null);
    ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
  }

  /** The modification stamps of the files under the folder, by path. */
  static java.util.Map<String, Long> stamps(IFolder folder) throws CoreException
  {
    // A TreeMap keeps the paths sorted, so two snapshots of an untouched folder compare equal.
    final java.util.Map<String, Long> stamps = new java.util.TreeMap<String, Long>();
    folder.accept(resource -> {
      if (resource.getType() == IResource.FILE)
        stamps.put(resource.getProjectRelativePath().toString(), resource.getLocalTimeStamp());
      // Returning true makes the visitor descend into subfolders as well.
      return true;
    });
    return stamps;
  }

  static IMarker[] markers(IResource resource) throws CoreException
  {
    // Finds only the plugin's own problem type and its subtypes, and only on the resource itself,
    // not on its children.
    return resource.findMarkers("oracle.eclipse.tools.xmlbeans.problem", true, IResource.DEPTH_ZERO);
  }

  /** The messages of the error problem markers on and under the resource. */
  static List<String> errors(IResource resource) throws CoreException
  {
    List<String> errors = new ArrayList<String>();
    // Covers any problem subtype on the resource and everything below it; a marker with no
    // severity reads as -1 and is skipped.
    for (IMarker marker : resource.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
      if (marker.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR)
        errors.add(marker.getResource().getName() + ":" + marker.getAttribute(IMarker.LINE_NUMBER, -1) + " "
            + marker.getAttribute(IMarker.MESSAGE, ""));
    return errors;
  }

  static boolean hasEntry(IJavaProject javaProject, int kind, org.eclipse.core.runtime.IPath path) throws CoreException
  {
    // The path must match exactly, so a path nested under an entry does not count.
    for (IClasspathEntry entry : javaProject.getRawClasspath())
      if (entry.getEntryKind() == kind && entry.getPath().equals(path))
        return true;
    return false;
  }

  static void deleteAll() throws CoreException
  {
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
      project.delete(true, true, null);
  }

  static Throwable rootCause(Throwable t)
  {
    // Follows getCause to the end of the chain. If that last throwable is a CoreException whose
    // status carries an exception, the search starts again from that exception.
    while (t.getCause() != null)
      t = t.getCause();
    if (t instanceof CoreException && ((CoreException) t).getStatus().getException() != null)
      return rootCause(((CoreException) t).getStatus().getException());
    return t;
  }
}

/*
 * Copies the project directory named by the "example.project" system property into the workspace
 * root, then creates and opens it there. It installs the XMLBeans library facet at version 2.3 and
 * the builder facet at its default version, and runs a full workspace build. It then waits for the
 * auto-build jobs and prints each file under .xbean_src and .xbean_bin and each problem marker.
 * The order matters: facets need an existing, open project, and the listing is only final once
 * every build job has finished.
 */
package oracle.eclipse.tools.xmlbeans.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderFacet;
import oracle.eclipse.tools.xmlbeans.XMLBeansFacet;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Test;

/**
 * What a user does in the IDE: imports a Java project into a fresh workspace, adds the XMLBeans
 * library (2.3) and builder facets, builds, and looks at the generated files and the problems.
 */
public class RunExample
{
  @Test
  public void run() throws Exception
  {
    // The canonical form makes the source absolute, so the printed location and the copy both use
    // the real directory.
    File source = new File(System.getProperty("example.project")).getCanonicalFile();
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // The name comes from the source's .project file, so the copy lands at <root>/<name>, the
    // folder that getProject(name) and create use by default.
    String name = workspace.loadProjectDescription(
      new org.eclipse.core.runtime.Path(new File(source, ".project").getPath())).getName();
    Path target = workspace.getRoot().getLocation().toFile().toPath().resolve(name);
    copy(source.toPath(), target);

    // The description is read again from the copy, so the created project is built from the copied
    // files, not the originals.
    IProjectDescription description =
      workspace.loadProjectDescription(new org.eclipse.core.runtime.Path(target.resolve(".project").toString()));
    IProject project = workspace.getRoot().getProject(description.getName());
    project.create(description, null);
    project.open(null);
    System.out.println("Imported " + source + " as project " + project.getName());

    IFacetedProject faceted = ProjectFacetsManager.create(project, true, null);
    faceted.installProjectFacet(XMLBeansFacet.FACET.getVersion(XMLBeansFacet.VERSION_2_3), null, null);
    faceted.installProjectFacet(XMLBeansBuilderFacet.FACET.getDefaultVersion(), null, null);
    System.out.println("Installed facets " + faceted.getProjectFacets());

    workspace.build(IncrementalProjectBuilder.FULL_BUILD, null);
    // Auto-build jobs can still be running after build returns; joining their family means the
    // files and markers below are complete.
    Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);

    for (String root : new String[] { ".xbean_src", ".xbean_bin" })
    {
      System.out.println("Generated under " + root + ":");
      IFolder folder = project.getFolder(root);
      // accept throws on a missing folder, and a failed or empty generation may not create these
      // roots.
      if (folder.exists())
        folder.accept(resource -> {
          if (resource.getType() == IResource.FILE)
            System.out.println("  " + resource.getProjectRelativePath());
          // Returning true makes the visitor descend into subfolders, so files at any depth are
          // printed.
          return true;
        });
    }
    // includeSubtypes=true also collects problem subtypes such as Java and XMLBeans problems,
    // across the whole project tree.
    IMarker[] markers = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
    System.out.println("Problem markers: " + markers.length);
    // A marker without a line number, such as one on the project itself, prints -1.
    for (IMarker marker : markers)
      System.out.println("  " + severity(marker) + " " + marker.getResource().getProjectRelativePath() + ":"
          + marker.getAttribute(IMarker.LINE_NUMBER, -1) + " " + marker.getAttribute(IMarker.MESSAGE, ""));
  }

  /**
   * Maps the SEVERITY attribute to a label. A missing attribute counts as INFO, and any value
   * other than error or warning also prints INFO.
   */
  private static String severity(IMarker marker)
  {
    switch (marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO))
    {
      case IMarker.SEVERITY_ERROR:
        return "ERROR";
      case IMarker.SEVERITY_WARNING:
        return "WARNING";
      default:
        return "INFO";
    }
  }

  /**
   * Files.walk yields a directory before its contents, so createDirectories always runs before
   * files are copied into it. REPLACE_EXISTING lets a rerun overwrite an earlier copy.
   */
  private static void copy(Path from, Path to) throws IOException
  {
    // The walk stream holds directory handles open, so try-with-resources closes it.
    try (Stream<Path> files = Files.walk(from))
    {
      for (Path file : (Iterable<Path>) files::iterator)
      {
        // For from itself, relativize gives the empty path, so copy equals to and the target root
        // gets created first.
        Path copy = to.resolve(from.relativize(file).toString());
        if (Files.isDirectory(file))
          Files.createDirectories(copy);
        else
          Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}

/*
 * JUnit tests that install, change and uninstall the XMLBeans library and builder facets on
 * projects made by the Projects helpers. They check class path containers and their resolved
 * entries, where the builder sits relative to the Java builder, and preferences under the
 * "com.bea.wlw.xmlbeans" node. They also check derived gen folders, entries in the module
 * component file, and the messages of rejected installs. tearDown deletes every project after each
 * test.
 */
package oracle.eclipse.tools.xmlbeans.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.eclipse.tools.common.util.PluginUtil;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderFacet;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderFacetConfiguration;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansFacet;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;
import oracle.eclipse.tools.xmlbeans.builder.IXMLBeansState;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;
import oracle.eclipse.tools.xmlbeans.lib.IXMLBeansLibConstants;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.After;
import org.junit.Test;

/**
 * The lib constants interface supplies the per-version container paths and bundle ids used
 * unqualified here.
 */
public class FacetTest implements IXMLBeansLibConstants
{
  /**
   * Adding this nature gives the project a .settings/org.eclipse.wst.common.component file, whose
   * source-path entries the builder test reads.
   */
  private static final String MODULE_CORE_NATURE = "org.eclipse.wst.common.modulecore.ModuleCoreNature";

  @After
  public void tearDown() throws Exception
  {
    Projects.deleteAll();
  }

  @Test
  public void libraryFacetAddsResolvedContainer() throws Exception
  {
    IJavaProject javaProject = Projects.createJava("lib23");
    Projects.install(javaProject.getProject(), XMLBeansFacet.ID, "2.3", null);

    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V23_XBEANS_CONTAINER));
    // The 2.3 container resolves to one entry: the library bundle's location, with a Javadoc
    // location attribute. findType then proves the container makes XmlObject visible.
    IClasspathEntry[] entries = JavaCore.getClasspathContainer(V23_XBEANS_CONTAINER, javaProject).getClasspathEntries();
    assertEquals(1, entries.length);
    assertEquals(PluginUtil.getPluginLocation(V23_XBEANS_BUNDLE_ID), entries[0].getPath());
    assertEquals(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, entries[0].getExtraAttributes()[0].getName());
    assertNotNull(javaProject.findType("org.apache.xmlbeans.XmlObject"));
  }

  @Test
  public void libraryFacetVersionChangesAndUninstall() throws Exception
  {
    IJavaProject javaProject = Projects.createJava("libversions");
    IProject project = javaProject.getProject();
    Projects.install(project, XMLBeansFacet.ID, "2.2", null);
    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V22_XBEANS_CONTAINER));

    // Changing the version swaps containers, removing the old one rather than adding a second.
    Projects.changeVersion(project, XMLBeansFacet.ID, "2.3");
    assertFalse(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V22_XBEANS_CONTAINER));
    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V23_XBEANS_CONTAINER));

    // Version 2.0 maps to the V21 container, as does 2.1, which the legacy check below relies on.
    Projects.changeVersion(project, XMLBeansFacet.ID, "2.0");
    assertFalse(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V23_XBEANS_CONTAINER));
    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V21_XBEANS_CONTAINER));

    Projects.install(project, XMLBeansFacet.ID, "2.0", null).uninstallProjectFacet(
        XMLBeansFacet.FACET.getVersion("2.0"), null, null);
    // Uninstalling leaves only the two raw entries the helper-created Java project started with.
    assertEquals(2, javaProject.getRawClasspath().length);

    IJavaProject legacy = Projects.createJava("lib20");
    Projects.install(legacy.getProject(), XMLBeansFacet.ID, "2.0", null);
    IClasspathEntry[] before = legacy.getRawClasspath();
    Projects.changeVersion(legacy.getProject(), XMLBeansFacet.ID, "2.1");
    // Moving from 2.0 to 2.1 keeps the same container, so the raw class path is unchanged entry
    // for entry.
    assertArrayEquals(before, legacy.getRawClasspath());
  }

  @Test
  public void libraryFacetRefusesProjectWithoutJavaNature() throws Exception
  {
    IProject project = Projects.create("plain");
    try
    {
      Projects.install(project, XMLBeansFacet.ID, "2.3", null);
      fail("installed on a project without the Java nature");
    }
    catch (CoreException ce)
    {
      // The facet failure is wrapped, so rootCause unwraps it before its message is compared.
      assertEquals(XMLBeansBuilderPlugin.getResourceString("not-java-project"), Projects.rootCause(ce).getMessage());
    }
  }

  @Test
  public void builderFacetInstallAndUninstall() throws Exception
  {
    IJavaProject javaProject = Projects.createJava("builder", MODULE_CORE_NATURE);
    IProject project = javaProject.getProject();
    Projects.install(project, XMLBeansBuilderFacet.ID, "2.2", null);

    IEclipsePreferences node = new ProjectScope(project).getNode("com.bea.wlw.xmlbeans");
    // These values show the builder facet's defaults for a null configuration: gen root, class
    // output root and type system name.
    assertEquals(".xbean_src", node.get(XMLBeansPrefs.GEN_ROOT_PREF, null));
    assertEquals(".xbean_bin", node.get("default_output", null));
    assertEquals("builderTypeSystem", node.get(XMLBeansPrefs.SCHEMA_TYPE_NAME_PREF, null));
    XMLBeansPrefs prefs = new XMLBeansPrefs(project);
    prefs.load();
    assertEquals(project.getFullPath().append("schemas"), prefs.getSourcePathsInUse().get(0).getPath());
    assertTrue(project.getFolder("schemas").exists());

    List<String> builders = builderNames(project);
    // The XMLBeans builder must precede the Java builder in the build spec, so the generated
    // sources are in place before Java compiles them.
    assertTrue(builders.indexOf(XMLBeansBuilderPlugin.BUILDER_ID) < builders.indexOf(JavaCore.BUILDER_ID));
    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_SOURCE, project.getFullPath().append(".xbean_src")));
    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_LIBRARY, project.getFullPath().append(".xbean_bin")));
    // Installing the builder facet 2.2 alone still adds the 2.3 library container.
    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V23_XBEANS_CONTAINER));
    for (String root : new String[] { ".xbean_src", ".xbean_bin" })
    {
      assertTrue(project.getFolder(root).isDerived());
      assertTrue(component(project).contains("source-path=\"/" + root + "\""));
    }

    Projects.install(project, XMLBeansBuilderFacet.ID, "2.2", null).uninstallProjectFacet(
        XMLBeansBuilderFacet.FACET.getVersion("2.2"), null, null);
    assertFalse(builderNames(project).contains(XMLBeansBuilderPlugin.BUILDER_ID));
    // The message argument prints the class path if the count is wrong.
    assertEquals(Arrays.asList(javaProject.getRawClasspath()).toString(), 2, javaProject.getRawClasspath().length);
    assertFalse(component(project).contains(".xbean_"));
    assertFalse(project.getFolder(".xbean_src").exists());
    assertFalse(project.getFolder(".xbean_bin").exists());
    assertFalse(project.getFolder("schemas").exists());
    // Uninstall removes the generated folders, the schemas folder, the source paths file and every
    // key of the preference node.
    assertFalse(prefs.getSourcePathsFile().exists());
    assertEquals(0, node.keys().length);
  }

  @Test
  public void builderFacetWithCustomConfigurationBesideLibraryFacet() throws Exception
  {
    IJavaProject javaProject = Projects.createJava("custom");
    IProject project = javaProject.getProject();
    Projects.install(project, XMLBeansFacet.ID, "2.2", null);
    XMLBeansBuilderFacetConfiguration config = new XMLBeansBuilderFacetConfiguration();
    config.setGenRoot(new Path("gen/java"));
    config.setGenClassRoot(new Path("gen-classes"));
    config.setSchemaTypeName("custom.types");
    // The library facet 2.2 was installed first, so its V22 container stays and no V23 container
    // is added.
    Projects.install(project, XMLBeansBuilderFacet.ID, "2.2", config);

    XMLBeansPrefs prefs = new XMLBeansPrefs(project);
    assertEquals(project.getFullPath().append("gen/java"), prefs.getGenRoot());
    assertEquals("custom.types", prefs.getTypeSystemName());
    assertTrue(project.getFolder("gen/java").exists());
    assertTrue(project.getFolder("gen-classes").isDerived());
    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_SOURCE, project.getFullPath().append("gen/java")));
    assertTrue(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V22_XBEANS_CONTAINER));
    assertFalse(Projects.hasEntry(javaProject, IClasspathEntry.CPE_CONTAINER, V23_XBEANS_CONTAINER));
  }

  @Test
  public void builderFacetRefusesInvalidGenRoots() throws Exception
  {
    IJavaProject javaProject = Projects.createJava("invalid");
    // Each row gives a gen root, a class root and the expected message key. For example, "gen"
    // with "gen/bin" overlaps the binary root, "src" collides with the Java source folder, and
    // "/elsewhere/gen" lies outside the project.
    String[][] roots = { { "gen", "gen/bin", "gen-root-overlaps-with-bin-root" },
                         { "src", ".xbean_bin", "path-overlaps-with-java-paths" },
                         { "/elsewhere/gen", ".xbean_bin", "path-not-in-project" } };
    for (String[] root : roots)
    {
      XMLBeansBuilderFacetConfiguration config = new XMLBeansBuilderFacetConfiguration();
      config.setGenRoot(new Path(root[0]));
      config.setGenClassRoot(new Path(root[1]));
      try
      {
        Projects.install(javaProject.getProject(), XMLBeansBuilderFacet.ID, "2.2", config);
        fail("installed with gen root " + root[0]);
      }
      catch (CoreException ce)
      {
        assertEquals(XMLBeansBuilderPlugin.getResourceString(root[2]), Projects.rootCause(ce).getMessage());
      }
    }
    // A refused install must leave no XMLBeans builder in the build spec.
    assertFalse(builderNames(javaProject.getProject()).contains(XMLBeansBuilderPlugin.BUILDER_ID));
  }

  @Test
  public void builderFacetVersionChange() throws Exception
  {
    IProject project = Projects.createXMLBeans("versions");
    Projects.write(project, "schemas/a.xsd", BuildTest.SCHEMA_A);
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);
    assertNotNull(((IXMLBeansState) builder.getState()).getSchemaTypeSystem());

    Projects.changeVersion(project, XMLBeansFacet.ID, "2.2");
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    // After switching the library to 2.2, the type system's class must come from the v22 library
    // bundle; assertSame checks the loading bundle, not just the class name.
    Class<?> typeSystem = XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem(project).getClass();
    assertSame(Platform.getBundle("oracle.eclipse.tools.xmlbeans.library.v22").loadClass(typeSystem.getName()), typeSystem);

    // Changing the builder facet version clears the builder's cached type system, so the next
    // build starts fresh.
    Projects.changeVersion(project, XMLBeansBuilderFacet.ID, "2.0");
    assertNull(((IXMLBeansState) builder.getState()).getSchemaTypeSystem());
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    assertEquals(Collections.emptyList(), Projects.errors(project));

    // With the builder removed, switching back to 2.2 recreates .xbean_src but leaves it empty.
    XMLBeansBuilder.removeBuilder(project);
    Projects.changeVersion(project, XMLBeansBuilderFacet.ID, "2.2");
    IFolder genRoot = project.getFolder(".xbean_src");
    assertTrue(genRoot.exists());
    assertEquals(0, genRoot.members().length);
  }

  /**
   * Lists builder names in build-spec order, which the position check in the builder test relies
   * on.
   */
  private static List<String> builderNames(IProject project) throws CoreException
  {
    List<String> names = new java.util.ArrayList<String>();
    for (ICommand command : project.getDescription().getBuildSpec())
      names.add(command.getBuilderName());
    return names;
  }

  private static String component(IProject project) throws Exception
  {
    return Projects.read(project.getFile(".settings/org.eclipse.wst.common.component"));
  }
}

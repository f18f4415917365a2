/*
 * Exercises the upgrade participants and the project-file helpers on hand-made, old-style
 * projects. Each upgrade test plants an old facet record, builder id or container path, asks the
 * participant to check, and expects the first action to point at the file it will change. It then
 * executes the participant and inspects the result. The JarPrefs test round-trips jar package data
 * through a project file and a preference node, then watches the prefs follow changes to the node.
 * The manifest test adds, re-adds and removes optional packages in the META-INF/MANIFEST.MF of a
 * project that has the module core nature.
 */
package oracle.eclipse.tools.xmlbeans.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.eclipse.tools.common.upgrade.IProjectUpgradeParticipant;
import oracle.eclipse.tools.xmlbeans.JarPrefs;
import oracle.eclipse.tools.xmlbeans.lib.IXMLBeansLibConstants;
import oracle.eclipse.tools.xmlbeans.lib.OptionalPackageUtil;
import oracle.eclipse.tools.xmlbeans.lib.OptionalPackageUtil.OptionalPackage;
import oracle.eclipse.tools.xmlbeans.upgrade.XMLBeansFacetsUpgradeParticipant;
import oracle.eclipse.tools.xmlbeans.upgrade.XmlBeansBuilderUpgradeParticipant;
import oracle.eclipse.tools.xmlbeans.upgrade.XmlBeansContainerUpgradeParticipant;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.jarpackager.IJarDescriptionWriter;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;
import org.junit.After;
import org.junit.Test;

public class UpgradeAndProjectFilesTest
{
  @After
  public void tearDown() throws Exception
  {
    // Removes every project so the next test starts from an empty workspace.
    Projects.deleteAll();
  }

  @Test
  public void facetsUpgradeFrom20To21() throws Exception
  {
    IProject project = Projects.create("facets20");
    // Writes the facet metadata by hand with both XMLBeans facets at 2.0, plus an unrelated facet
    // at 2.0 whose version must stay as it is.
    IFile metadata = Projects.write(project, ".settings/org.eclipse.wst.common.project.facet.core.xml",
        "<?xml version='1.0' encoding='UTF-8'?>\n<faceted-project>\n"
        + "  <installed facet='jst.java' version='1.5'/>\n  <installed facet='workshop.xmlbeans' version='2.0'/>\n"
        + "  <installed facet='workshop.xmlbeans.builder' version='2.0'/>\n  <installed facet='other' version='2.0'/>\n"
        + "</faceted-project>\n");
    IProjectUpgradeParticipant participant = new XMLBeansFacetsUpgradeParticipant();
    assertTrue(participant.check(project));
    // Only the first action is checked, and it must name the facet metadata file just written.
    assertEquals(metadata, participant.getActions(project).iterator().next().getFile());
    participant.execute(project, null);

    Map<String, String> versions = new HashMap<String, String>();
    // Parses the written file with a regular expression, mapping each installed element's facet
    // attribute to its version attribute.
    Matcher installed = Pattern.compile("<installed ([^>]*)>").matcher(Projects.read(metadata));
    while (installed.find())
      versions.put(attribute(installed.group(1), "facet"), attribute(installed.group(1), "version"));
    // Copying into a TreeMap makes the string independent of hash order: both XMLBeans facets
    // moved from 2.0 to 2.1, and the other two kept their versions.
    assertEquals("{jst.java=1.5, other=2.0, workshop.xmlbeans=2.1, workshop.xmlbeans.builder=2.1}",
        new java.util.TreeMap<String, String>(versions).toString());
    // Once executed, nothing is left to upgrade, so check now returns false.
    assertFalse(participant.check(project));
  }

  @Test
  public void builderIdUpgradeKeepsPlaceAndArguments() throws Exception
  {
    IProject project = Projects.createJava("builder20").getProject();
    IProjectDescription description = project.getDescription();
    ICommand old = description.newCommand();
    old.setBuilderName("com.bea.wlw.xmlbeans.XMLBeansBuilder");
    old.setArguments(Collections.singletonMap("key", "value"));
    // The Java builder comes from the Java nature set by createJava; the old builder is placed
    // ahead of it, with one argument, so the upgrade must keep both its position and its
    // arguments.
    ICommand java = description.getBuildSpec()[0];
    description.setBuildSpec(new ICommand[] { old, java });
    project.setDescription(description, null);

    IProjectUpgradeParticipant participant = new XmlBeansBuilderUpgradeParticipant();
    assertTrue(participant.check(project));
    assertEquals(project.getFile(".project"), participant.getActions(project).iterator().next().getFile());
    participant.execute(project, null);
    ICommand[] spec = project.getDescription().getBuildSpec();
    // The old id is replaced by the new id in the same first slot, and the Java builder stays
    // second.
    assertEquals("oracle.eclipse.tools.xmlbeans.XMLBeansBuilder", spec[0].getBuilderName());
    assertEquals("value", spec[0].getArguments().get("key"));
    assertEquals(JavaCore.BUILDER_ID, spec[1].getBuilderName());
  }

  @Test
  public void containerUpgradeKeepsIndexRulesAttributesAndExport() throws Exception
  {
    IJavaProject javaProject = Projects.createJava("container20");
    IAccessRule[] rules = { JavaCore.newAccessRule(new Path("org/apache/**"), IAccessRule.K_ACCESSIBLE) };
    IClasspathAttribute[] attributes = { JavaCore.newClasspathAttribute("key", "value") };
    List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
    // The old container is inserted between src and the JRE with an access rule, an extra
    // attribute and exported set to true, and each of these must survive the upgrade at index 1.
    classpath.add(1, JavaCore.newContainerEntry(new Path("com.bea.wlw.xmlbeans.lib/xbean"), rules, attributes, true));
    javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[0]), null);

    IProjectUpgradeParticipant participant = new XmlBeansContainerUpgradeParticipant();
    assertTrue(participant.check(javaProject.getProject()));
    assertEquals(javaProject.getProject().getFile(".classpath"),
        participant.getActions(javaProject.getProject()).iterator().next().getFile());
    participant.execute(javaProject.getProject(), null);
    IClasspathEntry entry = javaProject.getRawClasspath()[1];
    assertEquals(IXMLBeansLibConstants.V21_XBEANS_CONTAINER, entry.getPath());
    assertArrayEquals(rules, entry.getAccessRules());
    assertArrayEquals(attributes, entry.getExtraAttributes());
    assertTrue(entry.isExported());
    // Three entries show that the old container was replaced in place rather than left beside a
    // new one.
    assertEquals(3, javaProject.getRawClasspath().length);
  }

  @Test
  public void jarPrefsLoadAndFollowPreferenceChanges() throws Exception
  {
    IProject project = Projects.createJava("jar").getProject();
    JarPackageData data = new JarPackageData();
    data.setJarLocation(new Path("/tmp/types.jar"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A JarPackageData holding only a jar location is serialized with the JDT jar description
    // writer, then stored at the project file that JarPrefs reads.
    IJarDescriptionWriter writer = data.createJarDescriptionWriter(out, "UTF-8");
    writer.write(data);
    writer.close();
    IFile file = Projects.write(project, JarPrefs.JAR_PACKAGE_DATA_FILE, out.toString("UTF-8"));
    // The node is opened by the test itself and handed to JarPrefs along with the project.
    IEclipsePreferences node = new ProjectScope(project).getNode("com.bea.wlw.xmlbeans");
    node.putBoolean(JarPrefs.GENERATE_JAR_PREF, true);

    JarPrefs prefs = new JarPrefs(node, project);
    prefs.load();
    assertTrue(prefs.generateJar());
    assertEquals(new Path("/tmp/types.jar"), prefs.getJarPackageData().getJarLocation());
    prefs.getJarPackageData().setJarLocation(new Path("/tmp/saved.jar"));
    // save is not public, so it is reached by reflection, and it must return true.
    Method save = JarPrefs.class.getDeclaredMethod("save");
    save.setAccessible(true);
    assertEquals(true, save.invoke(prefs));
    // The write went through the workspace, so the file must be in sync with the disk.
    assertTrue(file.isSynchronized(IResource.DEPTH_ZERO));
    // Loading again shows that the saved location is what the file now holds.
    prefs.load();
    assertEquals(new Path("/tmp/saved.jar"), prefs.getJarPackageData().getJarLocation());

    // With prefs listening to the node, the generate flag follows the node at once. After the file
    // is deleted, setting the modified flag must leave no jar data.
    node.addPreferenceChangeListener(prefs);
    node.putBoolean(JarPrefs.GENERATE_JAR_PREF, false);
    assertFalse(prefs.generateJar());
    file.delete(true, null);
    node.putBoolean(JarPrefs.JAR_DATA_MODIFIED_PREF, true);
    assertNull(prefs.getJarPackageData());
  }

  @Test
  public void optionalPackagesInTheComponentManifest() throws Exception
  {
    // Creates a Java project that also carries the module core nature.
    IProject project = Projects.createJava("component", "org.eclipse.wst.common.modulecore.ModuleCoreNature").getProject();
    List<OptionalPackage> packages = new ArrayList<OptionalPackage>(Arrays.asList(
        new OptionalPackage("xbean", "org.apache.xmlbeans", "2.3"), new OptionalPackage("jsr173", "javax.xml.stream", null)));
    // xbean is given a version and jsr173 none, so only xbean should get a Specification-Version
    // attribute.
    OptionalPackageUtil.addOptionalPackagesToManifest(project, packages);
    // This call repeats xbean with other values and adds xbea. Afterwards the passed list holds
    // one entry, and the manifest gets xbea, so the xbean already present is dropped from the list
    // and not rewritten.
    List<OptionalPackage> again = new ArrayList<OptionalPackage>(Arrays.asList(
        new OptionalPackage("xbean", "other", "9"), new OptionalPackage("xbea", "org.apache.xbea", null)));
    OptionalPackageUtil.addOptionalPackagesToManifest(project, again);
    assertEquals(1, again.size());
    assertEquals("org.apache.xbea", manifest(project).getValue("xbea-Extension-Name"));
    // Removing what the second call added leaves the manifest as the first call wrote it, which
    // the checks below confirm.
    OptionalPackageUtil.removeOptionalPackagesFromManifest(project, again);

    Attributes attributes = manifest(project);
    // Extension-List holds names separated by spaces, in the order they were added; trim ignores
    // any trailing space.
    assertEquals("xbean jsr173", attributes.getValue("Extension-List").trim());
    assertEquals("org.apache.xmlbeans", attributes.getValue("xbean-Extension-Name"));
    assertEquals("2.3", attributes.getValue("xbean-Specification-Version"));
    assertEquals("javax.xml.stream", attributes.getValue("jsr173-Extension-Name"));
    assertNull(attributes.getValue("jsr173-Specification-Version"));

    // The name and version given here are null, so xbean is removed by its name alone, while
    // jsr173 and its attributes stay.
    OptionalPackageUtil.removeOptionalPackagesFromManifest(project,
        Collections.singletonList(new OptionalPackage("xbean", null, null)));
    attributes = manifest(project);
    assertEquals("jsr173", attributes.getValue("Extension-List").trim());
    assertNull(attributes.getValue("xbean-Extension-Name"));
    assertNull(attributes.getValue("xbean-Specification-Version"));
    assertEquals("javax.xml.stream", attributes.getValue("jsr173-Extension-Name"));
  }

  private static Attributes manifest(IProject project) throws Exception
  {
    try (FileInputStream in = new FileInputStream(project.getFile("META-INF/MANIFEST.MF").getLocation().toFile()))
    {
      // Only the main section of the manifest is returned.
      return new Manifest(in).getMainAttributes();
    }
  }

  private static String attribute(String attributes, String name)
  {
    // Matches name=value in either quote style, for example version='1.5' gives 1.5; the name is
    // used in the pattern as is, and null is returned when the attribute is absent.
    Matcher value = Pattern.compile(name + "=[\"']([^\"']*)[\"']").matcher(attributes);
    return value.find() ? value.group(1) : null;
  }
}

/*
 * JUnit tests that drive the XMLBeans builder through projects made by the Projects helpers. Each
 * test writes schema, config or other inputs, runs full, incremental or clean builds, and then
 * checks several results: generated sources under .xbean_src, compiled output under .xbean_bin and
 * bin, problem markers, listener calls, and the schema type system. The type system is read by
 * reflection because its classes come from a version-specific library. tearDown deletes every
 * project after each test, so project names and plugin-wide state such as builders and listeners
 * do not carry over.
 */
package oracle.eclipse.tools.xmlbeans.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.eclipse.tools.xmlbeans.ITypeSystemChangeListener;
import oracle.eclipse.tools.xmlbeans.IXMLBeansDependencyFactory;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderFacet;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;
import oracle.eclipse.tools.xmlbeans.builder.IXMLBeansBuilderConstants;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.After;
import org.junit.Test;

/**
 * The constants interface is implemented so XMLBEANS_PROBLEM can be used unqualified.
 */
public class BuildTest implements IXMLBeansBuilderConstants
{
  static final String SCHEMA_A = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:a='http://example.org/a'\n"
      + "    targetNamespace='http://example.org/a' elementFormDefault='qualified'>\n"
      + "  <xs:complexType name='Person'><xs:sequence><xs:element name='name' type='xs:string'/></xs:sequence></xs:complexType>\n"
      + "  <xs:element name='person' type='a:Person'/>\n"
      + "</xs:schema>\n";
  /**
   * It imports namespace a through schemaLocation 'a.xsd', resolved beside b.xsd. Tests that strip
   * that location must supply namespace a some other way.
   */
  static final String SCHEMA_B = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:a='http://example.org/a'\n"
      + "    xmlns:b='http://example.org/b' targetNamespace='http://example.org/b' elementFormDefault='qualified'>\n"
      + "  <xs:import namespace='http://example.org/a' schemaLocation='a.xsd'/>\n"
      + "  <xs:complexType name='Team'><xs:sequence><xs:element name='member' type='a:Person' maxOccurs='unbounded'/></xs:sequence></xs:complexType>\n"
      + "  <xs:element name='team' type='b:Team'/>\n"
      + "</xs:schema>\n";

  /**
   * Runs after every test, whether it passed or failed.
   */
  @After
  public void tearDown() throws Exception
  {
    Projects.deleteAll();
  }

  @Test
  public void fullBuildGeneratesTypesAndTellsListeners() throws Exception
  {
    IProject project = Projects.createXMLBeans("full");
    Projects.write(project, "schemas/a.xsd", SCHEMA_A);
    Projects.write(project, "schemas/b.xsd", SCHEMA_B);
    // Records each project passed to typeSystemChanged. It is final so the anonymous listener can
    // capture it.
    final List<IProject> told = new ArrayList<IProject>();
    ITypeSystemChangeListener listener = new ITypeSystemChangeListener()
    {
      public void typeSystemChanged(IProject changed)
      {
        told.add(changed);
      }
    };
    XMLBeansBuilderPlugin.getDefault().addTypeSystemChangeListener(listener);
    // The finally removes the listener even if the build throws, so it cannot outlive this test on
    // the plugin singleton.
    try
    {
      Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    }
    finally
    {
      XMLBeansBuilderPlugin.getDefault().removeTypeSystemChangeListener(listener);
    }
    // A full build of two schemas produces exactly one notification, carrying this project.
    assertEquals(1, told.size());
    assertEquals(project, told.get(0));

    for (String type : new String[] { "a/Person", "a/PersonDocument", "a/impl/PersonImpl", "b/Team", "b/TeamDocument" })
      assertTrue(type, project.getFile(".xbean_src/org/example/" + type + ".java").exists());
    // Holds the compiled type system: the holder class under system/ and one .xsb per type under
    // type/.
    IFolder binaries = project.getFolder(".xbean_bin/schemaorg_apache_xmlbeans");
    assertTrue(binaries.getFile("system/fullTypeSystem/TypeSystemHolder.class").exists());
    assertTrue(binaries.getFile("type/http_3A_2F_2Fexample_2Eorg_2Fa/Person.xsb").exists());
    // The class in bin shows the Java builder compiled the generated sources, so .xbean_src is on
    // the source path.
    assertTrue(project.getFile("bin/org/example/b/impl/TeamImpl.class").exists());
    // The error list printing as "[]" means the build left no error markers.
    assertEquals("[]", Projects.errors(project).toString());

    Object sts = XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem(project);
    // Trace: "org.example.a.Person" splits on a space unchanged, then the greedy ".*[.]" strips up
    // to the last dot, leaving "Person".
    assertEquals("Person", typeNames(sts).get(0).split(" ")[0].replaceAll(".*[.]", ""));

    // Renaming the element inside Person changes a.xsd, so the incremental build below has a
    // changed schema to process.
    Projects.write(project, "schemas/a.xsd", SCHEMA_A.replace("name='name'", "name='fullName'"));
    Projects.build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    assertEquals(1, told.size());
  }

  @Test
  public void typeSystemFromDiskAndSourceNames() throws Exception
  {
    IProject project = Projects.createXMLBeans("disk");
    IFile schema = Projects.write(project, "schemas/a.xsd", SCHEMA_A);
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    // With the builder dropped, the lookup below must read the type system from the project's
    // class path.
    XMLBeansBuilder.removeBuilder(project);

    IXMLBeansDependencyFactory factory =
      (IXMLBeansDependencyFactory) project.getAdapter(IXMLBeansDependencyFactory.class);
    Object sts = factory.getXMLBeansUtil().getSchemaTypeSystemFromClassPath(project);
    assertNotNull(sts);
    assertTrue(typeNames(sts).toString(), typeNames(sts).get(0).startsWith("org.example.a.Person"));
    // The names round-trip. A project-relative path also resolves to the file, while an absolute
    // URL outside the project gives null.
    assertEquals(schema, XMLBeansBuilderPlugin.fileFromSourceName(XMLBeansBuilderPlugin.sourceNameFromFile(schema), project));
    assertEquals(schema, XMLBeansBuilderPlugin.fileFromSourceName("schemas/a.xsd", project));
    assertNull(XMLBeansBuilderPlugin.fileFromSourceName("http://example.org/a.xsd", project));
  }

  /**
   * Maps namespace a to package com.acme.people, so Person is generated under com/acme/people
   * instead of org/example/a.
   */
  static final String CONFIG_A = "<xb:config xmlns:xb='http://xml.apache.org/xmlbeans/2004/02/xbean/config'>\n"
      + "  <xb:namespace uri='http://example.org/a'><xb:package>com.acme.people</xb:package></xb:namespace>\n"
      + "</xb:config>\n";
  static final String INVALID = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
      + "  <xs:element name='ok' type='xs:string'/>\n"
      + "  <xs:element name='broken' type='xs:string' bogus='yes'/>\n"
      + "</xs:schema>\n";
  static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:xs='http://www.w3.org/2001/XMLSchema'\n"
      + "    xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' targetNamespace='http://example.org/svc'>\n"
      + "  <types><xs:schema targetNamespace='http://example.org/svc'><xs:element name='order' type='xs:int'/></xs:schema></types>\n"
      + "  <binding name='b' type='b'><operation name='o'><input><soap:body use='encoded'/></input></operation></binding>\n"
      + "</definitions>\n";

  @Test
  public void wsdlConfigJavaAndContentAdapterInputs() throws Exception
  {
    IProject project = Projects.createXMLBeans("inputs");
    Projects.write(project, "schemas/a.xsd", SCHEMA_A);
    Projects.write(project, "schemas/a.xsdconfig", CONFIG_A);
    IFile wsdl = Projects.write(project, "schemas/svc.wsdl", WSDL);
    Projects.write(project, "schemas/people/Named.java", "package people;\npublic interface Named { String getName(); }\n");
    // c.xsdtext is SCHEMA_B without its schemaLocation and is read through TextSchemaAdapter.
    // Namespace a still resolves because a.xsd is compiled in the same build.
    Projects.write(project, "schemas/c.xsdtext", SCHEMA_B.replace("schemaLocation='a.xsd'", ""));
    // calls is static and shared across builds, so it is cleared to count only this build's two
    // calls: create, then generate.
    TextSchemaAdapter.calls.clear();
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);

    assertTrue(project.getFile(".xbean_src/com/acme/people/Person.java").exists());
    assertTrue(project.getFile(".xbean_src/org/example/svc/OrderDocument.java").exists());
    assertTrue(project.getFile(".xbean_src/org/example/b/Team.java").exists());
    assertEquals("[create c.xsdtext, generate c.xsdtext]", TextSchemaAdapter.calls.toString());
    IMarker[] warnings = Projects.markers(wsdl);
    assertEquals(1, warnings.length);
    assertEquals(IMarker.SEVERITY_WARNING, warnings[0].getAttribute(IMarker.SEVERITY, -1));
    assertEquals(XMLBeansBuilderPlugin.getResourceString("wsdl-uses-soap-encoding"), warnings[0].getAttribute(IMarker.MESSAGE, ""));
    assertEquals("[]", Projects.errors(project).toString());
  }

  @Test
  public void problemMarkers() throws Exception
  {
    IProject project = Projects.createXMLBeans("problems");
    IFile invalid = Projects.write(project, "schemas/invalid.xsd", INVALID);
    // The file is well-formed XML but not a schema, which draws the not-an-xsd marker rather than
    // a parse error.
    IFile notSchema = Projects.write(project, "schemas/other.xsd", "<notes><note>not a schema</note></notes>\n");
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    IMarker[] markers = Projects.markers(invalid);
    assertTrue(markers.length > 0);
    assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
    assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
    assertEquals(XMLBeansBuilderPlugin.getResourceString("not-an-xsd"), Projects.markers(notSchema)[0].getAttribute(IMarker.MESSAGE, ""));

    // Each following step breaks the project in a different way and rebuilds. Each check reads the
    // first marker on the project itself.
    new ProjectScope(project).getNode("com.bea.wlw.xmlbeans").removeNode();
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    assertEquals(XMLBeansBuilderPlugin.getResourceString("prefs-node-missing"),
        Projects.markers(project)[0].getAttribute(IMarker.MESSAGE, ""));

    project.getFolder("schemas").delete(true, null);
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    assertEquals(XMLBeansBuilderPlugin.getString("src-folder-missing", project.getFullPath().append("schemas")),
        Projects.markers(project)[0].getAttribute(IMarker.MESSAGE, ""));

    IProjectDescription description = project.getDescription();
    description.setNatureIds(new String[0]);
    project.setDescription(description, null);
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    assertEquals(XMLBeansBuilderPlugin.getString("project-missing-java-nature", project.getName()),
        Projects.markers(project)[0].getAttribute(IMarker.MESSAGE, ""));
  }

  @Test
  public void incrementalBuildsAndClean() throws Exception
  {
    IProject project = Projects.createXMLBeans("incremental");
    Projects.write(project, "schemas/a.xsd", SCHEMA_A);
    IFile b = Projects.write(project, "schemas/b.xsd", SCHEMA_B);
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    IFolder genRoot = project.getFolder(".xbean_src");
    // The stamps map paths under .xbean_src to their modification stamps, so output left untouched
    // keeps an equal value.
    Map<String, Long> before = Projects.stamps(genRoot);

    // Adding a 'league' element to b yields LeagueDocument, while the a and Team sources must keep
    // their stamps, i.e. not be rewritten.
    Projects.write(project, "schemas/b.xsd", SCHEMA_B.replace("</xs:schema>", "<xs:element name='league' type='b:Team'/></xs:schema>"));
    Projects.build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    Map<String, Long> after = Projects.stamps(genRoot);
    assertTrue(after.containsKey(".xbean_src/org/example/b/LeagueDocument.java"));
    assertEquals(before.get(".xbean_src/org/example/a/impl/PersonImpl.java"), after.get(".xbean_src/org/example/a/impl/PersonImpl.java"));
    assertEquals(before.get(".xbean_src/org/example/b/Team.java"), after.get(".xbean_src/org/example/b/Team.java"));

    // Deleting b.xsd must remove only the sources it produced; Person from a.xsd stays.
    b.delete(true, null);
    Projects.build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    assertFalse(project.getFile(".xbean_src/org/example/b/Team.java").exists());
    assertTrue(project.getFile(".xbean_src/org/example/a/Person.java").exists());

    // Adding the config moves Person's package, and the old org.example.a source must be deleted.
    Projects.write(project, "schemas/a.xsdconfig", CONFIG_A);
    Projects.build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    assertTrue(project.getFile(".xbean_src/com/acme/people/Person.java").exists());
    assertFalse(project.getFile(".xbean_src/org/example/a/Person.java").exists());

    Projects.write(project, "schemas/invalid.xsd", INVALID);
    Projects.build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    assertTrue(Projects.errors(project).size() > 0);
    // A clean build removes the XMLBeans problem markers and empties the gen root, but keeps the
    // .xbean_bin folder itself.
    project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
    assertEquals(0, project.findMarkers(XMLBEANS_PROBLEM, true, IResource.DEPTH_INFINITE).length);
    assertEquals(0, genRoot.members().length);
    assertTrue(project.getFolder(".xbean_bin").exists());
  }

  @Test
  public void preferencesTheBuildHonours() throws Exception
  {
    IJavaProject old = Projects.createJava("old");
    // Compliance 1.4 is set before the builder facet is installed, so the facet copies it into
    // JAVA_VERSION_PREF.
    old.setOption(JavaCore.COMPILER_COMPLIANCE, "1.4");
    Projects.install(old.getProject(), XMLBeansBuilderFacet.ID, "2.2", null);
    assertEquals("1.4", new XMLBeansPrefs(old.getProject()).getPrefsNode().get(XMLBeansPrefs.JAVA_VERSION_PREF, null));
    Projects.write(old.getProject(), "schemas/b.xsd", SCHEMA_B);
    Projects.write(old.getProject(), "schemas/a.xsd", SCHEMA_A);
    Projects.build(old.getProject(), IncrementalProjectBuilder.FULL_BUILD);
    // With Java 1.4 the generated Team lacks getMemberList, the List accessor for the unbounded
    // member element.
    assertFalse(Projects.read(old.getProject().getFile(".xbean_src/org/example/b/Team.java")).contains("getMemberList"));

    IProject project = Projects.createXMLBeans("prefs");
    IEclipsePreferences node = new XMLBeansPrefs(project).getPrefsNode();
    // Skipping Java generation and turning validation off lets INVALID build without errors and
    // leaves .xbean_src empty.
    node.putBoolean(XMLBeansPrefs.SKIP_JAVA_GENERATION_PREF, true);
    node.putBoolean(XMLBeansPrefs.VALIDATE_SCHEMAS_PREF, false);
    node.flush();
    Projects.write(project, "schemas/invalid.xsd", INVALID);
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    assertEquals("[]", Projects.errors(project).toString());
    assertEquals(0, project.getFolder(".xbean_src").members().length);
    // INVALID declares only elements, so there are no global types but two document types: 'ok'
    // and 'broken'.
    assertTrue(typeNames(XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem(project)).isEmpty());
    assertEquals(2, ((Object[]) sts(project).getClass().getMethod("documentTypes").invoke(sts(project))).length);
    assertTrue(XMLBeansBuilderPlugin.getDefault().getPreferences(project).isSkipJavaGeneration());

    node.putBoolean(XMLBeansPrefs.SKIP_ANNOTATIONS_PREF, true);
    node.putBoolean(XMLBeansPrefs.PARTICLE_VALID_RESTRICTION_PREF, false);
    node.putBoolean(XMLBeansPrefs.UNIQUE_PARTICLE_ATTRIBUTION_PREF, false);
    node.put(XMLBeansPrefs.URI_RESOLUTION_PREF, XMLBeansPrefs.DOWNLOAD_NETWORK_URLS);
    // The empty entry between the two commas is dropped, so the option holds just {urn:a, urn:b}.
    node.put(XMLBeansPrefs.NAMESPACES_TO_IGNORE_PREF, "urn:a,,urn:b");
    IXMLBeansDependencyFactory factory = (IXMLBeansDependencyFactory) project.getAdapter(IXMLBeansDependencyFactory.class);
    // XmlOptions come back as Object from the version-specific library, so their methods are
    // reached by reflection.
    Object options = factory.getXMLBeansUtil().createXmlOptions(new XMLBeansPrefs(project));
    java.lang.reflect.Method get = options.getClass().getMethod("get", Object.class);
    // COMPILE_NO_VALIDATION comes from VALIDATE_SCHEMAS_PREF=false set above; the other four come
    // from the preferences just put.
    for (String option : new String[] { "COMPILE_NO_ANNOTATIONS", "COMPILE_NO_PVR_RULE", "COMPILE_NO_UPA_RULE",
                                        "COMPILE_NO_VALIDATION", "COMPILE_DOWNLOAD_URLS" })
      assertTrue(option, (Boolean) options.getClass().getMethod("hasOption", Object.class).invoke(options, option));
    assertEquals(new java.util.HashSet<String>(Arrays.asList("urn:a", "urn:b")), get.invoke(options, "COMPILE_MDEF_NAMESPACES"));
    assertEquals("1.5", get.invoke(options, "GENERATE_JAVA_VERSION"));
  }

  @Test
  public void classpathContributions() throws Exception
  {
    IProject library = Projects.createXMLBeans("library");
    Projects.write(library, "schemas/a.xsd", SCHEMA_A);
    Projects.build(library, IncrementalProjectBuilder.FULL_BUILD);

    IProject project = Projects.createXMLBeans("user");
    IJavaProject javaProject = JavaCore.create(project);
    List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
    classpath.add(JavaCore.newProjectEntry(library.getFullPath()));
    javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[0]), null);
    // Without schemaLocation, namespace a can only come from the library project's class path
    // entry.
    IFile b = Projects.write(project, "schemas/b.xsd", SCHEMA_B.replace("schemaLocation='a.xsd'", ""));
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    // By default class path contributions are ignored, so a:Person is unresolved and Team is not
    // generated.
    assertFalse(project.getFile(".xbean_src/org/example/b/Team.java").exists());

    new XMLBeansPrefs(project).getPrefsNode().putBoolean(XMLBeansPrefs.INCLUDE_CLASSPATH_CONTRIBUTIONS, true);
    // With contributions included, the library's compiled type for namespace a resolves, so b.xsd
    // compiles cleanly.
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    assertEquals(0, Projects.markers(b).length);
    assertTrue(project.getFile(".xbean_src/org/example/b/Team.java").exists());
    assertEquals(Collections.emptyList(), Projects.errors(project));
  }

  @Test
  public void workspaceListenersAndCompilationParticipant() throws Exception
  {
    IProject project = Projects.createXMLBeans("listeners");
    Projects.write(project, "schemas/a.xsd", SCHEMA_A);
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    IEclipsePreferences apt = new ProjectScope(project).getNode("org.eclipse.jdt.apt.core");
    // Naming an APT generated-source folder lets the build tell apart build path problems about it
    // from unrelated ones.
    apt.put("org.eclipse.jdt.apt.genSrcDir", ".apt_generated");
    IMarker aptProblem = project.createMarker(IJavaModelMarker.BUILDPATH_PROBLEM_MARKER);
    aptProblem.setAttribute(IMarker.MESSAGE, "Missing folder .apt_generated");
    IMarker otherProblem = project.createMarker(IJavaModelMarker.BUILDPATH_PROBLEM_MARKER);
    otherProblem.setAttribute(IMarker.MESSAGE, "Missing folder lib");
    // The build removes only the marker mentioning .apt_generated; the one about lib stays.
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    assertFalse(aptProblem.exists());
    assertTrue(otherProblem.exists());

    // A deleted gen root is recreated by the next incremental build.
    project.getFolder(".xbean_src").delete(true, null);
    Projects.build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    assertTrue(project.getFolder(".xbean_src").exists());

    assertNotNull(XMLBeansBuilder.getBuilder(project));
    // Deleting the project drops its builder, so getBuilder returns null afterwards.
    project.delete(true, null);
    assertNull(XMLBeansBuilder.getBuilder(project));
  }

  private static Object sts(IProject project)
  {
    return XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem(project);
  }

  /** The Java names of the global types of a SchemaTypeSystem, read without linking to XMLBeans. */
  static List<String> typeNames(Object sts) throws Exception
  {
    List<String> names = new ArrayList<String>();
    // getClass reflection avoids linking to XMLBeans. String.valueOf turns a null Java name into
    // "null" instead of throwing.
    for (Object type : (Object[]) sts.getClass().getMethod("globalTypes").invoke(sts))
      names.add(String.valueOf(type.getClass().getMethod("getFullJavaName").invoke(type)));
    return names;
  }
}

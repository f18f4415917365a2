package oracle.eclipse.tools.xmlbeans.verdep;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.eclipse.tools.common.builder.BuilderUtils;
import oracle.eclipse.tools.common.util.classloader.ClassLoaderThatDoesntCacheAndLockJars;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.IXMLBeansConstants;
import oracle.eclipse.tools.xmlbeans.IXMLBeansUtil;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;
import oracle.eclipse.tools.xmlbeans.builder.IXMLBeansState;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;

import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public final class XMLBeansUtilImpl implements IXMLBeansUtil {
	private static final String STS_CLASS_PREFIX = "schemaorg_apache_xmlbeans.system.";

	@Override
	public Object createXmlOptions(XMLBeansPrefs prefs) {
		IEclipsePreferences prefsNode = prefs.getPrefsNode();
		XmlOptions options = new XmlOptions();

		// Skip annotations: default is false
		if (prefsNode.getBoolean(XMLBeansPrefs.SKIP_ANNOTATIONS_PREF, XMLBeansPrefs.DEFAULT_SKIP_ANNOTATIONS))
			options.setCompileNoAnnotations();

		// Particle valid restriction: default is true
		if (!prefsNode.getBoolean(XMLBeansPrefs.PARTICLE_VALID_RESTRICTION_PREF, XMLBeansPrefs.DEFAULT_PARTICLE_VALID_RESTRICTION))
			options.setCompileNoPvrRule();

		// Unique particle attribution: default is true
		if (!prefsNode.getBoolean(XMLBeansPrefs.UNIQUE_PARTICLE_ATTRIBUTION_PREF, XMLBeansPrefs.DEFAULT_UNIQUE_PARTICLE_ATTRIBUTION))
			options.setCompileNoUpaRule();

		// Validate schemas: default is true
		if (!prefsNode.getBoolean(XMLBeansPrefs.VALIDATE_SCHEMAS_PREF, XMLBeansPrefs.DEFAULT_VALIDATE_SCHEMAS))
			options.setCompileNoValidation();

		// URI resolution option: default is wtp-uri-resolver
		if (prefsNode.get(XMLBeansPrefs.URI_RESOLUTION_PREF, XMLBeansPrefs.DEFAULT_URI_RESOLUTION).equals(XMLBeansPrefs.DOWNLOAD_NETWORK_URLS)) {
			options.setCompileDownloadUrls();
		}

		// Set the Java version in the XmlOptions
		options.setGenerateJavaVersion(prefsNode.get(XMLBeansPrefs.JAVA_VERSION_PREF, 
				XMLBeansPrefs.DEFAULT_JAVA_VERSION));

		// Set the skip duplicate checking options
		String namespacesToIgnore = prefsNode.get(XMLBeansPrefs.NAMESPACES_TO_IGNORE_PREF, null);
		Set<String> namespaceSet = new HashSet<String>();
		if (namespacesToIgnore != null) {
			// StringTokenizer skips empty tokens but does not trim, so "a,,b" gives {a, b} and "
			// b" keeps its space.
			StringTokenizer st = new StringTokenizer(namespacesToIgnore, ",");
			while (st.hasMoreTokens())
				namespaceSet.add(st.nextToken());
			// A value made only of commas yields no tokens, and then the option is left unset.
			if (namespaceSet.size() > 0)
				options.setCompileMdefNamespaces(namespaceSet);
		}

		return options;
	}

	@SuppressWarnings("restriction")
	@Override
	public Object getSchemaTypeSystem(IProject project) {
		// Only checked when assertions are enabled.
		assert project != null: "Cannot specify a null project";

		XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);

		SchemaTypeSystem sts = getFromBuilder(builder);
		if (sts == null) {
			// Holding the workspace build rule keeps a build from changing the builder state while
			// the classpath copy is loaded and stored.
			ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().buildRule();
			try {
				Job.getJobManager().beginRule(rule, null);

				// No STS on the builder yet, so check for a compiled STS on the classpath
				// while holding the build rule, and hand it to the builder's state.
				sts = (SchemaTypeSystem)getSchemaTypeSystemFromClassPath(project);

				if (sts != null && builder != null) {
					IXMLBeansState state = (IXMLBeansState)builder.getState();
					state.setSchemaTypeSystem(sts);
				}
			} finally {
				// Released in finally so a failed load never leaves the build rule held.
				Job.getJobManager().endRule(rule);
			}
		}

		if (sts == null) {
			// Still nothing, so fetch the builder again outside the rule and retry
			builder = XMLBeansBuilder.getBuilder(project);
			sts = getFromBuilder(builder);
		}

		return sts;
	}

	private SchemaTypeSystem getFromBuilder(XMLBeansBuilder builder) {
		SchemaTypeSystem sts = null;
		if (builder != null) {
			IXMLBeansState state = (IXMLBeansState)builder.getState();
			sts = (SchemaTypeSystem)state.getSchemaTypeSystem();
		}
		return sts;
	}

	@SuppressWarnings("restriction")
	@Override
	public Object getSchemaTypeSystemFromClassPath(IProject project) {
		SchemaTypeSystem sts = null;
		
		try {
			// Without the XMLBeans builder on the project there is no type system to load
			if (! BuilderUtils.hasBuilder(project, IXMLBeansConstants.BUILDER_ID)) {
				return null;
			}
			
			// Get the prefs for this project
			XMLBeansPrefs prefs = new XMLBeansPrefs(project);
			prefs.load();
			boolean includeClasspathContributions = prefs.includeClasspathContributions();
			
			// Create an array of URLs based on include classpath contributions
			URL[] urls = null;
			if (includeClasspathContributions) {
				File[] cp = XMLBeansPrefs.getClasspath(prefs);
				// Slot 0 is reserved for the generated class root, so the classpath entries start
				// at index 1; three classpath files give four URLs.
				urls = new URL[cp.length + 1];
				int i = 1;
				for (File file : cp) {
					urls[i++] = file.toURL();
				}
			} else {
				// Two slots when classpath contributions are excluded: slot 0 for the generated
				// class root, slot 1 for the generated source root.
				urls = new URL[2];
			}
			
			// We'll put the class root directory on the URL class loader to read the STS
			// First slot in the url array
			File file = project.getLocation().removeLastSegments(1).append(prefs.getGenClassRoot()).toFile();
			urls[0] = file.toURL();
			
			if (! includeClasspathContributions) {
				// We'll also put the generated root dir on the url class loader
				// Second slot in the URL array
				file = project.getLocation().removeLastSegments(1).append(prefs.getGenRoot()).toFile();
				urls[1] = file.toURL();
			}
			
			// Create the right classloader and parent it off (at the least) the XMLBeans jar
			ClassLoader loader = new ClassLoaderThatDoesntCacheAndLockJars(urls, SchemaTypeSystem.class.getClassLoader());
			 
			// The compiled type system is looked up under this fixed package prefix followed by
			// the configured name.
			sts = XmlBeans.typeSystemForClassLoader(loader, STS_CLASS_PREFIX + prefs.getTypeSystemName());
			LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(),  "Loaded SchemaTypeSystem for project " + project);
		} catch (ExceptionInInitializerError eiie) {
			LoggingService.logException(XMLBeansBuilderPlugin.PLUGIN_ID, eiie, 
					"Existing SchemaTypeSystem was compiled with a different XMLBeans version");
			return null;
		} catch (Exception e) {
			// Any failure means no type system is available
			return null;
		} catch (NoClassDefFoundError error) {
			return null;
		}
			
		return sts;
	}
}

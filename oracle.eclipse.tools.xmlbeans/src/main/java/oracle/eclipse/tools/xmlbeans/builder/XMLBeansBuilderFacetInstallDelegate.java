package oracle.eclipse.tools.xmlbeans.builder;

import java.util.List;

import oracle.eclipse.tools.common.builder.BuilderPathPrefs;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.GenRootValidator;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderFacetConfiguration;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansEnabler;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Install delegate for the automated build Project Facet
 * 
 * @see IDelegate
 */
public final class XMLBeansBuilderFacetInstallDelegate implements IDelegate {

	/*
	 * Implements the method defined in IDelegate <br>
	 * Enables automatic builds of XMLBeans for a project after validating the
	 * project and its gen roots. Adding the builder is delegated to the
	 * XMLBeansEnabler class.
	 * 
	 * @param project The project to install the builder on
	 * @param feature The IProjectFacetVersion for this facet
	 * @param config The IProjectFacetConfiguration object to use for creating the prefs
	 * @param monitor An IProgressMonitor to handle cancellation
	 * @exception CoreException Thrown when the plugin needs to stop an invoked operation and indicate the problem 
	 * @see IDelegate#execute(org.eclipse.core.resources.IProject,
	 *      org.eclipse.wst.common.project.facet.core.IProjectFacetVersion,
	 *      Object, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void execute(final IProject project, IProjectFacetVersion feature,
			Object config, IProgressMonitor monitor) throws CoreException {
		// There are three units. One is worked after the prefs are saved and one is given to
		// addBuilder. Folder creation uses a zero-tick sub-monitor.
		if (monitor != null)
			monitor.beginTask(XMLBeansBuilderPlugin
					.getResourceString("feature-install-task"), 3);
		try {
			//1. Check for java nature
			IJavaProject javaProject = null;
			// JavaCore.create is evaluated only when the Java nature is present, and it assigns
			// the javaProject passed to the validators below.
			if (!project.hasNature(JavaCore.NATURE_ID) ||
					(javaProject = JavaCore.create(project)) == null) {
				throw new CoreException(new Status(IStatus.ERROR,
						XMLBeansBuilderPlugin.PLUGIN_ID, 0,
						XMLBeansBuilderPlugin
								.getResourceString("not-java-project"), null));
			}
			//2. Check gen roots validity
			XMLBeansBuilderFacetConfiguration xbeansConfig = null;
			// A null config means default settings. A config of another type fails the cast, and
			// the catch below turns that into a CoreException.
			if (config == null) {
				xbeansConfig = new XMLBeansBuilderFacetConfiguration();
			} else {
				xbeansConfig = (XMLBeansBuilderFacetConfiguration)config;
			}
			XMLBeansPrefs preProjectPrefs = xbeansConfig.getXMLBeansPrefs();
			// The gen root is validated with true and the gen class root with false. The second
			// check runs only if the first is not an error, so at most one error is reported.
			String genRoot = preProjectPrefs.getGenRoot().toString();
			String genClassRoot = preProjectPrefs.getGenClassRoot().toString();
			IStatus status = GenRootValidator.validate(genRoot, genClassRoot, true, javaProject, null);
			if(status.getSeverity() !=IStatus.ERROR){
				status = GenRootValidator.validate(genClassRoot, genRoot, false, javaProject, null);
			}
			if(status.getSeverity() ==IStatus.ERROR){
				throw new CoreException(status);
			}
			// Validation used the prefs from before setProject. The prefs are fetched again
			// afterwards for the values that are saved.
			xbeansConfig.setProject(project);
			XMLBeansPrefs postProjectPrefs = xbeansConfig.getXMLBeansPrefs();

			// Do not use the Java source paths by default.
			postProjectPrefs.getPrefsNode().putBoolean(BuilderPathPrefs.USE_JAVA_SRC_PATHS_PREF, false);

			// Create the default custom source folder and add it to the source paths.
			IFolder folder = project.getFolder(postProjectPrefs.getDefaultCustomSrcPath());
			if (!folder.exists()) {
				folder.create(true, true, monitor != null ? new SubProgressMonitor(
						monitor, 0) : null);
			}
			List<IClasspathEntry> srcPaths = postProjectPrefs.getSourcePaths();
			// The new entry is added without checking whether the list already contains it.
			srcPaths.add(JavaCore.newSourceEntry(folder.getFullPath()));
			postProjectPrefs.save();
			if (monitor != null)
				monitor.worked(1);
			XMLBeansEnabler enabler = new XMLBeansEnabler();
			enabler.setCalledFromFacetDelegate();
			enabler.addBuilder(
					project,
					postProjectPrefs,
					monitor != null ? new SubProgressMonitor(monitor, 1)
							: null);
		} catch (Exception e) {
			// Every failure, including the CoreExceptions thrown above, is replaced by a generic
			// status with the original as its cause. That status is then logged and rethrown.
			CoreException ce = new CoreException(new Status(IStatus.ERROR,
					XMLBeansBuilderPlugin.PLUGIN_ID, 0, XMLBeansBuilderPlugin
							.getResourceString("error-enabling-builder"), e));
			LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
			throw ce;
		} finally {
			// done() runs on both success and failure.
			if (monitor != null)
				monitor.done();
		}
	}
}

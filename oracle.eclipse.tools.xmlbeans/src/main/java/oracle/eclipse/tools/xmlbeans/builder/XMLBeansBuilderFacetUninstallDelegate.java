package oracle.eclipse.tools.xmlbeans.builder;

import oracle.eclipse.tools.common.util.logging.LoggingService;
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
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Uninstall delegate for the automated build Project Facet
 * 
 * @see IDelegate
 */
public final class XMLBeansBuilderFacetUninstallDelegate implements IDelegate {

	/*
	 * Implements the method defined in IDelegate <br>
	 * Disables the automatic builds of XMLBeans on a project. Removing the
	 * builder is delegated to the XMLBeansEnabler class.
	 * 
	 * @param project The project to deactivate the builder on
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
		// There are two units. Deleting the folder uses a zero-tick sub-monitor and removeBuilder
		// gets one.
		if (monitor != null)
			monitor.beginTask(XMLBeansBuilderPlugin
					.getResourceString("feature-uninstall-task"), 2); //$NON-NLS-1$
		XMLBeansBuilderFacetConfiguration xbeansConfig = null;
		if (config != null) {
			 xbeansConfig = (XMLBeansBuilderFacetConfiguration)config;
		} else {
			xbeansConfig = new XMLBeansBuilderFacetConfiguration();
		}
		
		try {
			xbeansConfig.setProject(project);
			XMLBeansPrefs prefs = xbeansConfig.getXMLBeansPrefs();
			
			// Delete the default custom source folder if it is empty.
			IFolder folder = project.getFolder(prefs.getDefaultCustomSrcPath());
			// exists() is checked first because members() throws a CoreException for a missing
			// folder. A folder with any content is left in place.
			if (folder.exists() && folder.members().length == 0) {
				// force is false and no local history is kept.
				folder.delete(false, false, monitor != null ? new SubProgressMonitor(
						monitor, 0) : null);
			}
			
			// The builder is removed whether or not the folder was deleted.
			new XMLBeansEnabler().removeBuilder(
					project,
					prefs,
					monitor != null ? new SubProgressMonitor(monitor, 1)
							: null);
		} catch (Exception e) {
			// Any failure is wrapped in a generic status with the original as its cause, then
			// logged and rethrown.
			CoreException ce = new CoreException(new Status(IStatus.ERROR,
					XMLBeansBuilderPlugin.PLUGIN_ID, 0, XMLBeansBuilderPlugin
							.getResourceString("error-disabling-builder"), e));
			LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
			throw ce;
		} finally {
			if (monitor != null)
				monitor.done();
		}
	}
}

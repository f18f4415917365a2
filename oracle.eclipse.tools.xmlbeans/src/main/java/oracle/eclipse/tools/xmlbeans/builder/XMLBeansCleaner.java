package oracle.eclipse.tools.xmlbeans.builder;

import java.util.List;
import java.util.Set;

import oracle.eclipse.tools.common.builder.ICleaner;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * Cleaner of builder output for the XMLBeans builder. Handles cleaning markers
 * and output as well as flushing the builder's state.
 * 
 */
public final class XMLBeansCleaner implements ICleaner
{
    /**
     * Shared builder whose state and prefs are read on every clean.
     */
    private final XMLBeansBuilder fBuilder;
    
    public XMLBeansCleaner(XMLBeansBuilder builder)
    {
        fBuilder = builder;
    }
    
    @Override
    public String getBeginResource()
    {
        return XMLBeansBuilderPlugin.getResourceString("starting-clean");
    }
    
    @Override
    public int getProgressSize()
    {
        return 3;
    }
    
    @Override
    public void clean(IProgressMonitor monitor) throws CoreException
    {
        // Instance cleaning never deletes the gen roots themselves, only their derived contents.
        clean(monitor, false, fBuilder, (XMLBeansPrefs) fBuilder.getPrefs());
    }

    /**
     * Clears problem markers, resets the builder state, then empties or removes both gen roots.
     * Builder and monitor may be null; prefs may not.
     */
    public static void clean(IProgressMonitor monitor, boolean deleteGenRoots, XMLBeansBuilder builder, XMLBeansPrefs prefs)
            throws CoreException
    {
        IXMLBeansState state = null;
        
        if (builder != null)
            state = (IXMLBeansState) builder.getState();

        if (monitor != null)
            monitor.beginTask(XMLBeansBuilderPlugin.getResourceString("clean"), 2);

        try
        {
            XMLBeansCleaner.cleanMarkers(prefs);
            
            if (monitor != null)
                monitor.worked(1);
            
            // The state is reset before the cancel check below, so a cancel at that point keeps
            // the reset even though both roots are left untouched.
            if (state != null)
            {
                state.flushGeneratedFiles();
                state.getFolders().clear();
            }

            checkCancel(monitor);
            XMLBeansCleaner.cleanGenRoots(prefs, deleteGenRoots, monitor);
        }
        finally
        {
            // Runs on failure and on cancellation too, so the state is always flushed and the
            // monitor closed.
            if (state != null)
                state.flush(false);
            
            if (monitor != null)
                monitor.done();
        }
    }
    
    /**
     * Clean generation markers for the builder using the given preferences.
     * Removes markers in the generation output roots, source paths, and the project
     * itself.
     */
    public static void cleanMarkers(XMLBeansPrefs prefs) throws CoreException
    {
        // Clean all markers for the project itself
        prefs.getProject().deleteMarkers(IXMLBeansBuilderConstants.XMLBEANS_PROBLEM, true, IResource.DEPTH_ZERO);

        // Remove markers from generated directories
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        
        // deleteMarkers throws for a resource that does not exist, hence the exists checks.
        IFolder genRoot = root.getFolder(prefs.getGenRoot());
        
        if (genRoot.exists())
            genRoot.deleteMarkers(IXMLBeansBuilderConstants.XMLBEANS_PROBLEM, true, IResource.DEPTH_INFINITE);        
            
        IFolder genClassRoot = root.getFolder(prefs.getGenClassRoot());
        
        if (genClassRoot.exists())
            genClassRoot.deleteMarkers(IXMLBeansBuilderConstants.XMLBEANS_PROBLEM, true, IResource.DEPTH_INFINITE);
   
        List<IClasspathEntry> srcPaths = prefs.getSourcePathsInUse();

        for (IClasspathEntry srcPath : srcPaths)
        {
            IPath path = srcPath.getPath();
            // findMember returns null for paths not in the workspace; those entries are skipped.
            IResource srcFolder = root.findMember(path);
            
            if (srcFolder != null)
                srcFolder.deleteMarkers(IXMLBeansBuilderConstants.XMLBEANS_PROBLEM, true, IResource.DEPTH_INFINITE);
        }
    }
    
    public static void flushState(XMLBeansPrefs prefs) throws CoreException
    {
        XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(prefs.getProject());
        
        // If the builder is null, there is nothing to flush anyway
        if (builder != null)
            ((IXMLBeansState) builder.getState()).flush();
    }
    

    
    /**
     * Clean both of the gen roots, optionally deleting the roots themselves.
     */
    public static void cleanGenRoots(XMLBeansPrefs prefs, boolean deleteRoots, IProgressMonitor monitor)
            throws CoreException
    {
        cleanRoot(prefs.getGenRoot(), deleteRoots, monitor);
        cleanRoot(prefs.getGenClassRoot(), deleteRoots, monitor);
    }

    /**
     * Clean a gen root directory path.
     */
    public static void cleanRoot(IPath path, boolean deleteRoot, IProgressMonitor monitor) throws CoreException
    {
        IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder(path);

        // A missing root reports no progress.
        if (!folder.exists())
            return;
        
        // Keeping the root: only its direct members are deleted, each as a whole, and non-derived
        // members stay.
        if (!deleteRoot)
        {
            IResource[] members = folder.members();
            
            for (IResource member : members)
            {            
                // Checked between members, so a cancel stops after the current deletion and leaves
                // the rest.
                checkCancel(monitor);

                attemptToDelete(member, monitor);
            }            
        }
        else
        {
            attemptToDelete(folder, monitor);
        }
        
        if (monitor != null)
            monitor.worked(1);
    }

    /**
     * Delete a resource, if possible.
     * 
     * @return <code>true</code> if the resource is deleted successfully,
     *         <code>false</code> otherwise
     */
    private static boolean attemptToDelete(IResource resource, IProgressMonitor monitor)
    {
        try
        {
            // Non-derived resources are left alone and reported as not deleted, with no marker.
            if (resource.isDerived() == false)
                return false;

            // FORCE deletes even when the workspace is out of sync with the file system.
            resource.delete(IResource.FORCE, monitor);

            return true;
        }
        catch (CoreException ce)
        {
            LoggingService.logException(XMLBeansBuilderPlugin.PLUGIN_ID, ce);

            // A marker failure is ignored so the caller still gets false rather than an exception.
            try
            {
                if (resource != null)
                    XMLBeansBuilder.createMarker(resource, XMLBeansBuilderPlugin.getString(
                            "error-cleaning-project", resource.getFullPath(), ce.getLocalizedMessage()), IMarker.SEVERITY_ERROR); //$NON-NLS-1$
            }
            catch (CoreException e)
            {
            }

            return false;
        }
    }

    private static void checkCancel(IProgressMonitor monitor)
    {
        if ((monitor != null) && monitor.isCanceled())
        {
            // Unchecked, so it passes through callers and through the finally block in clean.
            throw new OperationCanceledException();
        }
    }

    /**
     * Deletes the files specified and ignores those that could not be deleted
     * correctly.
     * 
     * @param files
     * @param state
     * @param prefs
     * @param monitor
     * @throws CoreException
     */
    public static void deleteFiles(Set<IFile> files, IXMLBeansState state, XMLBeansPrefs prefs,
            IProgressMonitor monitor) throws CoreException
    {
        // Entries found under either gen root are removed from files whether or not their deletion
        // succeeds, so afterwards files holds only entries not found under either root.
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        
        // Don't delete gen roots, but delete any subfolders
        deleteDir(files, state, true, root.getFolder(prefs.getGenRoot()), monitor);

        deleteDir(files, state, true, root.getFolder(prefs.getGenClassRoot()), monitor);
    }

    /**
     * Delete a directory and its subdirectories. Will not delete the folder if
     * it has any undeleted files within it. Will only delete resources that are
     * derived.
     * 
     * @param files
     * @param state
     * @param genRoot
     * @param folder
     * @param monitor
     * @return
     * @throws CoreException
     */
    private static boolean deleteDir(Set<IFile> files, IXMLBeansState state, boolean genRoot, IFolder folder,
            IProgressMonitor monitor) throws CoreException
    {
        // True means the folder is gone, deleted or never present. A folder is kept if any member
        // is kept: with Foo.java listed in files and notes.txt not, Foo.java is deleted but the
        // folder stays.
        boolean allDeleted = true;
        
        if (folder.exists() == false)
            return true;
        
        IResource[] members = folder.members();

        for (IResource member : members)
        {
            if (member instanceof IFolder)
            {
                if (!deleteDir(files, state, false, (IFolder) member, monitor))
                    allDeleted = false;
            }
            else if ((member instanceof IFile) && (files.contains(member)))
            {
                files.remove(member);
                                
                if (!attemptToDelete(member, monitor))
                    allDeleted = false;
            }
            else
            {
                allDeleted = false;
            }
        }

        if (allDeleted)
        {        
            // Gen roots are kept even when emptied; only subfolders can go.
            if (genRoot)
                return false;
            
            // If we don't know about this folder, don't delete it
            if (!state.getFolders().contains(folder))
                return false;

            if (!folder.isDerived())
            {
                LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Folder " + folder + " not derived");
                
                return false;
            }
            
            // Deleted folders are dropped from the state so it matches the workspace.
            boolean deleted = attemptToDelete(folder, monitor);
            
            if (deleted)
                state.getFolders().remove(folder);
            
            return deleted;
        }
        
        return false;
    }
}

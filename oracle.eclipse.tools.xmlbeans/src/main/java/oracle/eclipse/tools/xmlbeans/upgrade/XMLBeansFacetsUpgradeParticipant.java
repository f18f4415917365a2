/*
 * Moves projects from the 2.0 XMLBeans facets to version 2.1 by editing the installed-facet
 * entries in the project's facet metadata. check picks projects that have the 2.0 XMLBeans facet
 * installed, and prepare names the facet settings file as the file this upgrade edits. execute
 * loads the metadata, changes the version of each matching facet, and writes the file back only if
 * at least one entry changed.
 */
package oracle.eclipse.tools.xmlbeans.upgrade;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.eclipse.tools.common.upgrade.AbstractProjectUpgradeParticipant;
import oracle.eclipse.tools.common.upgrade.IProjectUpgradeParticipant;
import oracle.eclipse.tools.common.util.wtp.FacetedProjectMetadata;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderFacet;
import oracle.eclipse.tools.xmlbeans.XMLBeansFacet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class XMLBeansFacetsUpgradeParticipant
	extends AbstractProjectUpgradeParticipant
{
	private static final Set<String> FACETS = new HashSet<String>();
	static
	{
		FACETS.add( XMLBeansFacet.ID );
		FACETS.add( XMLBeansBuilderFacet.ID );
	}

    public boolean check( final IProject project ) throws CoreException
    {
        return XMLBeansFacet.is20Installed( project );
	}
    
    protected void prepare( final IProject project,
                            final Set<IProjectUpgradeParticipant.Action> actions )
    {
        // This is the standard faculty WTP facet settings file, where installed facets and their
        // versions are recorded, so it is declared as an EDIT action.
        final IFile f = project.getFile( ".settings/org.eclipse.wst.common.project.facet.core.xml" );
        actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, f ) );
    }

	public void execute( final IProject project,
	                     final IProgressMonitor monitor )
	    throws CoreException
	{
	    // A project without facet metadata has nothing to rewrite, so execute returns without
	    // touching the project.
	    if( ! FacetedProjectMetadata.isFacetedProject( project ) )
	    {
	        return;
	    }

	    final FacetedProjectMetadata metadata = new FacetedProjectMetadata( project );
	    // The flag stays false when no facet matched, so save is skipped and the settings file is
	    // left unchanged.
	    boolean modified = false;
	    
        final Iterator iterator = metadata.getInstalledFacets().iterator();
        
        while( iterator.hasNext() )
        {
            final FacetedProjectMetadata.InstalledFacet f = (FacetedProjectMetadata.InstalledFacet) iterator.next();
            
            // Each installed facet is tested against the core facet at 2.0 first and then against
            // the builder facet at 2.0. A facet that matches neither, such as one already at 2.1,
            // keeps its version.
            if( XMLBeansFacet.checkFacetVersion( f, XMLBeansFacet.VERSION_2_0 ) )
            {
                f.setVersion( XMLBeansFacet.VERSION_2_1 );
                modified = true;
            }
            else if( XMLBeansBuilderFacet.checkFacetVersion( f, XMLBeansBuilderFacet.VERSION_2_0 ) )
            {
                f.setVersion( XMLBeansFacet.VERSION_2_1 );
                modified = true;
            }
        }
        
        // Every version change is made in memory on the metadata object, so nothing reaches disk
        // until this save.
        if( modified )
        {
            metadata.save( project );
        }
	}
	
}

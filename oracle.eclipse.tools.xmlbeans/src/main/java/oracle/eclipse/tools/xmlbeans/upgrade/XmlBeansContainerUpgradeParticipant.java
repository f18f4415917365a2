/*
 * Points classpath container entries that use the old XMLBeans library container id at the version
 * 2.1 XBeans library container. check marks which entries need the upgrade, and execute replaces
 * the marked entry in the array it is given, at the given index. Rewriting the slot in place
 * leaves the order of the other entries unchanged.
 */
package oracle.eclipse.tools.xmlbeans.upgrade;

import oracle.eclipse.tools.common.upgrade.AbstractClasspathUpgradeParticipant;
import oracle.eclipse.tools.xmlbeans.lib.XBeansLibClasspathContainer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public final class XmlBeansContainerUpgradeParticipant
    extends AbstractClasspathUpgradeParticipant
{
    private static final String OLD_CONTAINER_ID = "com.bea.wlw.xmlbeans.lib";

    @Override
    protected boolean check( final IJavaProject javaProject,
                             final IClasspathEntry entry )
        throws CoreException
    {
        // The kind is tested first, so a library or project entry is never matched. Only the first
        // path segment is compared, so a path such as com.bea.wlw.xmlbeans.lib/extra also matches.
        if( entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER && entry.getPath().segment( 0 ).equals( OLD_CONTAINER_ID ) )
        {
            return true;
        }
        
        return false;
    }

    @Override
    protected void execute(final IJavaProject javaProject,
                           final IClasspathEntry[] classpath,
                           final int index)
        throws CoreException
    {
        final IClasspathEntry existingEntry = classpath[ index ];
        // A fixed target path is used, so any extra segments of the old container path are
        // dropped.
        final IPath containerPath = XBeansLibClasspathContainer.V21_XBEANS_CONTAINER;
        // Access rules, extra attributes and the exported flag are copied from the old entry, so
        // only the container path changes.
        final IClasspathEntry newEntry = JavaCore.newContainerEntry
            ( containerPath,
              existingEntry.getAccessRules(),
              existingEntry.getExtraAttributes(),
              existingEntry.isExported() );
        classpath[ index ] = newEntry;
    }
    
}

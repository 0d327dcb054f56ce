package fi.solnotec.data.tree;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Tree implementation of the file system. One single root node 
 * may not exist on all file systems, so the roots are the ones
 * listed by the system.
 */
public class FileTree implements Tree<File>
{
	private static final long serialVersionUID = 1L;

	/*
	 * (non-Javadoc)
	 * @see fi.solnotec.data.tree.Tree#getRoots()
	 */
    public List<File> getRoots()
    {
    	// call getChildren with a null node to have it list all roots
    	return getChildren( null );
    }

    /* (non-Javadoc)
     * @see fi.solnotec.data.tree.Tree#getParents(java.io.Serializable)
     */
	@Override
	public List<File> getParents( File node )
	{
		// A null node and a file system root both have no parent, and both give null rather than
		// an empty list.
		if ( node != null )
		{
			File parent = node.getParentFile();
			if ( parent != null )
				return Arrays.asList( parent );
		}
		return null;
	}

    /*
     * (non-Javadoc)
     * @see fi.solnotec.data.tree.Tree#getChildren(java.io.Serializable)
     */
	@Override
    public List<File> getChildren( File node )
    {
    	List<File> list = null;
		if ( node != null )
		{
			// listFiles gives null for a plain file or a directory that cannot be read, so such
			// nodes give null children rather than an empty list.
			File[] children = node.listFiles();
			if ( children != null )
				list = Arrays.asList( children );
		}
		else
		{
			// root level, return roots that the system can handle
			list = Arrays.asList( File.listRoots() );
		}
		return list;
    }
    
}

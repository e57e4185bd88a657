/*
 * Maps the text name of each item kind to its ItemKind constant through a read-only map filled
 * once in a static block.
 */
package app.filemanager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ItemTypes
{
	public enum ItemKind {
		NOTYPE,
		DIR,
		UPLOAD,
		CREATEFOLDER,
		DOWNLOAD_NOID,
		INTO,
		DELETE_FILE,
		RENAME
	}
	public static final Map<String, ItemKind> typesByName ;
	static
	{
    	Map aMap = new HashMap() ;
    	aMap.put( "NOTYPE", ItemKind.NOTYPE ) ;
    	aMap.put( "DIR", ItemKind.DIR ) ;
    	aMap.put( "UPLOAD", ItemKind.UPLOAD ) ;
    	aMap.put( "CREATEFOLDER", ItemKind.CREATEFOLDER ) ;
    	aMap.put( "DOWNLOAD_NOID", ItemKind.DOWNLOAD_NOID ) ;
        aMap.put( "INTO", ItemKind.INTO ) ;
    	aMap.put( "DELETE_FILE", ItemKind.DELETE_FILE ) ;
    	aMap.put( "RENAME", ItemKind.RENAME ) ;

        // Wrapping makes put or remove on typesByName throw; each key equals its constant's own
        // name.
        typesByName = Collections.unmodifiableMap( aMap ) ;
	}
}

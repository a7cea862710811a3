/*
 * Orders files by the integer that follows a shared name prefix, so with prefix "p" the name p2
 * sorts before p10, which plain string order would reverse.
 */
package com.brirevio.toolkit.queue.file;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File>{
	
	private String fileNamePrefix;
	public FileComparator(String fileNamePrefix){
		this.fileNamePrefix = fileNamePrefix;
	}
	public int compare(File o1, File o2) {
		String aName = o1.getName();
        String bName = o2.getName();
        // A name without the prefix compares as smaller whichever argument it is; when both lack
        // it, the first argument is reported smaller.
        if((aName.startsWith(fileNamePrefix) == false)){
        	return -1;
        }else if((bName.startsWith(fileNamePrefix)==false)){
        	return 1;
        }
        
        int substringIndex = fileNamePrefix.length();
        try{
        	int aIndex = Integer.parseInt(aName.substring(substringIndex));
        	int bIndex = Integer.parseInt(bName.substring(substringIndex));
        	
	        return aIndex - bIndex;
        }catch(Exception e){
        	return -1; 
        }
        
	}
}

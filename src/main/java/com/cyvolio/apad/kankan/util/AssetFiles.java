/*
 * Copies the web resources bundled in the APK assets into a directory on disk, once per
 * destination. copyResource checks for a marker file. If the marker is missing, it deletes the
 * directory, walks the asset tree with xcopy and then writes the marker. Name filters decide which
 * asset folders are copied. Return codes are 0 for success, -1 when a directory or file cannot be
 * created or deleted, -5 when the path to clear is not a directory, and -9 on an IOException.
 */
package com.cyvolio.apad.kankan.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetFiles {
	
	/**
	 * Written as the last step of a full copy. Its presence means a copy already finished, so
	 * deleting it forces a fresh copy on the next call.
	 */
	final String END_RES_FILE = "end_1_4_4_9.dat";
	
    public int copyResource(AssetManager assetManager, String destPath)
    {
        boolean bCopied;
        int ret = -9;

        bCopied = needCopyResourceFile(destPath);
        if(!bCopied)
        {
            ret = 0;	//已经 copy 过了，所以直接返回成功
            return ret;
        }

        // Clearing first removes leftovers from an earlier copy that never reached the marker
        // step. A nonzero rdDir result is returned as is and nothing is copied.
        ret = rdDir(destPath);	//first remove the folder
        if(ret == 0)
        {
        	ret = xcopy(assetManager, "", destPath);
        	if(ret == 0)
        	{
        		// Written only after xcopy returns 0, so a failed copy leaves no marker and the
        		// next call starts over.
        		ret = addEndFile(destPath);
        	}
        }
        return ret;
    }
    public boolean needCopyResourceFile(String destPath)
    {
        File fileTest;
        fileTest = new File(destPath+"/"+END_RES_FILE);

    	return !fileTest.exists();
    }
    
    /**
     * Writes a one-byte file; only its existence matters to needCopyResourceFile.
     */
    private int addEndFile(String destPath) {
        try 
        {
        	FileOutputStream fos = new FileOutputStream(destPath+"/"+END_RES_FILE);
        	fos.write(0);
            fos.close();
            return 0;
        }
        catch (IOException e) 
        {
            Util.log("addEndFile", "IOException:" + e.getMessage());
        }

		return -9;
	}
    
    /**
     * "www", "FlvPlayer" and the asset root "" must match exactly, while the other names match as
     * substrings. A full path such as js/lib or a name such as mycss also passes, but www/docs
     * does not.
     */
    private boolean isOurResourceDir(String strPath){
    	return (strPath.equals("www") || strPath.equals("")
    			|| strPath.equals("FlvPlayer")
    			|| strPath.contains("images")|| strPath.contains("js")
    			|| strPath.contains("swf")|| strPath.contains("css")|| strPath.contains("scripts"));
    }
    
    /**
     * True only for files named android* or combobox* directly inside images; fastXcopy skips
     * these.
     */
    private boolean isAndroidSBFile(String strFileDir,String strFileName){
    	return  (strFileDir.equals("images") && 
    			(strFileName.startsWith("android") || strFileName.startsWith("combobox")));
    }
    
    /**
     * Deletes any existing destination, then reads the asset into a buffer sized by available()
     * with one read and writes the whole buffer out. It returns 0 unless an IOException occurs, in
     * which case it returns -9.
     */
    private  int copyOneFile(AssetManager assetManager,String assetFilePath, String dstFilePath)
    {
    	FileOutputStream fos = null;
    	File fileDst = null;
    	try {
    		fileDst = new File(dstFilePath);
    		if (fileDst.exists())
    		{
    			fileDst.delete();
    		}
    		InputStream is = assetManager.open(assetFilePath);
    		//复制文件
    		int size = is.available();
    		byte[] buffer = new byte[size];
    		int lenRead = is.read(buffer);
    		// A read of -1 creates no destination file, yet 0 is still returned below.
    		if (lenRead >= 0) 
    		{
    			fos = new FileOutputStream(dstFilePath);
    			fos.write(buffer);
    			fos.close();
    		}
    		is.close();
    		return 0;
    	}
    	catch (IOException e) 
    	{
    		Util.log("copyOneFile", "IOException:" + e.getMessage());
    	}
    	return -9;
    }
    
    /**
     * Returns 0 if the path already exists or mkdirs creates it along with any missing parents,
     * otherwise -1.
     */
    public int mkDir(String destPath)
    {
    	Util.log(" AssetFiles.java ", " mkDir destPath : " + destPath);
        File file = new File(destPath);
        if(!file.exists()) 
        {
        	Util.log(" AssetFiles.java ", " file.exists(): " + file.exists());          
            if(!file.mkdirs())
            {
                return -1;
            }
        }
        return 0;
    }
    
    /**
     * Walks the listing in order, recursing into subdirectories and deleting files, and then
     * deletes the directory itself. A missing path counts as success. The first failed file delete
     * returns -1 and the first failing subdirectory returns its own code, which leaves later
     * entries in place.
     */
    public int rdDir(String destPath)
    {
    	Util.log("AssetFiles.java ", " rdDir : " + destPath);
	    File fileDir = new File(destPath);
	    if(!fileDir.exists())
	    {
	    	return 0;
	    }
	    if(fileDir.isDirectory())
	    {
	    	String  list[];
	    	list = fileDir.list();
	    	String strFileName;
	    	int ret;
	    	for(int i=0;i<list.length;i++)
	    	{
	    		strFileName = destPath+"/"+list[i];
	    		File file = new File(strFileName);
	    		if(file.isDirectory())
	    		{
	                ret = rdDir(strFileName);
	                if(ret != 0)
	                {
	                	return ret; //EXIT FAILURE
	                }		        				
	    		}
	    		else
	    		{
	    			boolean ret_bool = file.delete();
	    			if(!ret_bool)
	    			{
	    				return -1;
	    			}
	    		}
	    	}
	    	fileDir.delete();
	    }
    	else
    	{
    		return -5;
    	}
    	return 0;	    	
    }
    
    /**
     * A flat two-level copy. At the top level it copies entries starting with gougou directly. For
     * each entry that passes isOurResourceDir, it copies that folder's direct children, skipping
     * the android and combobox files under images. Every other entry is dropped. Asset paths are
     * built from entry names alone, relative to the asset root. Per-file results are not checked,
     * so only a failing mkDir or an IOException gives a nonzero result.
     */
    private int fastXcopy(AssetManager assetManager,String srcPath, String destPath)
    {
	    	try 
	    	{
	    		String  [] list,list1;        	
	        	list = assetManager.list(srcPath);
	        	String strTmpFilePath,strTmpFileName;
	        	int ret = mkDir(destPath);
	        	if(ret != 0)
	        	{
	        		return ret;
	        	}
	        	for(int i=0;i<list.length;i++)
	        	{
	        		strTmpFileName = list[i];
	        		//1.是我们工程中需要拷贝的文件,留在apk
	        		if(strTmpFileName.startsWith("gougou"))
	        		{
	        			strTmpFileName = list[i];
                        strTmpFilePath = destPath + "/" + strTmpFileName;
       					copyOneFile(assetManager,strTmpFileName,strTmpFilePath); 
	        			continue;
	        		}
	        		//2.是我们won站点工程中需要拷贝的文件
	        		if(isOurResourceDir(strTmpFileName))
	        		{
	        			String strTmpFileDir = strTmpFileName;
		        		strTmpFileName = destPath + "/" + strTmpFileName;
		        		//网页资源目录下的文件都拷过来
		        		ret = mkDir(strTmpFileName);
                        list1 = assetManager.list(strTmpFileDir);
		        		for(int j=0;j<list1.length;j++)
		        		{
		        			strTmpFileName = list1[j];
		        			if(isAndroidSBFile(strTmpFileDir,strTmpFileName))
		        			{
		        				continue;
		        			}
	        	            strTmpFileName = strTmpFileDir + "/" + list1[j];
	                        strTmpFilePath = destPath + "/" + strTmpFileName;    
	                        copyOneFile(assetManager,strTmpFileName,strTmpFilePath);
		        		}
		        		continue;
	        		}
	        		//other is not our, is drop
	        	}
	        	return 0;
	    	}
	    	catch(IOException e)
	    	{
	    		Util.log("fastXcopy", "IOException:" + e.getMessage());
	    	}
	    	return -9;    		
    }
    
	/**
	 * A name containing a dot is copied as a file. Any other name is treated as a folder and is
	 * descended into only if isOurResourceDir accepts its full path; otherwise it is skipped and 0
	 * is returned. The root "" always passes. For example, js/app.js with destination /res becomes
	 * /res/js/app.js.
	 */
	private int xcopy(AssetManager assetManager,String srcPath, String destPath)
    {
    	File srcFile;
    	try 
    	{
    		// kankan.html is kept out of the file branch. It then fails isOurResourceDir and is
    		// skipped.
    		if((srcPath.contains(".")) && !srcPath.equals("kankan.html"))
    		{
    			copyOneFile(assetManager,srcPath,destPath); 
    		}
    		else
    		{
    			//网页资源目录（js css 等）都需要拷过来
    			if((isOurResourceDir(srcPath)))
    			{
    				/*
    				 * Our "images" folder is not copied to the
    				 * "resource/" dir (including subfolders).
    				 * */
    				if (srcPath.compareTo("images") == 0 
    						&& destPath.substring(0, destPath.indexOf("images") - 1)
    									.endsWith("resource"))
    				{
    					// For example, srcPath images with destPath /data/resource/images: the
    					// text before /images is /data/resource, which ends in resource, so the
    					// folder is not copied.
    					return 0;
    				}
    				
    				srcFile = new File(destPath);
            		if(!srcFile.exists())
            		{
            			   if(!srcFile.mkdirs())
                		   {
                			   return -1;
                		   }
            		}
            		
                	String  [] list;        	
                	list = assetManager.list(srcPath);
                	int ret = 0;
                	for(int i=0;i<list.length;i++)
                	{
                		// Skipping blank names keeps the loop from recursing into the same path
                		// again.
                		if(!list[i].equalsIgnoreCase(""))
                		{
                			String newSrcPath;
                			// At the root the child path is the bare name, so asset paths never
                			// start with a slash.
                			if (srcPath.equals("")){
                			    newSrcPath = srcPath;
                			} else {
                			    newSrcPath = srcPath + "/";
                			}
                			newSrcPath += list[i];
                			
                            String newDestPath;
                            if(destPath.endsWith("/"))
                            {
                                newDestPath = destPath + list[i];
                            }
                            else
                            {
                                newDestPath = destPath + "/" + list[i];
                            }
                            
                            ret = xcopy(assetManager,newSrcPath,newDestPath);
                            if(ret != 0)
                            {
                                // The first nonzero child result stops the loop and is returned.
                                // copyOneFile results are not passed up.
                                break;
                            }
                		}
                	}
                	return ret;
    			}	
    		}
    		return 0;
    	}
    	catch(IOException e)
    	{
    		Util.log("xcopy", "IOException:" + e.getMessage());
    	}
    	return -9;
	}    
}

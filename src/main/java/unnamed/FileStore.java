/*
 * Maps storage paths onto the com.siemens.mp.io.File API, rooted at root. open, list and delete
 * strip the first two slash-separated parts of a path and resolve the rest under root. The handle
 * that open returns is what close, size, read and write take. Failures surface as IOException,
 * except in list, which returns null instead.
 */
package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

public class FileStore extends StorageBase {
    /**
     * One File instance serves every handle, so open, close, size, read and write all go through
     * it.
     */
    public File file=new File();
	/**
	 * Prefix put before every resolved path, joined to it with a slash.
	 */
	public String root="0:";
    
    public FileStore(){
    }
       
    /** Реально открывает файл.
    * @param path Имя файла.
    * @param flags Режим открытия файла.
    * @return Описатель открытого файла.
    */  
    public final int open(String path,int flags) throws IOException {
      try{

	 // Drops everything up to the first slash and then up to the second: "/a/dir/f.txt" gives s1
	 // "a/dir/f.txt" and s2 "dir/f.txt", opened as "0:/dir/f.txt". With no slash, indexOf gives -1
	 // and substring(0) keeps the string whole.
	 int start = path.indexOf('/');
	 int end = path.length();
	 String s1 = path.substring(start + 1, end);
	 start = s1.indexOf('/');
	 end = s1.length();
   	 String s2 = s1.substring(start + 1, end);
   	 
	 	System.out.println("OpenFile ("+root+"/"+s2+")");
	 	// In mode 1 the file must already exist; a zero from File.exists counts as missing.
	 	if (flags==1 && File.exists(root+"/"+s2)==0) {
	     		throw new IOException("Файл не найден");
	 	}
	 	return file.open(root+"/"+s2);
      }catch(Exception e){e.printStackTrace();throw (IOException)e;}
    }
    
    /** Реально закрывает файл.
    * @param fileHandle Описатель закрываемого файла.
    */
     public final void close(int fileHandle) throws IOException {
       try{ 	file.close(fileHandle);}catch(Exception e){throw (IOException)e;}
    } 
    

    public final int size(int fileHandle) throws IOException {
     try{
    	return file.length(fileHandle);
     }catch(Exception e){throw (IOException)e;}
    } 

    public final int read(int fileHandle,byte[] data,int offset,int size) throws IOException
    {
     try{
     	return file.read(fileHandle,data,offset,size);
     }catch(Exception e){throw (IOException)e;}
    }

    public final void write(int fileHandle,byte[] data,int offset,int size)  throws IOException
    {
    try{
        // A negative result from File.write becomes an IOException.
        if (file.write(fileHandle,data,offset,size)<0)
	{
     		throw new IOException("Ошибка записи файла");
	}
    }catch(Exception e){throw (IOException)e;}
    }
    
   public final String[] list(String path) {
        // The root lists a single entry, "a/", and that first path part is the one the stripping
        // below discards.
        if (path.equals("/"))
        {
          String[] s=new String[1];
	  s[0]="a/";
	  return s;
        }
	Vector v=new Vector(); 
        try{
	 int start = path.indexOf('/');
	 int end = path.length();
	 String s1 = path.substring(start + 1, end);
	 start = s1.indexOf('/');
	 end = s1.length();
   	 String s2 = s1.substring(start + 1, end);
    
         String[] s=File.list(root+"/"+s2); 
         // Returns null both when File.list gives null and, through the catch, on any failure.
         if (s==null) return null;
	 // Directory names get a trailing slash; each name is appended straight to s2 for the
	 // directory check.
	 for (int i=0;i<s.length;i++) 
	   if (File.isDirectory(root+"/"+s2+s[i]))  v.addElement(s[i]+"/"); else v.addElement(s[i]);
        } catch (Exception e){System.out.println(e); return null;}
        String[] ret=new String[v.size()];
        v.copyInto(ret);
        return ret; 
    }
    
    public final void delete(String path) throws IOException {
      try {

	 int start = path.indexOf('/');
	 int end = path.length();
	 String s1 = path.substring(start + 1, end);
	 start = s1.indexOf('/');
	 end = s1.length();
   	 String s2 = s1.substring(start + 1, end);
    
        System.out.println("Удаление "+root+"/"+s2);
        // Any exception from deletion is rethrown as an IOException carrying only its message.
        File.delete(root+"/"+s2);
       } catch (Exception e){throw new IOException(e.getMessage());}
    }
}

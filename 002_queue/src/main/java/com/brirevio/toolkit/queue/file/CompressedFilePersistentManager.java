/*
 * Turns objects into GZIP-compressed Java serialization bytes and back by overriding the two
 * conversion hooks of FilePersistentManager, leaving the rest of the storage behaviour to the
 * parent. convert2Bytes chains ObjectOutputStream into GZIPOutputStream into an in-memory buffer,
 * and convert2Object runs the reverse chain over a byte array. The main method is a quick
 * round-trip check that prints the compressed size and the elapsed time.
 */
package com.brirevio.toolkit.queue.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressedFilePersistentManager extends FilePersistentManager {
	private static Logger logger = LoggerFactory.getLogger(CompressedFilePersistentManager.class);

    public CompressedFilePersistentManager(String storageLocation){
        super(storageLocation);
    }

    /**
     * A null buffer yields null. Data that is not GZIP or is corrupt surfaces as IOException, and
     * an unknown class surfaces as ClassNotFoundException.
     */
    @Override
    public Object convert2Object(byte[] objBuff) throws IOException, ClassNotFoundException{
    	Object obj = null;
        if (objBuff != null) {
        	InputStream bais = new GZIPInputStream(new ByteArrayInputStream(objBuff));
            try {
                ObjectInputStream in = new ObjectInputStream(bais);
                obj = in.readObject();
            
                in.close();
            } finally {
                bais.close();
            }
        }
        return obj;
    }
    
    /**
     * Failures are logged and not thrown, so a null result is the only sign that the object, or
     * something it references, could not be serialized.
     */
    @Override
    public byte[] convert2Bytes(Object obj) {
    	byte[] objBuff = null;
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            ObjectOutputStream out = new ObjectOutputStream(gos);
            out.writeObject(obj);
            gos.finish();// flush the remaining compressed data

            out.close();
            gos.close();
            // The buffer is read only after the streams are closed, so the GZIP trailer is part of
            // the returned bytes.
            objBuff = baos.toByteArray();
            baos.close();
        }catch(Exception e){
        	if(e instanceof NotSerializableException){
        		logger.error("Convert object into bytes error with NotSerializableException.",e);	
        	}else{
        		logger.error("Convert object into bytes error.",e);
        	}
        }
        return objBuff;
    }

    /**
     * Builds a manager on a fixed path and round-trips one instance once, printing the byte count
     * and milliseconds taken.
     */
    public static void main(String args[]) {
        FilePersistentManager f= new CompressedFilePersistentManager("c:/ttt");
        // Declared inside a static method, this local class has no enclosing instance, so only its
        // own fields are serialized; only aa and bbb get values below.
        class Test implements Serializable{
        	private static final long serialVersionUID = 1L;
			private String bbb;
        	private int aa;
        	private Date aadf;
        	
        	private String name;
        	private String bbb1;
        	private int aa1;
        	private Date aadf1;
        	
        	private String name1;
        }
        
        Test t = new Test();
        t.aa=12;
        t.bbb = "asdfasdf";
        try {
        	long start = System.currentTimeMillis();
        	for(int i=0;i<1;i++){
	            byte[] bts = f.convert2Bytes(t);
	            f.convert2Object(bts);
	            System.out.println("byts="+bts.length);
        	}
            System.out.println("cost="+(System.currentTimeMillis()-start));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }
}

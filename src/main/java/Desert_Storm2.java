/*
 * Runs as the MIDlet entry point: startApp builds a GameCanvas and makes it the current display.
 * loadImages unpacks images from one packed resource, and the resourceStream and offsets fields
 * are the state it shares with readLeInt, readChunk and readFully, so those helpers only work
 * while loadImages has the stream open. loadProgress and saveProgress keep one int, the reached
 * level, as record 1 of the "gladsave" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Desert_Storm2 extends MIDlet {
   /**
    * Set by the constructor, so once the platform creates the MIDlet it refers to it; destroyApp
    * goes through it.
    */
   public static Desert_Storm2 instance = null;
   private GameCanvas canvas;
	
	public Desert_Storm2() {
		instance = this;        
    }

	private InputStream resourceStream = null;
	private int[] offsets;
	
	public void startApp() {
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
	}
	
	/**
	* Loads all images packed in the DesertStorm.msr resource.
	* The resource starts with the image count and an offset table (little-endian ints),
	* followed by the image data.
	* @return The loaded images, or null if reading failed.
	*/
	protected Image [] loadImages() {
		try {
			resourceStream = getClass().getResourceAsStream("DesertStorm.msr");
	         // The stored count is one less than the number of offset entries: a stored 2 gives 3
	         // offsets and 3 slots, but at most 2 images, since image i spans offsets i to i+1.
	         int numImages = readLeInt() + 1; 
			Image[] images = new Image[numImages];
			offsets = new int[numImages];
			for (int i = 0; i < numImages; i++) {
				offsets[i] = readLeInt();
			}
			// Chunks are read one after another straight after the table, so the offsets only give
			// lengths and the data must lie contiguously in index order; the last slot stays null,
			// as does any image whose bytes fail to decode.
			for (int i = 0; i < numImages -1; i++) {
				byte[] chunk = readChunk(i);
				try {
					images[i] = Image.createImage(chunk, 0, chunk.length);
				} catch(Exception e) {
				}
			}
			return images;
		}
		catch(Exception e) {
			
		} finally {
			try {
				resourceStream.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			resourceStream = null;
		}

		return null;
	}
 
	private byte[] readFully(byte[] buffer) {
		try {
			int bytesRead = 0;
			while (true) {
				// Loops until the buffer is full or the stream ends; an exception ends the loop
				// and leaves the unread tail of the buffer as zeros.
				int curr = resourceStream.read(buffer, bytesRead, buffer.length - bytesRead);
				bytesRead += curr;
				if ((curr == -1) || (bytesRead >= buffer.length)) {
					break;
				}
			}
		} catch (Exception e) {
			
		}
		return buffer;
	}
	
	
	/**
	* Read a chunk of an image.
	* @param index The index of the chunk to read.
	* @return A byte array containing the chunk data.
	*/
	private byte[] readChunk(int index) {
		// With offsets 0, 100 and 250, chunk 0 is 100 bytes and chunk 1 is 150 bytes.
		int len = offsets[index + 1] - offsets[index];
		byte[] result = new byte[len];
		
		try {
			result = readFully(result);
		} catch (Exception e) {
			System.out.println("==" + e);
		}
		return result;
	}

	/**
	* Read a little-endian 32-bit integer from the resource stream.
	* @return The integer value.
	*/
	private int readLeInt() throws Exception{
		byte[] four = new byte[4];
			four = readFully(four);
		// Each byte is masked with 0xFF to undo sign extension, then shifted by its position;
		// bytes 0x10, 0, 0, 0 give 16.
		return (four[0] & 0xFF) + ((four[1] & 0xFF)<<8) + ((four[2] & 0xFF)<<16) + ((four[3] & 0xFF)<<24);
	}
	
	public int loadProgress()
    	{
        	RecordStore rs = null;
        	byte[] savedLevelBytes = null;
        	
	        try{
	        		// With false, a missing store throws instead of being created, and the empty
	        		// catch turns that into a return of 0.
	        		rs = RecordStore.openRecordStore("gladsave", false);
	        		if (rs.getNumRecords() != 0) {
	    				savedLevelBytes = rs.getRecord(1);
	    			}
	    			rs.closeRecordStore();
	        }
	        catch( Exception e ){}
	        

	        if( savedLevelBytes == null )
	            		return 0;
	        
	        ByteArrayInputStream bais = new ByteArrayInputStream(savedLevelBytes);
	        DataInputStream dis = new DataInputStream(bais);
	
	        int savedLevel = 0;
	        
	        try {
	        	// Reads the 4-byte big-endian int that writeInt stores in saveProgress; a shorter
	        	// record fails here and the level stays 0.
	        	savedLevel = dis.readInt();
	        } catch (IOException e1) {
	        	e1.printStackTrace();
	        }
	        
	        try {
	        	bais.close();
	        } catch (IOException e) {
	        } // Catch and ignore
	        
	        return savedLevel;
    }
	
	public void saveProgress(int level)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
                
        try {
        		dos.writeInt(level);
        } catch (IOException e1) {
        		e1.printStackTrace();
        }
                
        byte[] savedLevelBytes = baos.toByteArray();
                
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("gladsave", true);

            // The first record added to a new store gets id 1, the id that setRecord overwrites
            // and loadProgress reads.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(savedLevelBytes, 0, savedLevelBytes.length);
            }
            else
            {
                rs.setRecord(1,savedLevelBytes, 0, savedLevelBytes.length);
            }
            
            rs.closeRecordStore();
        }
        catch(javax.microedition.rms.RecordStoreException e)
        {
                e.printStackTrace();
                // A failed add or set (a full store, say) still closes the store it opened.
                try {
                        if (rs != null) rs.closeRecordStore();
                } catch (javax.microedition.rms.RecordStoreException e2) {
                }
        }
    	
        try {
                dos.close();
        } catch (IOException e1) {
                e1.printStackTrace();
        }
        dos = null;
        try {
                baos.close();
        } catch (IOException e) {
                e.printStackTrace();
        }
        baos = null;
	}
}

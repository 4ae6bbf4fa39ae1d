/*
 * Reads resources packed as a 4-byte header followed by chunks, each a 4-byte length and then its
 * bytes. openStream and readBytes walk a resource stream to the chunk at index by skipping the
 * earlier lengths; createImageAt and extractBytes make the same walk over a byte array loaded by
 * readResource.
 */
package app.core;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageLoader{
	private static int readPos[] = new int[1];

	public static Image createImage(String file, int index, MIDlet midlet){
		byte[] b;
		if((b = readBytes(file,index,midlet)) == null)
			return null;
		return Image.createImage(b,0,b.length);
	}

	public static Image createImageAt(byte[] buf, int index){
		if(index < 0)
			return null;

		int pos[] = new int[1];
		int len;
		pos[0] = 0;

		pos[0] += 4;
		len = 0;	// length of the resource chunk
		// Example: index 2 skips chunk 0 and chunk 1 by their lengths, then reads chunk 2's
		// length.
		for(int i = 0; i < index; i++){
			len = GameUtil.readIntAt(buf,pos);
			pos[0] += len;
		}

		len = GameUtil.readIntAt(buf,pos);
		return Image.createImage(buf,pos[0],len);
	}


	public static byte[] readBytes(String file, int index, MIDlet midlet){
		if(index < 0)
			return null;

		try{
			InputStream is;
			byte[] buf;
			int len = GameUtil.readInt(is = openStream(file,index,midlet));
			new DataInputStream(is).readFully(buf = new byte[len],0,len);
			is.close();
			return buf;
		}catch(Exception ex){
			// Any read failure returns null after asking for garbage collection.
			System.gc();
			return null;
		}
	}

	public static InputStream openStream(String file, int index, MIDlet midlet){
		InputStream is = null;

		try{
			GameUtil.readInt(is = midlet.getClass().getResourceAsStream(file));

			for(int i = 0; i < index; i++)
				is.skip(GameUtil.readInt(is));
		}catch(Exception ex){
			// If getResourceAsStream gave null, close throws and that is swallowed; either way the
			// caller gets null.
			try{is.close();}catch(Exception e){}
			return null;
		}

		return is;
	}

	public static byte[] extractBytes(byte[] buf, int index){
		if(index < 0)
			return null;

		// readPos is shared and static, so calls must not overlap.
		readPos[0] = 0;

		readPos[0] += 4;
		int len = 0;	// length of the resource chunk
		for(int i = 0; i < index; i++){
			len = GameUtil.readIntAt(buf,readPos);
			readPos[0] += len;
		}

		byte[] b = new byte[len = GameUtil.readIntAt(buf,readPos)];
		for(int i = 0; i < b.length; i++)
			b[i] = buf[readPos[0] + i];
		return b;
	}

	public static byte[] readResource(String file, MIDlet m){
		try {
			int len;
			InputStream is = m.getClass().getResourceAsStream(file);
			len = GameUtil.readInt(is) + 4;

			if(len < 0)
				return null;

			byte b[] = new byte[len];
			// Data starts at offset 4, leaving the header slot empty, so the buffer has the layout
			// createImageAt and extractBytes expect when they skip 4 bytes.
			new DataInputStream(is).readFully(b,4,len - 4);

			is.close();

			return b;
		}catch(Exception e){
			return null;
		}
	}
}

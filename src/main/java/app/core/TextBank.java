package app.core;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class TextBank{
	public static StringBuffer buffer = new StringBuffer();
	
	private char[][] texts;
	private int segment = 0;	
	
	public static void clearBuffer(){
		buffer.delete(0,buffer.length());
	}
	
	public static char[] bufferChars(){
		if(buffer != null && buffer.length() > 0){
			char[] c = new char[buffer.length()];
			buffer.getChars(0,buffer.length(),c,0);
			return c;
		}			
			
		return null;
	}
	
	public static char[] format(char[] text, char[][] args){
		if(text == null)
			return null;	

		// i - original, pos - buffer
		clearBuffer();
		int arg = 0;
		int pos = 0;
		for(int i = 0; i < text.length; i++){
			// Each %s takes the next argument in order; once the arguments run out or one is null,
			// that and every later %s stay literal. Other % pairs are copied as is. Example: "Hi
			// %s!" with {"Bo"} gives "Hi Bo!".
			if(text[i] == '%' && i+1 != text.length && args.length > arg && args[arg] != null){
				switch(text[i+1]){
					case 's':							
						buffer.insert(pos,args[arg]);
						pos += args[arg].length;
						arg++;
						i++;
						break;
					default:
						buffer.insert(pos++,text[i]);
						break;
				}
			}else{
				buffer.insert(pos++,text[i]);
			}
		}				
		return bufferChars();
	}	
	
	public static TextBank load(MIDlet midlet, String name, int index, int group){
		try{	
			// open the text chunk and skip its length header
			InputStream is;
			GameUtil.readInt(is = ImageLoader.openStream(name,23,midlet));
			
			// read text group
			return readTexts(is,226);
		}catch(Exception e){
			return null;
		}		
	}
	
	private static TextBank readTexts(InputStream is, int nTexts){
		if(is == null){
			try{is.close();}catch(Exception e){}
			return null;
		}
		
		// read texts chunk
		try{
			TextBank TB = new TextBank();
			
			TB.texts = new char[nTexts][];					
			buffer.delete(0,buffer.length());
			
			// read characters individually
			for(int t = 0; t < TB.texts.length; t++){
				char c;
				// The first byte is always kept, even a '|', so no text is empty; bytes become
				// chars one to one.
				buffer.insert(0,(c = (char)is.read()));
				while(((c = (char)is.read()) != '|'))
					buffer.append(c);
			
				TB.texts[t] = new char[buffer.length()];
				buffer.getChars(0,buffer.length(),TB.texts[t],0);
				buffer.delete(0,buffer.length());
			}
			
			is.close();
			
			return TB;
		}catch(Exception e){
			try{is.close();}catch(Exception ex){}
			return null;
		}
	}

	private static String unescape(String s){
	    int i=0, len=s.length();
	    StringBuffer sb = new StringBuffer();
	 	char c;
	    while (i<len){
			switch((c = s.charAt(i))){
	    		case '\\':
	    			if (i + 6 <= len && s.charAt(i + 1) == 'u'){
	    				sb.append((char) Integer.parseInt(s.substring(i+2,i+6),16));
						i+=6;
					}else{
						sb.append(c);
						i++;					
					}
					break;
				default:
					sb.append(c);
					i++;
					break;
				}
	    }
	    return sb.toString();
	}
	
	public final void setSegment(int s){
		segment = s >= 0 ? s : 0;
	}
	
	public final char[] getText(int index){
		// Example: with "Yes~No" and segment 1, start stops at the '~' (3) and steps past it to 4,
		// then end reaches 6, giving "No".
		int start = 0;
		int end;
		// fetch corresponding segment
		for(int s = 0; s < segment; start++,s++)
			for(; start < texts[index].length && texts[index][start] != '~'; start++);				

		// get end point
		for(end = start; end < texts[index].length && texts[index][end] != '~'; end++);							

		// copy the characters between the separators
		char[] text = new char[end-start];
		for(int i = 0; i < text.length; i++)
			text[i] = texts[index][start+i];
		
		String str = new String(text);		
		str = unescape(str);		
		
		return str.toCharArray();
	}	
}

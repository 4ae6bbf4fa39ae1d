package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TextBubble{
	public short originX;							// Start position of rendering.
	public short originY;							// Start position of rendering.
    
	public TileMap sheet;							// Frame sheet.
    
	private short glyph;								// Glyph displayed.
	private boolean animating;					// Animation play status.
	private long startTime;						// First frame time.
    
	private short sequence;						// Sequence no.
	private short step;							// Animation frame no.
   
	private short lineWidth;						// Length of active line.
    private short measuredWidth;         // Length of the last aligned line.
	public short textHeight;					// Max height of a line.
	public byte spacing;							// Line spacing.
	public byte padding;							// Right character spacing.
    
	private byte repeats;							// Number of intervals to repeat the sequence.

	public final static char SPACE[] = { ' ' };// Character used to get the space size of the font.

	public static TextBubble create(MIDlet midlet, String imageFile, int imageIndex, String dataFile,int dataIndex){
		TileMap tileMap = new TileMap();
		tileMap.loadImage(midlet,imageFile,imageIndex);
		tileMap.loadFromStore(midlet,dataFile,dataIndex);
		TextBubble tb = new TextBubble(tileMap);
		return tb;
	}
    
	public static TextBubble createFromImage(MIDlet midlet, Image image, String file, int index){
		TileMap tileMap = new TileMap();
		tileMap.setImage(image);
		tileMap.loadFromStore(midlet,file,23);
		TextBubble tb = new TextBubble(tileMap);		
		return tb;
	}
    
	public TextBubble(TileMap tileMap){
		sheet = tileMap;
		spacing = -1;
	}
    
	public final void start(int newSequence){
		// Restarting the running sequence is ignored so its timing is kept. A negative group count
		// disables the range check.
		if(newSequence == sequence && animating)
			return;

		// Ignore sequences beyond the available groups.
		if(sheet.getPointGroupCount() >= 0 && sheet.getPointGroupCount() <= newSequence)
			return;
		
		animating = true;
		sequence = (byte)newSequence;
		step = 0;
		glyph = (short)sheet.getPointX(sequence,step);
		startTime = System.currentTimeMillis();
	}
	
	public final void startWith(int newSequence, byte newRepeats){
		// A value of -1 makes advance restart the sequence indefinitely.
		repeats = newRepeats;
		start(newSequence);
	}
    
	public final boolean isAnimating(){
		return animating;
	}
    
	public final void advance(){
		if(!animating)
			return;
			
		// Get interval in milliseconds.
		long timeDelta = System.currentTimeMillis() - startTime;
		// A point's Y is the step's duration in milliseconds, and its X is the glyph shown.
		if(timeDelta < sheet.getPointY(sequence,step))
			return;
			
		// Increment counters.		
		if(++step == sheet.getPointCount(sequence)){
			// After the last step the sequence restarts while repeats is -1 or positive. Otherwise
			// it stops on glyph 0.
			animating = false;
			step = 0;
			glyph = 0;
			
			if(repeats == -1 || repeats > 0){
				start(sequence);
				
				if(repeats > 0)
					repeats--;

				return;
			}
		}else{		
			// Store last glyph.
			startTime = System.currentTimeMillis();
			glyph = (short)sheet.getPointX(sequence,step);
		}
	}
    
	public final void stop(){			
		animating = false;
		glyph = 0;
	}
    
	public final void paint(Graphics graphics, int anchor){
		int x = originX;
		int y = originY;
      
		// Anchor bits follow Graphics: 1 HCENTER, 2 VCENTER, 8 RIGHT, 32 BOTTOM. Drawing then uses
		// TOP|LEFT (20).
		if((anchor & 1) != 0)
			x -= sheet.getMaxWidth(sheet.getPointX(sequence,step)) >> 1;
		else if((anchor & 8) != 0)
			x -= sheet.getMaxWidth(sheet.getPointX(sequence,step));
		
		if((anchor & 2) != 0)
			y -= sheet.getMaxHeight(sheet.getPointX(sequence,step)) >> 1;
		else if((anchor & 32) != 0)
			y -= sheet.getMaxHeight(sheet.getPointX(sequence,step));
			
		if(animating)
			sheet.drawAll(graphics,sheet.getPointX(sequence,step),x,y,20);
		else
			sheet.drawAll(graphics,glyph,x,y,20);
	}
    
	public final void setSpacing(int newSpacing){
		spacing = (byte)newSpacing;
	}
    
	public final int getSpacing(){
		return spacing;
	}

	public final int getMeasuredWidth(){
		return measuredWidth;
	}
    
	public final int getLineHeight(){
		// spacing starts at -1, so the default line height is one less than textHeight.
		return textHeight + spacing;
	}
    
	public final TileMap getSheet(){
		return sheet;
	}
	
	public final int getSequence(){
		return sequence;
	}
	
	public final int getStep(){
		return step;
	}
    
	public final int getGlyph(){
		if(animating)
			return sheet.getPointX(sequence,step);
		else
			return glyph;
	}
    
	public final void setGlyph(int newGlyph){
		// Out-of-range glyphs are ignored.
		if(newGlyph < 0 || newGlyph >= sheet.getGroupCount())
			return;
		glyph = (short)newGlyph;
	}
    
	public final void measure(char[] text, int offset, int length){
		// length is an end index, not a count. Scanning stops at '\0', and '\n' resets the width.
		// lineWidth therefore ends as the last line's width, while textHeight is the tallest glyph
		// in the range.
		if(offset >= length)
			return;
		// Clip range to array length.
		if(length > text.length)
			length = text.length;
		// Update string width and string height variables.
		int textWidth = 0;
		int textHeight = 0;
		// Process string to find length and height.
		char c;
		for(int i = offset; i < length && (c = text[i]) != '\0'; i++){
			if(c == '\n'){
				textWidth = 0;
				continue;
			}

			// Convert character to glyph no.
			int base, frame, y;
			if(c == '\u00a1'){
				frame = sheet.getCellFrame(0,95);
				y = sheet.getCellDy(0,95);
			}else if(c == '\u00bf'){
				frame = sheet.getCellFrame(0,110);
				y = sheet.getCellDy(0,110);
			}else if(c == '\u00a9'){
				frame = sheet.getCellFrame(0,103);
				y = sheet.getCellDy(0,103);
			}else{
				// The index is the code minus ' ', less a further 49 from 192 up: 'A' gives 33,
				// and 201 gives 120.
				base = ' ';
				if(c >= 192)
					base += 49;
				int glyphIndex = (c - base);
				frame = sheet.getCellFrame(0,glyphIndex);
				y = sheet.getCellDy(0,glyphIndex);
			}
			
			int h = y + sheet.getFrameHeight(frame);
			if(textHeight < h)
				textHeight = h;
			// Calculate text width.
			textWidth += sheet.getFrameWidth(frame) - padding;
		}
		this.lineWidth = (short)textWidth;
		this.textHeight = (short)textHeight;
	}
	
	/**
	 * Counts one line, plus one per '\n', plus one for a '\0', where scanning stops.
	 */
	public static int countLines(char[] text){
      int lines = 1;
      char c = '\0';
      for(int i = 0; i < text.length;){
         for(int j = i; j < text.length; j++){
            if((c = text[i++]) == '\0'){
               lines++;
               break;
            }else if(c == '\n'){
               lines++;
               break;
            }
         }
         if(c == '\0')
            break;
      }
      return lines;
   }
   
	/**
	 * Breaks lines in place by turning the last space before a segment that reaches maxWidth into
	 * '\n', then rescans after it. A maxWidth of zero or less disables wrapping.
	 */
	public final void wrap(char[] text, int maxWidth){
		measure(text,0,text.length);
		// Find best wrap location.
		char c;
		int previousSpace = 0;
		int previousSegment = 0;
		for(int i = 0; i < text.length;){
			previousSegment = i;
			for(int j = i; j < text.length; j++){
				// Scan segment text.
				if((c = text[i++]) == '\0')
					return;
				else if(c == ' '){
					// Measure string from previous space.
					measure(text,previousSegment,i);
					// If text width exceeded max width, fix line ending (previous space).
					if(lineWidth >= maxWidth && maxWidth > 0){
						// A first word wider than maxWidth breaks at its own end.
						if(previousSpace < previousSegment || text[previousSpace] != ' ')
							previousSpace = i - 1;
						text[previousSpace] = '\n';
						i = previousSpace + 1;
						break;
					}
					previousSpace = i - 1;
				}else if(c == '\n')
					break;
				else if(j+1 == text.length){
					measure(text,previousSegment,j);
					// With no space in the last segment there is nowhere to break.
					if(lineWidth >= maxWidth && maxWidth > 0 && previousSpace >= previousSegment
							&& text[previousSpace] == ' '){
						text[previousSpace] = '\n';
						i = j + 1;
					}
					break;
				}else if(text.length > i && text[i] == '\0')
					break;
			}
		}
	}
	
	public final void draw(Graphics graphics, char[] text, int x, int y, int anchor){
		drawText(graphics,text,0,text.length,x,y,anchor);
	}
    
	public final void drawText(Graphics graphics, char[] text, int offset, int length, int x, int y, int anchor){
		// Get graphics properties.
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		int clipX = graphics.getClipX();
		int clipWidth = graphics.getClipWidth();
        
		int cursorX = 0;
		int cursorY = 0;
		
		// Draw characters.
		int px;
		int py;
		int i;
		int end = length > text.length ? text.length : length;
		
		char c;
		px = x;
		// Align the first line horizontally.
		if((anchor & 1) == 1 || (anchor & 8) == 8){
			int lineEnd = text.length;
			for(i = 0; i < text.length; i++){
				if(text[i] == '\n'){
					lineEnd = i;
					break;
				}
				if(text[i] == '\0')
					break;
			}
			measure(text,0,lineEnd);
			measuredWidth = this.lineWidth;
			if((anchor & 1) == 1)
				px -= (lineWidth >> 1);
			else if((anchor & 8) == 8)
				px -= lineWidth;
			// Reset the metrics to those of a single space.
			measure(SPACE,0,1);
		}
		for(i = 0; i < end; i++){
			// Get character code or symbol code if its a symbol.
			if((c = text[i]) == '\0')
				return;
			
			// Convert character to glyph no.
			int gc = c - ' ';
			
			py = cursorY + y;
			// Wrap lines with '\n' character.
			if(c == '\n'){
				// The advance uses the height left by the last measure: the space's height for the
				// first break, then the height of the line just finished when realigning.
				cursorY += textHeight + spacing;
				cursorX = 0;
				px = x;					
				if((anchor & 4) != 4){
					int lineEnd = text.length;
					for(int j = i + 1; j < text.length; j++){
						if(text[j] == '\n'){
							lineEnd = j;
							break;
						}
						if(text[j] == '\0')
							break;
					}
					measure(text,i+1,lineEnd);
					measuredWidth = this.lineWidth;
					// Align string to center.
					if((anchor & 1) == 1)
						px -= (lineWidth >> 1);
					else if((anchor & 8) == 8)
						px -= lineWidth;
				}
			}else if((py + 11 >= clipY) && (py <= clipY + clipHeight)){
				// If character within bound, draw it.
				// Skip drawing of frame if blank space.
				if(c != 32){
					if(c == '\u00a1')
						gc = 95;
					else if(c == '\u00bf')
						gc = 110;
					else if(c == '\u00a9')
						gc = 103;
					else if(c >= 192)
						gc -= 49;
					// Check if character within bound.
					if((px + cursorX + sheet.getCellDx(0,gc)) >= clipX && (px + cursorX + sheet.getCellDx(0,gc)) <= clipX + clipWidth){
						// Glyphs are culled by their left edge only. The cursor still advances for
						// culled and space characters.
						sheet.drawFrame(graphics,sheet.getCellFrame(0,gc),px+cursorX+sheet.getCellDx(0,gc),py+sheet.getCellDy(0,gc),20,0);
					}
				}
				// Update current cursor position.
				cursorX += sheet.getFrameWidth(sheet.getCellFrame(0,gc)) - padding;
			}
		}
	}
}

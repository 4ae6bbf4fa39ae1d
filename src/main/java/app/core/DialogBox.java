/*
 * Sizes and draws a dialog panel: init turns stored fixed-point ratios into pixel sizes kept in
 * static fields, ensureWidth grows contentWidth across calls, and drawDialog paints the frame with
 * the first contentWidth characters and an optional icon. init must run first, since drawing uses
 * the sheet and bubble it stores.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

public final class DialogBox{
	public static byte border;
	public static byte paddingY;
	public static short dialogHeight;
	
	private static byte iconX;
	private static short iconY;
	
	public static byte textInset;
	public static byte bodyOffset;
	public static byte oneLineHeight;
	public static byte twoLineHeight;
	public static byte marginTop;
	public static byte marginRight;
	
	private static TileMap sheet;
	private static TextBubble bubble;
	
	public static short contentWidth;
	
	public static void init(TileMap sheet0, TextBubble bubble0){
		if(sheet0 == null || bubble0 == null)
			return;

		sheet = sheet0;
		bubble = bubble0;

		// Each ratio is scaled by a screen or reference dimension and truncated; the byte casts
		// keep only the low 8 bits, so results above 127 wrap.
		FixedPoint fp = new FixedPoint(ResourceLoader.getFixed(0));

		fp.multiplyAssign(AppState.screenWidthFixed);
		border = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(1));
		fp.multiplyAssign(AppState.screenHeightFixed);
		paddingY = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(2));
		fp.multiplyAssign(AppState.refWidth);
		dialogHeight = (short)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(3));
		fp.multiplyAssign(AppState.screenWidthFixed);
		iconX = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(4));
		fp.multiplyAssign(AppState.screenHeightFixed);
		iconY = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(5));
		fp.multiplyAssign(AppState.screenWidthFixed);
		textInset = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(6));
		fp.multiplyAssign(AppState.screenHeightFixed);
		bodyOffset = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(7));
		fp.multiplyAssign(AppState.refWidth);
		oneLineHeight = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(8));
		fp.multiplyAssign(AppState.refWidth);
		twoLineHeight = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(9));
		fp.multiplyAssign(AppState.screenHeightFixed);
		marginTop = (byte)fp.toInt();

		fp.copyFrom(ResourceLoader.getFixed(10));
		fp.multiplyAssign(AppState.screenHeightFixed);
		marginRight = (byte)fp.toInt();
	}
	
	/**
	 * Reveals text two characters per call, capped at text.length. With ensure set it jumps to the
	 * full length, returning true only if it was already full. Example: length 5 and contentWidth
	 * 0 give 2, then ensure sets 5 and returns false; the next call returns true.
	 */
	public static boolean ensureWidth(char[] text, boolean ensure){
		if(text.length > contentWidth){
			contentWidth += 2;
			if(contentWidth > text.length)
				contentWidth = (short)text.length;
		}
		
		if(ensure){
			if(contentWidth < text.length){
				contentWidth = (short)text.length;
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Passes contentWidth as the text length so only the revealed characters show, and narrows the
	 * frame by border on each side.
	 */
	public static void drawDialog(Graphics graphics, char text[], int icon, int buttons, int x, int y, int width, int height, int textOffsetX){
		// Draw frame.
		drawFrame(graphics,text,0,contentWidth,x,y,width-(border<<1),height,24,-1,-1,29,32,-1,33,-1,textOffsetX,sheet,bubble);
		// Icon 1 draws entry 12,0 at the icon position; a nonzero buttons value draws entry
		// 12,buttons over it at the same spot.
		if(icon == 1){
			sheet.drawCell(graphics,12,0,iconX,iconY,20,0);
			if(buttons != 0)
				sheet.drawCell(graphics,12,buttons,iconX,iconY,20,0);
		}	
	}
	
	public static void drawFrame(Graphics graphics, char text[], int offset, int length, int x, int y, int width, int height, int ULC, int URC, int LLC, int LRC, int R, int B, int L, int T, int textOffsetX, TileMap tileSheet, TextBubble tb){
		// Draw sharp rectangle.
		graphics.setColor(0);
		// The fill and outlines sit 2 pixels inside the box, each outline one pixel further in;
		// the decoration tiles drawn afterwards overlay them.
		graphics.fillRect(x+2,y+2,width-4,height-4);
		graphics.setColor(0x90DB2A);
		graphics.drawRect((x+2)+1,(y+2)+1,(width-4)-3,(height-4)-3);
		graphics.setColor(0x649816);
		graphics.drawRect((x+2)+2,(y+2)+2,(width-4)-5,(height-4)-5);		
		
		// Draw frame decorations.
		tileSheet.drawAll(graphics,24,x,y,20);

		tileSheet.drawAll(graphics,29,x+width,y+height,40);

		tileSheet.drawAll(graphics,32,x+(width>>1),y-1,20);

		tileSheet.drawAll(graphics,33,x-2,y+(height>>1),20);

		// Return if no dialog body to show.
		if(text == null)
			return;

		tb.drawText(graphics,text,0,length,x+textOffsetX,y+bodyOffset,20);
	}
}

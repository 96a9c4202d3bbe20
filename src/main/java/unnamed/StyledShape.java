/*
 * Paints a rectangular entity as one of many widgets picked by style, then lets Entity draw on
 * top. Position and size come in 12-bit fixed point and become pixels, most styles draw a bevel or
 * outline that takes one pixel per side, and level is read per style as a percentage, a 12-bit
 * fraction, an angle or an RGB colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class StyledShape extends Entity
{
	protected int style;
	protected int level;
	
	final public void draw( Graphics g, int left, int top, int w, int h, int srcX, int srcY )
	{
		// The cast runs for every style, not only the one that uses engine, so GameEngine.instance
		// must be a PetGame or null whenever a shape is drawn.
		PetGame engine = (PetGame)GameEngine.instance;
		
		// Entity values carry 12 fraction bits, so 0x5000 becomes 5 pixels.
		int x = getX() >> 12;
		int y = getY() >> 12;
		int width  = getWidth() >> 12;
		int height = getHeight() >> 12;
		
		switch ( style )
		{
		case 1: // vertical bar
			
			// The border is drawn only when the box is over 3 pixels each way; after it the fill
			// starts one pixel in and is two pixels smaller.
			if ( width > 3 && height > 3 )
			{
				--width;
				--height;
    			
    			g.setColor( 0xffffff );
    			g.drawLine( x,         y+1,          x,         y+height-1 );
    			g.drawLine( x+1,       y,            x+width-1, y );
    			
    			g.drawLine( x+width,   y+1,          x+width,   y+height-1 );
    			g.drawLine( x+1,       y+height,     x+width-1, y+height );
    			
    			++x;
    			++y;
    			--width;
    			--height;
			}
			
    		// Here level is a percentage with 12 fraction bits: 50<<12 with height 40 gives
    		// 204800*40/100 = 81920, and >>12 gives 20 pixels, filled up from the bottom.
    		int vbar = ( level * height / 100 ) >> 12;
    		g.setColor( PetGame.getBarColour(level) );
    		g.fillRect( x, y + height - vbar, width, vbar );
    		break;
			
		// level holds degrees in 12-bit fixed point; the arc starts at 90, the top, and MIDP draws
		// positive angles counter-clockwise.
		case 10:
			// pie
			int arc = (level >> 12);
			g.setColor( PetGame.getPieColour(level) );
			g.fillArc( x, y, width, height, 90, arc );
			break;
			
		case 3:
		{
			if ( width > 3 && height > 3 )
			{
				--width;
				--height;
				
				g.setColor( 0xffffff );
				g.drawRect( x, y, width, height );
    			
				++x;
				++y;
				--width;
				--height;
			}
			
			// Same percentage scaling as style 1, but the empty part above the bar is filled with
			// the background blue.
			int vert = ( level * height / 100 ) >> 12;
			g.setColor( 0x535d9b );
			g.fillRect( x, y, width, height - vert);
			g.setColor( PetGame.getBarColour(level) );
			g.fillRect( x, y + height - vert, width, vert );
    		break;
		}
		
		case 15: // color ramp
		{
			if ( width > 3 && height > 3 )
			{
				--width;
				--height;
				
				g.setColor( 0xffffff );
				g.drawRect( x, y, width, height );
    			
				++x;
				++y;
				--width;
				--height;
			}
			
			int level = GameEngine.abs(this.level);
			// Here level is a fraction where 0x1000 is full: 0x800 over width 100 fills 50 pixels,
			// taken from the right edge.
			int fillWidth = ( level * width ) >> 12;
			
			g.setColor( 0x535d9b );
			g.fillRect( x, y, width - fillWidth, height );
			
			// Inverting level reverses the colour ramp of style 4, so a full bar is green here and
			// red there.
			level = 0x1000 - level;	
			g.setColor( ( ( ((255 * level) >> 12) + ((75 * (0x1000-level)) >> 12) ) << 16 )
					 + ( ( ((255 * (0x1000-level)) >> 12) + ((75 * level) >> 12) ) << 8 )
					 + ((75 * level) >> 12) );

			g.fillRect( x + width - fillWidth, y, fillWidth, height );
    		break;
		}	
		case 4: // color bar
		{
			if ( width > 3 && height > 3 )
			{
				--width;
				--height;
				
				g.setColor( 0xffffff );
				g.drawRect( x, y, width, height );
    			
				++x;
				++y;
				--width;
				--height;
			}
			
			int level = GameEngine.abs(this.level);
			int vert = ( level * height ) >> 12;
			g.setColor( 0x535d9b );
			g.fillRect( x, y, width, height - vert );
			
			// Red rises and green falls between 75 and 255 as level grows: 0 gives 0x4bff00 and
			// 0x1000 gives 0xff4b4b.
			g.setColor( ( ( ((255 * level) >> 12) + ((75 * (0x1000-level)) >> 12) ) << 16 )
					 + ( ( ((255 * (0x1000-level)) >> 12) + ((75 * level) >> 12) ) << 8 )
					 + ((75 * level) >> 12) );
			g.fillRect( x, y + height - vert, width, vert );
    		break;
		}

		// Two bevel rings, light on top and left and dark on bottom and right, make the pane look
		// raised; each ring is drawn only while the box stays over 3 pixels.
		case 5: // pane
		{
			if ( width > 3 && height > 3 )
			{
				--width;
				--height;
    			
				g.setColor( 0xbcbee8 );
				g.drawLine( x, y, x, y+height );
				g.drawLine( x+1, y, x+width-1, y );
    			
				g.setColor( 0x191a2d );
				g.drawLine( x+width, y, x+width, y+height );
				g.drawLine( x+1, y+height, x+width-1, y+height );
    			
				++x;
				++y;
				--width;
				--height;
			}
			
			if ( width > 3 && height > 3 )
			{
				--width;
				--height;
    			
				g.setColor( 0x979bdc );
				g.drawLine( x, y, x, y+height );
				g.drawLine( x+1, y, x+width-1, y );
    			
				g.setColor( 0x474a7f );
				g.drawLine( x+width, y, x+width, y+height );
				g.drawLine( x+1, y+height, x+width-1, y+height );
    			
				++x;
				++y;
				--width;
				--height;
			}
    		
    		g.setColor( 0x535d9b );
    		g.fillRect( x, y, width, height );       
    		break;
    	}
    	
    	// The bevel colours are swapped relative to the pane so the box looks sunken, and level is
    	// the fill's RGB colour.
    	case 6: // solid fill shape
    		if ( width > 3 && height > 3 )
    		{
    			--width;
    			--height;
    			
    			g.setColor( 0x474a7f );
    			g.drawLine( x,         y+1,          x,         y+height-1 );
    			g.drawLine( x+1,       y,            x+width-1, y );
    			
    			g.setColor( 0x979bdc );
    			g.drawLine( x+width,   y+1,          x+width,   y+height-1 );
    			g.drawLine( x+1,       y+height,     x+width-1, y+height );
    			
    			++x;
    			++y;
    			--width;
    			--height;
    		}
    		
    		g.setColor(level);
    		g.fillRect( x, y, width, height );       
    		break;
    		
    	case 7:
    		// progress bar
    	{
    		if ( width > 3 && height > 3 )
    		{
    			--width;
    			--height;
    			
    			g.setColor( 0x474a7f );
    			g.drawLine( x,         y+1,          x,         y+height-1 );
    			g.drawLine( x+1,       y,            x+width-1, y );
    			
    			g.setColor( 0x979bdc );
    			g.drawLine( x+width,   y+1,          x+width,   y+height-1 );
    			g.drawLine( x+1,       y+height,     x+width-1, y+height );
    			
    			++x;
    			++y;
    			--width;
    			--height;
    		}
    		// level is a plain percentage here and is shifted only to reach the scale style 1
    		// passes to getBarColour; level 30 over width 100 fills 30 pixels from the left.
    		int shifted = level << 12;
    		int filled = level * width / 100;
       		g.setColor( 0x5a6bbd );
       		g.fillRect( x + filled, y, width - filled, height );
       		g.setColor( PetGame.getBarColour(shifted) );
       		g.fillRect( x, y, filled, height );
    		break;
    	}
    	
    	case 11: // bar growing from the center
    		if ( width > 3 && height > 3 )
    		{
    			--width;
    			--height;
    			
    			g.setColor( 0xffffff );
    			g.drawRect( x,         y,            width,     height );
    			
    			++x;
    			++y;
    			--width;
    			--height;
    		}
    		
       		g.setColor( 0x32cd32 );
    		// Each level unit is width*8/100 pixels, so width 100 gives 8 and level 5 draws a
    		// 40-pixel bar from x+30 to x+70, centred.
    		int unit = (width << 3) / 100;
       		g.fillRect( ( x + (width>>1) - ((this.level * unit)>>1) ),
       				         y, this.level * unit, height );
    		break;

    	case 8: // stroke shape
    		engine.drawFrame(g, x, y, width, height );
    		break;
    	case 9: // outline shape
    	{
    		// level is the RGB outline colour; the outer rectangle is always drawn, and a second
    		// one inside only if the box is still over 3 pixels.
    		g.setColor( this.level );
    		--width;
    		--height;
    		g.drawRect( x, y, width, height ); 
    		++x;
    		++y;
    		--width;
    		--height;
    		
    		if ( width > 3 && height > 3 )
    		{
	    		--width;
	    		--height;
	    		g.drawRect( x, y, width, height ); 
	    		++x;
	    		++y;
	    		--width;
	    		--height;
    		}
  			
    		break;
    	}

    	case 12:
    	{
    		g.setColor( 0x848ace );
    		--width;
    		--height;
    		g.drawRect( x, y, width, height ); 
    		++x;
    		++y;
    		--width;
    		--height;
    		
    		if ( width > 3 && height > 3 )
    		{
	    		--width;
	    		--height;
	    		g.drawRect( x, y, width, height ); 
	    		++x;
	    		++y;
	    		--width;
	    		--height;
    		}
    		
    		--width;
    		--height;
    		g.drawRect( x, y, width, height ); 
    		++x;
    		++y;
    		--width;
    		--height;
    		
    		g.setColor( 0x5a619c );
    		g.drawRect( x, y, width, height ); 
    		
    		g.setColor( 0x393c6b );
    		--x;
    		--y;
    		g.drawRect( x, y, width, height ); 
    		
    		x += 2;
    		y += 2;
    		width -= 2;
    		height -= 2;
    		
    		g.setColor( 0x5a65a5 );
    		g.fillRect( x, y, width, height  );
    		break;
    	}
    	
    	case 13:
    		g.setColor( 0xffffff );
    		g.fillRoundRect( x, y, width, height, 5, 5 );
    		g.setColor( 0x4c6197 );
    		g.drawRoundRect( x, y, width, height, 5, 5 );
    		break;
    		
    	case 14:
    		g.setColor( this.level );
    		g.fillArc( x, y, width, height, 0, 360 );
    		break;

    	// Any style not listed also lands here, a solid rectangle in level's RGB colour.
    	case 0:
    	default:
    		g.setColor( this.level );
    		g.fillRect( x, y, width, height );       
    	}
    	
    	// Entity's own draw runs last, so anything it paints lands over the shape.
    	super.draw(g, left,top,w,h,srcX,srcY);
	}
	
}

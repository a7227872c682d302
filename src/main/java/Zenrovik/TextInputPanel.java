/*
 * Runs a modal glyph-entry dialog drawn over the owning GameCanvas: the constructor builds a
 * LayerManager of tiled frame and soft-bar layers and sets up the owner's shared InputBuffer,
 * paint draws the frame, prompt and the tail of the buffer that fits, and handleKey either
 * forwards keys to the buffer or closes the panel. Panel state is shared through static GameCanvas
 * fields (currentMode, softKeysEnabled, inputMode, pointerMode), so closing must restore them.
 * Callers poll isSubmitted after a close and call clearSubmitted before reuse; getTexts reads
 * whatever the buffer holds at that moment.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Modal panel for entering glyphs. While active it sets currentMode to 13 and disables soft keys;
 * submit and cancel restore the mode given here and re-enable them. The entered glyphs are held by
 * owner.inputBuffer, not by this class.
 */
public final class  TextInputPanel
{
	/**
	 * originX and originY are fixed at 15 and 45 by the constructor; textX is the pen position,
	 * recomputed on every paint; visibleStart is the buffer index of the first glyph drawn.
	 */
	private int originX, originY,textX,visibleStart;
	private int panelWidth,segmentCount,borderWidth;
	private boolean active;
	private boolean submitted;
	private boolean rightToLeft;
	private Image leftIcon,middleIcon,rightIcon,tileImage;
	private TiledLayer leftSegment,rightSegment;
	private TiledLayer leftBorder,rightBorder,textLayer;
	private LayerManager layers;
	private GameCanvas owner;
	private Vector items;
    /**
     * returnMode is narrowed to a byte, so a value outside -128..127 wraps before it is restored
     * into currentMode.
     */
    private byte mode;
    private short glyphs[];
	
	/**
	 * Creates the text input panel.
	 * @param g owning canvas
	 * @param promptGlyphs prompt glyphs
	 * @param returnMode mode restored when the panel closes
	 * @param r2l whether the text runs right to left
	 */
	public TextInputPanel( GameCanvas g, short[] promptGlyphs,
							  int returnMode, boolean r2l  )
	{
		this.owner = g;
        this.mode = (byte)returnMode;
        // The prompt is copied, so later changes to the caller's array do not alter what paint
        // draws.
        this.glyphs = new short[ promptGlyphs.length ];
        for( int i = 0; i < this.glyphs.length; i++ )
            this.glyphs[ i ] = promptGlyphs[ i ];
        this.rightToLeft = r2l;
        GameCanvas.softKeysEnabled = false;

        if ( GameCanvas.pointerMode ){
            owner.pointerPanel.setMode( 2 );
        }

		// If an image fails to load, the exception is only printed; the icon fields stay null and
		// the getWidth calls further down throw.
		try
		{
			this.leftIcon = Image.createImage("/gfx/56.png");
			this.middleIcon = Image.createImage("/gfx/57.png");
			this.rightIcon = Image.createImage("/gfx/59.png");
			this.tileImage = Image.createImage("/gfx/58.png");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		this.active = true;
        GameCanvas.currentMode = 13;
		this.submitted = false;
		this.originX = 15;
        this.originY = 45;
		// With a 240-pixel screen the panel spans 240 - 15 - 15 = 210 pixels, from x = 15 to x =
		// 225.
		this.panelWidth = GameCanvas.screenWidth - originX - 15;

		layers = new LayerManager();
		      
		// The text layer covers the whole screen in 30-pixel steps plus one spare column and row,
		// every cell set to tile 1; since it is appended last, LayerManager paints it behind all
		// the other layers.
		textLayer = new TiledLayer (
				      GameCanvas.screenWidth/30+1, GameCanvas.screenHeight/30+1,
				      owner.menuTile,owner.menuTile.getWidth(),owner.menuTile.getHeight());
		      textLayer.fillCells(0, 0, GameCanvas.screenWidth/30+1, GameCanvas.screenHeight/30+1, 1);
		
		
		// Each side segment gets half the width left between the two end icons and the middle
		// icon, plus one cell; e.g. 210 - 2 * 20 - 30 = 140, halved to 70, then 71.
		segmentCount = panelWidth - leftIcon.getWidth() * 2 - middleIcon.getWidth();
         
		segmentCount /=2;
		segmentCount++;
		{
		leftSegment = new TiledLayer(segmentCount, 1, tileImage, tileImage.getWidth(), tileImage.getHeight());
		leftSegment.fillCells(0, 0, segmentCount, 1, 1);
					layers.append(leftSegment);
		rightSegment = new TiledLayer(segmentCount, 1, tileImage, tileImage.getWidth(), tileImage.getHeight());
		rightSegment.fillCells(0, 0, segmentCount, 1, 1);
					layers.append(rightSegment);

		}
		// place them
	      
         leftSegment.setPosition(originX+leftIcon.getWidth(), originY);
		 // The right segment starts after the left icon, the middle icon and an offset equal to
		 // segmentCount.
		 rightSegment.setPosition(originX+leftIcon.getWidth() + segmentCount + middleIcon.getWidth(), originY);
			

		      // Each soft-bar border is a third of the width not taken by the two soft-key images;
		      // e.g. (240 - 40 - 40) / 3 = 53 cells.
		      borderWidth = GameCanvas.screenWidth - owner.softBarRight.getWidth() - owner.softBarLeft.getWidth();
		      borderWidth/=3;
		      leftBorder = new TiledLayer(borderWidth, 1, owner.softBarTile, owner.softBarTile.getWidth(), owner.softBarTile.getHeight());
		      leftBorder.fillCells(0, 0, borderWidth, 1, 1);
		      
			  leftBorder.setPosition(0, GameCanvas.screenHeight-owner.softBarTile.getHeight());
		      layers.append(leftBorder);

		      rightBorder = new TiledLayer(borderWidth, 1, owner.softBarTile, owner.softBarTile.getWidth(), owner.softBarTile.getHeight());
		      rightBorder.fillCells(0, 0, borderWidth, 1, 1);
		      
			  rightBorder.setPosition(GameCanvas.screenWidth-borderWidth, GameCanvas.screenHeight-owner.softBarTile.getHeight());
		      layers.append(rightBorder);
		layers.append(textLayer);
	
		      visibleStart = 0 ;
		items = new Vector ();
		// The buffer is created only when the owner has none, so glyphs already held by an
		// existing buffer are kept and shown.
		if (owner.inputBuffer==null)
			owner.inputBuffer = new InputBuffer(g);
		if( !rightToLeft )
		   {
            if ( !GameCanvas.pointerMode ){
                owner.inputBuffer.setInputMode(3);
            }
		   }
		else
		   {
            if ( !GameCanvas.pointerMode ){
                owner.inputBuffer.setInputMode(0);
            }
		}
	}
	/**
	 * Paints the panel.
	 * @param g
	 */
	public final void paint(Graphics g)
	{
		layers.paint(g, 0, 0);
		
		g.drawImage(leftIcon, originX, originY, Graphics.LEFT | Graphics.TOP);
		          g.drawImage(middleIcon, originX + panelWidth / 2, originY, Graphics.TOP | Graphics.HCENTER);
		
		g.drawImage(rightIcon, originX + panelWidth , originY, Graphics.TOP | Graphics.RIGHT);

		// left soft key icon
		           g.drawImage(owner.softBarRight, borderWidth, GameCanvas.screenHeight-(owner.softBarRight.getHeight()), Graphics.LEFT | Graphics.TOP);
		
		// right soft key icon
		           g.drawImage(owner.softBarLeft, GameCanvas.screenWidth-borderWidth, GameCanvas.screenHeight-(owner.softBarRight.getHeight()), Graphics.RIGHT | Graphics.TOP);
		// prompt text, drawn right to left
		int promptX = originX + panelWidth - 15;
		for( int i = 0; i < glyphs.length; i++ )
		{
		         // promptX moves left by each glyph's width, so the first prompt glyph sits
		         // rightmost, 15 pixels inside the panel's right edge.
		         MBook.fonts.drawGlyph(g, promptX, originY + 12, glyphs[ i ]);
		         promptX -= MBook.fonts.charWidth( glyphs[ i ] );
		}
		if( GameCanvas.pointerMode ){
            // In pointer mode the commands are pushed to the pointer panel on every repaint
            // instead of being drawn as images.
            owner.pointerPanel.setCommands( owner.imageM, null, owner.imageO );
        }else{
            g.drawImage(owner.imageBb, borderWidth/2, GameCanvas.screenHeight-owner.imageBb.getHeight()+2, Graphics.TOP | Graphics.HCENTER);
            // right key
            g.drawImage(owner.imageO, GameCanvas.screenWidth-borderWidth/2, GameCanvas.screenHeight-owner.imageO.getHeight()+2, Graphics.TOP | Graphics.HCENTER);
        }

		int temp=0;
		visibleStart = 0;
		if(rightToLeft)
		{
	               textX = originX + panelWidth - rightIcon.getWidth();
			    // A trailing glyph equal to 246 is removed from the shared buffer here, so
			    // painting can change inputBuffer's contents.
			    if(owner.inputBuffer.size()>0 && 
						  owner.inputBuffer.charAt(owner.inputBuffer.size()-1)==246)
					owner.inputBuffer.deleteLast();
			         // find the first glyph that still fits in the field
			         for(int i=owner.inputBuffer.size()-1 ;i>-1;i--)
			        	{
			        			// Widths are summed from the last glyph backwards; when the total
			        			// exceeds the middle icon plus both segments, drawing starts one
			        			// past that glyph. E.g. a 150-pixel field with sixteen 10-pixel
			        			// glyphs reaches 160 at index 0, so visibleStart becomes 1.
			        			temp+=MBook.fonts.charWidth(owner.inputBuffer.charAt(i)); 
			        		if(temp>middleIcon.getWidth()+leftSegment.getWidth()+rightSegment.getWidth())
									{
									visibleStart = i+1;
								       break;
		        					}
			        	}
		              textX = originX + panelWidth - rightIcon.getWidth();
    		
		for( int i=visibleStart ; i < owner.inputBuffer.size(); i++){
                // Glyphs for which isHarakat is true are drawn without moving textX, so the next
                // glyph is drawn at the same x.
                if ( !GameCanvas.isHarakat( owner.inputBuffer.charAt( i ) ) ){
            	    MBook.fonts.drawGlyph(g,textX,originY+35, owner.inputBuffer.charAt( i ));
            	    textX -= MBook.fonts.charWidth( owner.inputBuffer.charAt( i ) );
            	}
                else{
            	    MBook.fonts.drawGlyph(g,textX,originY+35, owner.inputBuffer.charAt( i ));
            	}
		}
		}
		else
		{
                   // Left-to-right text begins 5 pixels left of the left icon's right edge; each
                   // glyph's width is added before it is drawn, not after.
                   textX = originX + leftIcon.getWidth()-5;
			    if(owner.inputBuffer.size()>0 && 
						  owner.inputBuffer.charAt(owner.inputBuffer.size()-1)==246)
					owner.inputBuffer.deleteLast();
			         // find the first glyph that still fits in the field
			         for(int i=owner.inputBuffer.size()-1 ;i>-1;i--)
			        	{
			        			temp+=MBook.fonts.charWidth(owner.inputBuffer.charAt(i)); 
			        		if(temp>middleIcon.getWidth()+leftSegment.getWidth()+rightSegment.getWidth())
									{
									visibleStart = i+1;
								       break;
		        					}
			        	}
		for( int i=visibleStart ; i < owner.inputBuffer.size(); i++){
				textX+=MBook.fonts.charWidth( owner.inputBuffer.charAt( i ) );
                 MBook.fonts.drawGlyph(g,textX,originY+36, owner.inputBuffer.charAt( i ));
		}
		}
	}

	
	/**
	 * Handles a key press.
	 * @param i
	 */
	public final void handleKey(int i)
	{
		switch(i)
		{
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
		case Canvas.KEY_NUM0:		
			// Right-to-left entry has no length limit here, while left-to-right entry accepts
			// digits only while the buffer holds fewer than 11 glyphs.
			if(rightToLeft )
			{
	             owner.inputBuffer.setEditing( true );
	             owner.inputBuffer.handleKey( i );

			}
			else if(!rightToLeft && owner.inputBuffer.size()<11)
			{
	             owner.inputBuffer.setEditing( true );
	             owner.inputBuffer.handleKey( i );
			}
			break;
		case Canvas.KEY_STAR:	
			// The star key reaches the buffer only in right-to-left mode; otherwise it is ignored.
			if(rightToLeft )
			{
	             owner.inputBuffer.setEditing( true );
	             owner.inputBuffer.handleKey( i );
			}
			break;
		case -5:
		case -7:
			// When the buffer is not yet active, key code -5 or -7 is passed to it to start
			// editing, rather than submitting.
			if ( !owner.inputBuffer.isActive() ){
                owner.inputBuffer.setEditing( true );
                owner.inputBuffer.handleKey( i );
            }else{                                                       
			    if( rightToLeft ){
                    // A right-to-left submit needs at least one glyph; with an empty buffer the
                    // key does nothing, and the early return skips the break.
                    if ( owner.inputBuffer.size() > 0 ){						
                        if ( GameCanvas.pointerMode ){
                            owner.pointerPanel.setMode( 0 );
                            GameCanvas.inputMode = 1;
                        }else{
                            owner.inputBuffer.setInputMode( 0 );
                        }

                        GameCanvas.softKeysEnabled = true;
			            active = false;
				        submitted = true;
				    
				        GameCanvas.currentMode = mode;
				        owner.repaint();
                    }
				    return;

				}else{
                    // A left-to-right submit happens only at exactly 11 glyphs; any other count
                    // leaves the panel open.
                    if ( owner.inputBuffer.size() == 11 ){					
                        if ( GameCanvas.pointerMode ){
                            owner.pointerPanel.setMode( 0 );
                            GameCanvas.inputMode = 1;
                        }
                        GameCanvas.softKeysEnabled = true;
				        active = false;
				        submitted = true;
				    
				        GameCanvas.currentMode = mode;
                        if ( !GameCanvas.pointerMode ){
                            owner.inputBuffer.setInputMode( 0 );
                        }
				        owner.repaint();
                    }else{
                        return;                    
                    }
                }
			}
			break;
		case -6:
			// Cancel works only when the list is idle. It discards the input and closes noteScreen
			// and composeController if they are open. It still sets submitted to true, just like a
			// submit.
			if ( owner.inputBuffer.isActive() ){					
                // Input modes are reset the same way as on submit before the panel closes.
                if ( GameCanvas.pointerMode ){
                    owner.pointerPanel.setMode( 0 );
                    GameCanvas.inputMode = 1;
                }
                else{
                    owner.inputBuffer.setInputMode( 0 );
                }
			    items.removeAllElements();
                owner.inputBuffer.clear();
			    active = false;
                if ( owner.noteScreen != null && owner.noteScreen.isActive() )
                    owner.noteScreen.deactivate( false );
                if ( owner.composeController != null && owner.composeController.isSent() )
                    owner.composeController.setSent( false );
			    GameCanvas.currentMode = mode;
			    GameCanvas.softKeysEnabled = true;
				submitted = true;
				owner.repaint();
			}
			break;
		case Canvas.KEY_POUND:
			if(owner.inputBuffer.size() > 0)
			{
				// Deletes one glyph per press; with an empty buffer the key is ignored and no
				// repaint is requested.
				owner.inputBuffer.deleteLast();
				owner.repaint();
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * Gets the panel status.
	 * @return
	 */
	public final boolean isActive()
	{
		return active;
	}
	/**
	 * Deactivates the panel.
	 */
	public final void deactivate(boolean reset)
	{
		// Only the active flag changes: currentMode, soft keys and submitted keep their current
		// values.
		active = false;
	}
	   /**
	    * Gets the entered glyphs as strings.
	    * @return
	    */
	public final Vector getTexts()
	{
        String s;
		Vector v = new Vector();
		// Builds one string per glyph, in buffer order, from the string form of each charAt value;
		// an empty buffer gives an empty Vector.
		for ( int i = 0; i< owner.inputBuffer.size()  ; i++){
            s = owner.inputBuffer.charAt( i ) + "";
			v.addElement( s );
		}
		return v;		
	}
	/**
	 * Tells whether the input was submitted.
	 */
	public final boolean isSubmitted()
	{
		// Becomes true on both a submit and a cancel, so it alone does not tell whether the entry
		// was accepted.
		return submitted;
	}
	/**
	 * Clears the submitted flag.
	 */
	public final void clearSubmitted(boolean check)
	{
		// Resets the flag so that isSubmitted reports false until the next submit or cancel.
		submitted = false;
	}
	
	
}

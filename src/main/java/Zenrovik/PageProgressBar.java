/*
 * Draws a page-progress bar near the bottom of the screen, with a number centred on it. A
 * background tiled layer spans cellCount*100 columns, and a fill layer is rebuilt longer on each
 * effective advance() call. The constructor picks a mode by page count: up to 100 pages, each
 * advance adds pagesPerStep columns per cell; above 100, the fill grows once every pagesPerStep
 * calls. A fractional carry in extraPages spreads the leftover columns across steps. paint draws
 * both layers, then the digits of currentPage and glyph 219.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class PageProgressBar
{
	private int originY;

	private int originX;

	/**
	 * screenWidth / 100, truncated; a 240-pixel screen gives 2, and a screen under 100 pixels
	 * gives 0 and an empty bar.
	 */
	private int cellCount;

	private boolean selected;

	/**
	 * Must be at least 1, since the constructor divides by it.
	 */
	private int totalPages;

	private int currentPage;

	/**
	 * Up to 100 pages, this is 100 / totalPages columns per page; above 100, it is totalPages /
	 * 100 rounded up, i.e. advance calls per column.
	 */
	private int pagesPerStep;

	/**
	 * Leftover carried into fraction; for 30 pages it is (100 % 30) * 100 / 30 = 33, and for 250
	 * pages it is 100 - 50 = 50.
	 */
	private int remainder;

	private int fraction;

	/**
	 * Starts at 0 by default and holds the columns gained from the carry.
	 */
	private int extraPages;

	private int step;

	private Image barImage;

	private Image fillImage;

	private TiledLayer barLayer;

	private TiledLayer fillLayer;

	private GameCanvas owner;

	public PageProgressBar(GameCanvas app, int totalPages)
	{
		// Use the page count to scale the progress bar.
		this.owner = app;
		this.totalPages = totalPages;
		try
		{
			// Progress widgets are image fragments stitched into tiled layers for flexible width.
			this.barImage = Image.createImage("/gfx/86.png");
			this.fillImage = Image.createImage("/gfx/87.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		this.selected = false;
		this.cellCount = GameCanvas.screenWidth / 100;
		this.originX = GameCanvas.screenWidth / 2 - (this.cellCount * 100) / 2;
		// Bar sits 65 pixels above the bottom and is horizontally centred on its column count.
		this.originY = GameCanvas.screenHeight - 65;
		this.barLayer = new TiledLayer(this.cellCount * 100, 1, this.barImage,
				this.barImage.getWidth(), this.barImage.getHeight());

		this.barLayer.fillCells(0, 0, this.cellCount * 100, 1, 1);

		this.barLayer.setPosition(this.originX, this.originY);
		this.step = 0;

		// Large page totals become grouped increments; small totals can advance page by page.
		if (this.totalPages <= 100)
		{
			this.pagesPerStep = 100 / this.totalPages;
			this.remainder = 100 % this.totalPages * 100 / this.totalPages;
		}
		else
		{
			this.pagesPerStep = this.totalPages / 100;
			if (this.totalPages % 100 > 0)
			{
				this.pagesPerStep++;
			}
			if (this.totalPages % 100 != 0)
			{
				this.remainder = 100 - this.totalPages % 100;
			}
			else
			{
				this.remainder = 0;
			}
		}

		this.fraction = 0;
		this.currentPage = 0;
		// No fill is drawn until the first advance().
		this.fillLayer = null;
	}

	public final void paint(Graphics g)
	{

		this.barLayer.paint(g);
		if (this.fillLayer != null)
		{
			this.fillLayer.setPosition(this.originX, this.originY);
			this.fillLayer.paint(g);
		}
		Vector pageDigits = new Vector();
		// Above 100 pages the digit list stays empty, so only glyph 219 is drawn.
		if (this.totalPages <= 100)
		{
			pageDigits = GameCanvas.encodeNumber(this.currentPage);
		}

		// Compute the visible width before centering the overlay text.
		int infoWidth = 0;
		int i;
		for (i = 0; i < pageDigits.size(); i++)
		{
			infoWidth += MBook.fonts.charWidth(Integer.parseInt(pageDigits
					.elementAt(i) + ""));
		}
		infoWidth += MBook.fonts.charWidth(219);
		// Each digit's x is advanced by its own width before it is drawn, then glyph 219 lands its
		// width plus 4 further right.
		int i1 = GameCanvas.screenWidth / 2 - infoWidth / 2;
		for (int j = 0; j < pageDigits.size(); j++)
		{
			i1 += MBook.fonts.charWidth(Integer.parseInt(pageDigits
					.elementAt(j)
					+ ""));
			MBook.fonts.drawGlyph(g, i1, this.originY,
					Integer.parseInt(pageDigits.elementAt(j)
							+ ""));
		}
		i1 += MBook.fonts.charWidth(219) + 4;
		MBook.fonts.drawGlyph(g, i1, this.originY, 219);
	}

	public final void advance()
	{
		// Advance the progress bar fill by one step.
		if (this.totalPages <= 100)
		{
			// Small page totals can use incremental tile fills directly.
			if (this.pagesPerStep * (this.step + 1) * this.cellCount <= this.cellCount * 100)
			{
				this.step++;
				this.fraction += this.remainder;
				if (this.fraction >= 100)
				{
					this.fraction -= 100;
					this.extraPages++;
				}
				this.fillLayer = null;
				this.fillLayer = new TiledLayer(
						(this.pagesPerStep * this.step + this.extraPages)
								* this.cellCount, 1, this.fillImage,
						this.fillImage.getWidth(),
						this.fillImage.getHeight());
				this.fillLayer.fillCells(0, 0,
						(this.pagesPerStep * this.step + this.extraPages)
								* this.cellCount, 1, 1);
				this.fillLayer.setPosition(this.originX, this.originY);

				this.currentPage = this.step * this.pagesPerStep
						+ this.extraPages;
	

				this.owner.repaint();
				return;
			}
		}
		else
		{
			// Every call counts, but the fill changes only on every pagesPerStep-th call; with 250
			// pages, call 3 makes fraction 50 and extraPages 0, so the fill is 1 column.
			this.step++;
			if (this.step % this.pagesPerStep == 0)
			{
				this.fraction += this.remainder;
				this.extraPages = this.fraction / this.totalPages;
				this.fillLayer = null;
				this.fillLayer = new TiledLayer(
						(this.step / this.pagesPerStep + this.extraPages)
								* this.cellCount, 1, this.fillImage,
						this.fillImage.getWidth(),
						this.fillImage.getHeight());
				this.fillLayer.fillCells(0, 0,
						(this.step / this.pagesPerStep + this.extraPages)
								* this.cellCount, 1, 1);
				this.fillLayer.setPosition(this.originX, this.originY);

				this.currentPage = this.step / this.pagesPerStep
						+ this.extraPages;
	
				this.owner.repaint();
			}
		}
	}

	public final boolean isSelected()
	{
		return this.selected;
	}

	public final void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}

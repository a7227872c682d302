package Zenrovik;

/**
 * This class is used for initializing glyph set object 
 *
 */
final class FontLoaderTask implements Runnable {

    FontLoaderTask(LoadTask prnt)
    {
    }

    /**
     * Replaces MBook.fonts with a newly loaded GlyphSet on every run.
     */
    public final void run()
    {
        /* Load font */
        MBook.fonts = new GlyphSet();
    }
}

/*
 * Picks the skin folder from MBook.SKIN, then fills the canvas's frame, menu, soft-bar and
 * highlight image fields from that folder. It then fills the soft-key label fields from /gfx/. The
 * canvas fields are the only state shared with other code, and run writes them in a fixed order.
 */
package Zenrovik;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the skin chosen by MBook.SKIN (1 to 4, any other value gives skin 1) into the canvas
 * image fields, on its own thread started by MBook.startWorker. The soft-key label images are the
 * same for every skin. loadedImage is set last, as the sign for LoadTask that all images are in;
 * a missing image leaves it null.
 */
final class SkinImageLoader implements Runnable {

    /**
     * The midlet whose mainCanvas receives the images; it is read inside run, so mainCanvas must
     * already be set when the thread starts.
     */
    private final MBook midlet;

    SkinImageLoader(MBook midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        // The canvas is read once, so every assignment below goes to this one instance even if
        // mainCanvas changes during loading.
        GameCanvas canvas = midlet.mainCanvas;
        String skin;
        // For example SKIN 3 gives "/skin3/", so frameTile comes from "/skin3/a.png". SKIN 0 or 7
        // falls to default and uses "/skin1/".
        switch (MBook.SKIN) {
            case 2:
                skin = "/skin2/";
                break;
            case 3:
                skin = "/skin3/";
                break;
            case 4:
                skin = "/skin4/";
                break;
            default:
                skin = "/skin1/";
                break;
        }
        // All loads share one try. The first createImage that throws skips every later assignment,
        // so fields after it keep whatever they held before and loadedImage is not set.
        try {
            canvas.frameTile = Image.createImage(skin + "a.png");
            canvas.frameTopLeft = Image.createImage(skin + "b.png");
            canvas.frameBottomLeft = Image.createImage(skin + "c.png");
            canvas.frameLeft = Image.createImage(skin + "d.png");
            canvas.frameTopRight = Image.createImage(skin + "e.png");
            canvas.frameBottomRight = Image.createImage(skin + "f.png");
            canvas.frameRight = Image.createImage(skin + "g.png");
            canvas.frameTop = Image.createImage(skin + "h.png");
            canvas.frameBottom = Image.createImage(skin + "i.png");
            canvas.imageJ = Image.createImage(skin + "j.png");
            canvas.imageK = Image.createImage(skin + "k.png");
            canvas.imageL = Image.createImage(skin + "l.png");
            canvas.imageM = Image.createImage(skin + "m.png");
            canvas.imageN = Image.createImage(skin + "n.png");
            canvas.imageO = Image.createImage(skin + "o.png");
            canvas.imageP = Image.createImage(skin + "p.png");
            canvas.imageQ = Image.createImage(skin + "q.png");
            canvas.imageS = Image.createImage(skin + "s.png");
            canvas.imageU = Image.createImage(skin + "u.png");
            canvas.imageV = Image.createImage(skin + "v.png");
            canvas.imageW = Image.createImage(skin + "w.png");
            canvas.imageX = Image.createImage(skin + "x.png");
            canvas.imageY = Image.createImage(skin + "y.png");
            canvas.imageZ = Image.createImage(skin + "z.png");
            canvas.imageAa = Image.createImage(skin + "aa.png");
            canvas.imageBb = Image.createImage(skin + "bb.png");
            canvas.imageCc = Image.createImage(skin + "cc.png");
            canvas.menuTile = Image.createImage(skin + "dd.png");
            canvas.menuFrame = Image.createImage(skin + "ee.png");
            canvas.softBarTile = Image.createImage(skin + "ff.png");
            canvas.softBarLeft = Image.createImage(skin + "gg.png");
            canvas.softBarRight = Image.createImage(skin + "hh.png");
            canvas.menuSeparator = Image.createImage(skin + "ii.png");
            canvas.highlightTile = Image.createImage(skin + "jj.png");
            canvas.highlightLeft = Image.createImage(skin + "kk.png");
            canvas.highlightRight = Image.createImage(skin + "ll.png");

            // These paths take no skin prefix, and they run only after all skin images loaded. A
            // missing label file still stops loadedImage from being set.
            canvas.backKeyLabel = Image.createImage("/gfx/back.png");
            canvas.selectKeyLabel = Image.createImage("/gfx/select.png");
            canvas.saveKeyLabel = Image.createImage("/gfx/save.png");
            canvas.editKeyLabel = Image.createImage("/gfx/edit.png");
            canvas.deleteKeyLabel = Image.createImage("/gfx/delete.png");
            canvas.viewKeyLabel = Image.createImage("/gfx/view.png");
            canvas.openKeyLabel = Image.createImage("/gfx/open.png");
            canvas.exitKeyLabel = Image.createImage("/gfx/exit.png");
            canvas.filesKeyLabel = Image.createImage("/gfx/files.png");
            canvas.helpKeyLabel = Image.createImage("/gfx/help.png");
            canvas.leftKeyLabel = Image.createImage("/gfx/left.png");
            canvas.rightKeyLabel = Image.createImage("/gfx/right.png");
            canvas.softKeyImage = Image.createImage("/gfx/softkey.png");
            canvas.frameImage = Image.createImage("/gfx/frame.png");
            canvas.commandImage = Image.createImage("/gfx/command.png");

            // This is assigned after every other field, so a non-null loadedImage means every
            // createImage above returned. It refers to the same Image object as frameTile, not a
            // separate image.
            canvas.loadedImage = canvas.frameTile;
        } catch (IOException e) {
            // The exception is only printed. run then returns normally and the thread ends, with
            // no retry or fallback skin.
            e.printStackTrace();
        }
    }
}

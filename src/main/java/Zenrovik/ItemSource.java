package Zenrovik;

/**
 * A screen that hands its canvas to SaveFileThread, which shows the save result there.
 */
interface ItemSource {
	GameCanvas getCanvas();
}

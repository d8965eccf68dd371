/*
 * Supplies image loading and a fixed set of layout and game constants for a 176 by 176 screen.
 * Each getter returns a literal, so changing a value means editing its method.
 */
import javax.microedition.lcdui.Image;

public class GameHost {
	
	public Image loadImage(String name)
	throws Exception {
		// Image.createImage loads a resource by its absolute name and throws if the resource
		// cannot be read; the exception reaches the caller unchanged.
		return Image.createImage(name);
	}
	
	public int getMaxLaps() {
		return 10;
	}

	public int getMaxPlayers() {
		return 10;
	}

	public int getScreenLimit() {
		return 420;
	}

	public int getSpriteSize() {
		return 128;
	}

	public int getTileSize() {
		return 128;
	}
	
	public int getFrameSize() {
		return 64;
	}

	public int getTrackWidth() {
		return 56;
	}

	public int getTrackHeight() {
		return 62;
	}

	public int getTrackDepth() {
		return 62;
	}

	public int getHorizon() {
		return 127;
	}

	public int getLaneCount() {	
		return 3;
	}

	public int getStepSize() {
		return 8;
	}

	public int getSpacing() {	
		return 48;
	}

	public int getThreshold() {
		return 7;
	}

	public int getBorder() {
		return 82;
	}

	public int getDelay() {
		return 6;
	}

	public int getOffset() {
		return 45;
	}

	public int getTimerX() {
		return 146;
	}

	public int getTimerY() {
		return 4;
	}

	public int getDistanceX() {
		return 4;
	}

	public int getDistanceY() {
		return 4;
	}

	public int getGaugeX() {
		return 70;
	}

	public int getGaugeY() {
		return 4;
	}

	public int getMessageY() {
		return 60;
	}

	public int getTileCount() {
		return 10;
	}

	public int getScreenWidth() {
		return 176;
	}

	public int getScreenHeight() {
		return 176;
	}

	public int getCenterX() {
		// Half of getScreenWidth (176 / 2 = 88), so the two change together.
		return 88;
	}

	public int getCenterY() {
		return 96;
	}

	public int getViewOffset() {
		return 0;
	}

	public int getGroundY() {
		return 104;
	}

	public int getCarY() {
		return 168;
	}

	public int getStartFlagOffset() {
		return 0;
	}

	public int getMarkerDetailRows() {
		return 10;
	}
}

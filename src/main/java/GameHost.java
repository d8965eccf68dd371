import javax.microedition.lcdui.Image;

/**
 * Fixed layout and rule values given to the race canvas through attachHost. Every getter returns a
 * constant, so a change here applies to every race.
 */
public class GameHost {
	
	public Image loadImage(String name)
	throws Exception {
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
}

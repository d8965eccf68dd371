/**
 * Default race canvas hooks; when hidden during active, non-busy play it calls selectItem, testing
 * that state before the base hideNotify runs.
 */
public class GameCanvasBase extends GameScreen {
	public void setWinSegment(int segment) {	
	}
	
	public String intToString(int val) {
		return "" + val;
	}
	
	public boolean isEnabled() {	
		return true;
	}
	
    public void hideNotify() {
    	boolean wasPlaying = super.active && !isBusy();
    	
    	super.hideNotify();
    	
    	if (wasPlaying) {
    		selectItem();
    	}
    }
}

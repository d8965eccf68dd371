/*
 * Sets the display backlight to full (100) or off (0).
 */
import com.nokia.mid.ui.DeviceControl;

public class DeviceLights {
	public static void turnOnLights() {
		DeviceControl.setLights(0,100);
	}
	
	public static void turnOffLights() {
		DeviceControl.setLights(0,0);
	}
}

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.logging.Logger;

/**
 * Records whether the image has fully loaded, meaning an update carrying ALLBITS has arrived.
 */
class MyObserver implements ImageObserver {
	private boolean comp_flag = false;
	Logger logger;

	MyObserver(Logger p_log) {
		logger = p_log;
	}

	public boolean imageUpdate(Image img, int infoflags,
							   int x, int y, int width, int height) {
		if ((infoflags & ImageObserver.ALLBITS) == 0) {
			comp_flag = false;
			return (true);
		}
		else {
			comp_flag = true;
			return (false);
		}
	}

	/**
	 * Polls every 100 ms until ALLBITS is seen. After that imageUpdate returns false, so later
	 * waits return at once.
	 */
	public boolean waitforcomplete() {
		int num=0;
		while( !comp_flag) {
			try {
				Thread.sleep(100);
			} catch (Exception e){}
			num++;
		}
		return comp_flag;
	}
}

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Records whether the image has fully loaded, meaning an update carrying ALLBITS has arrived.
 */
class MyObserver implements ImageObserver {
	private volatile boolean comp_flag = false;
	private volatile boolean err_flag = false;
	Logger logger;

	MyObserver(Logger p_log) {
		logger = p_log;
	}

	public boolean imageUpdate(Image img, int infoflags,
							   int x, int y, int width, int height) {
		if ((infoflags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
			err_flag = true;
			return (false);
		}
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
	 * waits return at once. An image that cannot be loaded reports ERROR or ABORT instead, and
	 * the wait then throws.
	 */
	public boolean waitforcomplete() throws IOException {
		while( !comp_flag) {
			if (err_flag) {
				throw new IOException("画像読み込み失敗");
			}
			try {
				Thread.sleep(100);
			} catch (Exception e){}
		}
		return comp_flag;
	}
}

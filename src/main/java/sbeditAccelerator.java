/*
 * Turns an image list read from an XML file into PNG caches in three sizes, L, M and S, under an
 * img directory beside the XML file. main parses the XML with MakeFileList, which supplies the
 * image files, the cache order and the wide flag, creates one directory per cache type, and then
 * calls makeCash once per image. makeCash rebuilds only the sizes whose cache file is missing or
 * older than the source. It waits on MyObserver instances for asynchronous AWT image loading and
 * scaling before any pixels are written. main sets the static logger and cashImgPath, and makeCash
 * relies on both.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/***
 * L,S,Mのアスペクト比とサイズは決められているので、
 * 元の画像のサイズとLのサイズが一致した場合は、画像変更せずにコピーするようにする
 **/
public class sbeditAccelerator {
	private static Logger logger;
	private static String execPath;
	/**
	 * Canonical parent directory of the XML file plus "img" and a trailing separator. It is set in
	 * main before any call to makeCash, which builds every cache path from it.
	 */
	private static String cashImgPath;
	
	sbeditAccelerator() {
	}

	/**
	 * argv[0] is the XML list and argv[1] the directory that holds Alog.properties. With fewer
	 * than two arguments nothing is done and nothing is logged.
	 */
	public static void main(String[] argv) {
		if (argv == null) {
			return;
		} else {
			if(argv.length < 2) {
				return;
			}
			String filename = argv[0];
			execPath = argv[1];
			logger = Logger.getLogger("sbeditAccelerator");
			try (FileInputStream inputStream= new FileInputStream(execPath+File.separator+"Alog.properties")) {
				LogManager.getLogManager().readConfiguration(inputStream);
			} catch(FileNotFoundException ex) {
				try {				
					// A missing properties file falls back to a rotating log in the working
					// directory: up to 4 files of about 100000 bytes each, with %g as the
					// generation number.
					Handler fileHandler = new FileHandler("sbeditA%g.log", 100000, 4);
					fileHandler.setFormatter(new SimpleFormatter());
					logger.addHandler(fileHandler);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} catch(IOException ex) {
				ex.printStackTrace();
				// Any other read error takes the same fallback after the stack trace is printed.
				try {				
					Handler fileHandler = new FileHandler("sbeditA%g.log", 100000, 4);
					fileHandler.setFormatter(new SimpleFormatter());
					logger.addHandler(fileHandler);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			logger.info("XMLファイル＝" + filename + " ディレクトリ="+execPath);
			MakeFileList mfl = new MakeFileList();
			try {
				File xmlfile = new File(filename);
				// For a list at /data/x.xml this gives /data/img/ followed by the separator.
				cashImgPath=xmlfile.getCanonicalFile().getParent()+File.separatorChar+"img"+File.separatorChar;
				logger.info("cashImgPath="+cashImgPath);
				SAXParserFactory spfactory = SAXParserFactory.newInstance();
				// 外部エンティティは読み込まない
				spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// With both entity features off, the parser does not fetch external entities named
				// in the list. A parse failure of any kind is logged and ends the run before any
				// cache work starts.
				spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = spfactory.newSAXParser();
				parser.parse(xmlfile, mfl);
			} catch (Exception e) {
				e.printStackTrace();
				logger.warning("リスト作成失敗" + e.getMessage());
				return;
			}
			List<File> imgFileList = mfl.getImgFileList();
			char cashType[] = mfl.getCashType();
			boolean widemode = mfl.getWideMode();
			logger.info("リスト作成完了：list="+imgFileList + " cashType="+String.valueOf(cashType)+
				" widemode="+widemode);
			int maxsize = imgFileList.size();
			logger.info("処理カット数＝"+maxsize);
			// キャッシュ種別ごとのディレクトリを作成する
			for(char t : cashType) {
				StringBuilder cashDirName = null;
				try {
					// Each type directory, such as img/L, is created with its parents. An existing
					// directory is left as it is.
					File cashImgDir = new File(cashImgPath).getCanonicalFile();
					cashDirName=new StringBuilder(cashImgDir.getCanonicalPath()).append(File.separator).append(t);
					File cdir = new File(cashDirName.toString());
					cdir.mkdirs();
				}catch(IOException ioe){
					logger.warning("ディレクトリ作成失敗。ディレクトリ名＝"+cashImgPath+t+
						" エラー＝"+ioe.getLocalizedMessage());
				}
			}
			int i=0;
			// Images are handled one at a time, in list order. Only IOException is caught inside
			// makeCash, so any other exception thrown there ends this loop.
			for (File f : imgFileList) {
				makeCash(f, cashType, widemode);
				i++;
				logger.info(i+"/"+maxsize+" 完了");
				// Every image's buffers are released at the end of makeCash, and the collector is
				// then asked to reclaim them before the next image.
				System.gc();
			}
			logger.info("処理全部終了");
		}
	}

	// 必要なキャッシュ画像(L,M,S)を作成する
	private static void makeCash(File readImgFile, char cashType[], boolean widemode) {
		// cashType decides which cache files are checked, while the build and save steps below
		// always follow a fixed S, L, M then M, L, S order.
		logger.info("File=" + readImgFile.toString() + " widemode=" + widemode);
		Image readImage = null; // 元画像
		BufferedImage bimgL = null;
		Graphics gL = null;
		BufferedImage bimgM = null;
		Graphics gM = null;
		BufferedImage bimgS = null;
		Graphics gS = null;
		Image scimgS = null;
		try {
			// A missing source is only logged, and the other images still go ahead.
			if (!readImgFile.getCanonicalFile().exists()) {
				logger.warning("元画像ファイルなし＝" + readImgFile);
				return;
			}
			File cashImgDir = new File(cashImgPath).getCanonicalFile();
			String readImgFileName;
			String tmpname = readImgFile.getName();
			// キャッシュ名は拡張子をpngにしたもの
			int idx = tmpname.lastIndexOf('.');
			// The extension is replaced by png: "a.jpg" becomes "a.png". With no dot, ".png" is
			// added: "a" becomes "a.png".
			readImgFileName = new StringBuilder(idx < 0 ? tmpname + "." : tmpname.substring(0,idx+1)).append("png").toString();
			// いずれか一つでも作成する必要があれば
			// true となる
			boolean makeflg=false;
			// Holds an entry only for the types that need rebuilding. The later steps test the key
			// for null, so an absent key means that size is skipped.
			HashMap<String,Boolean> flgs = new HashMap<String,Boolean>(3);
			for(char t : cashType) {
				StringBuilder cashFileName=new StringBuilder(cashImgDir.getCanonicalPath()).
						append(File.separator).append(t).append(File.separator).append(readImgFileName);
				logger.info("ReadFile="+tmpname+" キャッシュファイル＝"+cashFileName);
				File cashFile = new File(cashFileName.toString());
				// 一つでもなければ
				if(!readImgFile.getCanonicalFile().exists() || cashFile.getCanonicalFile().lastModified()<=0) {
					logger.info("キャッシュが存在しない");
					makeflg=true;
					flgs.put(String.valueOf(t),new Boolean(true));
				}
				else {
					// 古かったら
					if(readImgFile.getCanonicalFile().lastModified()>cashFile.getCanonicalFile().lastModified()) {
						logger.info("キャッシュが存在するが古い オリジナル＝"+readImgFile.getCanonicalFile().lastModified()+
							" キャッシュ＝"+cashFile.getCanonicalFile().lastModified());
						makeflg=true;
						flgs.put(String.valueOf(t),new Boolean(true));
					}
				}
			}
			// When every cache file is present and at least as new as the source, the image is
			// never loaded.
			if(!makeflg) {
				logger.info("キャッシュファイルは全て既にあるので作成しない。元画像:"+readImgFile.getCanonicalFile().lastModified());
				return; // 存在したので作成を回避
			}

			MyObserver obRead = new MyObserver(logger);
			// getImage only names the file. Loading starts when the image is first asked for its
			// size or drawn, and obRead tracks that load.
			readImage = Toolkit.getDefaultToolkit().getImage(readImgFile.getCanonicalPath());

			// Sの縮小 出力 必要がある場合のみ
			MyObserver obS = new MyObserver(logger);
			Boolean b = flgs.get("S");
			if( b!=null && b==true) {
				logger.info("S作成:縮小開始");
				int x = 160;
				int y = widemode ? 90 : 120;
				bimgS = new BufferedImage(x, y, BufferedImage.TYPE_3BYTE_BGR);
				gS = bimgS.createGraphics();
				// The scaled instance is produced lazily as well. It is drawn into bimgS only in
				// the S save step after its own waits, giving 160x90 in wide mode and 160x120
				// otherwise.
				scimgS = readImage.getScaledInstance(x, y, Image.SCALE_SMOOTH);
			}
			// Lの縮小 出力 必要がある場合のみ
			MyObserver obL = new MyObserver(logger);
			b = flgs.get("L");
			if( b!=null && b==true ) {
				logger.info("L作成:縮小開始");
				int x = 640;
				int y = widemode ? 360 : 480;

				// サイズが一緒だったらコピーで済ませる
				int h = readImage.getHeight (obRead); obRead.waitforcomplete();
				// getWidth and getHeight give -1 while the size is still unknown. Each call is
				// followed by a wait for the full load, and the height is read again afterwards so
				// that w and h are real values.
				int w = readImage.getWidth(obRead); obRead.waitforcomplete();
				h = readImage.getHeight (obRead); obRead.waitforcomplete();
				logger.info("x,y=("+x+", "+y+") w,h=("+w+", "+h+")");
				// Only a source that is exactly 640x360 in wide mode, or 640x480 otherwise, is
				// copied unchanged.
				if( x == w && y == h ) {
					logger.info("大きさが全く同じなのでコピーで済ます");
					// Readと同じ名前のキャッシュファイルを作る
					StringBuilder cashFileName = new StringBuilder(cashImgDir.getCanonicalPath()).
							append(File.separator).append('L').append(File.separator).
							append(readImgFileName);
					try {
						FileCopy.copy(readImgFile.getCanonicalPath(), cashFileName.toString());
					} catch (Exception e) {
						e.printStackTrace();
						logger.warning("copy失敗："+e.toString());
					}
					// Removing the key makes the L save step below see null and skip writing over
					// the copied file.
					flgs.remove("L"); // 作成に行くモノではなくなった				
				}
				else {
					logger.info("Ｌ本当に縮小する");
					bimgL = new BufferedImage(x, y, BufferedImage.TYPE_3BYTE_BGR);
					gL = bimgL.createGraphics();

					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
						RenderingHints.VALUE_COLOR_RENDER_QUALITY);
					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_ENABLE);
					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
						RenderingHints.VALUE_FRACTIONALMETRICS_ON);
					((Graphics2D) gL).setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
						RenderingHints.VALUE_STROKE_NORMALIZE);

					// drawImage stretches the whole source to x by y in one call.
					gL.drawImage(readImage, 0, 0, x, y, obL);
				}
			}

			// Mの縮小 出力 必要がある場合のみ
			MyObserver obM = new MyObserver(logger);
			b = flgs.get("M");
			if( b!=null && b==true ) {
				logger.info("M作成:縮小開始");
				int x = 320;
				int y = widemode ? 180 : 240;
				bimgM = new BufferedImage(x, y, BufferedImage.TYPE_3BYTE_BGR);
				gM = bimgM.createGraphics();

				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_ENABLE);
				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				((Graphics2D) gM).setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_NORMALIZE);

				// 元画像のロード完了を待つ
				readImage.getWidth(obRead); obRead.waitforcomplete();
				// The draw comes after the wait on obRead, so the full source is loaded and M is
				// drawn from all of its pixels.
				gM.drawImage(readImage, 0, 0, x, y, obM);
			}

			// Saves run in the order M, L, S no matter what the order of cashType is.
			if( (b = flgs.get("M")) !=null && b==true) {
				// Mをセーブ
				StringBuilder cashFileName = new StringBuilder(cashImgDir.getCanonicalPath()).
						append(File.separator).append('M').append(File.separator).append(readImgFileName);
				logger.info("ReadFile="+tmpname+" キャッシュファイル＝"+cashFileName);
				File cashFile = new File(cashFileName.toString());
				// An old cache file is deleted before ImageIO writes the new PNG to the same path.
				cashFile.getCanonicalFile().delete();
				ImageIO.write(bimgM, "png", cashFile.getCanonicalFile());
				// 忘れずに
				bimgM.flush(); bimgM = null;
				gM.dispose(); gM = null;
				logger.info("作成した：readImgFile=" + readImgFile.getCanonicalPath() +
					" cashFile=" + cashFile.getCanonicalPath());
			}
			if((b = flgs.get("L")) !=null && b==true) {
				// Lをセーブ
				StringBuilder cashFileName = new StringBuilder(cashImgDir.getCanonicalPath()).
						append(File.separator).append('L').append(File.separator).append(readImgFileName);
				logger.info("ReadFile="+tmpname+" キャッシュファイル＝"+cashFileName);
				File cashFile = new File(cashFileName.toString());
				cashFile.getCanonicalFile().delete();
				ImageIO.write(bimgL, "png", cashFile.getCanonicalFile());
				// 忘れずに
				bimgL.flush(); bimgL=null;
				gL.dispose(); gL=null;
				logger.info("作成した：readImgFile=" + readImgFile.getCanonicalPath() +
					" cashFile=" + cashFile.getCanonicalPath());
			}

			// The getWidth call starts the scaling so that obS can report completion. Both waits
			// throw IOException if the scaling reports ERROR or ABORT.
			if( (b = flgs.get("S")) !=null && b==true) {
				// to be sure
				scimgS.getWidth(obS);
				// Sをセーブ
				StringBuilder cashFileName = new StringBuilder(cashImgDir.getCanonicalPath()).
						append(File.separator).append('S').append(File.separator).append(readImgFileName);
				logger.info("ReadFile="+tmpname+" キャッシュファイル＝"+cashFileName);
				File cashFile = new File(cashFileName.toString());
				cashFile.getCanonicalFile().delete();
				// to be sure
				obS.waitforcomplete();
				// The scaled image is already 160 wide, so it is drawn at its own size with no
				// further stretching.
				gS.drawImage(scimgS,0,0,obS);
				// to be sure
				obS.waitforcomplete();
				ImageIO.write(bimgS, "png", cashFile.getCanonicalFile());
				// 忘れずに
				scimgS.flush(); scimgS = null;
				bimgS.flush(); bimgS=null;
				gS.dispose(); gS=null;
				logger.info("作成した：readImgFile=" + readImgFile.getCanonicalPath() +
					" cashFile=" + cashFile.getCanonicalPath());
			}

			// 元画像 閉じます
			// メインルーチンでsystemGCをする
			readImage.flush();
			readImage=null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logger.warning(ioe.toString());
		} finally {
			// Any buffer or graphics object that a save step did not already release and set to
			// null is released here, whether or not an exception occurred.
			if(readImage !=null) { readImage.flush(); }
			if(gL!=null) { gL.dispose(); }
			if(bimgL!= null) { bimgL.flush(); }
			if(gM!=null) { gM.dispose(); }
			if(bimgM!= null) { bimgM.flush(); }
			if(gS!=null) { gS.dispose(); }
			if(bimgS!= null) { bimgS.flush(); }
			if(scimgS!= null) { scimgS.flush(); }
		}
	}
}

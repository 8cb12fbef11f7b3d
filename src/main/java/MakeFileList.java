import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/***
 * XMLを読み込んでimgをファイルリストにする
 **/
class MakeFileList extends DefaultHandler {
	private boolean imgTag = false;
	private boolean sizeTag = false;
	private boolean wideTag = false;
	private List<File> imgFileList;
	// 出力するCashの優先順序
	// Middleの時は{L,S,M}
	// W版{L,M,S} L:640x360  M:320x180 S:160x90
	// N版{L,M,S}   L=640x480 M=320x240 S=160x120
	private char[] cashType = {'L', 'M', 'S'};
	private boolean widemode = false;
	// Text of the current element so far: the parser may hand it over in several chunks.
	private String text = "";

	MakeFileList() {
		imgFileList = new ArrayList<File>();
	}

	List<File> getImgFileList() {
		return imgFileList;
	}

	boolean getWideMode() {
		return widemode;
	}

	char[] getCashType() {
		return cashType;
	}

	public void startDocument() {
	}

	public void startElement(String uri, String localName,
							 String qName, Attributes attributes) {
		text = "";
		if (qName.equalsIgnoreCase("img")) {
			imgTag = true;
		}
		if (qName.equalsIgnoreCase("size")) {
			sizeTag = true;
		}
		if (qName.equalsIgnoreCase("wide")) {
			wideTag = true;
		}
	}

	public void characters(char ch[], int offset, int length) {
		boolean more = !text.isEmpty();
		text = text + new String(ch, offset, length);
		if (imgTag) {
			// Inserting at index 0 leaves the list in reverse document order. A later chunk
			// replaces the entry made from the earlier ones.
			if (more) {
				imgFileList.remove(0);
			}
			imgFileList.add(0, new File(text));
		} else if (sizeTag) {
			// Any other size text leaves the previous order unchanged. getCashType hands out this
			// same array.
			if (text.equalsIgnoreCase("small")) {
				cashType[0] = 'L';
				cashType[1] = 'M';
				cashType[2] = 'S';
			} else if (text.equalsIgnoreCase("middle")) {
				cashType[0] = 'L';
				cashType[1] = 'S';
				cashType[2] = 'M';
			} else if (text.equalsIgnoreCase("large")) {
				cashType[0] = 'M';
				cashType[1] = 'S';
				cashType[2] = 'L';
			}
		} else if (wideTag) {
			if (text.equalsIgnoreCase("wide")) {
				widemode = true;
			}
		}
	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equalsIgnoreCase("img")) {
			imgTag = false;
		}
		if (qName.equalsIgnoreCase("size")) {
			sizeTag = false;
		}
		if (qName.equalsIgnoreCase("wide")) {
			wideTag = false;
		}
	}

	public void endDocument() {
	}

}

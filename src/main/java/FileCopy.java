/*
 * Copies one file to another path through NIO, overwriting any existing target; failures reach the
 * caller as IOException.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/***
 * ファイルをそのままコピーする(既にあれば置き換える)
 **/
class FileCopy {
	static void copy(String srcPath, String destPath) throws IOException {
		Files.copy(Paths.get(srcPath), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
	}
}

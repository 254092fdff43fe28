/*
 * Packs files and directory trees into a zip archive, and extracts one back while reporting
 * progress through a Handler. zip walks each source recursively through addToZip, building entry
 * names relative to that source's parent. unzip sends entries whose names contain ".xml" to desDir
 * and all others to DCIM/Camera on external storage. isInsideDir checks each resolved output path
 * before anything is written.
 */
package com.selmelix.backup.storage;

import android.os.Environment;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	
	/**
	 * 压缩文件
	 *
	 * @param srcFiles:需要打包的文件
	 * @param zipFile:指定zip文件的输出位置以及名字
	 * */

	public static void zip(Collection<File> srcFiles , File zipFile, String dirName) throws IOException {

		// 创建文件的输出流
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile),1024 * 1024));

		// Each source starts at an empty base path: file a.txt becomes entry "a.txt", and
		// directory d holding b.txt becomes "d/b.txt".
		for (File srcFile : srcFiles) {
			addToZip(srcFile, out, "");
		}
		// 设置打包文件的注释
		out.setComment(dirName);
		out.close();
	}

	public static void unzip(File zipFile ,String desDir,Handler handler)throws IOException {
		File pathFile = new File(desDir);
		if(!pathFile.exists()){  //如果目标不存在就进行创建
			pathFile.mkdirs();
		}
		ZipFile zip = new ZipFile(zipFile);

		// Ensures message 9 is sent once, for the first entry that matches none of the four XML
		// names.
		int i = 0 ;
		//循环解压所有zip包里面的文件
		for(Enumeration entries = zip.entries();entries.hasMoreElements();){
			ZipEntry entry = (ZipEntry)entries.nextElement();
			InputStream in = zip.getInputStream(entry);
			String tmpStr ;
			// The test matches ".xml" anywhere in the name, so "a.xml.jpg" also goes to desDir.
			if(entry.getName().contains(".xml")){
				tmpStr = desDir ;
			}else{
				String path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
				tmpStr = path + File.separator + "Camera";
			}
			// Messages 5 to 8 go out for the four named XML files, 9 once for the first other
			// entry, and 11 after every entry has been extracted.
			if(entry.getName().equals("contacts.xml")){
				handler.sendEmptyMessage(5);
			}else if(entry.getName().equals("message.xml")){
				handler.sendEmptyMessage(6);
			}else if(entry.getName().equals("callInfo.xml")){
				handler.sendEmptyMessage(7);
			}else if(entry.getName().equals("calendar.xml")){
				handler.sendEmptyMessage(8);
			}else if(i == 0){
				handler.sendEmptyMessage(9);
				i++;
			}

			String str = tmpStr + File.separator+ entry.getName();
			File desFile = new File(str);
			// For example, entry "../x.xml" with desDir /d resolves to /x.xml, which is outside
			// /d/, so the archive is closed and an IOException is thrown; entries already
			// extracted remain on disk.
			if(!isInsideDir(new File(tmpStr), desFile)){
				in.close();
				zip.close();
				throw new IOException("Entry is outside of the target dir: " + entry.getName());
			}
			if(!desFile.exists()){
				// Nested entry names need their intermediate directories created first.
				File fileParentDir =   desFile.getParentFile();
				if(!fileParentDir.exists()){
					fileParentDir.mkdirs();
				}
				desFile.createNewFile();
			}
			// Truncates any existing file of that name.
			OutputStream out = new FileOutputStream(desFile);
			byte[] buffer = new byte[1024 * 1024] ;
			int realLength ;
			while ((realLength = in.read(buffer)) > 0 ){
				out.write(buffer,0,realLength);
			}
			in.close();
			out.close();
		}
		zip.close();
		handler.sendEmptyMessage(11);
	}


	/**
	 * Appending the separator keeps a base of /d from accepting /dx/f, since "/dx/f" does not
	 * start with "/d/".
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	private static void addToZip(File srcFile , ZipOutputStream out ,
								 String basePath) throws IOException {
		// With base "d" and name "b.txt" this gives "d" + separator + "b.txt"; with a blank base
		// it gives just the name.
		String tmpPath = basePath + ((basePath.trim().length() == 0) ? "" : File.separator) + srcFile.getName();
		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			// Directories add no entry of their own, so an empty directory leaves nothing in the
			// archive.
			for (File file : files) {
				addToZip(file, out, tmpPath);
			}
		} else {
			// 循环写入文件内容
			byte buffer[] = new byte[1024 * 1024];
			int realLength;
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile),1024 * 1024);
			// The entry must be opened before its bytes are written; closeEntry below ends it, so
			// the next call can start a new entry.
			out.putNextEntry(new ZipEntry(tmpPath));// 放入输入流到zip包里面
			while ((realLength = in.read(buffer)) != -1) {
				out.write(buffer, 0, realLength);// 把输入流写入到 输出流里面
			}
			in.close();
			out.flush();
			out.closeEntry();
		}
	}


}

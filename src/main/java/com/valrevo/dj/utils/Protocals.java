/*
 * Fetches web content over HTTP and builds a list of Album records from an index.xml listing.
 * getCategories maps a remote folder URL to a local folder and reads a cached index.xml from it.
 * If there is none, it downloads the file through getWebContent(String, String), which writes the
 * raw bytes to disk and reads them back. The bytes go through XMEnDecrypt.XMDecryptString and are
 * decoded as UTF-8, and AlbumReturn.parse then extracts the records with a regex from
 * RegMatchSplit. The static strHomeRootURL is state shared by all callers, and the one-argument
 * getCategories depends on it.
 */
package com.valrevo.dj.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class Protocals {
	
	/**
	 * An instance field, so the inner AlbumReturn logs through the enclosing Protocals instance's
	 * tag.
	 */
	private final String TAG = "Protocals";
	
	private static Protocals mProtocals = null;
	
	/**
	 * The one-argument getCategories cuts this many leading characters off the URL to get its
	 * relative path. While it is still "", the relative part is the whole URL.
	 */
	public static String strHomeRootURL = "";
	
	public Protocals(){
		
	}
	
	/**
	 * Creates the shared instance lazily under the class lock, but the constructor is public, so
	 * other instances can still be made.
	 */
	public static Protocals getInstance(){
		synchronized (Protocals.class) {
			if(mProtocals==null){
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}
	
	/**
	 * 通过post方法请求获取数据
	 * @param 请求url，包括请求参数
	 * @return
	 */
	private HttpResponse executePost(String strURL) {
	    // Returns null when the URL is empty or when anything throws, because the catch swallows
	    // every exception. It waits 3000 ms to connect and 6000 ms for socket reads.
	    HttpResponse httpResponse = null; 
	    try{
			if(strURL.length() > 0){
				BasicHttpParams httpParameters = new BasicHttpParams();  
				HttpConnectionParams.setConnectionTimeout(httpParameters,3000);    
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				
				DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			}
	    }catch(Exception e){
	    }
	
	    return httpResponse;
	}
	
	/**
	 * 通过post方法请求获取数据
	 * @param 基中参数
	 * @return
	 */
	private HttpResponse executePost(String strURL, List params) {
	    HttpResponse httpResponse = null; 
	    try{
			if(strURL.length() > 0){
				BasicHttpParams httpParameters = new BasicHttpParams();  
				HttpConnectionParams.setConnectionTimeout(httpParameters,3000);    
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				
				DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(strURL);
				// Form-encodes the name-value list as a UTF-8 request body.
				UrlEncodedFormEntity enEnts = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(enEnts); 
				httpResponse = defaultClient.execute(httpPost);
			}
	    }catch(Exception e){
	    }
	
	    return httpResponse;
	}

	/**
	 * 通过get请求获取网页中的文本数据。
	 * @param strURL 包含请求参数。
	 * @return
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn 	= null;
		URL url;
		try {
			StringBuffer html 		= new StringBuffer();
			url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);
			// Decodes the response as GB2312 and appends CRLF after every line, including the last
			// one. Any failure returns null after disconnecting.
			BufferedReader bReader 	= new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));
			for (String strTmp = ""; (strTmp = bReader.readLine()) != null;) {
				html.append(strTmp).append("\r\n");
			}

			bReader.close();
			conn.disconnect();

			return html.toString();
		} catch (Exception e) {
			if(conn!=null){
				conn.disconnect();
			}

		}
		return null;
	}
	
	/**
	 * 通过get请求获取网页中的文本数据。
	 * @param strURL 包含请求参数。
	 * @return
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		HttpURLConnection conn 	= null;
		URL url;
		FileOutputStream fsOutput = null;
		String strOut = null;
		
		// The folder is everything before the last '/'. A path with no '/' makes lastIndexOf
		// return -1, and substring then throws before any try block runs.
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			// If the file cannot be opened, fsOutput stays null and the download still runs, only
			// logging for each chunk.
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);

	        // getContentLength is -1 when the length is unknown, so the loop then stops only at
	        // end of stream. With 2500 bytes read as 1024, 1024 and 452, bytesum reaches 2500 and
	        // breaks.
	        int downSize=conn.getContentLength();
	        ByteArrayOutputStream bsOut = new ByteArrayOutputStream();
	        
	        InputStream inStream=conn.getInputStream();
	        byte temp[] = new byte[1024];
	        int bytesum=0;
	        int byteread;
	        while ((byteread=inStream.read(temp))!=-1){
	        	bsOut.write(temp, 0, byteread);
	        	
	        	if(fsOutput!=null){

	        		// The file receives each chunk after passing it through
	        		// XMEnDecrypt.XMEncryptString, while bsOut keeps the bytes as received.
	        		byte[] output = XMEnDecrypt.XMEncryptString(temp);  //XSEA加密
	        		fsOutput.write(output, 0, byteread);
	        	}else{
	        		Log.i(TAG, "fsOutput is null");
	        	}
	        	Log.i(TAG, "byteread ="+byteread);
	        	bytesum+=byteread;
	        	if(bytesum==downSize){
	        		break;
	        	}
	        }

	        if(fsOutput!=null){
	        	fsOutput.close();
	        }
	        inStream.close();
			conn.disconnect();
			
			byte bs[] = bsOut.toByteArray();
			if(bs.length>0){
				// Decodes the collected bytes with the platform default charset. It stays null
				// when nothing was read.
				strOut = new String(bs);
			}
			
			return strOut;
		} catch (Exception e) {

			// On failure it disconnects, closes and deletes the partial file, and returns null.
			if(conn!=null){
				conn.disconnect();
			}
			
			try {
				if(fsOutput!=null){
					fsOutput.close();
				}
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * 下载数据保存到本地文件，并返回该文件的内容。
	 * @param strURL 包含请求参数。
	 * @return
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		HttpURLConnection conn 	= null;
		URL url;
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		System.out.println("220strLocalFold:"+strLocalFold);
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		System.out.println("strURL:"+strURL);
		try {
			url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);

	        // Same length check as the method above. Here the bytes reach the file unchanged.
	        int downSize=conn.getContentLength();
	        System.out.println("downSize:"+downSize);
	        
	        InputStream inStream=conn.getInputStream();
	        byte temp[] = new byte[1024];
	        int bytesum=0;
	        int byteread;
	        while ((byteread=inStream.read(temp))!=-1){
	        	if(fsOutput!=null){
	        		fsOutput.write(temp, 0, byteread);
	        	}else{
	        		Log.i(TAG, "fsOutput is null");
	        	}
	        	Log.i(TAG, "byteread ="+byteread);
	        	bytesum+=byteread;
	        	if(bytesum==downSize){
	        		break;
	        	}
	        }
	        if(fsOutput!=null){
	        	fsOutput.close();
	        }
	        inStream.close();
			conn.disconnect();

			// The result is re-read from disk, so it reflects exactly what was stored.
			return FileUtil.readFile(strLocalPath);
			
		} catch (Exception e) {
			e.printStackTrace();
			if(conn!=null){
				conn.disconnect();
			}

			try {
				if(fsOutput!=null){
					fsOutput.close();
				}
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * 匹配模式
	 * @param strContent
	 * @param strRegex
	 * @return
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex){
		// MULTILINE only affects ^ and $. Without DOTALL, '.' stops at line breaks, so each record
		// must sit on one line to match.
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		
		return matcher;
	}
	
	/**
	 * 获取索引网页、索引图片，属性等
	 * @param strWebImgRootURL 默认根目录（壁纸）
	 * @return
	 */
	public List getCategories(String strWebImgRootURL){
		String strRootURL = strHomeRootURL;
		String strRootFold = DefUtils.strWallLocal;
		
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}
	/**
	 * 获取索引网页、索引图片，属性等
	 * @param strWebImgRootURL 网站根目录（壁纸、锁屏）
	 * @param strRootURL 网站根地址，用于计算相对路径
	 * @param strRootFold 本地根目录（壁纸、锁屏）
	 * @return
	 */
    public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold){
    	String IndexFile = "index.xml";
    	Boolean bLocalFold = false;
    	
    	String strLocal = "";
    	
		// A URL containing DefUtils.strWallPath is used as the local path as is. Otherwise, with
		// strRootURL "R/" and strWebImgRootURL "R/a/b/", the relative part is "a/b/" and the local
		// path is strRootFold + "a/b/".
		if(strWebImgRootURL.indexOf(DefUtils.strWallPath)>-1){
			strLocal = strWebImgRootURL;
		}else{
			String strRelative = strWebImgRootURL.substring(strRootURL.length());
			strLocal = strRootFold + strRelative;
		}

    	//////////////取标签列表，如果本地有，从本地取。///////////////
		Log.i(TAG, "getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		Log.i(TAG, "getCategories--------- strLocal = "+strLocal);
		String strContent = "";
		byte[] bContent = null;
		// The file name is appended without a separator, so strLocal must end with '/'.
		if(FileUtil.fileExist(strLocal + IndexFile)){
			bContent = FileUtil.readFile(strLocal + IndexFile);
			
			bLocalFold = true;
		}
		System.out.println("bContent:"+bContent);
    	// The file is downloaded when no cached copy was found or readFile gave null. Cached and
    	// downloaded bytes then both go through the same decryption.
    	if(bContent==null){
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 本地没有时从服务器下载 index.xml
		System.out.println("strWebImgRootURL + IndexFile:"+strWebImgRootURL + IndexFile+";strLocal + IndexFile:"+strLocal + IndexFile);
			bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);
		}
		Log.i(TAG, "bContent before = "+bContent);
		if(bContent!=null){
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
	        try {
				// If UTF-8 decoding throws, strContent keeps its empty value and the parse yields
				// no albums.
				strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Log.i(TAG, "btBuffers = "+btBuffers.length);
		}else{
			strContent = "";
		}
		Log.i(TAG, "strContent = "+strContent);
	    // The four tags must follow each other in this order with nothing between them, and each
	    // capture is lazy.
	    String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg>" +
				"<Category>(.*?)</Category>";
	    AlbumReturn ar = new AlbumReturn();
	    ar.parse(strContent, strRegex);
	    
		return ar.mlstAlbums;
    }
    
	/**
	 * Drops the first strRootURL.length() characters without checking that strURL starts with
	 * strRootURL. It throws if strURL is shorter.
	 */
	private String getRelativePath(String strURL, String strRootURL)
	{
		return strURL.substring(strRootURL.length());
	}
    
	/**
	 * A non-static inner class, so it needs an enclosing Protocals for RegMatchSplit and TAG.
	 */
	public class AlbumReturn implements Serializable{
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;
		
		public void parse(String strContent, String strRegex){
		    // Null or empty content leaves the earlier list and count untouched.
		    if(strContent != null && !strContent.equals("")){
			    mlstAlbums.clear();
		        miTotal = 0;
		        Matcher matcher = RegMatchSplit(strContent, strRegex);
		        while(matcher.find()){
		            Album album = new Album();
		        	// Groups 1 to 4 fill the fields. Any extra groups are ignored, and any missing
		        	// ones leave fields at their defaults.
		        	int iGroupNum = matcher.groupCount();
		        	for(int iIndex = 1; iIndex <= iGroupNum; iIndex++){
		                switch(iIndex){
		                case 1:
		                	// Spaces become %20, presumably so the name can be used in a URL.
		                	album.name = matcher.group(iIndex).replaceAll(" ", "%20");
		                	Log.i(TAG, "album.name = "+album.name);
		                	break;
		                case 2:
		                	// The album counts as a folder icon only when Type equals "Fold",
		                	// ignoring case.
		                	album.bIcon = (matcher.group(iIndex).equalsIgnoreCase("Fold"));
		                	break;
		                case 3:
		                	album.image = matcher.group(iIndex);
		                	break;
		                case 4:
		                	album.category = matcher.group(iIndex);
		                	break;
		                default:
		                	break;
		                }
		        	}

		        	mlstAlbums.add(album);
			        miTotal++;
		        }
		    }
		}
	}
	
	/**
	 * parse sets only name, bIcon, image and category. mini, addtime and indexurl keep their
	 * defaults.
	 */
	public class Album{
		public String name;
		public String image;
		public String mini;
		public String category;
		public boolean bIcon;
		public long addtime;
		public String indexurl;
	}

}

/*
 * Fetches a JSON list of file versions, sizes and CRCs, then downloads one named file into the
 * app's files directory, each on its own background thread, with progress and results kept in
 * static fields. Every public method takes an activity and a string and returns a string, and the
 * pollable values come back as decimal text. The expected order is download_init, info_url_set,
 * download_exec_file_info and then polling download_status_get until it leaves DL_STATUS_INIT;
 * after that come base_url_set, file_name_set, download_exec and polling again. A partial download
 * stays in a ".temp" file, and a later download_exec resumes it with an HTTP Range request. The
 * finished file replaces the target only when its CRC32 matches the list entry.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Downloader {

	// tag of logcat
	private static final String LOG_TAG = "Downloader";
	
	/**
	 * Suffix of the partial file. It is kept between runs so a later download_exec can resume from
	 * its length.
	 */
	private static final String TEMP_FILE_EXT = ".temp";
	
	private static final boolean DEBUG_FLAG = false;
	
	// status
	private static final int DL_STATUS_ERROR	= -1;
	/**
	 * DL_STATUS_INIT means a request is running or none has been made; each worker thread ends by
	 * setting SUCCESS or ERROR.
	 */
	private static final int DL_STATUS_INIT		= 0;
	private static final int DL_STATUS_SUCCESS	= 1;
	
	// error
	private static final int DL_ERROR_NONE					= 0;
	/**
	 * Broad error category; _downloadErrorCode gives the exact failing step, -101 to -106 from the
	 * list thread and -201 to -208 from the file thread.
	 */
	private static final int DL_ERROR_FAILED_CONNECT		= 1;
	private static final int DL_ERROR_NOT_ENOUGH_SPACE		= 2;
	private static final int DL_ERROR_NOT_MATCHED_CRC		= 3;
	private static final int DL_ERROR_FAILED_IO				= 4;
	private static final int DL_ERROR_FAILED_ACCESS			= 5;
	private static final int DL_ERROR_OTHER					= 6;
	
	/**
	 * Seconds; each thread multiplies them by 1000 for the connect and read timeouts.
	 */
	private static final int TIMEOUT_DOWNLOAD_FILE_INFO	= 30;	// sec
	private static final int TIMEOUT_DOWNLOAD_FILE		= 30;	// sec
	
	/**
	 * The list must be a JSON object that maps each file name to an object holding these three
	 * keys.
	 */
	private static final String FILE_INFO_KEY_VERSION = "version";
	private static final String FILE_INFO_KEY_SIZE = "size";
	private static final String FILE_INFO_KEY_CRC  = "crc";
	
	/**
	 * crc must match the uppercase hex of the CRC32 with no leading zeros: the value 0x0A1B2C3D
	 * compares equal only to "A1B2C3D".
	 */
	private static class FileInfo {
		int version;
		long size;
		String crc;
	}
	/**
	 * Null before download_init and after download_exit, so getFileInfo and every caller of it
	 * need download_init first.
	 */
	private static Map<String, FileInfo> _fileInfoMap;
	
	private static String _baseURL;
	private static String _fileInfoURL;
	private static String _fileName;
	/**
	 * Name of the file the last DownloadThread worked on. A second download_exec for the same name
	 * reuses _fileCrc instead of rereading the partial file.
	 */
	private static String _prevFileName;
	
	private static void SetFileInfoURL(final String url) {
		_fileInfoURL = url;
	}
	
	private static String GetFileInfoURL() {
		return _fileInfoURL;
	}
	
	private static void SetBaseURL(final String url) {
		_baseURL = url;
	}
	
	private static String GetBaseURL() {
		return _baseURL;
	}
	
	private static void SetFileName(final String fileName) {
		_fileName = fileName;
	}
	
	private static String GetFileName() {
		return _fileName;
	}
	
	private static void SetPrevFileName(final String fileName) {
		_prevFileName = fileName;
	}
	
	private static String GetPrevFileName() {
		return _prevFileName;
	}
	
	/**
	 * Volatile because the worker threads write these fields while the public getters read them
	 * from the caller's thread.
	 */
	private static volatile int _downloadStatus;			// DL_STATUS_*
	private static volatile int _downloadError;				// DL_ERROR_*
	private static volatile int _downloadErrorCode;			// negative value
	
	private static void SetDownloadStatus(final int status) {
		_downloadStatus = status;
	}
	
	private static int GetDownloadStatus() {
		return _downloadStatus;
	}
	
	/**
	 * Keeps the first error: once an error is set, a later error is ignored and only DL_ERROR_NONE
	 * clears it. _downloadErrorCode has no such guard, so the last code written wins.
	 */
	private static void SetDownloadError(final int error) {
		if (_downloadError == DL_ERROR_NONE || error == DL_ERROR_NONE) {
			_downloadError = error;
		}
	}
	
	private static int GetDownloadError() {
		return _downloadError;
	}
	
	private static void SetDownloadErrorCode(final int errorCode) {
		_downloadErrorCode = errorCode;
	}
	
	private static int GetDownloadErrorCode() {
		return _downloadErrorCode;
	}
	
	/**
	 * Running CRC32 of the bytes in the partial file. Null means no partial state is held.
	 */
	private static CRC32 _fileCrc;
	
	private static void SetFileCrc(CRC32 fileCrc) {
		_fileCrc = fileCrc;
	}

	private static CRC32 GetFileCrc() {
		return _fileCrc;
	}
	
	/**
	 * _byteLoaded counts bytes in the partial file, including earlier runs. _byteReceived counts
	 * only bytes read from the network, and only download_exec_file_info resets it to zero.
	 * _byteTotal is the size from the list.
	 */
	private static volatile long _byteLoaded;				// bytes
	private static volatile long _byteReceived;				// bytes
	private static volatile long _byteTotal;				// bytes
	
	private static void SetByteLoaded(final long byteLoaded) {
		_byteLoaded = byteLoaded;
	}
	
	private static long GetByteLoaded() {
		return _byteLoaded;
	}
	
	private static void SetByteReceived(final long byteReceived) {
		_byteReceived = byteReceived;
	}
	
	/**
	 * Only DownloadThread.run calls this, once per chunk read.
	 */
	private static void AddByteReceived(final long byteReceived) {
		_byteReceived += byteReceived;
	}
	
	private static long GetByteReceived() {
		return _byteReceived;
	}
	
	private static void SetByteTotal(final long byteTotal) {
		_byteTotal = byteTotal;
	}
	
	private static long GetByteTotal() {
		return _byteTotal;
	}
	
	private static volatile double _downloadFilePercent;
	
	private static void SetDownloadFilePercent(final double downloadFilePercent) {
		_downloadFilePercent = downloadFilePercent;
	}
	
	private static double GetDownloadFilePercent() {
		return _downloadFilePercent;
	}
	
	/**
	 * Gives a fraction and not a percent: 25 MiB loaded of 100 MiB gives 0.25. An unknown total of
	 * zero gives 0.
	 */
	private static void updateDownloadFilePercent() {
		double downloadFilePercent;
		long byteTotal = GetByteTotal();
		if (byteTotal != 0) {
			downloadFilePercent = (double)GetByteLoaded() / (double)byteTotal;
		} else {
			downloadFilePercent = 0.0f;
		}
		SetDownloadFilePercent(downloadFilePercent);
	}
	
	private static DownloadFileInfoThread _downloadFileInfoThread;
	private static DownloadThread _downloadThread;
	
	/**
	 * All names used below resolve inside this private per-app directory.
	 */
	private static File SavePathGet(final NativeActivity activity) {
		return activity.getFilesDir();
	}
	
	private static File FilePathGet(final NativeActivity activity, final String fileName) {
		return new File(SavePathGet(activity), fileName);
	}
	
	private static boolean FileExists(final NativeActivity activity, final String fileName) {
		File file = FilePathGet(activity, fileName);
		return file.exists();
	}
	
	private static boolean FileDelete(final NativeActivity activity, final String fileName) {
		File file = FilePathGet(activity, fileName);
		if (!file.exists()) {
			return true;
		}
		return file.delete();
	}
	
	/**
	 * Removes any existing target first, because renameTo may fail when the target exists. Returns
	 * false if either the delete or the rename fails.
	 */
	private static boolean FileRename(final NativeActivity activity, final String fileNameCur, final String fileNameNew) {
		if (!FileDelete(activity, fileNameNew)) {
			return false;
		}
		File fileCur = FilePathGet(activity, fileNameCur);
		File fileNew = FilePathGet(activity, fileNameNew);
		return fileCur.renameTo(fileNew);
	}
	
	private static long FileSizeGet(final NativeActivity activity, final String fileName) {
		File file = FilePathGet(activity, fileName);
		return file.length();	// bytes
	}
	
	@SuppressWarnings("deprecation")
	private static long FreeSpaceGet(final NativeActivity activity) {
		File path = SavePathGet(activity);
		return path.getFreeSpace();	// bytes
	}
	
	/**
	 * Clears the URLs and names to empty strings and creates an empty list map. This must run
	 * before any call that looks up file information.
	 */
	public static String download_init(final NativeActivity activity, final String nullValue) {
		debugLog("download_init");
		SetFileInfoURL("");
		SetBaseURL("");
		SetFileName("");
		SetPrevFileName("");
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(0);
		SetDownloadFilePercent(0.0f);
		_downloadFileInfoThread = null;
		_downloadThread = null;
		_fileCrc = null;
		_fileInfoMap = new HashMap<String, FileInfo>();
		return "";
	}
	
	/**
	 * Sets the strings and the map to null, so download_init must run again before this class is
	 * reused.
	 */
	public static String download_exit(final NativeActivity activity, final String nullValue) {
		debugLog("download_exit");
		SetFileInfoURL(null);
		SetBaseURL(null);
		SetFileName(null);
		SetPrevFileName(null);
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(0);
		SetDownloadFilePercent(0.0f);
		_downloadFileInfoThread = null;
		_downloadThread = null;
		_fileCrc = null;
		_fileInfoMap = null;
		return "";
	}
	
	public static String info_url_set(final NativeActivity activity, final String url) {
		debugLog("info_url_set");
		SetFileInfoURL(url);
		return "";
	}
	
	public static String base_url_set(final NativeActivity activity, final String url) {
		debugLog("base_url_set");
		SetBaseURL(url);
		return "";
	}
	
	public static String file_name_set(final NativeActivity activity, final String fileName) {
		debugLog("file_name_set");
		SetFileName(fileName);
		return "";
	}
	
	public static String file_save_path_get(final NativeActivity activity, final String nullValue) {
		debugLog("file_save_path_get");
		File path = SavePathGet(activity);
		return path.getPath();
	}
	
	/**
	 * Returns "0" for a name the list did not contain.
	 */
	public static String file_info_version_get(final NativeActivity activity, final String fileName) {
		FileInfo fileInfo = getFileInfo(fileName);
		return String.valueOf( fileInfo != null ? fileInfo.version : 0 );
	}
	
	public static String file_info_size_get(final NativeActivity activity, final String fileName) {
		FileInfo fileInfo = getFileInfo(fileName);
		return String.valueOf( fileInfo != null ? fileInfo.size : 0 );
	}
	
	/**
	 * Reports the length of the finished file on disk; File.length gives 0 when the file does not
	 * exist.
	 */
	public static String file_size_get(final NativeActivity activity, final String fileName) {
		debugLog("file_size_get");
		return String.valueOf( FileSizeGet(activity, fileName) );
	}
	
	public static String download_status_get(final NativeActivity activity, final String nullValue) {
		return String.valueOf( GetDownloadStatus() );
	}
	
	public static String download_error_get(final NativeActivity activity, final String nullValue) {
		return String.valueOf( GetDownloadError() );
	}
	
	public static String download_error_code_get(final NativeActivity activity, final String nullValue) {
		return String.valueOf( GetDownloadErrorCode() );
	}
	
	public static String download_received_bytes_get(final NativeActivity activity, final String nullValue) {
		return String.valueOf( GetByteReceived() );
	}
	
	public static String download_file_percent_get(final NativeActivity activity, final String nullValue) {
		return String.valueOf( GetDownloadFilePercent() );
	}
	
	// execute downloading file informations
	public static String download_exec_file_info(final NativeActivity activity, final String nullValue) {
		debugLog("download_exec_file_info");
		// Spins on the caller's thread until the previous list thread has ended, so two list
		// threads never write the shared state at once.
		if (_downloadFileInfoThread != null) {
			while (_downloadFileInfoThread.isAlive()) {
				continue; // wait for exit thread
			}
			_downloadFileInfoThread = null;
		}
		// The reset must come before start(), otherwise a fast failure in the new thread could be
		// overwritten by DL_STATUS_INIT.
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(0);
		SetByteReceived(0);
		SetDownloadFilePercent(0.0f);
		_downloadFileInfoThread = new DownloadFileInfoThread();
		_downloadFileInfoThread.start();
		return "";
	}
	
	// execute downloading file
	public static String download_exec(final NativeActivity activity, final String nullValue) {
		debugLog("download_exec");
		// Spins until the previous download thread ends, because two threads appending to the same
		// partial file would corrupt it.
		if (_downloadThread != null) {
			while (_downloadThread.isAlive()) {
				continue; // wait for exit thread
			}
			_downloadThread = null;
		}
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(0);
		FileInfo fileInfo = getFileInfo(GetFileName());
		SetByteLoaded(0);
		// The total comes from the list, so the list must be fetched first; for an unknown name
		// the total is 0 and the progress stays 0.
		SetByteTotal(fileInfo != null ? fileInfo.size : 0);
		SetDownloadFilePercent(0.0f);
		_downloadThread = new DownloadThread(activity);
		_downloadThread.start();
		return "";
	}
	
	/**
	 * Skips entries whose value is not an object, defaults missing keys to 0 or "", and updates
	 * existing entries in place. Names missing from a newer list keep their old entries.
	 */
	private static void updateFileInfoMap(final JSONObject jsonFileList) {
		debugLog("updateFileInfoMap");
		Iterator<String> fileNameIt = jsonFileList.keys();
		JSONObject jsonFileInfo;
		while (fileNameIt.hasNext()) {
			String fileName = fileNameIt.next();
			debugLog(" file_name: " + fileName);
			try {
				jsonFileInfo = jsonFileList.getJSONObject(fileName);
			} catch (JSONException e) {
				debugLog(" error: JSONException");
				continue;
			}
			
			int version	= 0;
			try {
				version	= jsonFileInfo.getInt(FILE_INFO_KEY_VERSION);
			} catch (JSONException e) {
				debugLog(" error: JSONException / version");
			}
			
			long size	= 0;
			try {
				size	= jsonFileInfo.getLong(FILE_INFO_KEY_SIZE);
			} catch (JSONException e) {
				debugLog(" error: JSONException / size");
			}
			
			String crc	= "";
			try {
				crc		= jsonFileInfo.getString(FILE_INFO_KEY_CRC);
			} catch (JSONException e) {
				debugLog(" error: JSONException / crc");
			}
			
			FileInfo fileInfo;
			if (!_fileInfoMap.containsKey(fileName)) {
				fileInfo = new FileInfo();
			} else {
				fileInfo = _fileInfoMap.get(fileName);
			}
			fileInfo.version	= version;
			fileInfo.size		= size;
			fileInfo.crc		= crc;
			_fileInfoMap.put(fileName, fileInfo);
		}
		return;
	}
	
	/**
	 * Returns null for an unknown name.
	 */
	private static FileInfo getFileInfo(final String fileName) {
		FileInfo fileInfo = null;
		if (_fileInfoMap.containsKey(fileName)) {
			fileInfo = _fileInfoMap.get(fileName);
		}
		return fileInfo;
	}
	
	/**
	 * DEBUG_FLAG is false, so no log output is produced.
	 */
	private static void debugLog(final String str) {
		if (DEBUG_FLAG) {
			Log.d(LOG_TAG, str);
		}
	}
	
	/**
	 * Downloads GetFileName() from GetBaseURL() + name into name + ".temp", checks the CRC and
	 * renames the file to its final name.
	 */
	static class DownloadThread extends Thread {
		
		private static final int TIMEOUT_MILLI_SEC = TIMEOUT_DOWNLOAD_FILE * 1000;
		
		private NativeActivity _activity;
		private HttpURLConnection _urlConnection = null;
		private BufferedInputStream _inputStream = null;
		private BufferedOutputStream _outputStream = null;
		
		DownloadThread(final NativeActivity activity) {
			_activity = activity;
		}
		
		/**
		 * The output stream is flushed and closed first, so buffered bytes reach the partial file
		 * before the connection goes away.
		 */
		private void finishConnect() {
			debugLog("finishConnect");
			closeOutputStream();
			closeInputStream();
			closeConnection();
		}
		
		private void closeOutputStream() {
			debugLog("closeOutputStream");
			if (_outputStream != null) {
				try {
					_outputStream.flush();
					_outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_outputStream = null;
				}
			}
		}
		
		private void closeInputStream() {
			debugLog("closeInputStream");
			if (_inputStream != null) {
				try {
					_inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_inputStream = null;
				}
			}
		}
		
		private void closeConnection() {
			debugLog("closeConnection");
			if (_urlConnection != null) {
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}
		
		/**
		 * Reads the partial file in 1 MiB chunks and reports the fraction read against the list
		 * size as progress. If a read fails, the CRC covers only the bytes read so far.
		 */
		private CRC32 calcFileCrc(File file) {
			// calculation of checksum
			synchronized (this) {
				debugLog("calcFileCrc");
				final int onceBytes = 1024 * 1024; // 1MB
				byte[] buffer = new byte[onceBytes];
				CRC32 crc = new CRC32();
				crc.reset();
				{
					double progress;
					long loadBytes = 0;
					long totalBytes = GetByteTotal();
					BufferedInputStream checkFileInputStream = null;
					try {
						checkFileInputStream = new BufferedInputStream(new FileInputStream(file), onceBytes);
						int loopBytes;
						while ((loopBytes = checkFileInputStream.read(buffer)) != -1) {
							crc.update(buffer, 0, loopBytes);
							loadBytes += loopBytes;
							progress = (double)loadBytes / (double)totalBytes;
							SetDownloadFilePercent(progress);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (checkFileInputStream != null) {
							try {
								checkFileInputStream.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							checkFileInputStream = null;
						}
					}
				}
				return crc;
			}
		}
		
		public void run() {
			debugLog("DownloadThread run");
			String fileName = GetFileName();
			String tempFileName  = fileName + TEMP_FILE_EXT;
			debugLog(" tempFileName: " + tempFileName);
			File file = FilePathGet(_activity, tempFileName);
			// Length of the existing partial file; 0 when it is absent, which means a fresh
			// download.
			long receivedBytes = file.length();
			CRC32 crc = null;
			if (receivedBytes > 0) {
				// The stored CRC is valid only for the same file name. On the first run the
				// previous name is "", so the CRC is recomputed from disk.
				if (!fileName.equals(GetPrevFileName())) {
					crc = calcFileCrc(file);	// calculation on background thread
				} else {
					crc = GetFileCrc();
				}
			}
			SetByteLoaded(receivedBytes);
			if (crc == null) {
				crc = new CRC32();
				crc.reset();
			}
			SetFileCrc(crc);
			
			// Recorded before any network work, so a failed attempt still lets the next attempt
			// for this name reuse _fileCrc.
			SetPrevFileName(fileName);
			
			// Free space is read once, before the connection opens.
			long freeSpace = FreeSpaceGet(_activity);
			debugLog(" free space: " + freeSpace);
			
			try {
				URL url = new URL(GetBaseURL() + fileName);
				debugLog(" url: " + url);
				_urlConnection = (HttpURLConnection) url.openConnection();
				_urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
				_urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);
				// With 5000000 bytes on disk this sends "Range: bytes=5000000-" and asks only for
				// the rest.
				if (receivedBytes > 0) {
					_urlConnection.setRequestProperty("Range", "bytes=" + receivedBytes + "-");
				}
				int responseCode = _urlConnection.getResponseCode();
				debugLog(" status code: " + responseCode);
				// 200:All, 206:Range
				if (responseCode == HttpURLConnection.HTTP_OK ||
					responseCode == HttpURLConnection.HTTP_PARTIAL) {
					debugLog(" status ok.");
					long contentLength = _urlConnection.getContentLength();
					// if chunk is set, contentLength < 0 and X-Content-Length exists
					debugLog(" expected bytes: " + contentLength);
					// A chunked response reports -1, so the size is taken from X-Content-Length,
					// or 0 if that header is absent.
					if (contentLength <= 0) {
						contentLength = _urlConnection.getHeaderFieldInt("X-Content-Length", 0);
					}
					if (receivedBytes > 0) {
						String contentRange = _urlConnection.getHeaderField("Content-Range");
						if (contentRange != null) {
							boolean checked = false;
							// For "bytes 5000000-9999999/10000000", group 1 is 5000000 and must
							// equal the bytes on disk, otherwise the data would be appended at the
							// wrong offset (-201).
							Pattern pattern = Pattern.compile("bytes +([0-9]+)-([0-9]+)/([0-9*]+)");
							Matcher matcher = pattern.matcher(contentRange);
							if (matcher.find() && matcher.groupCount() == 3) {
								if (Long.parseLong(matcher.group(1)) == receivedBytes) {
									checked = true;
								}
							}
							if (!checked) {
								SetDownloadStatus(DL_STATUS_ERROR);
								SetDownloadError(DL_ERROR_FAILED_ACCESS);
								SetDownloadErrorCode(-201);
								return;
							}
						} else {
							// range not honoured: the whole file is sent again
							receivedBytes = 0;
							// With receivedBytes now 0, the output stream below opens in overwrite
							// mode, and the reset CRC covers the whole new body.
							SetByteLoaded(0);
							crc.reset();
						}
					}
					// A size of 0, when neither length header is present, always passes this
					// check.
					if (contentLength <= freeSpace) {
						_inputStream = new BufferedInputStream(_urlConnection.getInputStream(), 1024 * 1024);
						// Appends when resuming and truncates otherwise.
						_outputStream = new BufferedOutputStream(new FileOutputStream(file, receivedBytes > 0), 1024 * 1024);
						byte[] readData = new byte[1024 * 1024];
						int loopBytes;
						while ((loopBytes = _inputStream.read(readData)) != -1) {
							debugLog(" received bytes: " + loopBytes);
							_outputStream.write(readData, 0 , loopBytes);
							crc.update(readData, 0, loopBytes);
							// Stored after each chunk so a later run for the same name can resume
							// without rereading the file.
							SetFileCrc(crc);
							AddByteReceived(loopBytes);
							receivedBytes += loopBytes;
							SetByteLoaded(receivedBytes);
							updateDownloadFilePercent();
						}
						// For example, a CRC value of 0x0A1B2C3D becomes "A1B2C3D", the form that
						// FileInfo.crc must use.
						String fileCrc = Long.toHexString(crc.getValue()).toUpperCase(Locale.ENGLISH);
						FileInfo fileInfo = getFileInfo(fileName);
						debugLog(" fileCrc: " + fileCrc + ", checkCrc: " + (fileInfo != null ? fileInfo.crc : null));
						// On a mismatch the partial file is deleted, so the next attempt downloads
						// from byte 0 (-204).
						if (fileInfo != null && fileCrc.equals(fileInfo.crc)) {
							if (!FileRename(_activity, tempFileName, fileName)) {
								SetDownloadStatus(DL_STATUS_ERROR);
								SetDownloadError(DL_ERROR_FAILED_IO);
								SetDownloadErrorCode(-203);
							}
						} else {
							FileDelete(_activity, tempFileName);
							SetDownloadStatus(DL_STATUS_ERROR);
							SetDownloadError(DL_ERROR_NOT_MATCHED_CRC);
							SetDownloadErrorCode(-204);
						}
						// Clears the CRC after a completed transfer, whether or not it matched, so
						// it is not reused for a new partial file.
						SetFileCrc(null);
					} else {
						SetDownloadStatus(DL_STATUS_ERROR);
						SetDownloadError(DL_ERROR_NOT_ENOUGH_SPACE);
						SetDownloadErrorCode(-202);
					}
				} else {
					debugLog(" status error.");
					// 416 means the requested start is past the end of the file on the server.
					// Deleting the partial file makes the next run start from zero.
					if (responseCode == 416) {
						// reset downloading
						FileDelete(_activity, tempFileName);
						SetFileCrc(null);
					}
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_FAILED_ACCESS);
					SetDownloadErrorCode(-205);
				}
			} catch (MalformedURLException e) {
				debugLog(" exception: " + e);
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-206);
			} catch (IOException e) {
				debugLog(" exception: " + e);
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_IO);
				SetDownloadErrorCode(-207);
			} catch (Exception e) {
				debugLog(" exception: " + e);
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_CONNECT);
				SetDownloadErrorCode(-208);
			} finally {
				finishConnect();
			}
			// Runs after finishConnect, so a poller that sees SUCCESS finds the streams already
			// closed and the file renamed.
			if (GetDownloadStatus() != DL_STATUS_ERROR) {
				SetDownloadStatus(DL_STATUS_SUCCESS);
				SetDownloadError(DL_ERROR_NONE);
			}
		}
		
	}
	
	/**
	 * Downloads the list from GetFileInfoURL() into memory, parses it as JSON and merges it into
	 * _fileInfoMap.
	 */
	static class DownloadFileInfoThread extends Thread {
		
		private static final int TIMEOUT_MILLI_SEC = TIMEOUT_DOWNLOAD_FILE_INFO * 1000;
		
		private HttpURLConnection _urlConnection = null;
		private BufferedInputStream _inputStream = null;
		private ByteArrayOutputStream _receivedData = null;
		
		DownloadFileInfoThread() {
		}
		
		private void finishConnect() {
			debugLog("finishConnect");
			releaseData();
			closeInputStream();
			closeConnection();
		}
		
		private void releaseData() {
			debugLog("releaseData");
			if (_receivedData != null) {
				try {
					_receivedData.flush();
					_receivedData.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_receivedData = null;
				}
			}
		}
		
		private void closeInputStream() {
			debugLog("closeInputStream");
			if (_inputStream != null) {
				try {
					_inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_inputStream = null;
				}
			}
		}
		
		private void closeConnection() {
			debugLog("closeConnection");
			if (_urlConnection != null) {
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}
		
		public void run() {
			debugLog("DownloadFileInfoThread run");
			JSONObject jsonFileInfoList = null;
			try {
				URL url = new URL(GetFileInfoURL());
				debugLog(" url: " + url);
				_urlConnection = (HttpURLConnection) url.openConnection();
				_urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
				_urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);
				int responseCode = _urlConnection.getResponseCode();
				debugLog(" status code: " + responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					debugLog(" status success.");
					debugLog(" size: " + _urlConnection.getContentLength());
					// Only HTTP 200 is accepted, because this request sends no Range header.
					_inputStream = new BufferedInputStream(_urlConnection.getInputStream());
					_receivedData = new ByteArrayOutputStream();
					byte[] readData = new byte[1024 * 8];
					int loopBytes;
					while ((loopBytes = _inputStream.read(readData)) != -1) {
						debugLog(" received bytes: " + loopBytes);
						_receivedData.write(readData, 0 , loopBytes);
					}
					// Decodes with the platform default charset.
					String recvString	= new String(_receivedData.toByteArray());
					jsonFileInfoList	= new JSONObject(recvString);
				} else {
					debugLog(" status failed.");
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_FAILED_ACCESS);
					SetDownloadErrorCode(-101);
				}
			} catch (MalformedURLException e) {
				debugLog(" exception: " + e); // cannot connect (invalid url)
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-102);
			} catch (IOException e) {
				debugLog(" exception: " + e); // cannot connect (disconnected network)
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_IO);
				SetDownloadErrorCode(-103);
			} catch (JSONException e) {
				debugLog(" exception: " + e);
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-104);
			} catch (Exception e) {
				debugLog(" exception: " + e);
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-105);
			} finally {
				finishConnect();
			}
			// Records -106 only when no earlier branch has already set an error status.
			if (jsonFileInfoList == null) {
				if (GetDownloadStatus() != DL_STATUS_ERROR) {
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_OTHER);
					SetDownloadErrorCode(-106);
				}
			} else {
				// The map is filled before the status becomes SUCCESS, so a poller that sees
				// success can read the new entries.
				updateFileInfoMap(jsonFileInfoList);
				SetDownloadStatus(DL_STATUS_SUCCESS);
				SetDownloadError(DL_ERROR_NONE);
			}
		}
		
	}
	
}

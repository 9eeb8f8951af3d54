/*
 * Holds SDK-wide constants plus per-instance helpers for shared preferences, an external cache
 * directory and a small on-disk store of serialized AdRecordInfo objects. Records live in a per-ad
 * folder under the app's files directory. genetrateRecordFolder must succeed first, because it
 * sets adRecordDirFile, which every other record method reads. backupAdRecord writes into ten
 * rotating slot files while the folder holds fewer than ten files, or while isNeedCoveredRecord
 * finds that a chosen slot was last modified on an earlier day. restoreAdRecord reads one slot at
 * random, and the counters below are shared by these methods for the instance's lifetime.
 */
package com.mirerio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class Utils {

    public static final String CLIENT = "2";
    public static final String GHVER = "1.2.10";
    //联盟类型
    public static final Integer TYPE_ADMOB = 1;
    public static final Integer TYPE_MILLENNIAL = 6;
    public static final Integer TYPE_BAIDU = 19;
    public static final Integer TYPE_DOMOB = 92;
    public static final Integer TYPE_WIYUN = 93;
    public static final Integer TYPE_SMARTMAD = 94;
    public static final Integer TYPE_YOUMI = 95;
    public static final Integer TYPE_WOOBOO = 96;
    public static final Integer TYPE_ADCHINA = 97;
    public static final Integer TYPE_CASEE = 98;

    public static final Integer TYPE_VPON = 90;
    
    public static final Integer TYPE_ADWO = 100;
    public static final Integer TYPE_INMOBI = 101;
    public static final Integer TYPE_MOBWIN = 106;
    public static final Integer TYPE_MOBISAGE = 103;

	//http请求超时相关
	public static final int REQUEST_TIMEOUT = 30000;		//连接超时时间
	public static final int SO_TIMEOUT = 30000;			//数据传输超时时间
	
	//Write extra ad record length
	public static final int MAX_COUNT_OF_RECORD = 10;
	
	/**
	 * Starts true; once isNeedCoveredRecord sets it false, that method returns early, so it stays
	 * false for this instance.
	 */
	private boolean isNeedCoveredRecord = true;
	/**
	 * Cached file count; once it equals MAX_COUNT_OF_RECORD the folder is no longer listed.
	 */
	private int adRecordCount = 0;
	/**
	 * Both use -1 for unset; startFileNumber is the next write sequence number and endFileNumber
	 * caps this instance at ten writes past the first one.
	 */
	private int startFileNumber = -1;
	private int endFileNumber = -1;
	
    //缓存文件名
    public static final String CACHE_NAME_FILE = "0820";
    public static final String SHAREDPREFERENCES_NAME = "SP";
    public static final String PRELOAD_SP_NAME = "Preload_SP";
    public static final String AD_RECORD_INFO_SP_NAME = "GHAdRecords";
	public static final String KEY_LAST_USERINFO_UPDATE_PRE = "luu";
	public static final String KEY_AU_END_URL = "kaeu";
    public static final String KEY_DAY_ACTIVITY = "day_activity";
	public static final String KEY_APP_ACTIVITY = "app_activity1";
	    
	public SharedPreferences sp;
	private SharedPreferences preloadSp;
	/**
	 * Static, so all instances share it and each constructor overwrites it.
	 */
	private static String folderPath;
	private File adRecordDirFile;

	public Utils(Context context) {
		if(null == sp) {
			sp = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);										
		}
		
		try {
			if (null == adRecordDirFile) {
				// A null folderPath, set on failure below, makes genetrateRecordFolder return
				// false, which disables backup and restore.
				folderPath = context.getFilesDir().getPath() + "/guohe/";
			}
		} catch (Exception e) {
			// not needs to care
			folderPath = null;
		}
	}
	
	/**
	 * Opens the preload preferences on first call and returns the same object afterwards.
	 */
	public SharedPreferences getPreloadSp(Context context) {
		if(null == preloadSp) {
			preloadSp = context.getSharedPreferences(PRELOAD_SP_NAME, Context.MODE_PRIVATE);										
		}
		return preloadSp;
	}
	
    /**
     * Returns null when external storage isn't mounted, and returns the path even if a mkdir
     * failed. Each level is created separately because mkdir doesn't create missing parents.
     */
    public static String getCacheDir() {
        String cacheDir = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = Environment.getExternalStorageDirectory().getPath() + "/MireRio/.Pro/cache/";
            File cacheDirFile = new File(cacheDir);
            if(!cacheDirFile.exists()) {
            	File parent = new File(Environment.getExternalStorageDirectory().getPath() + "/MireRio/");
            	if(!parent.exists()) {
            		boolean result = parent.mkdir();
            		Logger.i("Create cache dir : " + parent.getPath() + (result ? " suc" : " failed"));
            	}
            	
            	parent = new File(Environment.getExternalStorageDirectory().getPath() + "/MireRio/.Pro/");
            	if(!parent.exists()) {
                	boolean result = parent.mkdir();
            		Logger.i("Create cache dir : " + parent.getPath() + (result ? " suc" : " failed"));
            	}
            	
            	boolean result = cacheDirFile.mkdir();
            	Logger.i("Create cache dir " + cacheDirFile.getPath() + (result ? " suc" : " failed"));
            }
        }

        return cacheDir;
    }
    
	/**
	 * Once adRecordDirFile is set, it returns true for any adId, so the first adId used fixes the
	 * folder for this instance.
	 */
	public boolean genetrateRecordFolder(String adId, boolean isNeedCreateDir) {
		if (null != adRecordDirFile) {
			return true;
		}

		try {
			if (null == folderPath) {
				return false;
			}

			adRecordDirFile = new File(folderPath + adId + "/");
			if (!adRecordDirFile.exists()) {
				if (isNeedCreateDir) {
					adRecordDirFile.mkdirs();
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns -1 when listing fails, for example if the folder is unset or listFiles returns null.
	 * It then pins the count at MAX_COUNT_OF_RECORD so later calls return 10 without listing. A
	 * folder with 4 files yields 4.
	 */
	public int getAdRecordCount() {
		try {
			// At ten files, further writes only overwrite existing slots, so the count can't
			// change.
			if (adRecordCount == Utils.MAX_COUNT_OF_RECORD) {
				return adRecordCount;
			}
			
			adRecordCount = adRecordDirFile.listFiles().length;
		} catch (Exception e) {
			adRecordCount = Utils.MAX_COUNT_OF_RECORD;
			return -1;
		}
		
		return adRecordCount;
	}

    public void backupAdRecord(AdRecordInfo adRecordInfo, String adId) {
    	if(!genetrateRecordFolder(adId, true)) {
    		return;
    	}
    	
    	// A -1 means the folder couldn't be listed, so nothing is written.
    	int recordCount = getAdRecordCount();
    	if(recordCount == -1) {
    		return;
    	}
    	
    	// Because of the short-circuit, isNeedCoveredRecord runs only when ten or more files
    	// exist. It may then set startFileNumber to 10 before the block below would.
    	if(recordCount < Utils.MAX_COUNT_OF_RECORD || isNeedCoveredRecord()) {
    		FileOutputStream fos = null;
    		ObjectOutputStream oos = null;
    		try {
        		// Starting from the current file count makes the first write land on the first
        		// free slot, so 4 files lead to MirerioRecord4.
        		if(startFileNumber == -1) {
        			startFileNumber = adRecordDirFile.listFiles().length;
        		}
        		if(endFileNumber == -1) {
        			endFileNumber = startFileNumber + Utils.MAX_COUNT_OF_RECORD;
        		}
        		
        		if(startFileNumber < endFileNumber) {
        			// The file name cycles through MirerioRecord0..9: with startFileNumber 3 the
        			// next ten writes go to slots 3,4,...,9,0,1,2, then startFileNumber reaches
        			// endFileNumber and writing stops for this instance.
        			String recordFileName = "MirerioRecord" + (startFileNumber++ % Utils.MAX_COUNT_OF_RECORD);
        			
        			File recordFile = new File(adRecordDirFile.getPath(), recordFileName);
        			
					// write the object to file
            		fos = new FileOutputStream(recordFile);
            		oos = new ObjectOutputStream(fos);
    		        // Fails with an exception unless AdRecordInfo is serializable; the exception
    		        // is caught and logged below.
    		        oos.writeObject(adRecordInfo);
        		}
			} catch (Exception e) {
				Logger.w("An error occured while backup AD record...");
			} finally {
				try {
					// Either stream may be unopened (null); closing oos closes fos too.
					if (oos != null)
						oos.close();
					if (fos != null)
						fos.close();
				} catch (Exception e) {
					Logger.w("An error occured while backup AD record...");
				}
			}
		} 
	}
    
    /**
     * Returns null when the folder can't be created, when it is empty, or when reading fails.
     */
    public AdRecordInfo restoreAdRecord(String adId) {
    	if(!genetrateRecordFolder(adId, true)) {
    		return null;
    	}
    	
    	int fileCount;
    	AdRecordInfo adRecordInfo = null;
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;
    	
    	try {
			fileCount = adRecordDirFile.listFiles().length;
			if (fileCount != 0) {
				Random random = new Random();
				// Picks a slot in 0..fileCount-1, which matches the MirerioRecord file names only
				// while the folder contains nothing but those files.
				int fileNumber = random.nextInt(fileCount);
					
				String recordFileName = "MirerioRecord" + fileNumber;
				File recordFile = new File(adRecordDirFile.getPath(), recordFileName);
		    	
		    	fis = new FileInputStream(recordFile);
		    	ois = new ObjectInputStream(fis);
		    	// The cast throws if the file holds a different type, leaving the result null.
		    	adRecordInfo = (AdRecordInfo) ois.readObject();
		    	
		    	return adRecordInfo;
		    	
			} else {
				return null;
			}
			
		} catch (Exception e) {
			Logger.w("An error occured while backup AD record...");
		} finally {
			try {
				fis.close();
				ois.close();
			} catch (Exception e) {
				Logger.w("An error occured while backup AD record...");
			}
		}
		
		return adRecordInfo;
	}
    
    /**
     * Decides whether full slots may be overwritten; the answer is cached, since a false result is
     * returned unchanged on every later call.
     */
    public boolean isNeedCoveredRecord() {
		try {
			if(!isNeedCoveredRecord) {
				return isNeedCoveredRecord;
			}
			
			if(startFileNumber == -1) {
				startFileNumber = Utils.MAX_COUNT_OF_RECORD;
			}
			
			if(endFileNumber == -1) {
				endFileNumber = startFileNumber + Utils.MAX_COUNT_OF_RECORD;
			}
			
			File[] adRecordArrayOld = adRecordDirFile.listFiles();
			// Sorted by name, so an index names a slot. With no prior backup in this instance,
			// startFileNumber becomes 10 and endFileNumber 20, so this reads index 9, MirerioRecord9;
			// fewer than ten files throws and leaves covering switched off.
			Arrays.sort(adRecordArrayOld);
			// After a backup started from 4 files, startFileNumber stays 4 and endFileNumber is
			// 14, so index 3 is read.
			Date lastModify = new Date(adRecordArrayOld[endFileNumber - Utils.MAX_COUNT_OF_RECORD - 1].lastModified());
			String lastModifyToString = Utils.getStringDateFromDate(lastModify);
			String nowToString = Utils.getStringDateFromDate(new Date());
			// Covering is allowed only when that file's day differs from today's, with both days
			// compared as yyyy-MM-dd strings.
			isNeedCoveredRecord = !lastModifyToString.equals(nowToString);
		} catch (Exception e) {
			isNeedCoveredRecord = false;
		}

		return isNeedCoveredRecord;
	}
   
    public static String getStringDateFromDate(Date date) {
	    // Uses the device's default time zone, so day boundaries follow the device's setting.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");    
	    return sdf.format(date);
    }	
}

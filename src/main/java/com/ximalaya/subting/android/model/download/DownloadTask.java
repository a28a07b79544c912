/*
 * Downloads one sound's audio file to local storage, resuming from whatever part is already on
 * disk. The constructors copy track metadata from several feed and sound models. run() checks
 * context, handler, network, storage and free space. It then asks the server for the bytes from
 * the saved file's length with an HTTP Range request and appends the body through a
 * RandomAccessFile, updating downloaded and informing the UI as it goes. The outcome is stored
 * through DownloadHandler's table handler as downloadStatus 1 (running), 2 (paused or failed) or 4
 * (completed), and a transfer that times out or ends short gets one more attempt through
 * retryDownload.
 */
package com.ximalaya.subting.android.model.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.communication.AlbumHeadInfoDTO;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.communication.RequestBean;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.feed.ChildFeedModel;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.HotSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.sound.SoundModel;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadTask extends SoundInfo implements Runnable {// 声音的下载模型类
	
	public AlbumHeadInfoDTO albumHeader ;
	public String downLoadUrl;// 下载用的的url
	
	public int	downloadId	 = 0;
	public long	downloaded	 = 0;			// 已下载的文件大小
	
	/**
	 * 任务状态
	 */
	public volatile int downloadStatus; // 正在下载 1；暂停 2；已下载完成 4
	
	/**
	 * Read before the request and before every chunk in both copy loops, so clearing it from
	 * another thread makes the task stop and be stored as paused; volatile makes that write
	 * visible to the download thread. Every constructor except the no-argument one sets it to
	 * true.
	 */
	public volatile boolean isRunning;
	/**
	 * 任务优先级
	 */
	public int sortKeyword = 0;
	public int downloadType;
	public String sequnceId;
	public int opType ;
	
	/**
	 * Refilled from StorageUtils at the start of run() and retryDownload(); getSaveFilePath()
	 * joins it with the file name, so it must be set before that call.
	 */
	public String downloadLocation = null;// 下载地址
	/**
	 * Taken from the handler in run() and used again by retryDownload(), so the retry relies on
	 * run() having set it first.
	 */
	private DownloadTableHandler downloadTableHandler = null;
	
	public int processState;

	/**
	 * Open only during run()'s transfer; every exit closes it and sets it back to null, so a later
	 * run() opens a fresh handle.
	 */
	private RandomAccessFile saveFile = null;
	/**
	 * Marks orderNum and downloadType as -1 and leaves isRunning false, unlike the copying
	 * constructors.
	 */
	public DownloadTask() {
		orderNum = -1;
		downloadType = -1;
		sequnceId = null;
	}
	
	/**
	 * A blank toTid gives trackId 0 and a null albumID gives albumId 0; a task with trackId 0
	 * never equals another object under equals().
	 */
	public DownloadTask(ChildFeedModel feedModel){
		trackId=Utilities.isBlank(feedModel.toTid) ? 0L : Long.valueOf(feedModel.toTid);
		title=feedModel.title;
		playUrl32=feedModel.mUrl;
		playUrl64=feedModel.url;
		duration=feedModel.duration;
		plays_counts=feedModel.playtimes;
		favorites_counts=feedModel.likes;
		nickname=feedModel.toNickName;
		albumId=feedModel.albumID == null ? 0L : feedModel.albumID;
		albumName=feedModel.albumName;
		uid=feedModel.toUid;
		this.downloaded=0;
		this.comments_counts=feedModel.comments;
		this.is_playing=false;
		isRunning=true;
	}
	/**
	 * Restarts the byte count at 0; filesize and downLoadUrl are not copied here and must be set
	 * before run().
	 */
	public DownloadTask(SoundInfo source) {
		trackId               = source.trackId;
		title                 = source.title;
		playUrl32             = source.playUrl32;
		playUrl64             = source.playUrl64;
		duration              = source.duration;
		create_at             = source.create_at;
		plays_counts          = source.plays_counts;
		favorites_counts      = source.favorites_counts;
		nickname              = source.nickname;
		orderNum              = source.orderNum;
		albumId               = source.albumId;
		albumName             = source.albumName;
		uid                   = source.uid;
		downloaded            = 0;
		comments_counts       = source.comments_counts;
		albumCoverPath        = source.albumCoverPath;
		coverSmall			  = source.coverSmall;
		coverLarge            = source.coverLarge;
		userCoverPath         = source.userCoverPath;
		is_playing            = false;
		isRunning	      	  = true;
	}
	
	/**
	 * Maps SoundModel's names (createdAt, playtimes, likes, albumTitle, comments) onto SoundInfo's
	 * fields; album and user cover paths stay unset.
	 */
	public DownloadTask(SoundModel source) {
		trackId               = source.trackId;
		title                 = source.title;
		playUrl32             = source.playUrl32;
		playUrl64             = source.playUrl64;
		duration              = source.duration;
		create_at             = source.createdAt;
		plays_counts          = source.playtimes;
		favorites_counts      = source.likes;
		nickname              = source.nickname;
		orderNum              = source.orderNum;
		albumId               = source.albumId;
		albumName             = source.albumTitle;
		uid                   = source.uid;
		downloaded            = 0;
		comments_counts       = source.comments;
		coverSmall			  = source.coverSmall;
		coverLarge            = source.coverLarge;
		is_playing            = false;
		isRunning	      	  = true;
	}
	
	
	/**
	 * albumName is filled from the sound's own title, and nickname, uid, favorite and comment
	 * counts are left unset.
	 */
	public DownloadTask(AlbumSoundModel source) {
		trackId               = source.trackId;
		title                 = source.title;
		playUrl32             = source.playUrl32;
		playUrl64             = source.playUrl64;
		duration              = source.duration;
		create_at             = source.createdAt;
		plays_counts          = source.playtimes;
		albumId               = source.albumId;
		albumName             = source.title;
		downloaded            = 0;
		coverSmall			  = source.coverSmall;
		coverLarge            = source.coverLarge;
		is_playing            = false;
		isRunning	      	  = true;
	}
	
	/**
	 * The album cover comes from the 86 path field and the user cover from the avatar path.
	 */
	public DownloadTask(HotSoundModel source) {
		trackId               = source.id;
		title                 = source.title;
		playUrl32             = source.play_path_32;
		playUrl64             = source.play_path_64;
		duration              = source.duration;
		create_at             = source.createdAt;
		plays_counts          = source.plays_counts;
		favorites_counts      = source.favorites_counts;
		nickname              = source.nickname;
		orderNum              = source.order_num;
		albumId               = source.album_id;
		albumName             = source.album_title;
		uid                   = source.uid;
		comments_counts       = source.comments_counts;
		downloaded            = 0;
		coverSmall			  = source.coverSmall;
		coverLarge            = source.coverLarge;
		albumCoverPath		  = source.album_cover_path_86;
		userCoverPath		  = source.avatar_path;
		is_playing            = false;
		isRunning	      	  = true;
	}
	
	/**
	 * get the percent of sound downloaded
	 */
	public int getDownloadPercent(){
		// Integer percent, truncated: 1,499,999 of 3,000,000 bytes gives 49. The product is
		// computed in long, and a filesize of 0 or less returns 0 instead of dividing by zero.
		return filesize > 0 ? (int)(downloaded * 100 / filesize) : 0;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		} else if(o == this) {
			return true;
		} else if((o instanceof SoundInfo || o instanceof DownloadTask) && ((SoundInfo)o).trackId != 0 && ((SoundInfo)o).trackId == this.trackId) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void run() {
		 
		
		// Runs the whole transfer on the calling thread and reports its end through
		// handleDownloadCompleted, handleDownloadPause or handleDownloadFailed; a null application
		// context returns with no status change.
		Logger.log("0121", "[run]==================" + title);
		
		Context context = MyApplication.getMyApplicationContext();
        if(context == null){
        	return ;
        }
          
        DownloadHandler downloadHandler = DownloadHandler.getCurrentInstance();
        if(downloadHandler == null){
        	handleDownloadFailed();
            return ;
        }
        
        int downNetType = NetworkUtils.getNetType(downloadHandler.appContext);
        // -1 from getNetType means no network, so every queued download is paused, not just this
        // one.
        if(-1 == downNetType){
        	downloadHandler.pauseAllDownload();
        	return;
        }
        
        Logger.log("download_path", "==Download-To-Dir=" + StorageUtils.getCurrentDownloadLocation());
        
        // The task registers itself as the executing one before the remaining checks, so the
        // handler points to it even if those checks end it.
        downloadHandler.currentExcutingTask = this;
		downloadTableHandler = downloadHandler.downloadTableHandler;

		// 数据库处理类为空或者上下文为空
		if (downloadTableHandler == null || context == null) {
			handleDownloadFailed();
			return;
		}
		
        ToolUtil.createAppDirectory();
		StorageUtils.checkAndMakeDownloadFolder();
		downloadLocation = StorageUtils.getCurrentDownloadLocation();

		// Without a usable download directory the task is paused rather than failed, and the whole
		// queue is paused so later tasks do not reach the same check one by one.
		if(!StorageUtils.isDirAvaliable(downloadLocation)){
			MyApplication.showReminderDialog("温馨提示", "未检测到SD卡，无法完成下载");
			handleDownloadPause();
			downloadHandler.pauseAllDownload();
			return;
		}
		
		// 更新数据库文件夹名
		downloadTableHandler.updateSoundRecord(this);

		// 通过url去找文件大小
		if (filesize <= 0) {
			// The length is fetched once and kept in filesize; a task that already has a size
			// skips this request. A result of 0 or less ends the task as failed.
			filesize = RequestBean.netGetFileLength(downLoadUrl, context);
			if (filesize <= 0) {
				handleDownloadFailed();
				return;
			}
		}

		File file = null;
		long rangeStart = 0;
		HttpClient httpClient = null;

		try {
			// 检查文件是否存在
			file = new File(getSaveFilePath());

			// An existing file is taken as a partial download whose length becomes the Range
			// start. A file exactly filesize long completes with no request; a longer one is
			// deleted and fetched from 0.
			if (file.exists()) {
				rangeStart = file.length();// 文件已经存在但内容不完整，计算文件的大小

				// 文件已经下载过，看大小是否一致，重新设置下载文件的大小
				if (filesize > 0) {
					if (file.length() == filesize) {
						downloaded = filesize;
						handleDownloadCompleted();
						return;
					} else if (file.length() > filesize) {
						file.delete();
						rangeStart = 0;
					}
				}
				downloaded = rangeStart;
				downloadTableHandler.updateSoundRecord(this);
			}
			// This check comes after the partial length is saved, so a paused task still keeps its
			// resumed byte count in the table.
			if (!isRunning) {
				handleDownloadPause();
				return;
			}
			// 检查剩余空间
			long availableMemorySize = 0;
			availableMemorySize = MemorySpaceUtil.getAvailableMemorySize(new File(downloadLocation));
			
			// 大小不足时通知用户
			if (availableMemorySize <= 0 || filesize >= availableMemorySize) {
				// The whole filesize, not the remaining bytes, is compared with free space: a 50
				// MB file with 30 MB saved still needs more than 50 MB free. When short,
				// delLocalData is called for this task, all downloads pause and the user is told.
				downloadHandler.delLocalData(this);
				handleDownloadPause();
				downloadHandler.pauseAllDownload();
				createNotEnoughSpaceDialog();
				return;
			}

			// 更新UI状态, 分任务尝试下载
			downloadStatus = 1;
			downloadHandler.refreshUnfinishedDownloadListUI();
			downloadTableHandler.updateSoundRecord(this);
			
			HttpGet httpRequest = new HttpGet(this.downLoadUrl);
			// An open-ended Range asks for everything from rangeStart on: with 1048576 bytes saved
			// the header is bytes=1048576-. Connection: close stops the socket from being kept for
			// reuse.
			httpRequest.addHeader("Range", String.format("bytes=%d-", rangeStart));
			httpRequest.addHeader("Connection", "close");
			
			if (!isRunning) {
				handleDownloadPause();
				return;
			}
			
			httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			// Both timeouts are 5 seconds; exceeding either throws ConnectTimeoutException or
			// SocketTimeoutException, which lead to retryDownload instead of failure.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5*1000);
			HttpConnectionParams.setSoTimeout(httpParams, 5*1000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			long size = 0;
			// A 200 response means the server sent the whole file despite Range, so writing starts
			// over at 0. For a 206 response, the total comes after the last slash of
			// Content-Range: "bytes 1048576-2097151/2097152" gives 2097152. size is only used to
			// reject a value of 0 or less.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Header header;
				String s;
				rangeStart = 0;
				header = httpResponse.getFirstHeader("Content-Length");
				s = header.getValue();
	            if(s != null && !"".equalsIgnoreCase(s))
	                size = Long.valueOf(s);
			} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
				Header header;
				String s;
				header = httpResponse.getFirstHeader("Content-Range");
				s = header.getValue();
	            if(s != null && !"".equalsIgnoreCase(s))
	                size = Long.valueOf(s.substring(s.lastIndexOf("/") + 1));
			}
			
			// Any status other than 200 or 206 leaves size at 0 and ends here as failed.
			if (size<=0) {
				handleDownloadFailed();
				return;
			}
			
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity == null) {
				handleDownloadFailed();
				return;
			}

			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					httpEntity.getContent(), 2048);

			// 创建下载文件夹.
			if (!ToolUtil.createDirectory(downloadLocation)) {
				handleDownloadFailed();
				return;
			}
			// 继续下载文件的处理
			if (saveFile == null) {
				saveFile = new RandomAccessFile(getSaveFilePath(), "rwd");
			}
			// Writes start at rangeStart: the end of the file, or 0 when the whole file was sent.
			// Mode "rwd" pushes each write's content to the device synchronously.
			saveFile.seek(rangeStart);
			int temp = 0;
			long bytesSinceInform = 0;

			byte[] buffer = new byte[2048];
			// The loop ends when isRunning is cleared or read returns -1 at the end of the body;
			// isRunning is tested before each read, so a pause takes effect within one 2048-byte
			// chunk.
			while (this.isRunning
					&& (temp = bufferedInputStream.read(buffer, 0, buffer.length)) > 0) {// 读取buffer
				saveFile.write(buffer, 0, temp);
				rangeStart += temp;
				bytesSinceInform += temp;
				downloaded = rangeStart;
				// bytesSinceInform counts bytes since the last UI notice, so the UI is told roughly
				// once per percent. For a 2,000,000 byte file that is every 20,000 bytes. Once 98%
				// is reached, it is told after every chunk.
				if (bytesSinceInform * 100 >= filesize
						|| getDownloadPercent() >= 98) {
					// 更新UI
					DownloadHandler.getCurrentInstance()
							.informUI(1, this);
					bytesSinceInform = 0;
				}
			}

			// Completion needs downloaded to equal filesize exactly. If a 3,000,000 byte stream
			// ends at 2,999,000 while still running, the partial file is deleted and retryDownload
			// fetches again from 0.
			if (downloaded == filesize && filesize > 0) {
				handleDownloadCompleted();
			} else if (!this.isRunning) {
				handleDownloadPause();
			} else {
				if (saveFile!=null) {
					saveFile.close();
					saveFile = null;
				}
				if (file!=null&&file.exists()) {
					file.delete();
				}
				retryDownload(null);
				return;
			}
			if (saveFile != null) {
				saveFile.close();
				saveFile = null;
			}
			if (bufferedInputStream != null) {
				bufferedInputStream.close();
			}
			// Aborting after the body is read releases the request's connection.
			if (httpRequest != null) {
				httpRequest.abort();
			}
		} catch (ClientProtocolException e) {
			handleDownloadFailed();
		} catch (ConnectTimeoutException e) {
			// The open saveFile is passed, but retryDownload opens its own handle on the same
			// path; this method's finally block closes saveFile once the retry returns.
			retryDownload(saveFile);
			return;
		} catch (SocketTimeoutException e) {
			retryDownload(saveFile);
			return;
		} catch (IOException e) {
			// With a connected network while still running, the error counts as failed; with no
			// network or after a pause it counts as paused. Both store status 2.
			NetworkInfo nwinfo;
			ConnectivityManager cm = (ConnectivityManager) downloadHandler.appContext.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			nwinfo = cm.getActiveNetworkInfo();
			
			if (nwinfo != null && nwinfo.isConnected() && isRunning) {
				handleDownloadFailed();
			} else {
				handleDownloadPause();
			}
			return;
		} catch (Throwable e) {
			// Other errors, such as a missing response header or an unparsable number, pause the
			// whole queue when the network is gone, otherwise fail the task unless it already
			// reached status 4.
			e.printStackTrace();
			
			if(NetworkUtils.getNetType(downloadHandler.appContext) == -1)
            {
            	handleDownloadPause();
            	downloadHandler.pauseAllDownload();
            }
			else if (downloadStatus != 4) 
			{
				handleDownloadFailed();
			}
		}  finally {
			// Releases the connection and the save file on every exit path, including early
			// returns inside the try and the retry.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			if (saveFile != null) {
				try {
					saveFile.close();
				} catch (IOException e) {
				}
				saveFile = null;
			}
		}
	}

	/**
	 * Failure stores the same status 2 and refresh as a pause, so the table does not tell a failed
	 * task from a paused one.
	 */
	private void handleDownloadFailed() {
		handleDownloadPause();
	}
	
	private void handleDownloadPause() {
		// Status is set before the handler check, so even without a handler the in-memory task
		// reads as paused.
		this.downloadStatus = 2;
		DownloadHandler downloadManager = DownloadHandler.getCurrentInstance();
		if (downloadManager == null || downloadManager.downloadTableHandler == null) {
			return;
		}

		// 报告状态为下载暂停
		downloadManager.refreshUnfinishedDownloadListUI();
		downloadManager.downloadTableHandler.updateSoundRecord(this);
	}
	
	private void handleDownloadCompleted() {// 下载完成情况
	

		// Order: status 4 is set, downLoadBitmap is asked for coverLarge, both lists refresh, the
		// record is saved, statistics are sent, then each non-null listener's onTaskComplete runs.
		this.downloadStatus = 4;
		DownloadHandler downloadManager = DownloadHandler.getCurrentInstance();
		if (downloadManager == null || downloadManager.downloadTableHandler == null) {
			return;
		}
		Logger.log("0121", "[run]================== 020-2");
		if (MyApplication.getMyApplicationContext() != null) {
			ImageManager2.from(
					MyApplication.getMyApplicationContext()).downLoadBitmap(
							this.coverLarge);
		}
		
		downloadManager.refreshUnfinishedDownloadListUI();
		downloadManager.refreshFinishedDownloadListUI();
		downloadManager.downloadTableHandler.updateSoundRecord(this);
		downloadManager.gotoUpdateUI();
		
		DownLoadTools downLoadTools = DownLoadTools.getInstance();
		downLoadTools.downloadStatistics(this, MyApplication.getMyApplicationContext());
		downLoadTools.release();
		for(DownloadHandler.DownloadSoundsListener listener : downloadManager.downloadListeners){
			if(listener != null){
				listener.onTaskComplete();
			}
		}
	}
	
	/**
	 * Reopens the save file and resumes from its current length. A timeout here pauses the task
	 * with a toast, and a stream that ends short again stores it as failed, instead of trying
	 * again.
	 */
	private void retryDownload(final RandomAccessFile saveFile) {
		DefaultHttpClient httpClient = null;
		RandomAccessFile randomAccessFile = null;
		// Refreshes downloadLocation so the path matches run()'s; a blank URL returns with no
		// status change.
		downloadLocation = StorageUtils.getCurrentDownloadLocation();
		if (Utilities.isBlank(downLoadUrl)) {
			return;
		}
		try{
			File file = new File(getSaveFilePath());
			// Mode rwd creates the file if it is missing, so after run() deleted a short file this
			// attempt starts at length 0.
			randomAccessFile = new RandomAccessFile(file,"rwd");
			long fileLen=randomAccessFile.length();
			// With a known filesize, a longer file is truncated to 0 and a file of exactly that
			// size completes with no request; a filesize of 0 or less skips both checks.
			if(filesize > 0){
				if(fileLen > filesize){
					randomAccessFile.setLength(0);
					fileLen = 0;
				}else if(fileLen == filesize){
					handleDownloadCompleted();
					return;
				}
			}
			downloaded=fileLen;
			downloadTableHandler.updateSoundRecord(this);
			
			HttpGet httpRequest = new HttpGet(this.downLoadUrl);

			httpRequest.addHeader("Range", String.format("bytes=%d-",
					fileLen));
			httpRequest.addHeader("Connection", "close");

			if(!isRunning)
			{
				handleDownloadPause();
				return;
			}
			
			httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5*1000);
			HttpConnectionParams.setSoTimeout(httpParams, 5*1000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			long size = 0;
			// Header handling matches run(): 200 resets the write position to 0, and 206 takes the
			// total after the last slash of Content-Range.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Header header;
				String s;
				fileLen = 0;
				header = httpResponse.getFirstHeader("Content-Length");
				s = header.getValue();
	            if(s != null && !"".equalsIgnoreCase(s))
	                size = Long.valueOf(s);
			} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
				Header header;
				String s;
				header = httpResponse.getFirstHeader("Content-Range");
				s = header.getValue();
	            if(s != null && !"".equalsIgnoreCase(s))
	                size = Long.valueOf(s.substring(s.lastIndexOf("/") + 1));
			}
			
			if(size <= 0){
				handleDownloadFailed();
				return;
			}
			
			HttpEntity httpEntity = httpResponse.getEntity();

			if(httpEntity == null){
				return;
			}
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					httpEntity.getContent(), 2048);

			if (!ToolUtil.createDirectory(downloadLocation)) {
				handleDownloadFailed();
				return;
			}

			int temp = 0;
			long bytesSinceInform = 0;
			byte[] buffer = new byte[2048];
			// Seeks to the length read at open, so new bytes land after the existing ones, or to 0
			// when the server sent the whole file.
			randomAccessFile.seek(fileLen);
			
			while (this.isRunning
					&& (temp = bufferedInputStream.read(buffer, 0,buffer.length)) > 0) {// 读取buffer

				randomAccessFile.write(buffer, 0, temp);
				fileLen += temp;
				bytesSinceInform += temp;
				downloaded = fileLen;

					// The same notice throttle as run(): about once per percent, then every chunk
					// from 98% on.
					if (bytesSinceInform * 100 >= filesize
							|| getDownloadPercent() >= 98) {

						// 更新UI
						DownloadHandler downloadManager = DownloadHandler
								.getCurrentInstance();
						if(downloadManager == null){
							return ;
						}
						downloadManager.informUI(1, this);
						bytesSinceInform = 0;
					}
				}

			// Here a stream that ends short while running deletes the file and stores the task as
			// failed, with no further attempt.
			if (downloaded == filesize && filesize > 0) {
				handleDownloadCompleted();
			} else if (this.isRunning == true) {
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
				File delCurrentFile=new File(getSaveFilePath());
				if (delCurrentFile!=null&&delCurrentFile.exists()) {
					delCurrentFile.delete();
				}
				handleDownloadFailed();
				return;

			} else {
				handleDownloadPause();
			}

			if (bufferedInputStream != null) {
				bufferedInputStream.close();
			}
			if (httpRequest != null) {
				httpRequest.abort();
			}
		}catch(ClientProtocolException e){
			handleDownloadFailed();
		}catch(ConnectTimeoutException e){
			// runOnUiThread is used because Android views may only be touched from the UI thread;
			// without a top activity only the pause happens.
			if (MyApplication.isTopActivityAvaliable()) {
				MyApplication.mTopActivity
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CustomToast
										.showToast(
												MyApplication.mTopActivity,
												"网络环境不稳定，下载任务将暂停",
												0);
							}
						});
			}
			handleDownloadPause();
		}catch(SocketTimeoutException e){
			if (MyApplication.isTopActivityAvaliable()) {
				MyApplication.mTopActivity
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CustomToast
										.showToast(
												MyApplication.mTopActivity,
												"网络环境不稳定，下载任务将暂停",
												0);
							}
						});
			}
			handleDownloadPause();
		}catch (IOException e) {
			// Same rule as run(): connected and running means failed, otherwise paused; a missing
			// handler counts as failed.
			DownloadHandler downloadHandler = DownloadHandler.getCurrentInstance();
			if(downloadHandler == null){
				handleDownloadFailed();
			}else{
				ConnectivityManager cm = (ConnectivityManager) downloadHandler.appContext.getSystemService(
						Context.CONNECTIVITY_SERVICE);
				NetworkInfo nwinfo = cm.getActiveNetworkInfo();
				if (nwinfo != null && nwinfo.isConnected()
						&& isRunning) {
					handleDownloadFailed();
				} else {
					handleDownloadPause();
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
			handleDownloadFailed();
		}finally{
			// Closes only this method's own handle; the field saveFile is left to run()'s finally
			// block.
			if(httpClient != null){
				httpClient.getConnectionManager().shutdown();
			}
			if(randomAccessFile != null){
				try {
					randomAccessFile.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 下载文件的保存路径
	 */
	private String getSaveFilePath(){
		// With IS_KUAI_YA the name is the title plus the extension found in the URL, and an empty
		// title is replaced on the task itself so saved records see it. A URL with neither
		// extension, or IS_KUAI_YA off, gives the md5 of the URL.
		if(AppConstants.IS_KUAI_YA){
			if (TextUtils.isEmpty(title)) {
				title = "未知声音";
			}
			
			if (downLoadUrl.contains(".aac")) {
				return DownloadHandler.getDownloadFilePath(downloadLocation,
						toFileName(title) + ".aac");
			} else if (downLoadUrl.contains(".mp3")) {
				return DownloadHandler.getDownloadFilePath(downloadLocation,
						toFileName(title) + ".mp3");
			} else {
				return DownloadHandler.getDownloadFilePath(downloadLocation,
						ToolUtil.md5(this.downLoadUrl));
			}
		}else{
			return  DownloadHandler.getDownloadFilePath(downloadLocation,
					ToolUtil.md5(this.downLoadUrl));
		}
	}
	
	/**
	 * Swaps both slash kinds and the platform separator for underscores, so "a/b\c" becomes
	 * "a_b_c"; a null name throws NullPointerException.
	 */
	public static String toFileName(String name) {
		return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}
	
	/**
	 * Posts a system notification and, if an activity is still on top when the Runnable runs, a
	 * dialog whose single button dismisses it; the top activity is checked again inside because it
	 * may have gone by then.
	 */
	private void createNotEnoughSpaceDialog(){
		if (MyApplication.isTopActivityAvaliable()) {
			MyApplication.mTopActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Context context = MyApplication.getMyApplicationContext();
					if(context != null){
						
						ToolUtil.makeDownloadNotification(context, "喜马拉雅", "温馨提示", "磁盘空间不足, 请释放空间或者更改下载路径再继续下载", 
								4);
						
						if (MyApplication.isTopActivityAvaliable()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);

							builder.setTitle("温馨提示")
									.setMessage(
											"磁盘空间不足, 请释放空间或者更改下载路径再继续下载")
									.setPositiveButton("知道了",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});

							builder.create().show();
						}
					}
				}
			});
		}
	}
}

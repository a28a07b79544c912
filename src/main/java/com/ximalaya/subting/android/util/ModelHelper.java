/*
 * Static converters that copy fields from feed, search, hot-list, album, comment and download
 * models into the shared SoundInfo track record, and between album and download records. Each
 * single-item toSoundInfo overload builds a fresh SoundInfo and fills only the fields its source
 * holds, leaving the rest at SoundInfo's defaults. Each list method loops over its input, calls
 * the matching overload and keeps the input order. The class keeps no state, so its methods can be
 * called in any order. The download helpers build DownloadTask records from SoundInfo lists or an
 * album detail response, and downloadlistToPlayList also finds the current track's position in the
 * resulting playlist.
 */
package com.ximalaya.subting.android.util;


import com.ximalaya.subting.android.communication.AlbumDetailDTO;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.feed.BaseFeedModel;
import com.ximalaya.subting.android.model.feed.ChildFeedModel;
import com.ximalaya.subting.android.model.feed.FeedData;
import com.ximalaya.subting.android.model.feed.FeedModel;
import com.ximalaya.subting.android.model.message.SoundInCommentModel;
import com.ximalaya.subting.android.model.search.SearchAlbum;
import com.ximalaya.subting.android.model.search.SearchSound;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.HotSoundModel;
import com.ximalaya.subting.android.model.sound.RecordingModel;
import com.ximalaya.subting.android.model.sound.SoundDetailModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.sound.SoundInfoForDownload;
import com.ximalaya.subting.android.model.sound.SoundModel;

import java.util.ArrayList;
import java.util.List;

public class ModelHelper {

	// FeedModel
	public static SoundInfo toSoundInfo(FeedModel feed) {
		// uid, nickname and the user cover come from the outer FeedModel, while the track and
		// album fields come from its first FeedData; filesize and orderNum are forced to 0.
		SoundInfo sound = new SoundInfo();
		// Only the first FeedData is read and any later entries in datas are ignored; an empty
		// datas list makes get(0) throw IndexOutOfBoundsException.
		FeedData feedData = feed.datas.get(0);
		sound.trackId = feedData.toTid;
		sound.title = feedData.title;
		sound.playUrl32 = feedData.mUrl;
		sound.playUrl64 = feedData.url;
		sound.coverSmall = feedData.mtImagePath;
		sound.filesize = 0;
		sound.duration = feedData.duration;
		sound.create_at = feedData.createdAt;
		sound.orderNum = 0;
		sound.uid = feed.uid;
		sound.nickname = feed.nickName;
		sound.userCoverPath = feed.imagePath;
		sound.albumId = feedData.albumID;
		sound.albumName = feedData.albumName;
		sound.albumCoverPath = feedData.albumImage;
		sound.plays_counts = feedData.playtimes;
		sound.favorites_counts = feedData.likes;
		sound.is_favorited = feedData.isLike;
		sound.isRelay = feedData.isRelay;
		sound.comments_counts = feedData.comments;
		sound.shares_counts = feedData.shares;
		sound.user_source = feedData.userSource;
		return sound;
	}
	
	/**
	 * Variant for child feed entries whose fields arrive as strings or boxed values, so several of
	 * them are parsed or defaulted before they are copied.
	 */
	public static SoundInfo toSoundInfo(ChildFeedModel feed) {
		SoundInfo sound = new SoundInfo();
		// A blank toTid gives trackId 0; otherwise Long.valueOf parses it, so non-numeric text
		// such as "abc" throws NumberFormatException.
		sound.trackId = (Utilities.isBlank(feed.toTid) ? 0 : Long.valueOf(feed.toTid));
		sound.title = feed.title;
		sound.playUrl32 = feed.mUrl;
		sound.playUrl64 = feed.url;
		sound.coverSmall = feed.mtImagePath;
		sound.filesize = 0;
		sound.duration = feed.duration;
		sound.create_at = feed.createdAt;
		sound.orderNum = 0;
		sound.uid = feed.toUid;
		sound.nickname = feed.toNickName;
		sound.userCoverPath = feed.toImage;
		// albumID is boxed here, and a null becomes album 0 instead of failing on unboxing.
		sound.albumId = (feed.albumID == null ? 0 : feed.albumID);
		sound.albumName = (Utilities.isBlank(feed.albumName) ? "" : feed.albumName);
		sound.albumCoverPath = feed.albumImage;
		sound.plays_counts = feed.playtimes;
		sound.favorites_counts = feed.likes;
		// Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" gives false,
		// as does a blank value.
		sound.is_favorited = (Utilities.isBlank(feed.isLike) ? false : Boolean.valueOf(feed.isLike));
		sound.isRelay = (feed.isRelay == null ? false : feed.isRelay);
		sound.comments_counts = feed.comments;
		sound.shares_counts = feed.shares;
		// A blank userSource defaults to 2; any other value goes through Integer.valueOf, which
		// throws on non-numeric text.
		sound.user_source = (Utilities.isBlank(feed.userSource) ? 2 : Integer.valueOf(feed.userSource));
		return sound;
	}

	// SoundModel
	public final static SoundInfo toSoundInfo(SoundModel sd) {
		// Copies the play URLs, counters, album link and the playing and favorite flags; filesize,
		// shares_counts, user_source, userCoverPath and albumCoverPath are not set.
		SoundInfo sound = new SoundInfo();
		sound.trackId = sd.trackId;
		sound.title = sd.title;
		sound.playUrl32 = sd.playUrl32;
		sound.playUrl64 = sd.playUrl64;
		sound.duration = sd.duration;
		sound.create_at = sd.createdAt;
		sound.plays_counts = sd.playtimes;
		sound.favorites_counts = sd.likes;
		sound.nickname = sd.nickname;
		sound.orderNum = sd.orderNum;
		sound.albumId = sd.albumId;
		sound.albumName = sd.albumTitle;
		sound.uid = sd.uid;
		sound.comments_counts = sd.comments;
		sound.is_playing = sd.isPlaying;
		sound.is_favorited = sd.isLike;
		sound.isRelay = sd.isRelay;
		sound.coverSmall = sd.coverSmall;
		return sound;
	}

	// HotSoundModel
	public final static SoundInfo toSoundInfo(HotSoundModel hsm) {
		// Maps the hot list's snake_case fields: the album cover is taken from the 86-suffixed
		// path and the user cover from avatar_path, while shares_counts, filesize and user_source
		// stay unset.
		SoundInfo sound = new SoundInfo();
		sound.trackId = hsm.id;
		sound.title = hsm.title;
		sound.playUrl32 = hsm.play_path_32;
		sound.playUrl64 = hsm.play_path_64;
		sound.duration = hsm.duration;
		sound.create_at = hsm.createdAt;
		sound.plays_counts = hsm.plays_counts;
		sound.favorites_counts = hsm.favorites_counts;
		sound.nickname = hsm.nickname;
		sound.orderNum = hsm.order_num;
		sound.albumId = hsm.album_id;
		sound.albumName = hsm.album_title;
		sound.uid = hsm.uid;
		sound.comments_counts = hsm.comments_counts;
		sound.coverSmall = hsm.coverSmall;
		sound.albumCoverPath = hsm.album_cover_path_86;
		sound.userCoverPath = hsm.avatar_path;
		sound.is_playing = hsm.is_playing;
		sound.is_favorited = hsm.is_favorited;
		sound.isRelay = hsm.isRelay;
		return sound;
	}
	
	// SoundInCommentModel
	public final static SoundInfo toSoundInfo(SoundInCommentModel sicm) {
		// Only the five track fields a comment carries are filled, so play URLs, duration, album
		// and counters stay at SoundInfo's defaults.
		SoundInfo sound = new SoundInfo();
		sound.trackId = sicm.trackId;
		sound.title = sicm.trackTitle;
		sound.uid = sicm.trackUid;
		sound.coverSmall = sicm.trackCoverPath;
		sound.nickname = sicm.trackNickname;
		return sound;
	}

	// DownloadTask
	public static SoundInfo toSoundInfo(DownloadTask dt) {
		// Fills the same fields as the FeedModel overload plus is_playing, but takes filesize and
		// orderNum from the task instead of forcing them to 0.
		SoundInfo sound = new SoundInfo();
		sound.trackId = dt.trackId;
		sound.title = dt.title;
		sound.playUrl32 = dt.playUrl32;
		sound.playUrl64 = dt.playUrl64;
		sound.coverSmall = dt.coverSmall;
		sound.filesize = dt.filesize;
		sound.duration = dt.duration;
		sound.create_at = dt.create_at;
		sound.orderNum = dt.orderNum;
		sound.uid = dt.uid;
		sound.nickname = dt.nickname;
		sound.userCoverPath = dt.userCoverPath;
		sound.albumId = dt.albumId;
		sound.albumName = dt.albumName;
		sound.albumCoverPath = dt.albumCoverPath;
		sound.plays_counts = dt.plays_counts;
		sound.favorites_counts = dt.favorites_counts;
		sound.is_favorited = dt.is_favorited;
		sound.isRelay = dt.isRelay;
		sound.comments_counts = dt.comments_counts;
		sound.shares_counts = dt.shares_counts;
		sound.user_source = dt.user_source;
		sound.is_playing = dt.is_playing;
		sound.isRelay = dt.isRelay;
		return sound;
	}
	
	// AlbumSoundModel
	public static SoundInfo toSoundInfo(AlbumSoundModel asm) {
		// Without an album the result has no uid, nickname, albumName, userCoverPath or
		// albumCoverPath; the two-argument overload below adds those from an AlbumModel.
		SoundInfo sound = new SoundInfo();
		sound.trackId = asm.trackId;
		sound.title = asm.title;
		sound.coverSmall = asm.coverSmall;
		sound.plays_counts = asm.playtimes;
		sound.playUrl32 = asm.playUrl32;
		sound.playUrl64 = asm.playUrl64;
		sound.albumId = asm.albumId;
		sound.duration = asm.duration;
		sound.create_at = asm.createdAt;
		sound.filesize = 0;
		sound.orderNum = 0;
		return sound;
	}
	
	// AlbumSoundModel with AlbumModel
	public static SoundInfo toSoundInfo(AlbumSoundModel asm, AlbumModel am) {
		// If either argument is null the method returns an empty SoundInfo, not null, so callers
		// always get an object but it may have no trackId or title.
		SoundInfo sound;
		if (am != null && asm != null) {
			sound = new SoundInfo();
			sound.trackId = asm.trackId;
			sound.title = asm.title;
			sound.coverSmall = asm.coverSmall;
			sound.plays_counts = asm.playtimes;
			sound.playUrl32 = asm.playUrl32;
			sound.playUrl64 = asm.playUrl64;
			sound.albumId = asm.albumId;
			sound.duration = asm.duration;
			sound.create_at = asm.createdAt;
			sound.filesize = 0;
			sound.orderNum = 0;
			// The owner fields and albumName are taken from the album, while albumId still comes
			// from the track.
			sound.uid = am.uid;
			sound.nickname = am.nickname;
			sound.userCoverPath = am.smallLogo;
			sound.albumName = am.title;
			// albumCoverPath is filled with the track's own coverSmall, not with a cover from the
			// album model.
			sound.albumCoverPath = asm.coverSmall;
		} else {
			sound = new SoundInfo();
		}
		return sound;
	}
	
	// convert SoundModel List to SoundInfo List
	public static final List<SoundInfo> soundModelToSoundInfoList(List<SoundModel> modelList) {
		// The result has the same size and order as the input; a null list throws
		// NullPointerException in the for-each.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(SoundModel model : modelList) {
			infoList.add(ModelHelper.toSoundInfo(model));
		}
		return infoList;
	}
	
	// convert SoundInCommentModel List to SoundInfo List
	public static final List<SoundInfo> soundInCommentModelToSoundInfoList(List<SoundInCommentModel> modelList) {
		// Each entry goes through the comment overload, so the items carry only id, title, owner
		// and cover.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(SoundInCommentModel model : modelList) {
			infoList.add(ModelHelper.toSoundInfo(model));
		}
		return infoList;
	}
	
	// convert RecordingModel List to SoundInfo List
	public static final List<SoundInfo> recordingModelToSoundInfoList(List<RecordingModel> modelList) {
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(RecordingModel model : modelList) {
			// Only recordings whose processState equals 2 are converted, so the result can be
			// shorter than the input; states [2, 0, 2] give two items.
			if(model.processState == 2) {
				infoList.add(ModelHelper.toSoundInfo(model));
			}
		}
		return infoList;
	}
	
	
	// BaseFeedModel
	public static final List<SoundInfo> baseFeedToSoundInfoList(BaseFeedModel modelList) {
		// Converts the entries from getChildFeedList through the string-parsing ChildFeedModel
		// overload; no other field of the BaseFeedModel is read.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(ChildFeedModel model : modelList.getChildFeedList()) {
			infoList.add(ModelHelper.toSoundInfo(model));
		}
		return infoList;
	}
	
	// HotList<HotSoundModel> List to SoundInfo List
	public static final List<SoundInfo> hotlistToSoundInfoList(List<HotSoundModel> modelList) {
		// One SoundInfo per hot-list entry, in input order.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(HotSoundModel model : modelList) {
			infoList.add(ModelHelper.toSoundInfo(model));
		}
		return infoList;
	}
	
	// FeedModel List to SoundInfo List
	public static final List<SoundInfo> feedlistToSoundInfoList(List<FeedModel> modelList) {
		// Each FeedModel adds exactly one SoundInfo, built from its first data entry, so every
		// model needs a non-empty datas list.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(FeedModel model : modelList) {
			infoList.add(ModelHelper.toSoundInfo(model));
		}
		return infoList;
	}
	
	// DownloadTask List to SoundInfo List
	public static final List<SoundInfo> downloadlistToSoundInfoList(List<DownloadTask> modelList) {
		// Every task is converted whatever its downloadStatus, unlike downloadlistToPlayList,
		// which keeps only status 4.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(DownloadTask model : modelList) {
			infoList.add(ModelHelper.toSoundInfo(model));
		}
		return infoList;
	}
	
	
	/*
	 * 这是用于下载模块从开始或暂停播放下载声音列表的播放内容转换的方法
	 */
	
	public static final PlaylistFromDownload downloadlistToPlayList (DownloadTask currentProgramme, List<DownloadTask> dtList) {
		// Builds a playlist of only the tasks whose downloadStatus is 4 and records where
		// currentProgramme sits within that filtered list.
		List<SoundInfo> infolist = new ArrayList<SoundInfo>();
		int index = 0;
		// Stays -1 when the current track is not among the kept tasks, so the returned playlist
		// can carry index -1.
		int actualIndex = -1;
		for(DownloadTask dt : dtList) {
			// index advances only for kept tasks, so it counts positions in infolist, not in
			// dtList; statuses [4, 1, 4] with the current track third give actualIndex 1.
			if (dt.downloadStatus == 4) {
				infolist.add(ModelHelper.toSoundInfo(dt));
				// If several kept tasks share the current trackId, the last one wins because each
				// later match overwrites actualIndex.
				if(dt.trackId == currentProgramme.trackId) {
					actualIndex = index;
				}
				index ++;
			}
		}
		
		return new PlaylistFromDownload(actualIndex,infolist);
	}
	
	
	// AlbumSoundModel List to SoundInfo List
	public final static List<SoundInfo> albumSoundlistToSoundInfoList(List<AlbumSoundModel> modelList, AlbumModel album) {
		// Each track goes through the two-argument overload with the same album, so a null album
		// yields a list of empty SoundInfo objects of the same length.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(AlbumSoundModel model : modelList) {
			infoList.add(ModelHelper.toSoundInfo(model, album));
		}
		return infoList;
	}
	
	
	/**
	 * Copies a detail response into SoundDetails; unlike the album overload it returns null for
	 * null input, so callers get null back instead of an empty object.
	 */
	public final static SoundDetails toSoundDetail(SoundDetailModel sdm) {
		SoundDetails sd = new SoundDetails();
		if (sdm != null) {
			sd.trackId = sdm.trackId;
			sd.tags = sdm.tags;
			sd.title = sdm.title;
			sd.uid = sdm.uid;
			sd.nickname = sdm.nickname;
			sd.userCoverPath = sdm.smallLogo;
			sd.coverLarge = sdm.coverLarge;
			sd.coverSmall = sdm.coverSmall;
			sd.albumId = sdm.albumId;
			sd.albumName = sdm.albumTitle;
			sd.categoryId = sdm.categoryId;
			sd.categoryName = sdm.categoryName;
			sd.intro = sdm.intro;
			sd.playUrl32 = sdm.playUrl32;
			sd.playUrl64 = sdm.playUrl64;
			sd.create_at = sdm.createdAt;
			sd.processState = sdm.processState;
			sd.duration = sdm.duration;
			sd.is_favorited = sdm.isLike;
			sd.favorites_counts = sdm.likes;
			sd.comments_counts = sdm.comments;
			sd.plays_counts = sdm.playtimes;
			sd.shares_counts = sdm.shares;
			sd.isRelay = sdm.isRelay;
			sd.isPublic = sdm.isPublic;
			sd.opType = sdm.opType;
			sd.refUid = sdm.refUid;
			sd.refNickname = sdm.refNickname;
			sd.refSmallLogo = sdm.refSmallLogo;
			sd.commentContent = sdm.commentContent;
			sd.commentId = sdm.commentId;
			
			sd.trackBlocks = sdm.trackBlocks;
			sd.firstComment = sdm.firstComment;
		} else {
			sd = null;
		}
		return sd;
	}
	
	// AlbumSoundModel to SoundInfo
	public static final List<SoundInfo> toSoundInfoforAlbum(List<AlbumSoundModel> modelList, AlbumModel album) {
		// Behaves the same as albumSoundlistToSoundInfoList, converting each track together with
		// the shared album.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(AlbumSoundModel model : modelList) {
			infoList.add(ModelHelper.toSoundInfo(model, album));
		}
		return infoList;
	}
	
	
	
	// SearchAlbum To AlbumModel
	public static final AlbumModel toAlbumModel(SearchAlbum am) {
		// Search albums map cover_path to coverSmall and keep avatar_path as avatarPath;
		// coverLarge, selected and album_counts are not set.
		AlbumModel album = new AlbumModel();
		album.albumId = am.id;
		album.title = am.title;
		album.updatedAt = am.updated_at;
		album.createdAt = am.created_at;
		album.categoryId = am.category_id;
		album.coverSmall = am.cover_path;
		album.intro = am.intro;
		album.uid = am.uid;
		album.isVerified = am.is_v;
		album.nickname = am.nickname;
		album.avatarPath = am.avatar_path;
		return album;
	}
	
	// HotAlbum To AlbumModel
	public static final AlbumModel toAlbumModelForSelected(HotAlbum am) {
		// Every converted hot album is marked selected and keeps coverLarge and album_counts, but
		// avatarPath is not set.
		AlbumModel album = new AlbumModel();
		album.albumId = am.id;
		album.title = am.title;
		album.updatedAt = am.updatedAt;
		album.createdAt = am.createdAt;
		album.categoryId = am.category_id;
		album.coverSmall = am.coverSmall;
		album.intro = am.intro;
		album.uid = am.uid;
		album.isVerified = am.is_v;
		album.nickname = am.nickname;
		album.coverLarge = am.coverLarge;
		album.selected = true;
		album.album_counts = am.album_counts;
		return album;
	}
	
	/**
	 * Not the exact reverse of the method above: categoryId is narrowed with an int cast,
	 * coverSmall goes to cover_path, avatarPath goes to cover_path_86, and coverLarge and
	 * album_counts are not copied back, so a round trip through both methods loses them.
	 */
	public static final HotAlbum toHotAlbumModelForSelected(AlbumModel am) {
		HotAlbum album = new HotAlbum();
		album.id = am.albumId;
		album.title = am.title;
		album.updatedAt = am.updatedAt;
		album.createdAt = am.createdAt;
		album.category_id = (int) am.categoryId;
		album.cover_path = am.coverSmall;
		album.intro = am.intro;
		album.uid = am.uid;
		album.is_v = am.isVerified;
		album.nickname = am.nickname;
		album.cover_path_86 = am.avatarPath;
		album.selected = am.selected;
		return album;
	}
	
	// SearchSound List to SoundInfo List
	public final static List<SoundInfo> searchSoundToSoundInfoList(List<SearchSound> sList) {
		// Converts the search hits through the SearchSound overload below, in input order.
		List<SoundInfo> infoList = new ArrayList<SoundInfo>();
		for(SearchSound model : sList) {
			infoList.add(ModelHelper.toSoundInfo(model));
		}
		return infoList;
	}
	
	public static SoundInfo toSoundInfo(SearchSound sm) {
		// Search hits map their count_* fields to the SoundInfo counters and smallLogo to
		// coverSmall; is_favorited, isRelay, shares_counts and orderNum are not set.
		SoundInfo sound = new SoundInfo();
		sound.trackId = sm.id;
		sound.title = sm.title;
		sound.playUrl32 = sm.play_path_32;
		sound.playUrl64 = sm.play_path_64;
		sound.duration = sm.duration;
		sound.create_at = sm.created_at;
		sound.plays_counts = sm.count_play;
		sound.favorites_counts = sm.count_like;
		sound.nickname = sm.nickname;
		sound.albumId = sm.album_id;
		sound.albumName = sm.album_title;
		sound.uid = sm.uid;
		sound.comments_counts = sm.count_comment;
		sound.coverSmall = sm.smallLogo;
		sound.albumCoverPath = sm.album_cover_path;
		sound.userCoverPath = sm.avatar_path;
		sound.is_playing = sm.is_playing;
		return sound;
	}
	
	
	/**
	 * Each SoundInfo is handed to the DownloadTask(SoundInfo) constructor, giving a list of the
	 * same size and order.
	 */
	public static List<DownloadTask> toDownloadTask(List<SoundInfo> sounds){
		List<DownloadTask> list = new ArrayList<DownloadTask>();
		for(SoundInfo s : sounds){
			list.add(new DownloadTask(s));
		}
		return list;
	}

	/**
	 * Builds new download tasks for an album's tracks from an album detail response, with the
	 * album's id, cover and name taken from albumModel.
	 */
	public static List<DownloadTask> toDownloadList(AlbumDetailDTO adDTO, AlbumModel albumModel) {
		List<DownloadTask> dtList = new ArrayList<DownloadTask>();
		// A null response, a nonzero ret, or null or empty data gives an empty list that can still
		// be added to, never null.
		if (adDTO == null || adDTO.ret != 0 || adDTO.data == null || adDTO.data.size() == 0)
			return dtList;
		for (SoundInfoForDownload sInfo : adDTO.data) {
			DownloadTask downloadTask = new DownloadTask();
			downloadTask.trackId = sInfo.trackId;
			downloadTask.title = sInfo.title;
			downloadTask.duration = sInfo.duration;
			downloadTask.create_at = sInfo.createdAt;
			downloadTask.plays_counts = sInfo.playtimes;
			downloadTask.orderNum = sInfo.orderNum;
			downloadTask.downloaded = 0;
			downloadTask.coverSmall = sInfo.coverSmall;
			// A track without a positive albumId falls back to the album's id, so albumModel must
			// be non-null whenever data has entries.
			if (sInfo.albumId > 0)
				downloadTask.albumId = sInfo.albumId;
			else
				downloadTask.albumId = albumModel.albumId;
			// The album cover and name always come from albumModel, even when the track carries
			// its own album id.
			downloadTask.albumCoverPath = albumModel.coverSmall;
			downloadTask.albumName = albumModel.title;
			// The album's download list carries no play URL, so API 10 also takes downloadUrl.
			downloadTask.downLoadUrl = sInfo.downloadUrl;
			downloadTask.is_playing = false;
			// A new task starts with downloaded 0, isRunning true and is_playing false.
			downloadTask.isRunning = true;
			dtList.add(downloadTask);
		}
		return dtList;
	}
	
	
	public static List<DownloadTask> toDownloadListForAlbum(List<AlbumSoundModel> albumSounds){
		
		return null;
	}

}

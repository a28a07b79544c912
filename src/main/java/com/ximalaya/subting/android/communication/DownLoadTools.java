/*
 * Starts, resumes and repairs downloads of single tracks and whole albums. The entry points check
 * the network type (and, for new downloads, storage) and ask the user through dialogs when only
 * mobile data is available. A single track goes goDownload → downloadTemp → QueryDownloadInfo,
 * which fetches the track's download details from the server and copies them onto the
 * DownloadTask. QueryDownloadInfo then hands the task to GoDownLoad, which inserts it into the
 * shared DownloadHandler. An album goes goDownloadAlbum → downloadAlbum, which fetches the album's
 * track list, turns it into tasks and inserts them in one insertAll call. The boolean carried down
 * each path reaches DownloadHandler as isDownloadStart; declining a mobile-data prompt still
 * queues the work, but with false.
 */
package com.ximalaya.subting.android.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.DownloadConstants.InsertResult;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.constants.UrlConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.SearchSoundOrderResponse;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.MyAsyncTask;
import com.ximalaya.subting.android.util.MyFileUtils;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared through getInstance and release with a reference count: each getInstance adds one, each
 * release takes one away, and the shared reference is dropped when the count returns to zero.
 */
public class DownLoadTools {
    /**
     * Lazily created shared instance; reset to null by release so that the next getInstance builds
     * a fresh object.
     */
    private static DownLoadTools dlt;
    /**
     * Number of getInstance calls not yet matched by release. For example, two callers get the
     * instance (count 2) and one releases (count 1), so the instance is kept; the second release
     * brings the count to 0 and clears dlt.
     */
    private static volatile int count = 0;

    public static DownLoadTools getInstance() {
        // The count goes up on every call, even when the instance already exists, so each caller
        // is expected to pair this with one release.
        count++;
        if (dlt == null) {
            dlt = new DownLoadTools();
        }
        return dlt;
    }

    /**
     * 如果该单例不再被使用，调用此方法释放该单例
     */
    public void release() {
        // Holders that already have a reference keep using the old object after dlt is cleared;
        // only later getInstance calls see a new one.
        count--;
        // The reference is dropped only when the count lands exactly on zero.
        if (count == 0) {
            dlt = null;
        }
    }

    /**
     * 下载单个声音
     *
     */
    public synchronized InsertResult goDownload(DownloadTask downloadTask, final Context con) {
        // Storage is checked before anything else. With neither internal nor external storage
        // available, a toast is shown and ENUM_NO_SDCARD is returned before any network or
        // database work.
        if (StorageUtils.isInternalSDcardAvaliable() == false && StorageUtils.isExternalSDcardAvaliable() == false){
            CustomToast.showToast(con, InsertResult.ENUM_NO_SDCARD.getName(), 200);
            return InsertResult.ENUM_NO_SDCARD;
        }
        // Shows the one-time hint about several storage cards. Its boolean result is ignored, so
        // the hint never blocks the download.
        callDownloadLocationSelectDialog();
        // The dialog listeners below capture this alias and use it to queue the same task object
        // later.
        DownloadTask downloadTask2 = downloadTask;
        // Opened only for the duplicate check by trackId below.
        DownloadTableHandler handler = new DownloadTableHandler(con);
        // The value -1 ends the method with the no-network toast, 1 is taken as Wi-Fi, and any
        // other value falls into the mobile-data branch.
        int netType = NetworkUtils.getNetType(con);
        try {
            if (-1 == netType) {
                CustomToast.showToast(con, R.string.download_none_network, 200);
                return InsertResult.ENUM_NONE_NETWORK;
            } else if (handler.contains(downloadTask.trackId)) {
                CustomToast.showToast(con, R.string.download_duplicate, 200);
                return InsertResult.ENUM_DUMP_TASK;
            }

            // Whether the user allows downloads over mobile data; this defaults to false when the
            // preference was never saved.
            boolean is3gEnabled = SharedPreferencesUtil.getInstance(con).getBoolean(PreferenceConstants.IS_DOWNLOAD_ENABLED_IN_3G, false);

            // On Wi-Fi the success toast appears before the server query has even started. The
            // real insert outcome is reported later by GoDownLoad, and only when it is not a
            // success.
            if (1 == netType) {// WIFI
                CustomToast.showToast(con, R.string.download_successful, 200);
                downloadTemp(downloadTask2, true, con);
            } else {// 移动网络
                // With mobile downloads allowed, the user confirms data use. Both buttons queue
                // the task: "continue" passes true, "pause" passes false.
                if (is3gEnabled) {
                    new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示").setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
                            .setNegativeButton("暂时停止", new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The task is queued only when the dialog reference is
                                    // non-null. Both dismiss and cancel are called before queuing.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog.cancel();
                                        downloadTemp(downloadTask2, false, con);
                                    }
                                }
                            }).setPositiveButton("继续下载", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadTemp(downloadTask2, true, con);
                        }
                    }).create().show();
                } else {
                    // With Wi-Fi-only set, the user is offered a switch to Wi-Fi plus mobile.
                    // Declining still queues the task, with false.
                    new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示").setMessage("亲，你的网络设置是\"仅WIFI下载\"，如要进行相关操作，需要将网络设置改为\"WIFI+3G/2G下载\"")
                            .setNegativeButton("暂不切换", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog.cancel();
                                downloadTemp(downloadTask2, false, con);
                            }
                        }
                    }).setPositiveButton("立即切换", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Switching saves the preference in doInBackground and then shows the
                            // same mobile-data warning as the branch above.
                            new MyAsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    Boolean result = false;
                                    // Without an application context nothing is saved and false is
                                    // returned, but onPostExecute ignores the result and shows the
                                    // warning anyway.
                                    if (MyApplication.getMyApplicationContext() != null) {
                                        SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).saveBoolean(PreferenceConstants.IS_DOWNLOAD_ENABLED_IN_3G, true);
                                        result = true;
                                    }
                                    return result;
                                }

                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    // Same two choices as the first warning dialog. Its buttons
                                    // pass true or false for the captured task.
                                    new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示").setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
                                            .setNegativeButton("暂时停止", new OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (dialog != null) {
                                                        dialog.dismiss();
                                                        dialog.cancel();
                                                        downloadTemp(downloadTask2, false, con);
                                                    }
                                                }
                                            }).setPositiveButton("继续下载", new OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadTemp(downloadTask2, true, con);
                                        }
                                    }).create().show();
                                }

                            }.myexec();
                        }
                    }).create().show();
                }
            }
        } catch (Throwable e) {
            // The exception is rethrown unchanged, so failures from the table lookup or the
            // dialogs reach the caller as if there were no catch.
            throw e;
        }

        // This is reached on Wi-Fi and in both mobile branches as soon as the toast or dialog is
        // up. It does not wait for the user's choice, the server query or the insert.
        return InsertResult.ENUM_SUCCESS;
    }

    /**
     * 下载整个专辑
     */
    public synchronized void goDownloadAlbum(AlbumModel albumModel) {
        // Album downloads need an album, an available top activity and an application context; if
        // any is missing the call silently does nothing. Unlike goDownload, network is checked
        // here before storage.
        if (albumModel != null && MyApplication.isTopActivityAvaliable() && MyApplication.getMyApplicationContext() != null) {
            // Final alias captured by the dialog listeners. It refers to the same object as
            // albumModel.
            final AlbumModel album2 = albumModel;
            int netType = NetworkUtils.getNetType(MyApplication.getMyApplicationContext());
            if (-1 == netType) {
                // Toast text comes from the top activity's resources, which the
                // isTopActivityAvaliable check above is relied on to provide.
                ToolUtil.showToast(MyApplication.mTopActivity.getResources().getString(R.string.download_none_network));
                return;
            } else if (StorageUtils.isInternalSDcardAvaliable() == false && StorageUtils.isExternalSDcardAvaliable() == false) {
                ToolUtil.showToast(InsertResult.ENUM_NO_SDCARD.getName());
                return;
            }

            boolean is3gEnabled = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).getBoolean(PreferenceConstants.IS_DOWNLOAD_ENABLED_IN_3G, false);

            // On Wi-Fi the album is fetched and inserted with the start flag true, with no dialog.
            if (1 == netType) {// WIFI
                ToolUtil.showToast(MyApplication.mTopActivity.getResources().getString(R.string.download_successful));
                downloadAlbum(albumModel, true);
            } else {// 移动网络
                if (is3gEnabled) {
                    // Mobile downloads allowed: both buttons still fetch the album, passing false
                    // for "pause" and true for "continue".
                    new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示").setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
                            .setNegativeButton("暂时停止", new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog.cancel();
                                        downloadAlbum(album2, false);
                                    }
                                }
                            }).setPositiveButton("继续下载", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadAlbum(album2, true);
                        }
                    }).create().show();
                } else {
                    // Wi-Fi-only setting: declining still fetches and inserts the album with
                    // false, while switching saves the preference first.
                    new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示").setMessage("亲，你的网络设置是\"仅WIFI下载\"，如要进行相关操作，需要将网络设置改为\"WIFI+3G/2G下载\"")
                            .setNegativeButton("暂不切换", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog.cancel();
                                downloadAlbum(album2, false);
                            }
                        }
                    }).setPositiveButton("立即切换", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the mobile-download preference, then shows the mobile-data
                            // warning whether or not the save happened.
                            new MyAsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    Boolean result = false;
                                    if (MyApplication.getMyApplicationContext() != null) {
                                        SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).saveBoolean(PreferenceConstants.IS_DOWNLOAD_ENABLED_IN_3G, true);
                                        result = true;
                                    }
                                    return result;
                                }

                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    // Same choices as the earlier mobile warning; only the message
                                    // wording differs.
                                    new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示").setMessage("亲，您将使用3G/2G网络下载任务, 如此会消耗流量哦")
                                            .setNegativeButton("暂时停止", new OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (dialog != null) {
                                                        dialog.dismiss();
                                                        dialog.cancel();
                                                        downloadAlbum(album2, false);
                                                    }
                                                }
                                            }).setPositiveButton("继续下载", new OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadAlbum(album2, true);
                                        }
                                    }).create().show();
                                }

                            }.myexec();
                        }
                    }).create().show();
                }
            }
        }

    }

    /**
     * 开始下载
     */
    public synchronized void resume(DownloadTask downloadTask) {
        // Resuming needs an available activity, which serves both as dialog owner and as the
        // context for DownloadHandler. Neither storage nor the mobile-download preference is
        // consulted here.
        if (MyApplication.getAvaliableActivity() != null) {
            final Activity validAct = MyApplication.getAvaliableActivity();
            final Context con = validAct;
            final DownloadTask downloadTask1 = downloadTask;
            // The value -1 ends with the no-network toast, 1 resumes at once, and anything else
            // asks first.
            int netType = NetworkUtils.getNetType(validAct);
            if (-1 == netType) {
                ToolUtil.showToast(validAct.getResources().getString(R.string.download_none_network));
                return;
            } else if (1 == netType) {// WIFI
                DownloadHandler instance = DownloadHandler.getInstance(con);
                // A null handler means the resume request is dropped without any message.
                if (instance != null) {
                    instance.resume(downloadTask1);
                }
            } else {
                // On mobile data the warning is always shown. Unlike goDownload, "pause" only
                // closes the dialog and the task is not touched.
                new AlertDialog.Builder(validAct).setTitle("温馨提示").setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦").setNegativeButton("暂时停止", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    }
                }).setPositiveButton("继续下载", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler is looked up again when the button is pressed, not reused
                        // from the moment resume was called.
                        DownloadHandler instance = DownloadHandler.getInstance(con);
                        if (instance != null)
                            instance.resume(downloadTask1);
                    }
                }).create().show();
            }
        }

    }

    /**
     * 开始全部下载
     */
    public synchronized void resumeAll() {
        // The flow is: no network stops here; otherwise a confirmation dialog comes first, then
        // the Wi-Fi or mobile-data path decides how resumeAllIncomplete is run.
        if (MyApplication.getAvaliableActivity() != null) {
            final Activity validAct = MyApplication.getAvaliableActivity();
            // The network type is read once, before the dialog opens. The button handler uses this
            // stored value even if the connection changes while the dialog is showing.
            int networkType = NetworkUtils.getNetType(validAct);
            if (-1 == networkType) {
                ToolUtil.showToast(validAct.getResources().getString(R.string.download_none_network));
                return;
            }

            // 弹出一个提示框，询问此次操作是否是用户所想要的，
            new AlertDialog.Builder(validAct).setTitle(validAct.getString(R.string.select_need)).setMessage("确定要继续所有下载任务吗?").setNegativeButton("取消", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                }
            }).setPositiveButton("全部继续", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (1 == networkType) {// 网络是WiFi
                        // Progress wrapper: onPreExecute shows a blocking ProgressDialog,
                        // doInBackground calls resumeAllIncomplete, and onPostExecute closes the
                        // dialog.
                        new MyAsyncTask<Void, Void, Boolean>() {
                            ProgressDialog pd = null;

                            protected void onPreExecute() {
                                super.onPreExecute();
                                pd = new ProgressDialog(validAct);
                                pd.show();
                                pd.setOnKeyListener(new OnKeyListener() {

                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        // Returning true consumes every key, including Back, so
                                        // the user cannot close the dialog while tasks are being
                                        // started.
                                        return true;
                                    }
                                });
                                // Together with the key listener, outside touches also do nothing,
                                // so only onPostExecute closes this dialog.
                                pd.setCanceledOnTouchOutside(false);
                                pd.setMessage("正在启动所有未完成任务，请等待...");
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Unlike resume, the handler is used without a null check, and
                                // true is always returned.
                                DownloadHandler.getInstance(validAct).resumeAllIncomplete();
                                return true;
                            }

                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (pd != null) {
                                    // The field is nulled after cancel, so a repeated
                                    // onPostExecute would not cancel the same dialog twice.
                                    pd.cancel();
                                    pd = null;
                                }
                            }
                        }.myexec();
                    } else {
                        // On mobile data a second confirmation is required. "Pause" only closes it
                        // and resumes nothing.
                        new AlertDialog.Builder(validAct).setTitle("温馨提示").setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦").setNegativeButton("暂时停止", new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog.cancel();
                                }
                            }
                        }).setPositiveButton("继续下载", new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same blocking progress task as the Wi-Fi branch, started only
                                // after the second confirmation.
                                new MyAsyncTask<Void, Void, Boolean>() {
                                    ProgressDialog pd = null;

                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        pd = new ProgressDialog(validAct);
                                        pd.show();
                                        pd.setOnKeyListener(new OnKeyListener() {

                                            @Override
                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                return true;
                                            }
                                        });
                                        pd.setCanceledOnTouchOutside(false);
                                        pd.setMessage("正在启动所有未完成任务，请等待...");
                                    }

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        DownloadHandler.getInstance(validAct).resumeAllIncomplete();
                                        return true;
                                    }

                                    protected void onPostExecute(Boolean result) {
                                        super.onPostExecute(result);
                                        if (pd != null) {
                                            pd.cancel();
                                            pd = null;
                                        }
                                    }
                                }.myexec();
                            }
                        }).create().show();
                    }
                }
            }).create().show();
        }
    }


    /**
     * 查询单集的下载信息
     */
    public DownloadHeaderInfo queryDownloadInfo(long uid, long trackId, Context context) {
        // The empty default object is what is returned if parsing throws. Otherwise whatever
        // parseObject yields replaces it, and QueryDownloadInfo checks that result for null and
        // ret 0.
        DownloadHeaderInfo dhi = new DownloadHeaderInfo();
        // uid and trackId go both in the path and as query parameters.
        Map<String, String> params = new HashMap<String,String>();
        params.put("uid", String.valueOf(uid));
        params.put("trackId", String.valueOf(trackId));

        // Segments are appended with no leading slash, so for uid 42 and trackId 1001 the URL is
        // the API host followed by mobile/download/42/track/1001.
        StringBuffer url = new StringBuffer().append(ApiUtil.getApiHost()).append("mobile/download/").append(uid).append("/track/").append(trackId);
        HttpUtil serverUtils = new HttpUtil(context);
        // Blocking request. In this class it is only called from QueryDownloadInfo.doInBackground.
        String  response = serverUtils.executeGet(url.toString(),params);
        try{// Json解析异常
            dhi = JSON.parseObject(response, DownloadHeaderInfo.class);
        }catch(Exception e){
            Logger.e("解析json异常","解析json异常："+e.getMessage()+Logger.getLineInfo());
        }

        return dhi;
    }

    /**
     * 当下载地址为空时，到服务器端获取，在去下载
     * 获取下载信息
     * @param temp 所要下载的单集
     * @param isDownloadStart 是否在获取完下载信息后立即加入下载列表
     * @param con
     */
    private void downloadTemp(DownloadTask temp, boolean isDownloadStart, final Context con) {
        // A null task or context is ignored with no message.
        if(temp != null && con != null){
            long uid = temp.uid;
            long albumId = temp.albumId;
            long trackId = temp.trackId;
            // Both uid and trackId must be nonzero, while albumId may be 0. A task with uid 0 only
            // gets the "cannot get download address" toast and is never queued.
            if(0 != uid && 0 != trackId){
                // The arguments go in the order context, albumId, uid, trackId, task, which is the
                // order QueryDownloadInfo.doInBackground casts them by position. The longs are
                // boxed to match its Long casts.
                new QueryDownloadInfo(isDownloadStart).myexec(con,albumId, uid, trackId, temp);
            }else{
                Toast.makeText(con, "无法获取下载地址，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 下载整个专辑
     * @param album 所要下载的专辑
     * @param isDownloadStart 是否在获取完下载信息后立即加入下载
     */
    private void downloadAlbum(final AlbumModel album, final boolean isDownloadStart) {
        // Without an available top activity nothing happens, not even a message.
        if(MyApplication.isTopActivityAvaliable()){
            // The dialog is always created but shown only when the start flag is true. With false,
            // the fetch and insert run with no visible progress or result.
            final ProgressDialog mProgressDialog = ToolUtil.createProgressDialog(MyApplication.getAvaliableActivity(), 0, true, true);
            if(isDownloadStart) {
                mProgressDialog.setMessage("正在获取专辑列表...");
                mProgressDialog.show();
            }
            new MyAsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(final Void... arg0) {
                    // This stays unchanged when the server's ret is not "0", because only the
                    // branches below assign a message.
                    String result = "";
                    // For app id 7 and album 55 the path is SERVER_NET_ADDRESS_NALI followed by
                    // 7/albums/55/download/new. The same ids are also sent as parameters.
                    String albumUrl = AppConstants.SERVER_NET_ADDRESS_NALI  + AppDataModelManage.getInstance().getId() + "/albums/" + album.albumId + "/download/new";
                    Map<String, String> params = new HashMap<String,String>();
                    params.put("appid", ""+ AppDataModelManage.getInstance().getId());
                    params.put("album_id", ""+ album.albumId);
                    // With no application context, null is returned before any request is made.
                    if (MyApplication.getMyApplicationContext() == null) {
                        return null;
                    }
                    HttpUtil serverUtils = new HttpUtil(MyApplication.getMyApplicationContext());
                    String response = serverUtils.executeGet(albumUrl, params);
                    Logger.log("result:"+ response);
                    if (response != null) {
                        try{// Json解析异常
                            JSONObject json = JSON.parseObject(response);
                            // ret is compared as text, so a numeric 0 and a string "0" both match.
                            // A missing ret throws, and the catch below turns that into the
                            // parse-error message.
                            if("0".equals(json.get("ret").toString())){
                                AlbumDetailDTO temp = JSON.parseObject(response, AlbumDetailDTO.class);

                                if(isDownloadStart) {
                                    // The progress text is changed through runOnUiThread, and only
                                    // when the dialog was shown for a starting download.
                                    MyApplication.getAvaliableActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mProgressDialog != null && mProgressDialog.isShowing()){
                                                mProgressDialog.setMessage("加入下载队列中...");
                                            }
                                        }
                                    });
                                }

                                // Builds one DownloadTask per track from the parsed detail plus
                                // the album model. A null or empty list gives the "album list
                                // empty" message instead of an insert.
                                List<DownloadTask> downloadList = ModelHelper.toDownloadList(temp, album);
                                if(downloadList != null && downloadList.size() > 0){
                                    DownloadHandler instance = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
                                    // All tasks go to DownloadHandler in one call with the same
                                    // start flag. The message becomes the InsertResult name, or a
                                    // failure text when the result is null.
                                    InsertResult insertResult = instance.insertAll(downloadList, isDownloadStart);
                                    result = insertResult != null ? insertResult.getName() : "加入下载列表失败";
                                } else {
                                    result = "专辑列表为空,请重试";
                                }
                            }
                        }catch(Exception e){
                            Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
                            result = "解析json异常";
                        }
                    } else {
                        // A null response is reported to the user as a request timeout.
                        result = "网络请求超时，请重试";
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // The result is written only while the dialog is showing and the flag is true,
                    // and the dialog is dismissed right after.
                    if(mProgressDialog != null && mProgressDialog.isShowing() && isDownloadStart) {
                        mProgressDialog.setMessage(result);
                        mProgressDialog.dismiss();
                    }
                }
            }.myexec();
        }
    }
    /**
     * Alternative album fetch: it asks mobile/album/track for page 1 with a page size equal to the
     * album's track count, so the whole album comes back in one page. It also numbers the tasks
     * itself before inserting them.
     */
    private void downloadAlbum2(final AlbumModel album, final boolean isDownloadStart) {
        if(MyApplication.isTopActivityAvaliable()){
            final ProgressDialog mProgressDialog = ToolUtil.createProgressDialog(MyApplication.getAvaliableActivity(), 0, true, true);
            if(isDownloadStart) {
                mProgressDialog.setMessage("正在获取专辑列表...");
                mProgressDialog.show();
            }
            new MyAsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(final Void... arg0) {
                    String result = "";
                    String albumUrl = ApiUtil.getApiHost() + "mobile/album/track";
                    Map<String, String> params = new HashMap<String,String>();
                    params.put("albumId", ""+ album.albumId);
                    params.put("albumUid", ""+ album.uid);
                    params.put("pageId", "1");
                    // For an album with 30 tracks this sends pageId 1 and pageSize 30.
                    params.put("pageSize", "" + album.tracks);
                    if (MyApplication.getMyApplicationContext() == null) {
                        return null;
                    }
                    HttpUtil serverUtils = new HttpUtil(MyApplication.getMyApplicationContext());
                    String response = serverUtils.executeGet(albumUrl, params);
                    Logger.log("result:"+response);
                    if (response != null) {
                        try{// Json解析异常
                            JSONObject json = JSON.parseObject(response);
                            if("0".equals(json.get("ret").toString())){
                                // The tracks come from tracks.list in the response. A missing
                                // tracks object throws, which the catch reports as a parse error.
                                List<AlbumSoundModel> soundList = JSON.parseArray(json.getJSONObject("tracks").getString("list"), AlbumSoundModel.class);

                                if(isDownloadStart) {
                                    MyApplication.getAvaliableActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mProgressDialog != null && mProgressDialog.isShowing()){
                                                mProgressDialog.setMessage("加入下载队列中...");
                                            }
                                        }
                                    });
                                }

                                List<DownloadTask> downloadList = ModelHelper.toDownloadListForAlbum(soundList);
                                // The emptiness check is on the parsed list soundList, not on the
                                // converted downloadList.
                                if(soundList != null && soundList.size() > 0){
                                    // Numbers the converted tasks 0, 1, 2 and so on, in the order
                                    // the server listed them, before they are inserted.
                                    setOrderNumber(downloadList);
                                    DownloadHandler instance = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
                                    InsertResult insertResult = instance.insertAll(downloadList, isDownloadStart);
                                    result = insertResult != null ? insertResult.getName() : "加入下载列表失败";
                                } else {
                                    result = "专辑列表为空,请重试";
                                }
                            }
                        }catch(Exception e){
                            Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
                            result = "解析json异常";
                        }
                    } else {
                        result = "网络请求超时，请重试";
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    if(mProgressDialog != null && mProgressDialog.isShowing() && isDownloadStart) {
                        mProgressDialog.setMessage(result);
                        mProgressDialog.dismiss();
                    }
                }
            }.myexec();
        }
    }

    /***
     * 根据内容设置下载序号
     * @param downloadList
     */
    private void setOrderNumber(List<DownloadTask> downloadList) {
        // Numbering is zero-based and follows list order: three tasks get 0, 1 and 2. An empty
        // list leaves nothing to number.
        int order = 0;
        for (DownloadTask task : downloadList){
            task.orderNum = order;
            order++;
        }
    }

    /**
     * 在存在外置存储卡的情况下, 提示登陆用户可以在设置中配置存储位置,
     * 同一台机子上仅提示一次
     */
    public static boolean callDownloadLocationSelectDialog(){
        // Returns true only when the hint was actually scheduled. It returns false when there is
        // no top activity, no usable external storage, or the hint was already given.
        boolean result = true;
        if(MyApplication.isTopActivityAvaliable()){
            SharedPreferencesUtil instance = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
            // This flag is shared with showDownloadLocationSelectDialog, so whichever of the two
            // runs first suppresses the other for good.
            boolean hasCalled = instance.getBoolean(PreferenceConstants.IS_DOWNLOAD_LOCATIONS_SELECTOR_HAS_CALLED, false);
            //如果外置存储可用并且尚未调用, 则进行调用
            if(StorageUtils.isExternalSDcardAvaliable() && hasCalled == false){

                // The dialog is posted to the activity's UI thread, and the activity is checked
                // again inside because it may be gone by the time the runnable runs.
                MyApplication.mTopActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(MyApplication.isTopActivityAvaliable()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);
                            builder.setTitle("温馨提示").setMessage("检测到多个存储卡, 登陆用户可以到\"设置\"-\"下载和缓存设置\"页配置下载路径").setPositiveButton("确定", new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
                // The flag is saved right after posting, not after the user presses OK. So the
                // hint is marked as given even if the runnable later finds no activity.
                instance.saveBoolean(PreferenceConstants.IS_DOWNLOAD_LOCATIONS_SELECTOR_HAS_CALLED, true);
            }else{
                result = false;
            }
        }else{
            result = false;
        }
        return result;
    }

    /**
     * 在存在外置存储卡的情况下，提供选择存储位置的对话框,
     * 同一台机子上仅提供一次选择请求
     */
    public static boolean showDownloadLocationSelectDialog(){
        // Unlike callDownloadLocationSelectDialog, this checks only the application context and
        // builds the dialog directly on mTopActivity, so it relies on being called on the UI
        // thread with a live top activity.
        boolean result = false;
        if(MyApplication.getMyApplicationContext() != null){
            SharedPreferencesUtil instance = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
            boolean hasCalled = instance.getBoolean(PreferenceConstants.IS_DOWNLOAD_LOCATIONS_SELECTOR_HAS_CALLED, false);
            //如果外置存储可用并且尚未调用，则进行调用
            if(StorageUtils.isExternalSDcardAvaliable() && hasCalled == false){
                AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);
                builder.setTitle("温馨提示").setMessage("检测到您的手机正在使用外置存储卡, 是否将声音下载至外置存储卡？").setPositiveButton("确定", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming stores the first external download path, and stores nothing
                        // when the list is empty. Cancelling stores the internal location.
                        if (StorageUtils.externalDownloadPaths.size() > 0) {
                            SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).saveString(PreferenceConstants.DOWNLOAD_LOCATION, StorageUtils.externalDownloadPaths.get(0));
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).saveString(PreferenceConstants.DOWNLOAD_LOCATION, StorageUtils.getInternalLocation());
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                // The shared flag is set as soon as the dialog is shown, and true is returned
                // without waiting for the choice.
                instance.saveBoolean(PreferenceConstants.IS_DOWNLOAD_LOCATIONS_SELECTOR_HAS_CALLED, true);
                result = true;
            }
        }
        return result;
    }

    /**
     * 当所要播放的文件被删除, 无法播放时, 应向用户提供: 1.删除此单集；2. 重新下载 的功能选择
     */
    public final static void showDialogOnDownloadFileMiss(final SoundInfo curSound){
        // There are three cases. If storage is not prepared and is invalid, the user is told no
        // storage card is found. If it is not prepared but still valid, the user is told it is
        // still being read. If it is prepared, the delete or re-download dialog is shown.
        if(!MyFileUtils.isSDcardPrepared()){
            if(MyFileUtils.isSDcardInvalid()){
                if(MyApplication.isTopActivityAvaliable()){
                    // With a top activity the message is a toast; otherwise the same text goes out
                    // as a notification, so it still reaches the user while the app is in the
                    // background.
                    Toast.makeText(MyApplication.mTopActivity, "检测不到储存卡，声音文件["+ curSound.title +"]无法读取", Toast.LENGTH_LONG).show();
                }else{
                    String reason = "检测不到储存卡，声音文件["+ curSound.title +"]无法读取";
                    ToolUtil.makePlayNotification(MyApplication.getMyApplicationContext(), "悦听", "温馨提示", reason);
                }
            }else{
                if(MyApplication.isTopActivityAvaliable()){
                    Toast.makeText(MyApplication.mTopActivity, "手机正在读取储存卡中声音文件，请稍等...", Toast.LENGTH_LONG).show();
                }else{
                    ToolUtil.makePlayNotification(MyApplication.getMyApplicationContext(), "悦听", "温馨提示", "手机正在读取储存卡中声音文件，请稍等...");
                }
            }
        }else{
            // This case checks mTopActivity directly rather than isTopActivityAvaliable.
            if(MyApplication.mTopActivity != null){
                MyApplication.mTopActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);
                        builder.setTitle(R.string.download_alert_title);
                        builder.setMessage(R.string.download_alert_content_soundfile_miss)
                                .setPositiveButton( "删除", new OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(dialog != null){
                                            // The task is built from the sound info just to
                                            // identify the record. Deleting it and refreshing the
                                            // list removes the missing file's entry.
                                            DownloadTask task = new DownloadTask(curSound);
                                            DownloadHandler instance = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
                                            if(instance != null){
                                                instance.delDownloadTask(task);
                                                instance.refreshDownloadListUI();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                }).setNegativeButton( R.string.download_alert_button_name_redownload ,  new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(dialog != null){
                                    // The network is checked when the button is pressed. With no
                                    // network only a toast appears and nothing is deleted.
                                    int netType = NetworkUtils.getNetType(MyApplication.getMyApplicationContext());
                                    if(-1 == netType){
                                        Toast.makeText(MyApplication.mTopActivity, "没有检测到可用网络", Toast.LENGTH_LONG).show();
                                    }else{
                                        // Deletion and re-queueing run on a separate thread.
                                        // downloadTemp then starts the same server query and
                                        // insert path as a fresh single-track download.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DownloadTask task = new DownloadTask(curSound);
                                                DownloadHandler instance = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
                                                if(instance != null){
                                                    // The old record is removed, then the task gets its
                                                    // download URL and is queued as a new download is.
                                                    // delDownloadTask clears isRunning on the task it is
                                                    // given, so it is set again before queueing.
                                                    instance.delDownloadTask(task);
                                                    instance.refreshDownloadListUI();
                                                    task.isRunning = true;
                                                    // Goes through getInstance, which also raises the
                                                    // reference count.
                                                    getInstance().downloadTemp(task, true, MyApplication.getMyApplicationContext());
                                                }
                                            }
                                        }).start();
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                        builder.create().show();
                    }
                });
            }else{
                String reason = "您下载的["+ curSound.title +"]的本地文件已被删除，无法播放";
                ToolUtil.makePlayNotification(MyApplication.getMyApplicationContext(), "悦听", "温馨提示", reason);
            }
        }
    }

    /**
     * 下载统计
     * @param downloadTask
     */
    public void downloadStatistics(DownloadTask downloadTask, Context mContext){
        // A null task or context is ignored.
        if (downloadTask == null || mContext == null) {
            return ;
        }
        // Statistics are sent only for tasks that have a sequence id, a positive trackId and a
        // non-negative downloadType. QueryDownloadInfo fills these fields from the server's
        // download info.
        if (Utilities.isBlank(downloadTask.sequnceId) || downloadTask.trackId <= 0 || downloadTask.downloadType < 0) {
            return ;
        }
        BaseModel baseModel = null;
        Map<String, String> params = new HashMap<String,String>();
        params.put("sequenceId", downloadTask.sequnceId);
        params.put("trackId", String.valueOf(downloadTask.trackId));
        params.put("downloadType", String.valueOf(downloadTask.downloadType));
        // Posted to mobile/download/record on the API host with the three values above.
        StringBuffer url = new StringBuffer().append(ApiUtil.getApiHost()).append("mobile/download/record");
        HttpUtil serverUtils = new HttpUtil(mContext);
        String  response = serverUtils.executePost(url.toString(),params);
        try{// Json解析异常
            // The result only decides whether a log line is written. A null parse result fails on
            // the ret check and ends in the catch.
            baseModel = JSON.parseObject(response, BaseModel.class);
            if(baseModel.ret == 0){
                Logger.log("downloadTJ", "==下载统计回传=="+downloadTask.title);
            }
        }catch(Exception e){
            Logger.e("解析json异常","解析json异常："+e.getMessage()+Logger.getLineInfo());
        }
    }

    /**
     * 单集下载
     */
    private class QueryDownloadInfo extends MyAsyncTask<Object, Void, Integer> {

        /**
         * Filled in doInBackground and read in onPostExecute, so one instance is used for one
         * query only.
         */
        MyApplication app;
        DownloadHeaderInfo dhi = null;
        DownloadTask downloadTask = null;
        boolean isDownloadStart = true;//是否在获取完下载信息后立即加入下载队列
        Long albumId = null;
        Long uid = null;
        Long trackId = null;

        public QueryDownloadInfo(boolean isDownloadStart){
            this.isDownloadStart = isDownloadStart;
        }

        @Override
        protected Integer doInBackground(Object... args) {
            // Arguments are read by position in the order downloadTemp passes them; the first one
            // is expected to be the application object.
            app = (MyApplication) args[0];
            albumId = (Long) args[1];
            uid = (Long) args[2];
            trackId = (Long) args[3];
            downloadTask = (DownloadTask) args[4];
            // The blocking server query for the track's download info.
            dhi = queryDownloadInfo(uid,trackId,app);
            // The code 3 means the server answered with ret 0 and the task will be queued. The
            // code 2 covers everything else, including a failed parse, and leads to nothing being
            // queued and no message.
            return dhi != null && dhi.ret == 0 ? 3 : 2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            switch (result) {
                case 3:
                    if (dhi != null && downloadTask != null) {
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {// API 10 直接使用播放地址下载
                            downloadTask.downLoadUrl = downloadTask.playUrl64;
                        } else {
                            downloadTask.downLoadUrl = dhi.downloadUrl;
                        }
                        // Server values overwrite the task's own, including uid and albumId, so
                        // the queued task carries what the server reported.
                        downloadTask.orderNum = dhi.orderNum;
                        downloadTask.downloadType = dhi.downloadType;
                        downloadTask.sequnceId = dhi.sequnceId;
                        downloadTask.uid = dhi.uid;
                        downloadTask.nickname = dhi.nickname;
                        downloadTask.userCoverPath = dhi.smallLogo;
                        downloadTask.albumId = dhi.albumId;
                        downloadTask.albumName = dhi.albumTitle;
                        downloadTask.albumCoverPath = dhi.albumCoverSmall;

                        // A fresh album header is built from the same server fields, replacing any
                        // header the task already had.
                        downloadTask.albumHeader = new AlbumHeadInfoDTO();

                        downloadTask.albumHeader.albumId = dhi.albumId;
                        downloadTask.albumHeader.title = dhi.albumTitle;
                        downloadTask.albumHeader.coverSmall = dhi.albumCoverSmall;
                        downloadTask.albumHeader.uid = dhi.uid;
                        downloadTask.albumHeader.nickname = dhi.nickname;
                        downloadTask.albumHeader.avatarPath = dhi.smallLogo;
                        // The arguments go in the order task then context, which is what
                        // GoDownLoad.doInBackground expects by position.
                        new GoDownLoad(isDownloadStart).myexec(downloadTask,app.getApplicationContext());
                    }
                    break;
                case 2:
                    break;
            }
        }
    }

    /**
     * 添加至下载队列当中
     *
     */
    private class GoDownLoad extends MyAsyncTask<Object, Void, InsertResult> {
        Context con;
        DownloadTask downloadTask;
        boolean isDownloadStart = true;

        public GoDownLoad(boolean isDownloadStart){
            this.isDownloadStart = isDownloadStart;
        }

        @Override
        protected InsertResult doInBackground(Object... params) {
            // Arguments come in the order task, context. The context is kept, but the insert below
            // uses the application context instead.
            con = (Context) params[1];
            downloadTask = (DownloadTask) params[0];
            // 添加到下载列表
            return MyApplication.getMyApplicationContext() != null ?
                    DownloadHandler.getInstance(MyApplication.getMyApplicationContext()).insert(downloadTask, isDownloadStart) : InsertResult.ENUM_SAVE_FAILED;
        }

        protected void onPostExecute(InsertResult insertResult) {
            // Only non-success outcomes are shown. On Wi-Fi, goDownload has already shown a
            // success toast.
            if (insertResult != InsertResult.ENUM_SUCCESS) {
                ToolUtil.showToast(insertResult.getName());
            }

        }
    }

    /**
     * 单集需要设置order,但是批量下载专辑的时候不设置,不走这个类了
     */
    private class QueryOrderNumInAlbum2 extends MyAsyncTask<Object, Void, Integer> {

        /**
         * Looks up a track's order number within its album and then queues the task through
         * GoDownLoad. Fields are filled in doInBackground and read in onPostExecute.
         */
        MyApplication app;
        SearchSoundOrderResponse ssor = null;
        DownloadTask downloadTask = null;
        boolean isDownloadStart = true;//是否在获取完下载信息后立即加入下载队列

        public QueryOrderNumInAlbum2(boolean isDownloadStart){
            this.isDownloadStart = isDownloadStart;
        }

        @Override
        protected Integer doInBackground(Object... args) {
            app = (MyApplication) args[0];
            Map<String, String> params = new HashMap<String,String>();
            // Arguments by position: application, albumId, albumUid, trackId, task.
            params.put("albumId", String.valueOf(args[1]));
            params.put("albumUid", String.valueOf(args[2]));
            params.put("trackId", String.valueOf(args[3]));
            downloadTask = (DownloadTask) args[4];
            HttpUtil serverUtils = new HttpUtil(app.getApplicationContext());
            String  response = serverUtils.executeGet(UrlConstants.url_get_soundOrder_album,params);
            Logger.log("result:"+response);
            try{// Json解析异常
                JSONObject result = JSON.parseObject(response);
                // If the server's ret is not "0", 3 is returned without an order number, so the
                // task is still queued with its existing orderNum.
                if("0".equals(result.get("ret").toString())){
                    ssor = JSON.parseObject(result.get("data").toString(), SearchSoundOrderResponse.class);
                }else{
                    return 3;
                }
            }catch(Exception e){
                Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
            }
            // If an exception left ssor null, 2 is returned and nothing is queued. A parsed
            // response gives 3.
            return ssor == null ? 2 : 3;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            switch (result) {
                case 3:
                    if (ssor != null && downloadTask != null) {
                        // The server's order number is copied only when the response parsed; the
                        // task is queued in either case.
                        downloadTask.orderNum = ssor.orderNum;
                    }
                    if (downloadTask != null) {
                        new GoDownLoad(isDownloadStart).myexec(downloadTask,app.getApplicationContext());

                    }
                    break;
                case 2:
                    break;
            }
        }
    }
}

/*
 * Refreshes the startup advertisement. An asynchronous request returns JSON whose resultInfo and
 * advertInfo strings are parsed with Gson, the new picture and link URLs are saved to preferences,
 * and one image file is kept in the ad cache directory. Each cached file is named by the
 * URL-encoded picture URL, so the stored previous URL is enough to find and delete a stale file.
 * When the result is not OK, the old file is removed and the stored ad data cleared; JSON errors
 * are only printed.
 */
package com.obletec.cmlearning.ad;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.obletec.cmlearning.bean.AdvertInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.ImageUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class StartUpADUtil {
	
	public static void requestData() {
    	CMRequestManager.getStartupAD(new CMCallback() {

			@Override
			public void onResponse(String strResult) {
				try {
					JSONObject object = new JSONObject(strResult);
					Type resultType = new TypeToken<Result.ResultInfo>() {}.getType();
					Result.ResultInfo resultInfo = GsonUtil.fromJson(object.getString("resultInfo"), resultType);
					if (resultInfo.isResultOK()) {
						Type advertInfoType = new TypeToken<AdvertInfo>() {}.getType();
						AdvertInfo advertInfo = GsonUtil.fromJson(object.getString("advertInfo"), advertInfoType);
						// Read before the overwrite below, because this previous URL names the
						// file that may need deleting.
						String lastPicUrl = CMPreferenceManager.getInstance().getStartUpADPicUrl();
						String picUrl = advertInfo.getPicUrl();
						CMPreferenceManager.getInstance().setStartUpADPicUrl(picUrl);
						CMPreferenceManager.getInstance().setStartUpADLinkUrl(advertInfo.getLinkUrl());
						if (TextUtils.isEmpty(picUrl)) {
							// 当前图片url为空
							if (!TextUtils.isEmpty(lastPicUrl)) {
								// 之前有缓存图片，需要被清除掉
								File file = null;
								try {
									// Same naming scheme as the download target below: cache path,
									// a slash, then the URL encoded as UTF-8.
									file = new File(ImageUtils.getADStartUpCachePath()
											+ "/" + URLEncoder.encode(lastPicUrl, "utf-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								if (file != null && file.exists()) {
									file.delete();
								}
							}
						} else {
							// 当前图片url不为空，则需要拿该url去本地读取图片
							if (!TextUtils.isEmpty(lastPicUrl) && !lastPicUrl.equals(picUrl)) {
								// 跟之前保存的图片url不一样，需要先删除之前缓存的图片
								File file = null;
								try {
									file = new File(ImageUtils.getADStartUpCachePath()
											+ "/" + URLEncoder.encode(lastPicUrl, "utf-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								if (file != null && file.exists()) {
									file.delete();
								}
							}
							// 然后读取现在的图片url对应的文件，如果该图片不存在或者存在但是宽高都为0，则重新加载图片
							boolean needReload = false;
							try {
								String picFileName = URLEncoder.encode(picUrl, "utf-8");
								File file = new File(ImageUtils.getADStartUpCachePath() + "/" + picFileName);
								BitmapFactory.Options options = new BitmapFactory.Options();
								// Bounds-only decoding reads the image size without allocating
								// pixels; for a missing or undecodable file the reported width and
								// height are not positive.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(file.getAbsolutePath(), options);
								int width = options.outWidth;
								int height = options.outHeight;
								// Reload when the file is absent, or when both dimensions are
								// non-positive, meaning the existing file could not be decoded.
								if (!file.exists()) {
									// 文件不存在
									needReload = true;	
								} else if (width <= 0 && height <= 0) {
									// 文件存在但是值为空
									needReload = true;	
								}
								
								// Downloads the full URL from CMRequestManager.getPicUrl into the
								// same encoded file name that the check above looked for.
								if (needReload) {
									// 重新加载一下，并写入缓存
									ImageUtils.LoadImage2File(
											CMRequestManager.getPicUrl(picUrl),
											ImageUtils.getADStartUpCachePath()
													+ "/" + picFileName);	
								}
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
	
						}
					} else {
						// 返回结果不正常
						String lastPicUrl = CMPreferenceManager.getInstance().getStartUpADPicUrl();
						if (!TextUtils.isEmpty(lastPicUrl)) {
							// 需要删除之前缓存的图片
							File file = null;
							try {
								file = new File(ImageUtils.getADStartUpCachePath()
										+ "/" + URLEncoder.encode(lastPicUrl, "utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							if (file != null && file.exists()) {
								file.delete();
							}
						}
						// Runs only after the file lookup above, because that file name is built
						// from the stored previous URL.
						CMPreferenceManager.getInstance().clearStartUpCache();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    		
    	});
    }
}

/*
 * Runs the app's account sync. Each request first gets a usable auth token from the
 * AccountManager, then either pushes locally modified ("dirty") rows to the server or hands a pull
 * of one content URI to SyncManager. The push path reads each dirty table through the
 * ContentResolver in a fixed order and posts every row with a fetcher. On a 2xx reply it writes
 * the saved form back over the local row, matched by its local _id. Parent rows are posted before
 * their attachments, because attachments are found by the parent's old local id and then stored
 * under the new server id. Counts build up in the shared SyncResult, and a broadcast Intent
 * reports when a push has finished.
 */
package com.dratetia.api.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.lanrenix.R;
import com.lanrenix.util.NotificationHelper;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.Avatar;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.data.DocSharingDocument;
import com.dratetia.api.data.DropboxAttachment;
import com.dratetia.api.data.DropboxMessage;
import com.dratetia.api.data.FollowObject;
import com.dratetia.api.data.Media;
import com.dratetia.api.data.Notification;
import com.dratetia.api.data.ShareComment;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.data.TempFile;
import com.dratetia.api.data.User;
import com.dratetia.api.fetcher.AvatarPostFetcher;
import com.dratetia.api.fetcher.DocSharingDocumentPostFetcher;
import com.dratetia.api.fetcher.DropboxAttachmentPostFetcher;
import com.dratetia.api.fetcher.DropboxMessageFetcher;
import com.dratetia.api.fetcher.FollowUserFetcher;
import com.dratetia.api.fetcher.NotificationsMarkAsReadFetcher;
import com.dratetia.api.fetcher.ResponseAttachmentPostFetcher;
import com.dratetia.api.fetcher.ResponsePostFetcher;
import com.dratetia.api.fetcher.ResponseReadStatusFetcher;
import com.dratetia.api.fetcher.ShareCommentFetcher;
import com.dratetia.api.fetcher.ShareStreamFetcher;
import com.dratetia.api.fetcher.ShareStreamMediaPostFetcher;
import com.dratetia.api.fetcher.ShareStreamVideoFetcher;
import com.dratetia.api.fetcher.TempFilePostFetcher;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.TokenHelper;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataResponseModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Declared abstract but has no abstract methods, so a subclass is needed only to create an
 * instance; all sync steps below are inherited.
 */
public abstract class PearsonAPISyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = LogUtils.makeLogTag(PearsonAPISyncAdapter.class);
	private static final boolean DEBUG = false;
	
	/**
	 * autoInitialize is passed straight to the framework base class.
	 */
	public PearsonAPISyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Extras can be null. An empty bundle lets the getInt and getBoolean calls below fall back
		// to their defaults, -1 and false.
		if(extras == null) {
			extras = new Bundle();
		}

		// If getToken returns null or an empty string, nothing is synced at all; the failure
		// counters getToken raised in syncResult are the only record.
		String authToken = getToken(account, syncResult);
		
		if(!TextUtils.isEmpty(authToken)) {
            // -1 means the caller named no URI. The value is passed on unchanged, either in the
            // finish broadcast or to startSync.
            int uriId = extras.getInt("keySyncExtras", -1);
			boolean syncDirtyRequested = extras.getBoolean("keySyncDirty", false);
			
			if (syncDirtyRequested) {
				// The intent is built before syncDirty runs because syncUserAvatar adds avatar
				// extras to it. It is sent only after the whole push, so receivers see those
				// extras.
				Intent syncIntent = new Intent("com.pearson.api.util.actionFinishedSync");
                syncIntent.putExtra("keySyncExtras", uriId);

                ContentResolver contentResolver = getContext().getContentResolver();
				syncDirty(syncResult, authToken, contentResolver, syncIntent);

				Timber.d("Sync Finished with " + syncResult.stats.numInserts + " inserts");
				getContext().sendBroadcast(syncIntent);
			} else {
				// Pull path. If beginOperation throws, the error is only logged and nothing is
				// recorded in syncResult, so the framework sees no failure counts for it.
				SyncManager syncManager = SyncManager.getInstance();

                try {
                    SyncManager.SyncOperation syncOperation = syncManager.beginOperation(getContext(), account, authToken, syncResult);
                    syncOperation.startSync(uriId);

                } catch (SyncManager.SyncManagerException e) {
                    e.printStackTrace();
                    Timber.d("SyncOperation failed to initiate");
                }
			}
		}
	}
	
	/**
	 * Retrieves a valid not expired authorization token for this account
	 * @param account
	 * @param syncResult
	 * @return token as String, or null
	 */
	private String getToken(Account account, SyncResult syncResult) {
		// Returns the cached access token. It returns null when a refresh throws, so onPerformSync
		// then skips the sync.
		String result = null;
		Timber.d("getToken()");
		
		AccountManager am = AccountManager.get(getContext());
		PearsonAccountManager pam = PearsonAccountManager.get();
		// Both the access and refresh tokens come from the account helper's cache. TokenHelper
		// uses them to decide whether the access token has expired.
		String authToken = pam.getCachedAuthToken(getContext(), account);
		String refreshToken = pam.getCachedRefreshToken(getContext(), account);
		
		TokenHelper tokenHelper = TokenHelper.getInstance(authToken, refreshToken);
		
		if (tokenHelper.hasExpired()) {
			Timber.d("getToken() : Token is not valid, refreshing");
			// Invalidating the token first makes the AccountManager drop its cached copy.
			// blockingGetAuthToken then asks the authenticator for a new one instead of returning
			// the stale value.
			am.invalidateAuthToken(account.type, tokenHelper.authToken);
			
			try {
				// notifyAuthFailure is true. The returned token is ignored: fresh values are read
				// again from the helper's cache, which relies on the authenticator having stored
				// them there.
				am.blockingGetAuthToken(account, pam.getAccountAuthTokenType(getContext(), account), true);
				authToken = pam.getCachedAuthToken(getContext(), account);
				refreshToken = pam.getCachedRefreshToken(getContext(), account);
				
				tokenHelper = TokenHelper.getInstance(authToken, refreshToken);
			} catch (OperationCanceledException e) {
				Timber.e(e, "getToken() : blockingGetAuthToken exception");
				syncResult.stats.numAuthExceptions++;
				return result;
			} catch (AuthenticatorException e) {
				Timber.e(e, "getToken() : blockingGetAuthToken exception");
				syncResult.stats.numAuthExceptions++;
				return result;
			} catch (IOException e) {
				Timber.e(e, "getToken() : blockingGetAuthToken exception");
				syncResult.stats.numIoExceptions++;
				return result;
			}
			
			// If the token is still expired after a refresh, the failure is counted, but the token
			// is still returned below, so the sync goes ahead with it.
			if (tokenHelper.hasExpired()) {
				Timber.d("getToken() : Authentication failed");
				syncResult.stats.numAuthExceptions++;
			}
		}
		
		result = authToken;
		return result;
	}
	
	/**
	 * Pushes run one after another on the sync thread, each with its own query and cursor.
	 * Top-level discussion responses (topLevel true) go before replies, and read-status changes go
	 * after both post passes.
	 */
	private void syncDirty(SyncResult syncResult, String authToken, ContentResolver cr, Intent syncIntent) {
		Timber.d("!!!===> syncDirty <===!!!");
		
		syncShareStreamPosts(syncResult, authToken, cr);
		syncShareCommentPosts(syncResult, authToken, cr);
		
		syncDiscussionPosts(syncResult, authToken, cr, true);
		syncDiscussionPosts(syncResult, authToken, cr, false);
		syncDiscussionResponseReadStatus(syncResult, authToken, cr);
		syncSubmissionsPosts(syncResult, authToken, cr);
		
		syncFollowing(syncResult, authToken, cr);
		syncNotifications(syncResult, authToken, cr);
		syncDocSharing(syncResult, authToken, cr);
		// The avatar step runs last and gets the broadcast intent so it can mark which avatar
		// changed.
		syncUserAvatar(syncResult, authToken, cr, syncIntent);
	}
	
	private void syncShareStreamPosts(SyncResult syncResult, String authToken, ContentResolver cr) {
		Cursor cursor = null;
		
		try {
			// Selects rows with dirty=1, newest update first, so recent posts are sent first.
			cursor = cr.query(
					ShareStreamItem.ShareStreamItemContract.CONTENT_URI,
					ShareStreamItem.ShareStreamItemContract.ALL_COLUMNS_JOIN,
					"dirty=?",
					new String[] { String.valueOf(1) },
					"shareStreamItemUpdatedDate DESC");
			
			if(cursor != null && cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					// The local _id is read before posting. The update below targets this key
					// because the server's copy replaces the row's contents.
					long _id = cursor.getLong(cursor.getColumnIndex("_id"));
					ShareStreamItem item = ShareStreamItem.ShareStreamItemContract.fromCursor(cursor);
					
					// Media that is absent or of UNKNOWN type is dropped, so the post carries no
					// attachment. Other media is uploaded first. A null result (failed upload)
					// also leads to posting without media.
					if (item.getMedia() != null && item.getMedia().getMediaType() != Media.MediaType.UNKNOWN) {
						Media media = syncStreamPostAttachments(authToken, item);
						item.setMedia(media);
					} else {
						item.setMedia(null);
					}

					Timber.d("#SyncDirty# Posting ShareStreamItem with title \"" + item.getTitle() + "\"");
					ShareStreamFetcher fetcher = ShareStreamFetcher.newPostInstance(getContext(), ShareStreamItem.ShareStreamItemContract.CONTENT_URI, authToken, item);
					DataResponseModel<ArrayList<ShareStreamItem>> responseModel = fetcher.execute();
					Timber.d("#SyncDirty# Response result :: " + responseModel.responseCode + " \t" + responseModel.responseMessage);

					// responseCode / 100 == 2 accepts any 2xx code; for example 201 / 100 is 2 and
					// 404 / 100 is 4. A 2xx reply with an empty list leaves the row dirty for the
					// next sync.
					if (responseModel.responseCode / 100 == 2 && !responseModel.data.isEmpty()) {
						ShareStreamItem savedStreamItem = responseModel.data.get(0);
						
						if (savedStreamItem != null) {
							// Carries the device file path over from the posted item, so the
							// stored row still points at the local file after the server copy is
							// written.
							if (item.getMedia() != null && savedStreamItem.getMedia() != null) {
								savedStreamItem.getMedia().setLocalFilePath(item.getMedia().getLocalFilePath());
							}
							ContentValues contentValues = ShareStreamItem.ShareStreamItemContract.getContentValues(savedStreamItem, true);
							int updated = cr.update(ShareStreamItem.ShareStreamItemContract.CONTENT_URI, contentValues, "_id=?", new String[]{ String.valueOf(_id) });
							Timber.d("#SyncDirty# Update post :: " + (updated > 0 ? "success" : "failed"));
							syncResult.stats.numUpdates += updated;
						}
					}
					
					cursor.moveToNext();
				}
			}

		} catch (IOException e) {
			Timber.e("IOException occurred while sync Share Stream post data.\n" + e.getMessage());

		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Resolves or uploads the item's media and returns the updated Media. There are three cases.
	 * Video is resolved through the video fetcher from its src. Media with a local file is
	 * uploaded from that file. Any other media is returned unchanged. A failed video lookup or
	 * upload posts a notification and returns null.
	 */
	private Media syncStreamPostAttachments(String authToken, ShareStreamItem item) throws FileNotFoundException {
		// The file name is captured up front so the error notification can still name the file
		// after media has been set to null.
		String filename = null;
		Media media = item.getMedia();
		
		if (media != null) {
			filename = media.getFilename();
		}
		
		if (media != null) {
			if (item.getMedia().getMediaType() == Media.MediaType.VIDEO) {
				ShareStreamVideoFetcher videoFetcher = new ShareStreamVideoFetcher(authToken, item.getMedia().getSrc());
				DataResponseModel<ShareStreamVideoFetcher.MediaVideoResponse> tempRM = videoFetcher.fetch();

				ShareStreamVideoFetcher.MediaVideoResponse response = tempRM.data;
				
				// Success needs a 2xx code plus a non-empty type and src. Without them the media
				// is treated as failed.
				if(tempRM.responseCode / 100 == 2 && 
							!TextUtils.isEmpty(response.type) &&
								!TextUtils.isEmpty(response.src)) {
					
					// Every descriptive field is replaced with what the video lookup returned.
					media.setHref(response.href);
					media.setUrl(response.src);
					media.setUri(response.src);
					media.setSrc(response.src);
					media.setTitle(response.title);
					media.setDescription(response.description);
					media.setThumbnail(response.thumbnail);
					media.setType(response.type);
					media.setRequestId(response.id);
					item.setMedia(media);
					
				} else {
					media = null;
				}
				
			} else if (media.getLocalFilePath() != null) {
				// openInputStream throws FileNotFoundException when the local file is gone. The
				// exception propagates out of this method and stops the caller's loop.
				InputStream inputStream = getContext().getContentResolver().openInputStream(media.getLocalFilePath());
				ShareStreamMediaPostFetcher mediaFetcher = new ShareStreamMediaPostFetcher(authToken, inputStream, filename);
				DataResponseModel<ShareStreamMediaPostFetcher.MediaResponse> tempRM = mediaFetcher.fetch();

				ShareStreamMediaPostFetcher.MediaResponse response = tempRM.data;

				// This check uses the statusCode carried in the upload response body, not the HTTP
				// code of the reply.
				if(response != null && response.statusCode / 100 == 2 &&
							!TextUtils.isEmpty(response.type) &&
								!TextUtils.isEmpty(response.uri)) {
					
					String uri = response.uri;
					
					// Image example: "/api/getImage/raw/7" loses "/api/" and becomes
					// "getImage/raw/7", then gets the API domain from APIUtil in front of it.
					// Other types: "/api/getImage/raw/7" becomes "getFile/7" before the same
					// domain is added.
					if (response.type.contains("image")) {
						uri = uri.replaceAll("/api/", "");
						uri = String.format("%s/%s", APIUtil.getManhattanApiDomain(), uri);
					} else {
						uri = uri.replaceAll("/api/getImage/raw", "getFile");
						uri = String.format("%s/%s", APIUtil.getManhattanApiDomain(), uri);
					}
					
					// The same rebuilt address is stored as url, uri and href.
					media.setUrl(uri);
					media.setUri(uri);
					media.setHref(uri);
					item.setMedia(media);

				} else {
					media = null;
				}
			}
		}
		
		if (media == null) {
			String title = getContext().getString(R.string.attach_error_notification_title);
					
			// With no known file name, a generic message is shown. Otherwise the message and the
			// notification both carry the name.
			if (TextUtils.isEmpty(filename)) {
				String message = getContext().getString(R.string.attach_error_notification_message_unknown_file);
				NotificationHelper.createNotification(getContext(), title, message);
			} else {
				String message = getContext().getString(R.string.attach_error_notification_message, filename);
				NotificationHelper.createNotification(getContext(), title, message, filename);
			}
			
			media = null;
		}
		
		return media;
	}
	
	private void syncShareCommentPosts(SyncResult syncResult, String authToken, ContentResolver cr) {
		Cursor cursor = null;
		
		try {
			// Selects every comment with dirty=1. No sort order is given.
			cursor = cr.query(
					ShareComment.ShareCommentContract.CONTENT_URI,
					ShareComment.ShareCommentContract.ALL_COLUMNS,
					"dirty=?",
					new String[] { String.valueOf(1) },
					null);
			
			if(cursor != null && cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					long _id = cursor.getLong(cursor.getColumnIndex("_id"));
					ShareComment comment = ShareComment.ShareCommentContract.fromCursor(cursor);

					Timber.d("#SyncDirty# Posting ShareComment with content \"" + comment.getContent() + "\"");
					ShareCommentFetcher fetcher = ShareCommentFetcher.newPostInstance(getContext(), ShareComment.ShareCommentContract.CONTENT_URI, authToken, comment);
					DataResponseModel<ArrayList<ShareComment>> responseModel = fetcher.execute();
					Timber.d("#SyncDirty# Response result :: " + responseModel.responseCode + " \t" + responseModel.responseMessage);

					// On a 2xx reply with data, the first returned comment overwrites the local
					// row found by its _id. Any other reply leaves the row dirty.
					if (responseModel.responseCode / 100 == 2 && !responseModel.data.isEmpty()) {
						ShareComment savedComment = responseModel.data.get(0);
						ContentValues contentValues = ShareComment.ShareCommentContract.getContentValues(savedComment);
						// The update goes through UriUtil.addDontSync(CONTENT_URI) rather than the
						// plain URI.
						int updated = cr.update(UriUtil.addDontSync(ShareComment.ShareCommentContract.CONTENT_URI), contentValues, "_id=?", new String[]{ String.valueOf(_id) });
						syncResult.stats.numUpdates += updated;
						Timber.d("#SyncDirty# Update post :: " + (updated > 0 ? "success" : "failed"));
					}
					
					cursor.moveToNext();
				}
			}
			
		} catch (IOException e) {
			Timber.e("IOException occurred while sync Share Comment post data.\n" + e.getMessage());
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * topLevel decides which responses this pass covers. A parent id of -1 marks a top-level
	 * response.
	 */
	private void syncDiscussionPosts(SyncResult syncResult, String authToken, ContentResolver cr, boolean topLevel) {
		String selection = "";
		String selectionArgs[] = null;
		String equalsBoolean = topLevel ? "=?" : "!=?";
		int topLevelParentResponseId = -1;

		Timber.i("Syncing Discussions Posts :: topLevel = " + topLevel);
		Cursor cursor = null;
		try {
			// Example: topLevel false gives "responseIsDirtyPost=?  AND
			// responseParentResponseId!=?" with the arguments "1" and "-1", which selects dirty
			// replies only.
			selection = "responseIsDirtyPost=?"
					+ "  AND " + "responseParentResponseId" + equalsBoolean;
			selectionArgs = new String[] { String.valueOf(1), String.valueOf(topLevelParentResponseId)}; 
			
			cursor = cr.query(
					DiscussionResponse.DiscussionResponseContract.ALL_CONTENT_URI,
					DiscussionResponse.DiscussionResponseContract.ALL_COLUMNS_JOIN,
					selection,
					selectionArgs,
					null);
			
			if(cursor != null && cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					long _id = cursor.getLong(cursor.getColumnIndex("_id"));
					DiscussionResponse response = DiscussionResponse.DiscussionResponseContract.fromCursor(cursor);
					
					// Each response is posted to, and later stored under, a URI built from its own
					// course, thread and topic ids.
					Uri contentUri = DiscussionResponse.DiscussionResponseContract.buildContentUri(
							String.valueOf(response.getCourseId()),
							String.valueOf(response.getThreadId()),
							String.valueOf(response.getTopicId()));
					
					ResponsePostFetcher fetcher = new ResponsePostFetcher(contentUri, authToken, response, topLevel);
					DataResponseModel<DiscussionResponse> responseModel = fetcher.fetch();

					//If response was successfully posted then syncing on attachments can begin
					if (responseModel.responseCode / 100 == 2 && responseModel.data != null) {
						// The old id is kept before updateDiscussionResponsePost swaps in the
						// server id. Dirty attachments are still linked to the old id and must be
						// found with it.
						long initialResponseId = response.getId();

						//Update response with new id and posted date
						DiscussionResponse savedResponse = responseModel.data;
						response.updateDiscussionResponsePost(
								savedResponse.getId(), 
								savedResponse.getPostedDate());

						// Attachments are posted before the response row is rewritten. By then the
						// response carries its new id, which the attachments are stored under.
						syncDiscussionAttachments(syncResult, authToken, cr, response, initialResponseId);
						String msg = "Saving discussions :: responseId=" + response.getId();
						Timber.i(msg);
						ContentValues contentValues = DiscussionResponse.DiscussionResponseContract.getContentValues(response);
						// The row is matched by its local _id, because the response's own id has
						// already changed.
						int updated = cr.update(contentUri, contentValues, "_id=?", new String[]{ String.valueOf(_id) });
						syncResult.stats.numUpdates += updated;
					}

					cursor.moveToNext();
				}
			}

		} catch (FileNotFoundException e) {
			String msg = "Discussions sync failed";
			Timber.e(e, msg);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	private void syncDiscussionAttachments(SyncResult syncResult, String authToken, ContentResolver cr, DiscussionResponse response, long initialResponseId) throws FileNotFoundException {
		// Get all dirty attachments of the previously unsaved response and post them
        // under the new saved response id
        Uri discussionAttachmentCourseUri = DiscussionResponseAttachment
                .DiscussionResponseAttachmentContract.CONTENT_URI;

        String[] projection = DiscussionResponseAttachment
                .DiscussionResponseAttachmentContract.ALL_COLUMNS;
        String selection = "attachmentIsDirty=? AND attachmentParentResponseId=?";

        String selectionArgs[] = { String.valueOf(1),
				String.valueOf(initialResponseId)};

        Cursor attachmentCursor = cr.query(discussionAttachmentCourseUri, projection, selection, selectionArgs, null);

        if (attachmentCursor != null) {

            try {
                if (attachmentCursor.moveToFirst()) {

                    while (!attachmentCursor.isAfterLast()) {
                        long _attachmentId = attachmentCursor.getLong(attachmentCursor.getColumnIndex("_id"));
						DiscussionResponseAttachment attachment = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.fromCursor(attachmentCursor);
						// The attachment is pointed at the new response id before it is posted.
						attachment.setResponseId(response.getId());

						Uri attachmentUri = attachment.getLocalFileLocation();
						// Upload happens in two steps. The raw bytes go up as a temp file, and
						// then that temp file is attached to the response.
						InputStream inputStream = getContext().getContentResolver().openInputStream(attachmentUri);
						String attachmentName = attachment.getName();
						TempFilePostFetcher tempFilePostFetcher = new TempFilePostFetcher(authToken, inputStream, attachmentName);
						DataResponseModel<TempFile> tempRM = tempFilePostFetcher.fetch();

						TempFile tempFile = tempRM.data;
						
						// The temp upload must return a 2xx code with a non-empty file name and
						// location, or the attachment is treated as failed.
						if(tempRM.responseCode / 100 == 2 && tempFile != null &&
								!TextUtils.isEmpty(tempFile.getFileName()) &&
								!TextUtils.isEmpty(tempFile.getFileLocation())) {
							// The name returned by the server is replaced with the attachment's
							// own name, so the attachment post carries the user's file name.
							tempFile.setFileName(attachmentName);
							
							ResponseAttachmentPostFetcher attachmentPostFetcher = new ResponseAttachmentPostFetcher(authToken, attachment, tempFile);

							DataResponseModel<String> attachRM = attachmentPostFetcher.fetch();

							// If the attach step fails after a good temp upload, there is no
							// notification and no count, and the row stays dirty.
							if (attachRM.responseCode / 100 == 2 && attachRM.data != null) {
								String attachmentLocation = attachRM.data;
								
								attachment.updateDiscussionResponseAttachmentPost(attachmentLocation);
								
								ContentValues attachmentContentValues = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.getContentValues(
										attachment, attachment.getCourseId(), attachment.getThreadId(), attachment.getTopicId(), attachment.getResponseId());

								// The URI is built from the response's thread, topic, new id and
								// course, so the row is stored under the saved response.
								Uri attachmentContentUri = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.contentUriForCourse(
										response.getThreadId(), response.getTopicId(), response.getId(), response.getCourseId());
								
								syncResult.stats.numUpdates += cr.update(
										attachmentContentUri,                                            
										attachmentContentValues,
										"_id=?",
										new String[]{String.valueOf(_attachmentId)});
								
								String msg = "Discussions Attachment Saved : initialResponseId=" + initialResponseId + "  newResponseId=" + response.getId();
								Timber.i(msg);
							}
						} else {
							// A failed temp upload notifies the user with the file name, counts an
							// IO exception and leaves the attachment dirty.
							String title = getContext().getString(R.string.attach_error_notification_title);
							String message = getContext().getString(R.string.attach_error_notification_message, attachmentName);
							NotificationHelper.createNotification(getContext(), title, message, attachmentName);
							syncResult.stats.numIoExceptions++;
						}
						
                        attachmentCursor.moveToNext();
                    }
                }
            } finally {
                if(attachmentCursor != null) {
                    attachmentCursor.close();
                }
            }
        }
	}
	
	/**
	 * Pushes "mark as read" for every response whose read status was changed locally.
	 */
	private void syncDiscussionResponseReadStatus(SyncResult syncResult, String authToken, ContentResolver cr) {
		String selection = "responseIsDirtyReadStatus=? ";
		String selectionArgs[] = new String[] { String.valueOf(1) };
		
		Cursor cursor = cr.query(
				DiscussionResponse.DiscussionResponseContract.ALL_CONTENT_URI,
				DiscussionResponse.DiscussionResponseContract.ALL_COLUMNS_JOIN,
				selection,
				selectionArgs,
				null);
		
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					while(!cursor.isAfterLast()) {
						long _id = cursor.getLong(cursor.getColumnIndex("_id"));
						DiscussionResponse response = DiscussionResponse.DiscussionResponseContract.fromCursor(cursor);
						
						Uri contentUri = DiscussionResponse.DiscussionResponseContract.buildContentUri(
								String.valueOf(response.getCourseId()),
								String.valueOf(response.getThreadId()),
								String.valueOf(response.getTopicId()));
						// The final true asks the server to mark the response as read.
						ResponseReadStatusFetcher fetcher = new ResponseReadStatusFetcher(contentUri, authToken, response, true);
						DataResponseModel<Boolean> responseModel = fetcher.fetch();
						
						// Boolean.TRUE.equals treats null data the same as false, so the row stays
						// dirty unless the server confirms.
						if(responseModel.responseCode / 100 == 2 && Boolean.TRUE.equals(responseModel.data)) {
							// Clears the dirty flag and records the read state locally, so the
							// same change is not sent again.
							response.setDirtyReadStatus(false);
							response.setMarkedAsRead(true);
							ContentValues contentValues = DiscussionResponse.DiscussionResponseContract.getContentValues(response);
							int updated = cr.update(contentUri, contentValues, "_id=?", new String[]{ String.valueOf(_id) });
							syncResult.stats.numUpdates += updated;
						}
						
						cursor.moveToNext();
					}
				}
				
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	private void syncSubmissionsPosts(SyncResult syncResult, String authToken, ContentResolver cr) {
		Uri dropboxMessageContentUri = DropboxMessage.DropboxMessageContract.contentUriForAll();
		String projection[] = DropboxMessage.DropboxMessageContract.ALL_COLUMNS_JOIN;
		String selection = "dirty=?";
		String selectionArgs[] = { String.valueOf(1)};
		
		// Selects every submission message with dirty=1 across all courses, through
		// contentUriForAll.
		Cursor cursor = cr.query(dropboxMessageContentUri, projection, selection, selectionArgs, null);
        String location = null;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    while (!cursor.isAfterLast()) {
                        long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                        DropboxMessage item = DropboxMessage.DropboxMessageContract.fromCursor(cursor);

                        Uri contentUri = DropboxMessage.DropboxMessageContract.contentUriForCourse(
                                item.getParentCourseId(),
                                item.getParentBasketId());

                        DropboxMessageFetcher fetcher = DropboxMessageFetcher.newPostInstance(getContext(), contentUri, authToken, item);

                        DataResponseModel<ArrayList<DropboxMessage>> responseModel = fetcher.execute();

                        if (responseModel.responseCode / 100 == 2 && !responseModel.data.isEmpty()) {
							// The new message id is the last path segment of the Location header;
							// for example ".../messages/987" gives 987. A segment that is not a
							// number makes Long.parseLong throw NumberFormatException, which is
							// not caught here.
							location = responseModel.urlConnection.getHeaderField("Location");
							Uri locationUri = Uri.parse(location);
							// The local id is taken from the unsaved item before the saved copy
							// gets its server id. Dirty attachments are found by this old id.
							long initialMessageId = item.getId();
                            DropboxMessage savedItem = responseModel.data.get(0);
                            savedItem.setId(Long.parseLong(locationUri.getLastPathSegment()));
                            savedItem.setIsDirty(false);
                            
                            //Update attachments
							syncSubmissionAttachments(syncResult, authToken, cr, savedItem, initialMessageId);

                            ContentValues contentValues = DropboxMessage.DropboxMessageContract
                                    .getContentValues(savedItem, savedItem.getParentCourseId(),
                                            savedItem.getParentBasketId());

							Uri dbContentUri = DropboxMessage.DropboxMessageContract.contentUriForCourse(
									savedItem.getParentCourseId(),
									savedItem.getParentBasketId());
							// The row is matched by its local _id, because the message id has
							// changed.
							int updated = cr.update(dbContentUri, contentValues, "_id=?", new String[]{ String.valueOf(_id) });
							syncResult.stats.numUpdates += updated;

                            String uriStr = DropboxMessage.DropboxMessageContract
                                    .contentUriForCourse(savedItem.getParentCourseId(),
                                            savedItem.getParentBasketId()).toString();
                            Timber.d("DropboxMessage saved : uri = " + uriStr);
                        } else {
                            // Failures are only logged, and the message stays dirty for the next
                            // sync.
                            Timber.e("Failed to post submission. " + responseModel.responseMessage);

                        }

                        cursor.moveToNext();
                    }
                }

            } catch (IOException e) {
                Timber.e("IOException occurred while sync Submissions post data.\n" + e.getMessage());

            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
	}
	
	private void syncSubmissionAttachments(SyncResult syncResult, String authToken, ContentResolver cr, DropboxMessage message, long initialMessageId) {
		// Get all attachments for previously unsaved message and post them under
        // the new saved message id

        Uri dropboxMessageContentUri = DropboxAttachment.DropboxAttachmentContract.CONTENT_URI;
        String projection[] = DropboxAttachment.DropboxAttachmentContract.ALL_COLUMNS;
        String selection = "attachmentIsDirty=? AND attachmentParentMessageId=?";
        String selectionArgs[] = { String.valueOf(1), String.valueOf(initialMessageId) };

        Cursor cursor = cr.query(dropboxMessageContentUri, projection, selection, selectionArgs, null);
        DropboxAttachment attachment;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Uri attachmentUri;

                    // The course, basket and message ids are the same for every attachment of this
                    // message, so they and the target URI are computed once before the loop.
                    long courseId = message.getParentCourseId();
                    long basketId = message.getParentBasketId();
                    long messageId = message.getId();
                    
                    attachmentUri = DropboxAttachment.DropboxAttachmentContract
                            .contentUriForCourse(courseId, basketId, messageId);

					while (!cursor.isAfterLast()) {
						long _attachmentId = cursor.getLong(cursor.getColumnIndex("_id"));
						attachment = DropboxAttachment.DropboxAttachmentContract.fromCursor(cursor);
						
						// This fetcher is given the Context instead of an open stream, unlike the
						// discussion uploads.
						DropboxAttachmentPostFetcher dropboxAttachmentPostFetcher = new DropboxAttachmentPostFetcher(
								authToken,
								String.valueOf(courseId),
								String.valueOf(basketId),
								String.valueOf(messageId),
								attachment,
								getContext());
						DataResponseModel<DropboxAttachment> attachmentRM = dropboxAttachmentPostFetcher.fetch();
						
						// The response model itself is null-checked as well as its code and data.
						if(attachmentRM != null && attachmentRM.responseCode / 100 == 2 && attachmentRM.data != null) {
							DropboxAttachment savedAttachment = attachmentRM.data;
							// The dirty flag is cleared on the saved copy, so the row written
							// below is no longer picked up by the dirty query.
							savedAttachment.setDirty(false);
							
							ContentValues attachmentContentValues = DropboxAttachment.DropboxAttachmentContract.getContentValues(
									savedAttachment,
									courseId,
									basketId,
									messageId);
							
							int updated = cr.update(attachmentUri, attachmentContentValues, "_id=?", new String[]{ String.valueOf(_attachmentId) });
							syncResult.stats.numUpdates += updated;
							
							String msg = "Submissions Attachment Saved : initialMessageId=" + initialMessageId + "  newMessageId=" + messageId;
							Timber.i(msg);
						}
						
						cursor.moveToNext();
					}
                }
                
            } finally {
            	if(cursor != null) {
            		cursor.close();
            	}
            }
        }
	}
	
	private void syncFollowing(SyncResult syncResult, String authToken, ContentResolver cr) {
		// The current user is fetched with a blocking call, which suits the background sync
		// thread. Its affinity id keys every follow URI below.
		User me = User.UserContract.blockingGetMe(getContext());

		Cursor cursor = null;
		try {
			// Selects rows waiting for either a follow or an unfollow to be sent.
			cursor = cr.query(
						FollowObject.FollowContract.CONTENT_URI_USER_THAT_IS_FOLLOWING,
						FollowObject.FollowContract.ALL_COLUMNS,
						"isDirtyFollow=? OR isDirtyUnfollow=?",
						new String[] { String.valueOf(1), String.valueOf(1) },
						null);
			
			if(cursor != null && cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					long _id = cursor.getLong(cursor.getColumnIndex("_id"));
					FollowObject item = FollowObject.FollowContract.fromCursor(cursor);
					
					FollowUserFetcher fetcher;
					// If both flags are set, the follow is sent, because isDirtyFollow is checked
					// first.
					if (item.isDirtyFollow()) {
						fetcher = FollowUserFetcher.newInstanceForFollow(getContext(),
							FollowObject.FollowContract.contentUriForUserThatIsFollowing(me.getAffinityId()),
							authToken,
							me.getAffinityId(),
							item.getUserBeingFollowedId());
					} else {
						fetcher = FollowUserFetcher.newInstanceForUnfollow(getContext(),
								FollowObject.FollowContract.contentUriForUserThatIsFollowing(me.getAffinityId()),
								authToken,
								me.getAffinityId(),
								item.getUserBeingFollowedId());
					}
					
					DataResponseModel<String> responseModel = fetcher.execute();
					
					// On success, both dirty flags are cleared in the values used below.
					if (responseModel.responseCode / 100 == 2 && responseModel.data != null) {

						ContentValues contentValues = FollowObject.FollowContract.getContentValuesIsDirty(
								item.getUserBeingFollowedId(), 
								me.getAffinityId(), 
								false/*followIsDirty*/,
								false/*unfollowIsDirty*/);

						// A confirmed follow keeps the row with cleared flags. A confirmed
						// unfollow deletes the row, and the deletion is counted in numDeletes.
						if (item.isDirtyFollow()) {
							int updated = cr.update(
									FollowObject.FollowContract.contentUriForUserThatIsFollowing(me.getAffinityId()),
									contentValues, 
									"_id=?", 
									new String[] { String.valueOf(_id) });

							syncResult.stats.numUpdates += updated;
						} else {
							//Delete the row
							int deleted = cr.delete(
									FollowObject.FollowContract.contentUriForUserThatIsFollowing(me.getAffinityId()),
									"_id=?", 
									new String[] { String.valueOf(_id) });

							syncResult.stats.numDeletes += deleted;
						}
					}

					cursor.moveToNext();
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	private void syncNotifications(SyncResult syncResult, String authToken, ContentResolver cr) {
		User me = User.UserContract.blockingGetMe(getContext());
		Cursor cursor = null;

		try {
			cursor = cr.query(
					Notification.NotificationContract.CONTENT_URI,
					Notification.NotificationContract.ALL_COLUMNS,
					"dirty=?",
					new String[] { String.valueOf(1) },
					null);

			// Stays null when no rows are dirty, which skips the server call below.
			String[] notificationIds = null;

			if(cursor != null && cursor.moveToFirst()) {
				// The array is sized by the row count and filled by cursor position, so each slot
				// is filled exactly once.
				notificationIds = new String[cursor.getCount()];

				while(!cursor.isAfterLast()) {
					Notification item = Notification.NotificationContract.fromCursor(cursor);
					notificationIds[cursor.getPosition()] = item.getId();
					cursor.moveToNext();
				}
			}

			// All dirty notification ids are marked read in a single batched request.
			if (notificationIds != null && notificationIds.length > 0) {
				NotificationsMarkAsReadFetcher fetcher = NotificationsMarkAsReadFetcher.newInstance(getContext(),
						Notification.NotificationContract.CONTENT_URI,
						authToken,
						me.getAffinityId(),
						notificationIds);

				DataResponseModel<Long> responseModel = fetcher.execute();

				// On 2xx, each row is cleaned one by one by its notificationId rather than its
				// _id. Only the dirty column is changed.
				if (responseModel.responseCode / 100 == 2) {

					for (String notificationId : notificationIds) {
						ContentValues cleanValues = new ContentValues();
						cleanValues.put("dirty", Integer.valueOf(0));
						int updated = cr.update(
								UriUtil.addDontSync(Notification.NotificationContract.CONTENT_URI),
								cleanValues,
								"notificationId=?",
								new String[]{ notificationId });

						syncResult.stats.numUpdates += updated;
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	private void syncDocSharing(SyncResult syncResult, String authToken, ContentResolver cr) {
		// Upload every dirty document and store it under its new server id

        Uri docSharingUri = DocSharingDocument.DocSharingDocumentContract.CONTENT_URI;
        String projection[] = DocSharingDocument.DocSharingDocumentContract.ALL_COLUMNS;
        String selection = "dirty=?";
        String selectionArgs[] = { String.valueOf(1)};

        Cursor docCursor = cr.query(docSharingUri, projection, selection, selectionArgs, null);
        DocSharingDocument document;

        if (docCursor != null) {
            try {
                if (docCursor.moveToFirst()) {
                    InputStream inputStream;

					while (!docCursor.isAfterLast()) {
						long _attachmentId = docCursor.getLong(docCursor.getColumnIndex("_id"));
						document = DocSharingDocument.DocSharingDocumentContract.fromCursor(docCursor);
						
						String fileName = document.getFileName();
						// The document is read from its local file path. A missing file throws
						// FileNotFoundException, which ends the loop.
						inputStream = cr.openInputStream(document.getLocalFilePath());
						TempFilePostFetcher tempFilePostFetcher = new TempFilePostFetcher(authToken, inputStream, fileName);
						DataResponseModel<TempFile> tempRM = tempFilePostFetcher.fetch();

						TempFile tempFile = tempRM.data;
						
						if(tempRM.responseCode / 100 == 2 && tempFile != null &&
								!TextUtils.isEmpty(tempFile.getFileName()) &&
								!TextUtils.isEmpty(tempFile.getFileLocation())) {
							// The server's temp name is replaced with the document's own file name
							// before the document is posted.
							tempFile.setFileName(fileName);
							
							DocSharingDocumentPostFetcher attachmentPostFetcher = new DocSharingDocumentPostFetcher(authToken, document, tempFile);
							
							DataResponseModel<String> attachRM = attachmentPostFetcher.fetch();

							if (attachRM.responseCode / 100 == 2 && attachRM.data != null) {
								String attachmentLocation = attachRM.data;
								// The new id is the part after the last "/" of the returned
								// location; for example ".../documents/555" gives 555.
								long newId = Long.parseLong(attachmentLocation.substring(attachmentLocation.lastIndexOf("/") + 1));

								document.setContentUrl(attachmentLocation);
								document.setDirty(false);
								// The upload time comes from the device clock at the moment the
								// post succeeds.
								document.setUploadedTimeMillis(System.currentTimeMillis());
								document.setId(newId);

								ContentValues attachmentContentValues = DocSharingDocument.DocSharingDocumentContract.getContentValues(
										document, 
										document.getParentCourseId(), 
										document.getParentCategoryId());

								// The row is rewritten through a URI built from the document's
								// course and category.
								Uri attachmentContentUri = DocSharingDocument.DocSharingDocumentContract.contentUriForCourse(
										document.getParentCourseId(), 
										document.getParentCategoryId());

								syncResult.stats.numUpdates += cr.update(
										attachmentContentUri,
										attachmentContentValues,
										"_id=?",
										new String[]{String.valueOf(_attachmentId)});
							}
						} else {
							// A failed temp upload notifies the user with the file name, counts an
							// IO exception and leaves the document dirty.
							String title = getContext().getString(R.string.attach_error_notification_title);
							String message = getContext().getString(R.string.attach_error_notification_message, fileName);
							NotificationHelper.createNotification(getContext(), title, message, fileName);
							syncResult.stats.numIoExceptions++;
						}
						
						docCursor.moveToNext();
					}
                }
                
            } catch (FileNotFoundException e) {
            	String msg = "Discussions sync failed";
    			Timber.e(e, msg);
            } finally {
            	if(docCursor != null) {
					docCursor.close();
            	}
            }
        }
	}
	
	private void syncUserAvatar(SyncResult syncResult, String authToken, ContentResolver cr, Intent syncIntent) {
		String selection = "";
		String selectionArgs[] = null;

		selection = "avatarIsDirty=?";
		selectionArgs = new String[] { String.valueOf(1) };

		Cursor avatarCursor = cr.query(
				Avatar.AvatarContract.CONTENT_URI,
				Avatar.AvatarContract.ALL_COLUMNS,
				selection,
				selectionArgs,
				null);

		if(avatarCursor != null) {

			try {
				if(avatarCursor.moveToFirst()) {

					while(!avatarCursor.isAfterLast()) {
						long _avatarId = avatarCursor.getLong(avatarCursor.getColumnIndex("_id"));
						Avatar avatar = Avatar.AvatarContract.fromCursor(avatarCursor);

						// The avatar is uploaded from its local file path for the user's affinity
						// id.
						AvatarPostFetcher avatarPostFetcher = new AvatarPostFetcher(
								authToken,
								avatar.getAffinityId(),
								avatar.getLocalFilePath(),
								getContext());
						DataResponseModel<String> attachmentRM = avatarPostFetcher.fetch();

						// After a successful upload the local row is deleted rather than cleaned.
						// The deletion count goes into numUpdates.
						if(attachmentRM != null && attachmentRM.responseCode / 100 == 2 && attachmentRM.data != null) {
							//Delete the row after success
							int deleted = cr.delete(
									Avatar.AvatarContract.contentUriForAffinityId(avatar.getAffinityId()),
									"_id=?",
									new String[] { String.valueOf(_avatarId) });

							syncResult.stats.numUpdates += deleted;
							// These extras ride on the finish broadcast sent by onPerformSync,
							// telling receivers which user's avatar changed.
							syncIntent.putExtra("keySyncAvatar", true);
							syncIntent.putExtra("com.lanrenix.AvatarIdKey", avatar.getAffinityId());

							// Force ImageLoader to load from network, otherwise, the image
							// in the cache will be cached and keep showing the old image.
							String imageUri = APIUtil.getAvatarForIdURL(avatar.getAffinityId()).toString();

							// The disc-cache file for the avatar URL is deleted, and below the
							// in-memory entry is evicted. Both are needed, or the old picture
							// would still be served from either cache.
							File imageFile = ImageLoader.getInstance().getDiscCache().get(imageUri);
							if (imageFile.exists()) {
								imageFile.delete();
							}

							MemoryCacheUtil.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());

							String msg = "Avatar Uploaded : " + avatar.getAffinityId();
							Timber.i(msg);
						}

						avatarCursor.moveToNext();
					}
				}

			} finally {
				if(avatarCursor != null) {
					avatarCursor.close();
				}
			}
		}
	}

}

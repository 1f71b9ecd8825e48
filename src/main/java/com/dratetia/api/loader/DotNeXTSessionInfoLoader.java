/*
 * Supplies session info for one user and course. onStartLoading delivers a stored token at once if
 * it has not expired. loadInBackground makes two authorized GETs: the first returns JSON holding a
 * sessionToken, and the second starts the session with the user, course and that token. The second
 * body is parsed into the info object, cookie headers are built from its Set-Cookie header, and
 * the row is inserted into the content provider. Any exception, or a reply without a sessionToken,
 * yields null.
 */
package com.dratetia.api.loader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.DotNeXTSessionInfo;
import com.dratetia.api.util.APIUtil;
import com.tack.android.util.TackUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

/**
 * Loads information for a DotNexT Session.
 * GET - createSessionPath
 * GET - initSessionPath?userId={userId}&courseId={courseId}&sessidtoken{sessionToken}
 *
 * First checks the database, then otherwise makes the necessary calls and inserts into the database.
 *
 * 
 */
public class DotNeXTSessionInfoLoader extends AsyncTaskLoader<DotNeXTSessionInfo> {

	/**
	 * Both ids are turned into strings with toString, so neither may be null.
	 */
	private Long userId;
	private Long courseId;

	public DotNeXTSessionInfoLoader(Context context, Long userId, Long courseId) {
		super(context);

		this.userId = userId;
		this.courseId = courseId;
	}

	@Override
	protected void onStartLoading() {
		// This is a blocking provider query on the thread that calls onStartLoading.
		DotNeXTSessionInfo dotNextInfo = DotNeXTSessionInfo.DotNeXTSessionInfoContract
				.blockingGetDotNextSessionTokenForUserAndCourse(getContext(), userId.toString(),
						courseId.toString());
		if (dotNextInfo != null) {
			Timber.d("Loaded existing token info");
			// An expired token is not delivered, so the caller gets no stale session.
			if (dotNextInfo.isExpired()) {
				Timber.d("Token expired, loading a new one");
			} else {
				Timber.d("Returning existing unexpired token");
				deliverResult(dotNextInfo);
			}
		} else {
			Timber.d("No existing token info");
		}
	}

	/**
	 * Builds a single-entry header map; for a token "abc" the value is "Access_Token
	 * access_token=abc".
	 */
	public static HashMap<String, String> buildHTTPHeaderKeyValueFromTokenString(final String authToken) {
		HashMap<String, String> map = new HashMap<String, String>(1);
		String tokenValue = String.format("Access_Token access_token=%s", authToken);
		map.put("X-Authorization", tokenValue);
		return map;
	}

	@Override
	public DotNeXTSessionInfo loadInBackground() {
		// The blocking auth-token call is acceptable here because loadInBackground runs off the
		// main thread.
		final String token = PearsonAccountManager.get().blockingGetAuthToken(getContext());
		final HashMap<String, String> tokenHeaderKeyValue = buildHTTPHeaderKeyValueFromTokenString(token);

		HttpClient httpClient = new DefaultHttpClient();
		DotNeXTSessionInfo info = null;
		String sessionTokenBody = null;

		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON fields are ignored, so extra fields from the server do not make parsing
		// fail.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		try {
			String path = APIUtil.getDotNeXTCreateSessionPath();
			HttpGet createSessionRequest = new HttpGet(path);
			createSessionRequest.setHeader("X-Authorization",
					tokenHeaderKeyValue.get("X-Authorization"));
			HttpResponse httpResponse = httpClient.execute(createSessionRequest);
			sessionTokenBody = TackUtil.convertStreamToString(httpResponse.getEntity().getContent());
			// The create-session body must be a flat JSON object with string values. Without a
			// sessionToken the second request is skipped and null is returned.
			HashMap<String, String> nextSessionToken = mapper.readValue(sessionTokenBody,
					new TypeReference<HashMap<String, String>>() {
					});
			String sessionToken = nextSessionToken.get("sessionToken");

			if (sessionToken != null) {
				path = APIUtil.getDotNeXTStartSessionPath(userId.toString(), courseId.toString(), sessionToken);
				HttpGet startSessionRequest = new HttpGet(path);
				startSessionRequest.setHeader("X-Authorization",
						tokenHeaderKeyValue.get("X-Authorization"));
				HttpResponse sessionResponse = httpClient.execute(startSessionRequest);
				sessionTokenBody = TackUtil.convertStreamToString(sessionResponse.getEntity().getContent());

				// A reply without Set-Cookie makes getFirstHeader return null; the exception that
				// follows is caught below, and the loader returns null.
				String cookie = sessionResponse.getFirstHeader("Set-Cookie").getValue();

				info = mapper.readValue(sessionTokenBody, new TypeReference<DotNeXTSessionInfo>() {
				});

				// These fields are not in the response body, so they are filled from the request.
				info.setSessionToken(sessionToken);
				info.setCourseId(courseId);
				info.setUserId(userId);

				// format additional cookie headers
				Pattern sessionIdPattern = Pattern.compile("ECLGSessionID[^;]*");
				Pattern domainPattern = Pattern.compile("domain=([^;]*)");

				// For example, the cookie "ECLGSessionID=s1; path=/; domain=d" gives the match
				// "ECLGSessionID=s1" and the domain group "d".
				Matcher sessionIdMatcher = sessionIdPattern.matcher(cookie);
				Matcher domainMatcher = domainPattern.matcher(cookie);

				boolean sessionIdMatched = sessionIdMatcher.find();
				boolean domainMatched = domainMatcher.find();
				if (sessionIdMatched && domainMatched) {
					String sessionIdCookieValue = sessionIdMatcher.group();
					String[] eclgSessionIdArray = sessionIdCookieValue.split("=");
					// Splitting on "=" yields exactly two parts only when the value holds no
					// further "="; otherwise the three cookie headers stay unset, but the info is
					// still stored.
					if (eclgSessionIdArray != null && eclgSessionIdArray.length == 2) {
						String eclgSessionId = eclgSessionIdArray[1];
						String domain = domainMatcher.group(1);
						String cookieFormat = "%s=%s; domain=%s; path=/; HttpOnly";

						// The ActiveSessionID value is the session token from the first call, not
						// a value taken from the cookie.
						String activeSessionIdCookie = String.format(cookieFormat, "ActiveSessionID", sessionToken,
								domain);
						String sessionIdCookie = String.format(cookieFormat, "ECLGSessionID", eclgSessionId, domain);
						
						info.setDotNextActiveSessionCookieHeader(activeSessionIdCookie);
						// The raw Set-Cookie header is kept unchanged alongside the two rebuilt
						// cookies.
						info.setDotNextSessionCookieHeader(cookie);
						info.setDotNextSessionIdCookieHeader(sessionIdCookie);
					}
				}

				// The row is inserted whether or not the cookie headers were set, so a later
				// onStartLoading can find it.
				ContentResolver resolver = getContext().getContentResolver();
				ContentValues values = DotNeXTSessionInfo.DotNeXTSessionInfoContract.getContentValues(info);
				resolver.insert(DotNeXTSessionInfo.DotNeXTSessionInfoContract.CONTENT_URI, values);
			}

		} catch (Exception e) {
			Timber.e(e, "Error loading .NeXT Session");
			// Any network, parse or missing-header failure leaves the result null, even if info
			// had been partly filled.
			info = null;
		} finally {
			// Shutting down in finally releases the client's connections on both success and
			// failure.
			httpClient.getConnectionManager().shutdown();
		}

		return info;
	}
}

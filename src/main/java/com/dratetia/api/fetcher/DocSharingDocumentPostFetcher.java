/*
 * Posts metadata for one document that refers to a temp file, and returns the location the server
 * reports back. The constructor derives the target URL from the document's parent course and
 * category ids. fetch writes the JSON body with Jackson's streaming generator, posts it with the
 * auth token, and on a created status hands the Location header value to handleResponseStream.
 * saveData returns null and handleFailure does nothing, so this fetcher produces no local writes.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DocSharingDocument;
import com.dratetia.api.data.Link;
import com.dratetia.api.data.TempFile;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.model.DataResponseModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DocSharingDocumentPostFetcher implements IPearsonDataFetcher {

	private final String mAuthToken;
	private TempFile mTempFile;
	private DocSharingDocument mDocument;
	private final Uri mApiUri;

	
	public DocSharingDocumentPostFetcher(String authToken, DocSharingDocument document, TempFile tempFile) {

		mAuthToken = authToken;
		mTempFile = tempFile;
		mDocument = document;
		// The numeric parent ids are turned back into strings because the URL builder takes
		// strings; it is the same builder DocSharingDocumentFetcher uses to read the category.
		mApiUri = APIUtil.getDocSharingDocumentsForCourseForCategory(String.valueOf(mDocument.getParentCourseId()), String.valueOf(mDocument.getParentCategoryId()));

	}
	
	
	@Override
	public DataResponseModel<String> fetch() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		JsonFactory f = new JsonFactory();

		try {
			final JsonGenerator g = f.createGenerator(baos);

			// The body is one object holding a docSharingDocuments array with a single entry: its
			// fileDescription, the isSharedWithInstructorOnly flag, and a content object whose
			// links array has one link with href set to the temp file's location and rel set to
			// related.
			g.writeStartObject();
			g.writeArrayFieldStart("docSharingDocuments");
			g.writeStartObject();
			g.writeStringField("fileDescription", mDocument.getFileDescription());
			g.writeBooleanField("isSharedWithInstructorOnly", mDocument.getIsSharedWithInstructorOnly());
			g.writeObjectFieldStart("content");
			g.writeArrayFieldStart("links");
			g.writeStartObject();
			g.writeStringField("href", mTempFile.getFileLocation());
			g.writeStringField("rel", "related");
			g.writeEndObject();
			g.writeEndArray();
			g.writeEndObject();
			g.writeEndObject();
			g.writeEndArray();
			g.writeEndObject();

			// Closing the generator flushes its buffered output into baos; without it the byte
			// array could be empty or cut short.
			g.close();
		} catch (IOException e) {
			
		}

		final byte[] bytes = baos.toByteArray();
		
		// Stays null unless the server answers with a created status.
		String location = null;

		final HttpRequest responsePostRequest = HttpUtil.postRequest(mApiUri.toString(), mAuthToken, bytes);
		
		if (responsePostRequest.created()) {
			final String responseLocation = responsePostRequest.getConnection().getHeaderField("Location");
			// handleResponseStream parses the Location header text as JSON and returns the first
			// link's href.
			location = handleResponseStream(responseLocation);
		}

		final DataResponseModel<String> responseModel = new DataResponseModel<String>();
		responseModel.data = location;
		// SUCCESS is set whatever the status, so the outcome shows only in responseCode and in
		// whether data is null.
		responseModel.resultType = DataResponseModel.ResultType.SUCCESS;
		responseModel.responseCode = responsePostRequest.code();
		
		return responseModel;
	}

	
	/**
	 * Returns the href of the first link, an empty string when the JSON has no links or an empty
	 * list, and null when mapping or parsing fails.
	 */
	private String handleResponseStream(String location) {

		String responseLocation = "";

		try {

			final ObjectMapper objMapper = new ObjectMapper();
			objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			final Response response = objMapper.readValue(location, Response.class);

			if (response.links != null && !response.links.isEmpty()) {
				responseLocation = response.links.get(0).getHref();
			}
			
		} catch (JsonMappingException e) {
			e.printStackTrace();
			responseLocation = null;
		} catch (JsonParseException e) {
			e.printStackTrace();
			responseLocation = null;
		} catch (IOException e) {
			e.printStackTrace();
			responseLocation = null;
		}

		return responseLocation;
	}



	@Override
	public void handleFailure() { }

	@Override
	public ArrayList<ContentProviderOperation> saveData() {
		return null;
	}
	
	/**
	 * Jackson target holding only the links array; other fields are skipped by the mapper setting.
	 */
	private static class Response {
		
		public ArrayList<Link> links;

	}

}

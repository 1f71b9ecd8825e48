/*
 * Fetches one person by affinity id and queues a single insert for that person. newInstance sends
 * the token as a query parameter under the default Authorization key and passes no handler.
 * processData maps the whole body onto Person, ignoring unknown properties. onSaveData then
 * inserts the person, tagged with the id given at construction.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.Person;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PersonFetcher extends PearsonDataFetcher<Person> {

    public static PersonFetcher newInstance(Context context, final Uri saveUri, String authToken, String affinityId) {
        DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getPersonForIdURL(affinityId));
        PersonFetcher personForIdFetcher = new PersonFetcher(context, saveUri, dataRequestModel, null, affinityId);
        personForIdFetcher.setAuthenticateViaParams(authToken);
        return personForIdFetcher;
    }

    /**
     * The same id used in the request URL, stored with the saved row.
     */
    private String mPersonaId;

    public PersonFetcher(Context context, Uri saveUri, DataRequestModel dataRequestModel, ResponseHandler<Person> handler, String personaId) {
        super(context, saveUri, dataRequestModel, handler);
        mPersonaId = personaId;
    }

    @Override
    protected Person processData(BufferedInputStream bis) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Person person = mapper.readValue(bis, Person.class);
        return person;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        DataResponseModel<Person> responseModel = getResponse();
        ArrayList<ContentProviderOperation> cpos = null;
        // Returns null when there is no response or no person, and otherwise a one-element list.
        if (responseModel != null && responseModel.data != null) {
            // The saveUri argument is not used; the insert always targets the sync form of the
            // person content Uri.
            Uri uri = UriUtil.convertToSyncUri(Person.PersonContract.CONTENT_URI);
            ContentProviderOperation cpo = ContentProviderOperation.newInsert(uri)
                    .withValues(Person.PersonContract.getContentValues(responseModel.data, mPersonaId)).build();
            cpos = new ArrayList<ContentProviderOperation>(Arrays.asList(cpo));
        }
        return cpos;
    }
}

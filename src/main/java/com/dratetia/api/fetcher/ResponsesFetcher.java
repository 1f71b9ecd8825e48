package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.Link;
import com.dratetia.api.data.User;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.model.DataResponseModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Builds the DiscussionResponses rows for one course, thread and topic from three endpoints, and
 * turns them and their authors into insert operations.
 */
public class ResponsesFetcher implements IPearsonDataFetcher{

    private final Uri mSaveUri;
    private final String mAuthToken;
    private final long mCourseId;
    private final long mThreadId;
    private final long mTopicId;
    private final Uri mAllResponsesUri;
    private final Uri mResponsesAndAuthorsUri;
    private final Uri mHierarchyUri;
    private Context mContext;

    public ResponsesFetcher(final Uri saveUri,
                            final String authToken,
                            final long courseId,
                            final long discussionThreadId,
                            final long discussionTopicId,
                            final Context context) {

        // Inserts go to the sync form of the given URI, not to the URI as passed.
        mSaveUri = UriUtil.convertToSyncUri(saveUri);

        mAuthToken = authToken;

        mCourseId = courseId;
        mThreadId = discussionThreadId;
        mTopicId = discussionTopicId;

        // The three endpoint URIs are fixed at construction, so fetch() always uses the ids given
        // here.
        mAllResponsesUri = APIUtil.getAllResponses(courseId, discussionThreadId, discussionTopicId);
        mResponsesAndAuthorsUri = APIUtil.getAllResponsesAndAuthors(courseId, discussionThreadId, discussionTopicId);
        mHierarchyUri = APIUtil.getResponseHeirarchy(courseId, discussionThreadId, discussionTopicId);
        mContext = context;

    }

    /**
     * this method will call all necessary endpoints to populate the DiscussionResponses table.
     * @return
     */

    @Override
    public DataResponseModel<?> fetch() {

        ArrayList<DiscussionResponse> allResponses = null;
        ArrayList<DiscussionResponse> allResponsesAndAuthors = null;
        ArrayList<HierarchyItem> responseHierarchy = null;

        //make calls for all responses
        HttpRequest returnedRequest;

        //all responses
        returnedRequest = HttpUtil.makeRequest(mAllResponsesUri.toString(), mAuthToken);

        if (returnedRequest.ok()) {

            //parse and populate the allResponses arrayList
            allResponses = handleAllResponsesStream(returnedRequest.stream());
        }



        //responses and authors
        returnedRequest = HttpUtil.makeRequest(mResponsesAndAuthorsUri.toString(), mAuthToken);
        if (returnedRequest.ok()) {
            // Must run after the all-responses call, because the read flag is merged from
            // allResponses. If that call failed, allResponses is null and every response keeps its
            // own flag.
            allResponsesAndAuthors = handleResponsesAndAuthorStream(returnedRequest.stream(), allResponses);
        }

        //response hierarchy
        returnedRequest = HttpUtil.makeRequest(mHierarchyUri.toString(), mAuthToken);
        if (returnedRequest.ok()) {
            responseHierarchy = handleHierarchyStream(returnedRequest.stream());
        }

        //call method to go through each item in the responseHierarchy heirarchy, and parse out id,parent Id
        //recursive method, will go to bottom of each of the children nodes.  parentid is kept track of
        DataResponseModel<ArrayList<DiscussionResponse>> responseModel = new DataResponseModel<>();
        // Course, thread, topic and parent ids are set only when all three calls returned data and
        // both the all-responses list and the hierarchy are non-empty. Otherwise the responses
        // keep the values parsed from JSON.
        if(allResponses !=null && allResponses.size() > 0 && allResponsesAndAuthors != null) {
            if (responseHierarchy != null && responseHierarchy.size() > 0) {
                //first convert list of responses to map, for easy access later.
                HashMap<Long, DiscussionResponse> responseMap = new HashMap<Long, DiscussionResponse>(allResponses.size());

                // These are the same objects held in mResponses, so ids set here reach saveData().
                // Keys come from the authors list, and a repeated id keeps the last response.
                for (DiscussionResponse r : allResponsesAndAuthors) {
                    r.setCourseId(mCourseId);
                    r.setThreadId(mThreadId);
                    r.setTopicId(mTopicId);
                    responseMap.put(r.getId(), r);
                }
                // Top-level nodes get no parent response; each deeper node gets the id of the node
                // above it.
                updateParentResponseIds(responseMap, responseHierarchy, DiscussionResponse.NO_PARENT_RESPONSE);

            }
        }

        // Reports SUCCESS whatever the three calls returned. Data is null when the
        // responses-and-authors call or its parsing failed.
        responseModel.data = allResponsesAndAuthors;
        responseModel.resultType = DataResponseModel.ResultType.SUCCESS;
        return responseModel;
    }

    /**
     * Walks the response hierarchy recursively and sets the given parent id on every
     * response found among the child nodes.
     */
    private void updateParentResponseIds(HashMap<Long, DiscussionResponse> responseMap,
                                        ArrayList<HierarchyItem> childResponseNodes,
                                        long parentId){

        long responseId;
        String idPart;

        for(HierarchyItem node : childResponseNodes) {

            DiscussionResponse response;
            ArrayList<Link> links = node.links;
            // A node's id is the last path segment of its first link whose rel is "related",
            // matched ignoring case. A node without such a link is skipped together with its
            // children.
            if (links != null && links.size() > 0) {
                Link relatedLink = null;
                for (Link l : links) {
                    if (l.getRel().equalsIgnoreCase("related")) {
                        relatedLink = l;
                        break;
                    }
                }
                if(relatedLink != null){
                    //get the ID part
                    idPart = relatedLink.getUri().getLastPathSegment();
                    try {
                        responseId = Long.parseLong(idPart);
                        response = responseMap.get(responseId);
                        // A node whose id is not numeric or not in the map is left unchanged, and
                        // its subtree is not visited. Those descendants keep their parsed parent
                        // id.
                        if (response != null) {
                            response.setParentResponseId(parentId);
                            if (node.childResponseNodes != null) {
                                updateParentResponseIds(responseMap, node.childResponseNodes, responseId);
                            }
                        }
                    }catch(NumberFormatException nfe){
                        Log.w("ResponsesFetcher", "Hierarchy parsing failure");
                    }
                    }

                }

            }


    }

    /**
     * handles the InputStream of responses from call to fetch all responses
     * @param is
     * @return
     */
    private ArrayList<DiscussionResponse> handleAllResponsesStream(InputStream is){

        // Returns null on any parse or read failure; the stream is closed in every case.
        ArrayList<DiscussionResponse> dResponses = null;
        try {

            ObjectMapper objectMapper = new ObjectMapper();
            // JSON fields the POJO lacks are ignored rather than failing the parse.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            AllResponsesResponse responsesContainer;
            responsesContainer = objectMapper.readValue(is, AllResponsesResponse.class);

            dResponses = responsesContainer.userViewResponses;
        }catch (JsonMappingException jme){
            jme.printStackTrace();

        }catch(JsonParseException jpe) {
            jpe.printStackTrace();
        }catch (IOException ie){
            ie.printStackTrace();
        }finally{
            try{
                is.close();
            }catch (IOException ie){}
        }


        return dResponses;
    }


    /**
     * handles the InputStream of responses and authors from the call to
     * fetch all responses and authors and calls processResponses().
     * @param is
     */
    private ArrayList<DiscussionResponse> handleResponsesAndAuthorStream(InputStream is, ArrayList<DiscussionResponse> allResponses){

        ArrayList<DiscussionResponse> responses = null;
        mResponses = null;
        mUsers = null;
        try {

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            ResponsesResponse responsesContainer;
            responsesContainer = objectMapper.readValue(is, ResponsesResponse.class);
            // processResponses() also sets mResponses and mUsers, which saveData() reads. When
            // this parse fails, both stay null.
            responses = processResponses(responsesContainer.responseAndAuthorComps, allResponses);

        }catch (JsonMappingException jme){
            jme.printStackTrace();

        }catch(JsonParseException jpe) {
            jpe.printStackTrace();
        }catch (IOException ie){
            ie.printStackTrace();
        }finally{
            try{
                is.close();
            }catch (IOException ie){}
        }
        return responses;
    }


    /**
     * compares allResposnes and responseAndAuthors, and combines the necessary fields, returning the complete list of
     * DiscussionResponse objects that can be saved.
     * @param responseAuthorComps
     * @param allResponses
     * @return
     */
    private ArrayList<DiscussionResponse> processResponses(ArrayList<ResponseAuthorComp> responseAuthorComps,
                                                           ArrayList<DiscussionResponse> allResponses){

        //convert list of user view responses into map, for easier access later.
        HashMap<Long, DiscussionResponse> allResponsesMap = new HashMap<Long, DiscussionResponse>(allResponses != null ? allResponses.size() : 0);
        if (allResponses != null) {
            for(DiscussionResponse  udr : allResponses){
                allResponsesMap.put(udr.getId(), udr);
            }
        }

        // The returned list is mResponses itself, so later changes to these objects are what
        // saveData() writes.
        mResponses=new ArrayList<DiscussionResponse>(responseAuthorComps.size());
        mUsers=new HashMap<Long, User>();  //used to save list of authors.

        for(ResponseAuthorComp rac : responseAuthorComps) {
            DiscussionResponse r = rac.response;
            User u = rac.authorRosterMember;

            r.setAuthor(u);

            // Only the read flag is taken from the user-view response with the same id. A response
            // absent there keeps the flag it was parsed with.
            if(allResponsesMap.containsKey(r.getId())){
                r.setMarkedAsRead(allResponsesMap.get(r.getId()).isMarkedAsRead());
            }

            mResponses.add(r);

            // Authors are keyed by user id, so each is saved once; a later author with the same id
            // replaces the earlier one.
            mUsers.put(u.getId(), u);

        }

        return mResponses;
}

    private ArrayList<HierarchyItem>  handleHierarchyStream(InputStream is){

        ArrayList<HierarchyItem> childResponseNodes = null;
        try {

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            HierarchyResponse hResponse;
            hResponse = objectMapper.readValue(is, HierarchyResponse.class);

            // Only the root's children are returned, so the root node itself never receives a
            // parent id.
            childResponseNodes = hResponse.responseHierarchy.childResponseNodes;
        }catch (JsonMappingException jme){
            jme.printStackTrace();

        }catch(JsonParseException jpe) {
            jpe.printStackTrace();
        }catch (IOException ie){
            ie.printStackTrace();
        }finally{
            try{
                is.close();
            }catch (IOException ie){}
        }


        return childResponseNodes;

    }


  @Override
  public void handleFailure() {

  }

    private ArrayList<DiscussionResponse> mResponses;
    /*
     * The User objects that will be used when saving the responses, Used to save
     * each individual author.
     */
    private HashMap<Long, User> mUsers;

    @Override
    public ArrayList<ContentProviderOperation> saveData() {

        Timber.d("Saving DiscussionResponses");

        ArrayList<ContentProviderOperation> saveOps=null;

        // Null when the responses-and-authors data was never processed; no operations are produced
        // then.
        if(mResponses == null){
            return saveOps;
        }

        saveOps =  new ArrayList<ContentProviderOperation>(mResponses.size());

        for (DiscussionResponse response : mResponses) {

                saveOps.add(ContentProviderOperation.newInsert(mSaveUri)
                        .withValues(DiscussionResponse.DiscussionResponseContract.getContentValues(response)).build());

        }

        //save the users
        Uri userUri = UriUtil.convertToSyncUri(User.UserContract.CONTENT_URI);

        // User operations always follow every response insert in the list.
        if(mUsers!=null && mUsers.size() > 0) {
            saveOps.addAll(User.UserContract.saveUsersOperations(new ArrayList<User>(mUsers.values()), userUri, mContext));
        }
        return saveOps;
    }


//-------------------------------------Private Helper Classes------------------//
    //Private Helper Classes//
    private static class HierarchyItem{
        public ArrayList<HierarchyItem> childResponseNodes;
        public ArrayList<Link> links;
    }
    /**
     * response from call made to fetch response hierarchy.
     */
    private static class HierarchyResponse{
        public HierarchyItem responseHierarchy;
    }

    /**
     * This is a response POJO when a call is made to get all responses.
     */
    static class AllResponsesResponse{
        public ArrayList<DiscussionResponse> userViewResponses;
    }
    /**
     * This will be the response POJO when a call is made to get all responses
     * and authors
     */
    static class ResponsesResponse{
        public ArrayList<ResponseAuthorComp> responseAndAuthorComps;
    }

    /**
     * One entry of the responses-and-authors payload: a response paired with its author.
     */
    static class ResponseAuthorComp{
        public DiscussionResponse response;
        public User authorRosterMember;
    }
}

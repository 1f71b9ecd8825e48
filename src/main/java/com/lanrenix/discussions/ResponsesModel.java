package com.lanrenix.discussions;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Create a tree structure from a linear list of responses indicating the following attributes:<br/>
 * <ul>
 * <li> Parent response
 * <li> Total number of children responses
 * <li> Total number of unread responses
 * <li> Total number of instructor responses
 * <li> Total number of current user responses
 * </ul>
 * @see #getVisibleChildResponses(long) 
 */
public class ResponsesModel implements Parcelable {

	public static final String KEY_RESPONSES_MODEL = "com.lanrenix.discussions.ResponsesModel.KEY_RESPONSES_MODEL";
	
	// responses backing this model
	private ArrayList<DiscussionResponse> mResponses;

	// a convient mapping of response id to response
	// for high performance lookups
	// keep track of previous map with expanded choices
	public HashMap<Long, ResponseVO> mResponseMap;
	private HashMap<Long, ResponseVO> mOldResponseMap;
	
	// a list of the top level responses
	private List<ResponseVO> mTopLevelResponses;
	
	// orders top level responses by posted date
	private Comparator<ResponseVO> mResponseComparator = new Comparator<ResponseVO>() {

		@Override
		public int compare(ResponseVO lhs, ResponseVO rhs) {
			long lPostedDate = lhs.response.getPostedDate();
			long rPostedDate = rhs.response.getPostedDate();
			
			// Compares instead of subtracting, so long dates cannot overflow the int result.
			// Oldest posts sort first.
			return lPostedDate > rPostedDate ? 1 : lPostedDate < rPostedDate ? -1 : 0;
		}
		
	};
	
	// keep track of the root when looking at trees
	private long mRootResponseId;
	private int mCurrentTreePosition;
	
	// current user id to see how many responses
	// were made to their posted topics
	private long mUserId;
	
	public static final Parcelable.Creator<ResponsesModel> CREATOR = new Parcelable.Creator<ResponsesModel>() {

		@Override
		public ResponsesModel createFromParcel(Parcel p) {
			return new ResponsesModel(p);
		}

		@Override
		public ResponsesModel[] newArray(int size) {
			return new ResponsesModel[size];
		}
		
	};
	
	private ResponsesModel(Parcel p) {
		mResponses = new ArrayList<DiscussionResponse>();
		p.readTypedList(mResponses, DiscussionResponse.CREATOR);
		mUserId = p.readLong();
		buildModel();
	}
	
	public ResponsesModel(ArrayList<DiscussionResponse> allResponses, long userId) {
		mResponses = allResponses;
		mUserId = userId;
		buildModel();
	}
	
	public ResponsesModel(ArrayList<DiscussionResponse> allResponses, long userId,
			HashMap<Long, ResponseVO> oldMap) {
		mResponses = allResponses;
		mUserId = userId;
		mResponseMap = oldMap;
		buildModel();
	}
	
	/**
	 * Return all responses for this model.
	 * 
	 * @return all responses backing this model
	 */
	public ArrayList<DiscussionResponse> getAllResponses() {
		return mResponses;
	}
	
	/**
	 * Updates the data being backed by this model.
	 * @param updates the new responses backing this model
	 */
	public void updateData(ArrayList<DiscussionResponse> updates) {
		mResponses = updates;
		buildModel();
	}
	
	/**
	 * Add an individual response.
	 * @param response a DiscussionResponse to add
	 */
	public void addResponse(DiscussionResponse response) {
		boolean contains = false;
		for(DiscussionResponse r : mResponses) {
			contains = r.getId() == response.getId();
			if(contains) {
				break;
			}
		}
		if(!contains) {
			mResponses.add(response);
		}
		long id = response.getId();
		long parentId = response.getParentResponseId();
		// The parent is expanded in the current map, which buildModel then treats as the old map,
		// so the new reply is visible after the rebuild. If the id was already listed, the older
		// object stays in the list.
		ResponseVO parent = mResponseMap.get(parentId);
		if(parent != null) {
			parent.expanded = true;
		}
		
		// rebuild the model to update everything
		buildModel();
	}
	
	// builds the tree structure
	private synchronized void buildModel() {
		
		// A null list, whether from a constructor, updateData or the parcel, becomes an empty
		// model rather than failing below.
		if(mResponses == null) {
			mResponses = new ArrayList<DiscussionResponse>();
		} 
		
		// The previous map is kept only while building, so expanded flags survive the rebuild. The
		// three-argument constructor seeds mResponseMap for this same purpose.
		mOldResponseMap = mResponseMap;
		mResponseMap = new HashMap<Long, ResponseVO>(mResponses.size());
		mTopLevelResponses = new ArrayList<ResponseVO>();
		
		// put the responses into some slots so they can be processed more easily
		for(DiscussionResponse r : mResponses) {
			// n * 1 or n * 2
			long id = r.getId();
			// A placeholder entry may already exist if a child was listed before its parent;
			// reusing it keeps the children collected so far.
			ResponseVO rvo = mResponseMap.get(Long.valueOf(id));
			if(rvo == null) {
				rvo = new ResponseVO();
				mResponseMap.put(Long.valueOf(id), rvo);
			} 
			rvo.response = r;
			// keep the expanded status
			if (mOldResponseMap != null) {
				ResponseVO oldrvo = mOldResponseMap.get(id);
				// Responses absent from the old map start collapsed. With no old map, the
				// ResponseVO default is left as it is.
				rvo.expanded = oldrvo != null ? oldrvo.expanded : false;
				if (rvo.expanded) {

				}
			}
			
			// get the parent id and get its response
			id = r.getParentResponseId();
			if(id == DiscussionResponse.NO_PARENT_RESPONSE) {
				// add to top level
				mTopLevelResponses.add(rvo);
			} else {
				// A parent not yet seen gets a placeholder whose response stays null until the
				// parent itself is read. If the parent is never listed, its children are never
				// reached from the top level and are never counted.
				rvo = mResponseMap.get(Long.valueOf(id));
				if(rvo == null) {
					rvo = new ResponseVO();
					mResponseMap.put(Long.valueOf(id), rvo);
				}
				// Children are keyed by id, so a duplicate id in the list replaces the earlier
				// entry instead of being counted twice.
				rvo.children.put(r.getId(), r);
			} 
		}
		
		// sort the top level responses by date
		Collections.sort(mTopLevelResponses, mResponseComparator);
		
		// with each top level comment, get data about the total responses,
		// unseen responses, user and instructor responses
		for(ResponseVO r : mTopLevelResponses) {
			long id = r.response.getId();
			// since this is the top level, use 0
			buildResponseCountAndLevel(id, 0);
		}
		mOldResponseMap = null;
	}
	
	// fill out all data regarding this unique key
	private void buildResponseCountAndLevel(long responseId, int level) {
		
		// Only responses reachable from a top-level response are counted. Every build creates
		// fresh ResponseVOs, so hasBeenCounted never carries over between builds.
		ResponseVO rvo = mResponseMap.get(Long.valueOf(responseId));
		// we've already determined the value of this response
		// don't repeat the process
		if(!rvo.hasBeenCounted) {
			
			// total has to be assumed to be all of the children
			int total = rvo.children.size();
			int unread = 0;
			int inst = 0;
			int user = 0;
			// The response's own date is included, so a response with no replies reports its own
			// posted date.
			long mostRecentPosted = rvo.response.getPostedDate();
			
			for(DiscussionResponse d : rvo.children.values()) {
				long key = d.getId();
				
				if(!d.isMarkedAsRead()) {
					unread++;
				}
				
				// A reply with no author still counts toward total and unread, but not toward
				// instructor or user counts.
				User u = d.getAuthor();
				if(u != null) {
					if(u.isStaff()) {
						inst++;
					}
					
					if(u.getId() == mUserId) {
						user++;
					}
				}
				
				buildResponseCountAndLevel(key, level + 1);
				ResponseVO cVO = mResponseMap.get(Long.valueOf(key));
				total += cVO.totalResponses;
				unread += cVO.unreadResponses;
				inst += cVO.instResponses;
				user += cVO.userResponses;
				
				if(mostRecentPosted < cVO.response.getPostedDate()) {
					mostRecentPosted = cVO.response.getPostedDate();
				}
			}
			
			// now fill out the object
			rvo.level = level;
			rvo.totalResponses = total;
			rvo.unreadResponses = unread;
			rvo.instResponses = inst;
			rvo.userResponses = user;
			rvo.mostRecentPostDate = mostRecentPosted;
			rvo.hasBeenCounted = true;
		}
	}
	
	/**
	 * Attempt to update all responses by id and replace the backing list. This can't alter the size, and can only
	 * update elements that existed before the call. This removes the need to confirm the tree has not already been 
	 * expanded.
	 * 
	 * @param updates the updated responses
	 * @return true if able to update, else false
	 */
	public boolean mergeData(ArrayList<DiscussionResponse> updates) {
		
		boolean updated = false;
		// return if we don't have the same size and number
		if(updates.size() == mResponses.size()) {
			// This copy is shallow: the ResponseVOs are shared, so responses swapped in before a
			// missing id is found stay in the live entries. Counts and tree links are not
			// recomputed here.
			HashMap<Long, ResponseVO> response = new HashMap<Long, ResponseVO>(mResponseMap);
			// make sure we have all of these ids
			for(DiscussionResponse r : updates) {
				long key = r.getId();
				if(response.containsKey(key)) {
					response.get(key).response = r;
				} else {
					// bail
					return updated;
				}
			}
			
			// to get here we have to know that all of the update can go here
			mResponseMap = response;
			mResponses = updates;
			
			updated = true;
		}
		
		return updated;
	}
	
	/**
	 * Return the size of this model.
	 * 
	 * @return total number of responses
	 */
	public int size() {
		return mResponses.size();
	}
	
	/**
	 * Return the total number of top level responses.
	 * @return total number of top level responses
	 */
	public int topLevelResponsesCount() {
		return mTopLevelResponses.size();
	}
	
	/**
	 * Return the top level response at the given index, which is chronologically ordered.
	 * 
	 * @param position where to get the response (order is versus expanded)
	 * @return top level response for the index
	 */
	public DiscussionResponse topLevelResponse(int position) {
		return mTopLevelResponses.get(position).response;
	}
	
	/**
	 * Return the response for the given id
	 * @param id the response id
	 * @return the response, or null if there is none for the id
	 */
	public DiscussionResponse responseForId(long id) {
		DiscussionResponse response = null;
		// Placeholder entries for parents that were never listed yield null here too.
		if(mResponseMap.containsKey(Long.valueOf(id))) {
			response =  mResponseMap.get(Long.valueOf(id)).response;
		}
		
		return response;
	}
	/**
	 * Get all the responses below this current node. Probably a better to handle this is to
	 * create a custom ArrayList and create the range of values that should be looked at.
	 * 
	 * @param id the id of the response to look at
	 * @return all children responses
	 */
	public ArrayList<DiscussionResponse> childResponses(long id) {
		ArrayList<DiscussionResponse> responses = null;
		if(mResponseMap == null) {
			responses = new ArrayList<DiscussionResponse>();
		} else {
			ResponseVO t = mResponseMap.get(id);
			if(t != null && t.children != null) {
				responses = new ArrayList<DiscussionResponse>(
						t.children.values());
			} else {
				responses = new ArrayList<DiscussionResponse>();
			}
		}
		
		return responses;
	}
	
	/**
	 * Return the number of responses from the root of this response.
	 * 
	 * @param key the id of the response term
	 * @return number of responses to that key
	 */
	public int totalResponsesForResponse(long key) {
		// The key must be in the map, or this throws. The same holds for the other per-response
		// getters below.
		return mResponseMap.get(key).totalResponses;
	}
	
	/**
	 * Return the number of unread responses from the root of this response.
	 * 
	 * @param key the response id
	 * @return the number of unread responses to that key
	 */
	public int unreadResponsesForResponse(long key) {
		return mResponseMap.get(key).unreadResponses;
	}
	
	/**
	 * Return the number of instructor responses form the response.
	 * @param key the response id
	 * @return the number of instructor responses to that key
	 */
	public int instructorResponsesForResponse(long key) {
		return mResponseMap.get(key).instResponses;
	}
	
	/**
	 * Return the number of responses the current user has made to the response.
	 * @param key the response id
	 * @return the number of times the current user has responded to that response
	 */
	public int userResponsesForResponse(long key) {
		return mResponseMap.get(key).userResponses;
	}
	
	/**
	 * Return the most recent posting date.
	 * @param key the response id
	 * @return the most recent date to the response
	 */
	public long mostRecentResponsePostedData(long key) {
		return mResponseMap.get(key).mostRecentPostDate;
	}
	
	/**
	 * Set the root of the tree to the given response id.
	 * 
	 * @param currentKey the id of the response to use as the root
	 * @return the direct children of the new root
	 */
	public ArrayList<DiscussionResponse> setTreeRoot(long currentKey) {
		mRootResponseId = currentKey;
		mCurrentTreePosition = 0;
		return childResponses(mRootResponseId);
	}
	
	/**
	 * The user has clicked on the key and that key's value was expanded or collapsed.
	 * @param currentKey the id of the root node clicked
	 * @return a list of ResponseVO objects 
	 */
	public ArrayList<ResponseVO> setTreeItemClicked(long currentKey) {
		ArrayList<ResponseVO> visibleChildResponses = null;
		ResponseVO rvo = mResponseMap.get(currentKey);
		
		if (rvo == null) {
			// An unknown id toggles nothing and just returns the current visible list.
			visibleChildResponses = getVisibleChildResponses(mRootResponseId);
		} else {
			rvo.expanded = !rvo.expanded;
			visibleChildResponses = getVisibleChildResponses(mRootResponseId);
		}
		
		return visibleChildResponses;
	}
	
	/**
	 * Refreshes the visible responses below the current tree root.
	 * @return List of response items
	 */
	public ArrayList<ResponseVO> refresh() {
		return getVisibleChildResponses(mRootResponseId);
	}
	
	/**
	 * Return the visible responses below the current tree root.
	 * @return List of response items
	 */
	public ArrayList<ResponseVO> getTreeVisibleResponses() {
		return getVisibleChildResponses(mRootResponseId);
	}
	
	/*
	 * Gets the visible responses for the givin discussion response
	 */
	private ArrayList<ResponseVO> getVisibleChildResponses(long key) {
		ArrayList<DiscussionResponse> children = childResponses(key);
		ArrayList<ResponseVO> total = new ArrayList<ResponseVO>();
		
		for (DiscussionResponse r : children) {
			long id = r.getId();
			total.add(mResponseMap.get(Long.valueOf(id)));
			// Depth-first: each child is followed directly by its visible descendants when it is
			// expanded.
			if (mResponseMap.get(id).expanded) {
				total.addAll(getVisibleChildResponses(id));
			}
		}
		
		return total;
	}
	
	/**
	 * Return the current index the tree is on.
	 * @return current tree index
	 */
	public int getCurrentTreePosition() {
		return mCurrentTreePosition;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Only the responses and user id are written, in the order the parcel constructor reads
		// them. Expanded flags and the tree root are not kept across parceling.
		p.writeTypedList(mResponses);
		p.writeLong(mUserId);
	}
	
}

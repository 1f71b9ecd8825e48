/*
 * Turns a list of users into a flat list of header rows and person rows for a ListView, with an
 * index for fast scrolling and support for text filtering. setData rebuilds the rows through
 * createPeopleVOs, which puts a header row before the first user, at each switch to students, and
 * wherever the first letter of the last name changes. getView then draws each row as a header or
 * as a person, marking people found in the map given to setMyFollowingData as followed. Section
 * lookup reads mSectionStrings, which only getSections fills, so getSections must run first.
 * getFilter hands a snapshot of the current users to PeopleFilter, which sends its results back
 * through setData.
 */
package com.lanrenix.people;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import com.dratetia.api.data.User;
import com.tackmobile.sheets.ISheetListener;

import java.util.ArrayList;
import java.util.HashMap;

public class PeopleAdapter extends BaseAdapter implements SectionIndexer, Filterable {
	
	// Symbols for section index headers
	private final String INSTRUCTORS = "#";
	/**
	 * The letters follow "#" in the section array, so section 1 is "A" and section 26 is "Z".
	 */
	private final String SECTIONS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Holds 27 entries once getSections runs; foundMatchedUser indexes into it by section number.
	 */
	private String[] mSectionStrings;
	
	// Context
	private Context mContext;
	
	// Filter
	private Filter mFilter;
	
	// Users
	private boolean showRoles;
	private ArrayList<PeopleVO> peopleVOs = new ArrayList<PeopleVO>(); 
	private ISheetListener mListener;
	private User mMe;
	/**
	 * Keyed by affinity id; a person row shows as followed when its user's id is a key, whatever
	 * value is stored.
	 */
	private HashMap<String, User> mFollowing = new HashMap<String, User>();
	
	public PeopleAdapter(Context c, boolean showUserRoles, ISheetListener listener, User me) {
		super();
		mContext = c;
		showRoles = showUserRoles;
		mListener = listener;
		mMe = me;
	}
	
	public void setData(ArrayList<User> data) {
		peopleVOs = createPeopleVOs(data);
		notifyDataSetChanged();
	}
	
	public void setMyFollowingData(HashMap<String, User> objects) {
		mFollowing = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (peopleVOs != null) ? peopleVOs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (peopleVOs != null) ? peopleVOs.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		PeopleVO vo = (PeopleVO) getItem(position);
		// Header rows cannot be clicked; only person rows are enabled.
		if (vo.cellType == PeopleVO.STATE_REGULAR_CELL) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so every row view this adapter hands out is a
		// PersonView.
		PersonView pv = (PersonView) convertView;
		if (pv == null) {
			pv = new PersonView(mContext);
			pv.setMe(mMe);
		}

		PeopleVO vo = (PeopleVO) getItem(position);
		if (vo.cellType == PeopleVO.STATE_HEADER_CELL) {
			pv.setIsHeader(true, vo.header);
		} else {
			pv.setPerson(vo.user, showRoles, mListener);
			// The header flag is cleared explicitly because a recycled view may last have shown a
			// header.
			pv.setIsHeader(false, "");
			User user = mFollowing.get(vo.user.getAffinityId());
			boolean isFollowing = (user != null) ? true : false;
			pv.setFollowing(isFollowing);
		}
		return pv;
	}

	@Override
	public int getPositionForSection(int section) {
		// Walks from the requested section down toward 0. For the requested section it finds the
		// first matching student and returns the row above, the header. For each lower section it
		// returns the last matching student. For example, asking for "C" with no C students but
		// some B students returns the last B student's row.
		for (int i=section; i >= 0; i--) {

			// skip the header and look in reverse
			if (i != section) {
				for (int j = getCount()-1; j >= 0; j--) {
					PeopleVO vo = (PeopleVO) getItem(j);
					if (vo.cellType == PeopleVO.STATE_REGULAR_CELL) {
						if (foundMatchedUser(vo.user, i)) {
							return j;
						}
					}
				}
			}

			// find the section header 
			if (section == 0) {
				return 0;
			} else {
				for (int j=0; j < getCount(); j++) {
					PeopleVO vo = (PeopleVO) getItem(j);
					if (vo.cellType == PeopleVO.STATE_REGULAR_CELL) {
						if (foundMatchedUser(vo.user, i)) {
							// j - 1 is the header row that createPeopleVOs put just before the
							// first student of that letter.
							if (j > 0) {
								return j - 1;
							} else {
								return j;
							}
						}
					}
				}
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {

		// create and return the section array
		mSectionStrings = new String[SECTIONS.length()+1];
		// "#" takes index 0, ahead of the 26 letters.
		mSectionStrings[0] = INSTRUCTORS;
		for (int i=0; i < SECTIONS.length(); i++) {
			mSectionStrings[i+1] = String.valueOf(SECTIONS.charAt(i));
		}
		return mSectionStrings;
	}
	
	private boolean foundMatchedUser(User user, int position) {
		// Only users with role "stud" and a non-empty last name can match, and the letter is
		// compared case-sensitively.
		if (user.getRoleType().equalsIgnoreCase("stud") &&
			(!TextUtils.isEmpty(user.getLastName()) && user.getLastName().startsWith(mSectionStrings[position]))) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Filter getFilter() {
		// The filter is built once, so it keeps searching the users present when it was first
		// requested; header rows are skipped because their user is null.
		if (mFilter == null) {
			ArrayList<User> list = new ArrayList<User>();
			for (PeopleVO vo : peopleVOs) {
				if (vo.user != null) {
					list.add(vo.user);
				}
			}
			mFilter = new PeopleFilter(list, mContext, this);
		}
		return mFilter;
	}
	
	// HELPERS
	public ArrayList<PeopleVO> createPeopleVOs(ArrayList<User> users) {
		ArrayList<PeopleVO> vos = new ArrayList<PeopleVO>();
		
		// Headers are chosen by comparing each user with the previous one, so the input must
		// already be sorted. With roles shown, [prof Smith, stud Adams, stud Baker] gives
		// "Faculty", Smith, "A", Adams, "B", Baker.
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			boolean needsHeader = false;
			if (i == 0) {
				// first person will always need a header
				needsHeader = true;
			} else {
				User prevUser = users.get(i-1);
				if (showRoles) {
					if (!prevUser.getRoleType().equalsIgnoreCase(user.getRoleType())) {
						// if the current person's role is not the same as the previous person's role, then show a header
						if (user.getRoleType().equalsIgnoreCase("stud")) {
							// only a switch to students gets a header here
							needsHeader = true;
						}
					} else {
						if (user.getRoleType().equalsIgnoreCase("stud") &&
							(!TextUtils.isEmpty(user.getLastName()) && !user.getLastName().startsWith(prevUser.getLastName().substring(0, 1)))) {
							needsHeader = true;
						}
					}
				} else {
					if (!TextUtils.isEmpty(user.getLastName()) && !user.getLastName().startsWith(prevUser.getLastName().substring(0, 1))) {
						needsHeader = true;
					}
				}
			}
			
			if (needsHeader) {
				String header;
				// Both "prof" and "tast" are headed "Faculty"; any other role is headed by the
				// first letter of the last name.
				if (showRoles && user.getRoleType().equalsIgnoreCase("prof")) {
					header = "Faculty";
				} else if (showRoles && user.getRoleType().equalsIgnoreCase("tast")) {
					header = "Faculty";
				} else {
					header = user.getLastName().subSequence(0, 1).toString();
				}
				PeopleVO vo = new PeopleVO(header);
				vos.add(vo);
			}
			
			PeopleVO vo = new PeopleVO(user);
			vos.add(vo);
		}
		
		return vos;
	}

}

/*
 * Turns share-stream items into display objects for a list, pre-formatting the HTML title and
 * body, author name, a course-or-followers detail line, a comment count and media links.
 * generateList groups threaded-discussion items by topic id into one object that holds a post
 * object per item. Every other item stays its own object, and the result is sorted newest first by
 * stream sort date.
 */
package com.lanrenix.share;

import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.lanrenix.R;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.Media;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.data.Topic;
import com.dratetia.api.data.User;
import com.dratetia.api.util.DateUtil;
import com.dratetia.api.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ShareStreamVO
{
	private static final String DATE_FORMAT_DATE_TIME = "MMM d 'at' h:mma";
	private static final String DATE_FORMAT_DAY_TIME = "E 'at' h:mma";
	/**
	 * Orders by streamSortDate descending by comparing rather than subtracting, so long values
	 * never have to be squeezed into the int result. For example, dates 100 and 200 give 1, which
	 * puts 200 first.
	 */
	public static Comparator<ShareStreamVO> voDateComparator = new Comparator<ShareStreamVO>()
	{
		@Override
		public int compare(ShareStreamVO lhs, ShareStreamVO rhs)
		{
			return rhs.streamSortDate > lhs.streamSortDate ? 1
					: lhs.streamSortDate > rhs.streamSortDate ? -1 : 0;
		}
	};

	long streamSortDate;
	long sharedDate;
	
	ShareStreamItem item;
	String id;
	CharSequence title;
	CharSequence authorFullName;
	CharSequence details;
	CharSequence content;
	CharSequence comment;
	String courseTitle;
	String personaId;
	long courseId;
	ShareStreamItem.EntryType entryType;
	String entryId;
	boolean isDirty;
	
	Media.MediaType mediaType;
	String mediaUrl;
	String videoThumbnailUrl;

	String postCountText;

	ArrayList<ShareStreamPostVO> posts;
	Topic topic;
	long topicId;
	long threadId;

	private ShareStreamVO()
	{
	}

	/** generate a list of VOs, aggregating ThreadedDiscussion posts to the same topic */
	public static synchronized ArrayList<ShareStreamVO> generateList(Resources resources,
			ArrayList<ShareStreamItem> items)
	{
		// The map holds the single object per topic id, while the list keeps first-seen order
		// until the final sort. For a grouped topic, the date used for sorting is that of the
		// first item seen.
		ArrayList<ShareStreamVO> voArrayList = new ArrayList<ShareStreamVO>(items.size());
		HashMap<Long, ShareStreamVO> voHashMap = new HashMap<Long, ShareStreamVO>(items.size());
		ShareStreamVO vo;

		for (ShareStreamItem item : items)
		{
			if (item.getType() == ShareStreamItem.EntryType.THREADED_DISCUSSION)
			{
				long topicId = item.getTopic().getId();
				vo = voHashMap.get(topicId);
				if (vo == null)
				{
					vo = generateVO(item, resources);
					voHashMap.put(topicId, vo);
					voArrayList.add(vo);
				}
				// Every item for the topic becomes a post, including the one that created the
				// object. The count text is rebuilt on each add, so it ends up matching the final
				// size; for example, three items for one topic give one object with 3 posts.
				vo.posts.add(generatePostVO(item, resources));
				vo.postCountText = resources.getQuantityString(R.plurals.new_posts_count,
						vo.posts.size(), vo.posts.size());
			}
			else
			{
				vo = generateVO(item, resources);
				voArrayList.add(vo);
			}
		}

		Collections.sort(voArrayList, voDateComparator);
		return voArrayList;
	}

	public static ShareStreamVO generateVO(ShareStreamItem item, Resources resources)
	{
		ShareStreamVO vo = new ShareStreamVO();
		vo.item = item;
		vo.id = item.getId();
		vo.streamSortDate = item.getStreamSortDate();
		vo.sharedDate = item.getSharedDate();
		vo.entryType = item.getType();
		vo.entryId = item.getEntryId();
		
		vo.title = Html.fromHtml(item.getTitle());
		// Discussion objects get course, topic and thread ids, with -1 where the course or topic
		// is missing, plus an empty post list that generateList fills. Author, body, detail,
		// comment and media are left unset for them.
		if (vo.entryType == ShareStreamItem.EntryType.THREADED_DISCUSSION)
		{
			vo.courseTitle = item.getCourse() != null ? item.getCourse().getTitle() : null;
			vo.courseId = item.getCourse() != null ? item.getCourse().getCampusId() : -1;
			vo.topicId = item.getTopic() != null ? item.getTopic().getId() : -1;
			vo.topic = item.getTopic();
			vo.threadId = item.getCourseItemId();
			vo.posts = new ArrayList<ShareStreamVO.ShareStreamPostVO>();
		}
		else
		{
			// Other entry types read the author's affinity id directly, so an author is expected
			// here.
			vo.personaId = item.getAuthor().getAffinityId();
			vo.content = Html.fromHtml(item.getContent());
			vo.authorFullName = buildAuthorString(item, resources);
			vo.details = buildDetailString(item, resources);
			vo.comment = buildCommentString(item, resources);
			if (item.getMedia() != null)
			{
				vo.mediaType = item.getMedia().getMediaType();
				//if video use href (link to the content)
				//otherwise use url (URL of the content)
				vo.mediaUrl = vo.mediaType == Media.MediaType.VIDEO ? item.getMedia().getHref()
						: item.getMedia().getUrl();
				//only applicable to videos
				vo.videoThumbnailUrl = vo.mediaType == Media.MediaType.VIDEO
						? item.getMedia().getThumbnail()
						: null;
			}
			vo.isDirty = item.getIsDirty();
		}
		return vo;
	}

	/**
	 * Expects course, author and topic to be present, since each is dereferenced without a check.
	 * The body is reduced to plain text by dropping HTML spans, and the raw updated date is kept
	 * next to its formatted form.
	 */
	private static ShareStreamPostVO generatePostVO(ShareStreamItem item, Resources resources)
	{
		ShareStreamPostVO vo = new ShareStreamPostVO();
		vo.id = item.getId();
		vo.streamSortDate = item.getStreamSortDate();
		vo.courseId = item.getCourse().getCampusId();
		vo.author = item.getAuthor();
		vo.personaId = item.getAuthor().getAffinityId();
		vo.authorFullName = TextUtil.fullname(resources, item.getAuthor());
		vo.postTimestamp= item.getUpdatedDate();
		vo.postDate = DateUtil.getGradebookFriendlyDate(item.getUpdatedDate());
		vo.title = Html.fromHtml(item.getTitle());
		vo.content = Html.fromHtml(item.getContent()).toString();
		vo.threadId = item.getCourseItemId();
		vo.topicId = item.getTopic().getId();
		return vo;
	}

	private static Spanned buildAuthorString(ShareStreamItem item, Resources resources)
	{
		User author = item.getAuthor();
		SpannableStringBuilder span = new SpannableStringBuilder();
		span.append((author != null) ? TextUtil.fullname(resources, author) : "");
		return span;
	}

	private static Spanned buildDetailString(ShareStreamItem item, Resources resources)
	{
		Course course = item.getCourse();
		CharSequence shareWithText = resources.getString(R.string.followers);
		if (course != null && !TextUtils.isEmpty(course.getTitle()))
		{
			shareWithText = course.getTitle();
		}
		
		long postedDate = item.getStreamSortDate();
		long now = System.currentTimeMillis();
		// Items less than seven days old (604,800,000 ms, which still fits in int arithmetic) show
		// weekday and time; older ones show month, day and time. The detail line reads target,
		// bullet, date.
		boolean isShowingDate = now - postedDate < 7 * 24 * 60 * 60 * 1000;
		CharSequence dateText = DateFormat.format(isShowingDate ? DATE_FORMAT_DAY_TIME
				: DATE_FORMAT_DATE_TIME, postedDate);

		SpannableStringBuilder span = new SpannableStringBuilder();
		span.append(shareWithText);
		span.append(resources.getString(R.string.bullet));
		span.append(dateText);
		return span;
	}

	public static Spanned buildCommentString(ShareStreamItem item, Resources resources)
	{
		CharSequence commentCount = resources.getQuantityString(R.plurals.comments_count,
				item.getCommentCount(), item.getCommentCount());

		// The plural string is built first and then replaced when the count is zero, so zero shows
		// the dedicated no-comments text instead of a plural form.
		if (item.getCommentCount() == 0)
		{
			commentCount = resources.getString(R.string.comment_count_none);
		}

		SpannableStringBuilder span = new SpannableStringBuilder();
		span.append(commentCount);

		return span;
	}
	
	public static class ShareStreamPostVO{
		String id;
		long streamSortDate;
		User author;
		CharSequence authorFullName;
		CharSequence postDate;
		CharSequence title;
		String content;
		long courseId;
		long threadId;
		long topicId;
		String personaId;
		long postTimestamp;
		
		ShareStreamPostVO(){}
		
		/**
		 * Strips the response prefix from the id; for example, "ThreadedDiscussion.Response_123"
		 * gives "123", and ids without the prefix come back unchanged.
		 */
		public String getCleanId(){
			return id.replace("ThreadedDiscussion.Response_", "");
		}
	}
}

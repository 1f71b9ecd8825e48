package com.dratetia.api.account;

public class NextSessionHelper {
	/**
	 * Prior to returning the href URI, we need to make a couple of
	 * substitutions to the URI.
	 * 
	 * We need to replace (NEXT(${dotNextSession})) with (NEXT(sessionId)).
	 * We need to replace the "qstoken=${dotNextAuthToken}" string with "".
	 * The ${courseId} needs to be replaced with the unique ID for the course
	 * that this discussion is part of.
	 */
	public static String replaceDotNextSessionTokenInHref(final String href, final String sessionId, final String courseId) {
		// A null in any argument is rejected rather than giving a partial substitution.
		if (href == null || sessionId == null || courseId == null) {
			throw new IllegalArgumentException(String.format("None of href (%s), token (%s), or courseId (%s) can be null", href,
					sessionId, courseId));
		} else {
			// Each replace is literal and covers every occurrence, applied in this order, so a
			// "${courseId}" inside sessionId is also replaced.
			return href.replace("(NEXT(${dotNextSession}))", "(NEXT(" + sessionId + "))").replace("qstoken=${dotNextAuthToken}", "")
					.replace("${courseId}", courseId);
		}

	}
}

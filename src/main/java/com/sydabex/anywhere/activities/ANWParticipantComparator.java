package com.sydabex.anywhere.activities;

import com.sydabex.anywhere.models.ANWUser;

import java.util.Comparator;

/**
 * The order of the participant list: my own row first, then the moderators, the presenters and
 * the participants, each by name.
 */
public class ANWParticipantComparator implements Comparator<ANWUser> {

	public static final ANWParticipantComparator COMPARATOR = new ANWParticipantComparator();

	private volatile String myID = "";

	public void setMyID(String myID) {
		this.myID = myID == null ? "" : myID;
	}

	@Override
	public int compare(ANWUser first, ANWUser second) {
		boolean firstIsMe = myID.equals(first.getUserID());
		boolean secondIsMe = myID.equals(second.getUserID());
		if (firstIsMe != secondIsMe) {
			return firstIsMe ? -1 : 1;
		}
		int byRole = rank(first) - rank(second);
		if (byRole != 0) {
			return byRole;
		}
		return name(first).compareToIgnoreCase(name(second));
	}

	/** 0 moderator, 1 presenter, 2 participant. */
	private static int rank(ANWUser user) {
		String role = user.getUserRole();
		if ("0".equals(role)) {
			return 0;
		}
		return "2".equals(role) ? 1 : 2;
	}

	private static String name(ANWUser user) {
		return user.getUserName() == null ? "" : user.getUserName();
	}
}

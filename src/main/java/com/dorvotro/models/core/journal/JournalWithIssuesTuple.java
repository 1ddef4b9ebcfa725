/*
 * Pairs one Journal with its list of Issues by handing both to Pair.
 */
package com.dorvotro.models.core.journal;

import com.dorvotro.utils.Pair;

import java.util.List;

public class JournalWithIssuesTuple extends Pair<Journal, List<Issue>> {
	public JournalWithIssuesTuple(Journal j, List<Issue> i) {
		super(j, i);
	}
}

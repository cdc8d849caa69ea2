/*
 * Searches the photos table for rows whose description, label or tags match a free-text query, and
 * hands the matches to a listener. The constructor builds a fixed SQL selection once. search()
 * then runs a SearchTask whose background step lowercases and tokenizes the query into a term set,
 * queries the content provider with that selection, and post-filters the rows in memory by tag
 * overlap and word scoring. The filtered list, or null when nothing is kept, reaches the listener
 * in onPostExecute on the UI thread. Tag-style terms are stored as '#term#' strings, and every
 * other string in the set counts as a word term.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

class SearchMatcher {

    /**
     * Column order matters: queryMatches reads the cursor by index, 0 id, 1 label, 2 desc, 3 tags.
     */
    private static final String[] projection = new String[] {
            "_id",
            "label",
            "desc",
            "tags"
    };

    private final Context context;
    /**
     * Selection and its positional arguments are filled once by buildQuery in the constructor, so
     * account or friend-list changes made later apply only to a new SearchMatcher.
     */
    private String selection = null;
    private String[] selectionArgs = null;

    /**
     * Read by SearchTask when results arrive; when null, the results are dropped.
     */
    SearchTaskListener listener = null;

    public interface SearchTaskListener {
        void onSearchStart();
        void onSearchResults(ArrayList<Bundle> result);
    }

    public SearchMatcher(Context context) {
        this.context = context;
        buildQuery();
    }

    private int indexOfDelimiter(String s, int startPos) {
        int i, len = s.length();
        for (i = startPos; i < len; i++) {
            char c = s.charAt(i);
            if (c < '\u0080') {
                if ((c == '#')  ||
                        (c == '@') ||
                        Character.isSpaceChar(c)) {
                    break;
                }
            } else if (Character.isSpaceChar(s.codePointAt(i))) {
                break;
            }
        }
        if (i == len) {
            i = -1;
        }
        return i;
    }

    /**
     * Runs the prebuilt selection over the whole photos table, newest day and time first, and
     * returns the post-filtered rows in that order. Returns null when no row has usable text, when
     * nothing survives filtering, or when the query throws.
     */
    ArrayList<Bundle> queryMatches(HashSet<String> keywords) {

        try {
            ArrayList<Bundle> candidates = new ArrayList<Bundle>();

            // search for photos matching the criteria
            // don't filter by day, since we are searching the entire table
            Cursor cursor = context
                    .getContentResolver()
                    .query(PhotoCalendarContract.PhotosTable.contentUri, projection,
                            selection, selectionArgs,
                            "day DESC,time DESC");

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(0);
                        String desc = cursor.getString(2);
                        String label = cursor.getString(1);
                        String tags = cursor.getString(3);

                        // Description and label are lowercased to match the lowercased query, but
                        // tags are only split on commas and keep their stored case, so tag overlap
                        // needs an exact string match.
                        Bundle data = new Bundle();
                        if (desc != null && desc.length() > 0) {
                            data.putString("desc", desc.toLowerCase(Locale.getDefault()));
                        }

                        if (label != null && label.length() > 0) {
                            data.putString("label", label.toLowerCase(Locale.getDefault()));
                        }

                        if (tags != null && tags.length() > 0) {

                            // tokenize the tags string
                            String[] tokens = tags.split(",");
                            if (tokens != null && tokens.length > 0) {
                                ArrayList<String> taglist = new ArrayList<String>();
                                for (String tag : tokens) {
                                    taglist.add(tag);
                                }
                                data.putStringArrayList("tags", taglist);
                            }
                        }

                        // save data for post filtering
                        if (data.size() > 0) {
                            // The id is put only after the size check, so a row whose desc, label
                            // and tags are all empty is dropped rather than kept with just its id.
                            data.putLong("_id", id);
                            candidates.add(data);
                        }

                    } while (cursor.moveToNext());

                }
                cursor.close();
            }

            // post-filter the query results
            return (candidates.size() > 0)
                    ? filterBundles(keywords, candidates)
                    : null;

        } catch (Exception ex) {
            ex.printStackTrace();
            // cannot execute query.
        }
        return null;
    }

    /**
     * Keeps a candidate when its tags intersect the keyword set, when its desc or label contains a
     * tag term, or when its word score exceeds half the word terms. Example: keywords {"#red
     * car#", "red", "car"} give wordCount 2. A desc "red bike" scores 1, so p = 0.5 and the row is
     * dropped. A desc "red car" contains the tag term, scoreMatch returns 0, and the row is kept.
     * Returns null, not an empty list, when nothing is kept.
     */
    private ArrayList<Bundle> filterBundles(HashSet<String> keywords,
                                            ArrayList<Bundle> candidates) {
        ArrayList<Bundle> filtered = null;
        int wordCount = 0;

        // compute the number of word search terms
        for(String s : keywords) {
            // Terms not wrapped in '#' are word terms. A plain single-word query leaves only its
            // '#word#' form after tokenize, so wordCount is 0 and only tag hits can keep a row.
            if (!s.startsWith("#")) wordCount += 1;
        }

        // an entry is kept when it is flagged by the tag checks below, or when
        // it matches more than half of the word search terms.
        for(Bundle data : candidates) {
            // Despite its name, excluded = true marks a row to keep; it is set by tag overlap or
            // by a tag term found in desc or label.
            boolean excluded = false;
            int score = 0;
            String desc = data.getString("desc");
            String label = data.getString("label");

            // flag entries whose tags share an element with the search terms
            ArrayList<String> tags = data.getStringArrayList("tags");
            if ((tags != null) && (tags.size() > 0)) {
                // When the row's tags share an element with the keywords, excluded is set and the
                // row is kept at the check below; the text scoring is skipped.
                excluded = !Collections.disjoint(tags, keywords);
                if (excluded) { score += 1; }
            }

            // score entry against word search terms
            if (!excluded) {
                // scoreMatch returns 0 for a tag-term hit (keep), -1 for no word hit (adds
                // nothing), or the number of word terms found.
                if (desc != null && desc.length() > 0) {
                    int matchScore = scoreMatch(desc, keywords);
                    if (matchScore == 0) {
                        excluded = true;
                    } else if (matchScore >= 1) {
                        score += matchScore;
                    }
                }

                // The label is scored only when the desc did not already hit a tag term, and its
                // word hits add to those of the desc.
                if (!excluded && (label != null && label.length() > 0)) {
                    int matchScore = scoreMatch(label, keywords);
                    if (matchScore == 0) {
                        excluded = true;
                    } else if (matchScore >= 1) {
                        score += matchScore;
                    }
                }
            }

            // p stays 0 when there are no word terms, so only the excluded flag can keep such a
            // row.
            float p = 0.0f;
            if (wordCount > 0) {
                p = score / (float) wordCount;
            }

            if (!excluded && !(p > 0.5) && !(0.0f > 0.5)) {
                // does NOT match criteria.
                continue;
            }

            if (filtered == null) {
                filtered = new ArrayList<Bundle>();
            }
            filtered.add(data);
        }
        return filtered;
    }

    /**
     * Builds the WHERE clause and its arguments for queryMatches. Placeholders are filled in this
     * order: the status bound, the three type values, the two owner values, then one per friend
     * sid, and the argument array must follow the same order. With two friend sids the clause ends
     * in "owner IN (?,?)" and eight arguments are bound.
     */
    private void buildQuery() {

        UserStore userAccount = CalendarModel
                .getInstance()
                .getAccountState();

        ShareModel shareModel = ModelRegistry.getInstance().getSyncHandler();
        // Without an account sid the literal "SELF_OWNER" is used, so both owner arguments carry
        // the same value.
        String localSid = (userAccount != null && userAccount.getSid() != null)
                ? userAccount.getSid() : "SELF_OWNER";

        // contact owners are only included when the account has a sid, use null to exclude
        ArrayList<String> contacts = (userAccount != null && userAccount.getSid() != null)
                ? shareModel.getFriendSids() : null;

        String formatSpec = "((desc is NOT NULL) OR " +
                "(label is NOT NULL) OR (tags is NOT NULL)) AND " +
                "%s AND   " +
                "(status < ? OR status IS NULL) AND " +
                "(type= ? OR type= ? OR type = ?) AND " +
                "%s";

        final String nullTimeExpr = "time != 2400";

        String ownerClause;
        String[] selectArgs;

        // One '?' per friend sid, comma separated, keeps the placeholder count equal to the
        // argument count.
        if (contacts != null && contacts.size() > 0) {
            int arySize = contacts.size();
            StringBuilder sb = new StringBuilder(arySize * 2);
            for(int index = 0; index < arySize; index++) {
                if (index > 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            ownerClause = "((owner = ? OR owner = ? OR owner IS NULL) OR "
                    + "owner IN (" + sb.toString() + ") " + ")";
            selectArgs = new String[arySize + 6];
            selectArgs[0] = String.valueOf(65536);
            selectArgs[1] = String.valueOf(0);
            selectArgs[2] = String.valueOf(3);
            selectArgs[3] = String.valueOf(1);
            selectArgs[4] = "SELF_OWNER";
            selectArgs[5] = localSid;
            for(int index = 0; index < arySize; index++) {
                selectArgs[index + 6] = contacts.get(index);
            }
        } else {
            ownerClause = "(owner = ? OR owner = ? OR owner IS NULL)";
            selectArgs = new String[6];
            selectArgs[0] = String.valueOf(65536);
            selectArgs[1] = String.valueOf(0);
            selectArgs[2] = String.valueOf(3);
            selectArgs[3] = String.valueOf(1);
            selectArgs[4] = "SELF_OWNER";
            selectArgs[5] = localSid;
        }

        // The first %s takes the time condition and the second the owner clause.
        selection = String.format(formatSpec, nullTimeExpr, ownerClause);
        selectionArgs = selectArgs;
    }

    private void collectPrefixedTags(char prefixChar,
                                            String inputString,
                                            HashSet<String> prefixList) {

        int i, rcnt, startPos = 0, tagLength = inputString.length();
        while ((startPos <  tagLength - 1) &&
                ((rcnt = inputString.indexOf(prefixChar, startPos)) >= 0) &&
                (rcnt < tagLength - 1)) {
            i = indexOfDelimiter(inputString, rcnt + 1);
            if (i < 0) { i = tagLength; }
            String term = inputString.substring(rcnt + 1, i);
            if (term.length() <= 0) {
                break;
            }

            if (prefixChar == '#') {
                // i.e. #Tag#
                prefixList.add("#" + term + "#");
            } else {
                //
                //  #@Search-string#
                //
                //  (Note. Add both the search-string and the
                //   prefixed search-string)
                //
                prefixList.add(term);
                prefixList.add("#@" + term + "#");
            }
            startPos = i;
        }
    }

    private void collectWords(String inputString,
                               HashSet<String> keywordList) {

        // Splits on '#', '@', whitespace and ASCII punctuation. A token whose '#token#' form is
        // already in the set is skipped, so a word already present as a tag term is not also
        // counted as a word term.
        String[] tokens = inputString.split("[#@\\s\\p{Punct}]");
        if ( tokens != null && (tokens.length > 0)) {
            for(String token: tokens) {
                // exclude tag terms
                if (!keywordList.contains("#" + token + "#")) {
                    keywordList.add(token);
                }
            }
        }
    }

    /**
     * Walks the terms. A tag term has its first and last characters dropped and is tested with
     * contains, and any hit ends the walk; each word term contained in str adds 1. Example: str
     * "red bike" with {"red", "car", "#blue#"} returns 1. With {"red", "#bike#"} it returns 0
     * whatever the iteration order, since a tag hit overrides the count.
     */
    private int scoreMatch(String str, HashSet<String> terms) {
        boolean match;
        boolean tagMatched = false;
        int  score = 0;
        for(String term : terms) {
            boolean checkTerm = true;
            if (term.startsWith("#")) {
                checkTerm = false;
                term = term.substring(1, term.length() - 1);
            }
            match = str.contains(term);
            if (match) {
                if (!checkTerm) {
                    tagMatched = true;
                    break;
                } else {
                    score += 1;
                }
            }
        }
        // 0 when a tag term matched, -1 when no word term matched
        if (tagMatched) {
            score = 0;
        } else if (score <= 0) {
            score = -1;
        }
        return score;
    }

    private String stripLeadingPunctuation (String s) {
        return s.replaceFirst("^\\p{Punct}+",  "");
    }

    private String stripTrailingPunctuation (String s) {
        return s.replaceFirst("\\p{Punct}+$", "");
    }

    final HashSet<String> tokenize(String query) {

        String term;
        HashSet<String> terms = new HashSet<String>();

        int queryLen = query.length();
        query = stripLeadingPunctuation(query);
        query = stripTrailingPunctuation(query);

        term =  query;
        if (term.length() > 0) {
            terms.add("#" + term + "#");
        }

        collectPrefixedTags('#', query, terms);
        collectPrefixedTags('@', query, terms);
        collectWords(query, terms);

        return terms;
    }

    public void setListener(SearchTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Runs tokenizing, querying and filtering off the UI thread; the listener hears back from
     * onPostExecute.
     */
    public void search(String query) {
        new SearchTask(this).execute(query);
    }

    static class SearchTask
      extends AsyncTask<String, Void, ArrayList<Bundle>>
    {
      final SearchMatcher matcher;

      SearchTask(SearchMatcher paramSearchMatcher)
      {
        this.matcher = paramSearchMatcher;
      }

      /**
       * Runs on the worker thread. The query is lowercased and trimmed before tokenizing; when
       * tokenize yields no terms but the query is not empty, the query itself becomes the single
       * term.
       */
      protected ArrayList<Bundle> searchInBackground(String... paramVarArgs)
      {
        String query = paramVarArgs[0].toLowerCase(Locale.getDefault()).trim();
        HashSet localHashSet = this.matcher.tokenize(query);
        if (localHashSet.size() > 0) {
          return this.matcher.queryMatches(localHashSet);
        }
        if (query.length() > 0)
        {
          localHashSet.add(query);
          return this.matcher.queryMatches(localHashSet);
        }
        return null;
      }

      /**
       * Runs on the UI thread and passes the result, which may be null, to the listener only when
       * one is set.
       */
      protected void onResultsReady(ArrayList<Bundle> paramArrayList)
      {
        if (this.matcher.listener != null)
        {
          this.matcher.listener.onSearchResults(paramArrayList);
          this.matcher.listener.onSearchStart();
        }
      }

      @Override
      protected ArrayList<Bundle> doInBackground(String... paramVarArgs)
      {
        return searchInBackground(paramVarArgs);
      }

      @Override
      protected void onPostExecute(ArrayList<Bundle> paramArrayList)
      {
        onResultsReady(paramArrayList);
      }
    }
}

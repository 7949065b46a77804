// Stand-in for the platform: full-text match conditions (here: case-insensitive "contains" over the fields).
package kd.bos.orm.query.fulltext;

import kd.bos.orm.query.QFilter;

public class QMatches {
    /** Matches when any of the fields (each entry may list several, comma separated) contains any of the values. */
    public static QFilter ftlike(String[] values, String[] fields) {
        return new QFilter(String.join(",", fields), "ftlike", values);
    }
}

package self.research.ontology.swrl.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Filters and sorts a stored SQWRL result, then cuts it to one page.
 */
public final class SqwrlPager {

    /** Largest free-text filter, in characters; longer input is truncated. */
    public static final int MAX_FILTER_LENGTH = 200;

    /**
     * Plain decimal with an optional exponent, e.g. "-1.5e3" or ".5". This rejects forms that
     * Double.parseDouble would also accept, such as "NaN", "Infinity", hex or a trailing "d", so
     * those sort as text.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$");

    private SqwrlPager() {
    }

    /**
     * One cut of a stored result.
     *
     * @param rows           the page rows
     * @param filteredRows   row count after the free-text filter
     * @param offset         the offset the page actually starts at (clamped into range)
     * @param nextOffset     the offset a following page starts at
     * @param pageBytesCapped whether the page stopped early to stay under the byte ceiling
     */
    public record Page(List<Map<String, String>> rows, int filteredRows, int offset, int nextOffset,
                       boolean pageBytesCapped) {
    }

    /**
     * Sizes are the summed string lengths of the cells in each row. A negative offset starts at 0,
     * and a negative limit gives an empty page.
     */
    public static Page page(SqwrlResultStore.Entry entry, String filter, String sortColumn,
                            boolean descending, int offset, int limit, long maxPageBytes) {
        List<Map<String, String>> view = filtered(entry, filter);
        // A null or unknown sort column keeps the stored order.
        if (sortColumn != null && entry.columns().contains(sortColumn)) {
            Comparator<Map<String, String>> by = (a, b) -> compareCells(
                    text(a.get(sortColumn)), text(b.get(sortColumn)));
            // filtered can return the stored rows list itself, so sorting is done on a copy to
            // leave the stored result in its order.
            view = new ArrayList<>(view);
            view.sort(descending ? by.reversed() : by);
        }
        // An offset past the end gives an empty page. For example, offset 50 over 30 filtered rows
        // starts at 30.
        int start = Math.min(Math.max(0, offset), view.size());
        // Widened to long so that `start + limit` cannot overflow for a large limit.
        int end = (int) Math.min((long) start + Math.max(0, limit), view.size());

        List<Map<String, String>> out = new ArrayList<>();
        long bytes = 0;
        boolean capped = false;
        for (int i = start; i < end; i++) {
            Map<String, String> row = view.get(i);
            long rowBytes = 0;
            for (String cell : row.values()) {
                rowBytes += cell == null ? 0 : cell.length();
            }
            // An oversized first row is still returned, so a page is never empty for size alone.
            if (!out.isEmpty() && bytes + rowBytes > maxPageBytes) {
                capped = true;
                break;
            }
            bytes += rowBytes;
            out.add(row);
        }
        // nextOffset counts only rows returned, so after a capped page the next page resumes at
        // the first row left out.
        return new Page(out, view.size(), start, start + out.size(), capped);
    }

    /**
     * The rows that contain the filter text somewhere &mdash; a case-insensitive substring
     * match, not glob or regex. Returns the stored list unchanged for an empty filter.
     */
    static List<Map<String, String>> filtered(SqwrlResultStore.Entry entry, String filter) {
        // A null, blank or all-whitespace filter matches every row.
        String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        if (needle.length() > MAX_FILTER_LENGTH) {
            needle = needle.substring(0, MAX_FILTER_LENGTH);
        }
        if (needle.isEmpty()) {
            return entry.rows();
        }
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> row : entry.rows()) {
            // Only the listed columns are searched. The break keeps a row from being added once
            // per matching cell.
            for (String column : entry.columns()) {
                if (text(row.get(column)).toLowerCase(Locale.ROOT).contains(needle)) {
                    hits.add(row);
                    break;
                }
            }
        }
        return hits;
    }

    /**
     * Orders two cells: numbers numerically (so 9 sorts before 10), everything else
     * case-insensitively as text, and numbers before text.
     */
    static int compareCells(String a, String b) {
        Double na = number(a);
        Double nb = number(b);
        if (na != null && nb != null) {
            return Double.compare(na, nb);
        }
        if (na != null) {
            return -1;
        }
        if (nb != null) {
            return 1;
        }
        // Reached only when neither side is numeric. Callers pass "" for null cells, so a blank
        // cell sorts as text ahead of other text.
        return a.toLowerCase(Locale.ROOT).compareTo(b.toLowerCase(Locale.ROOT));
    }

    private static Double number(String text) {
        String t = text.trim();
        if (!NUMBER.matcher(t).matches()) {
            return null;
        }
        try {
            double d = Double.parseDouble(t);
            // Overflowing input such as "1e400" parses to infinity and is then treated as text.
            return Double.isFinite(d) ? Double.valueOf(d) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}

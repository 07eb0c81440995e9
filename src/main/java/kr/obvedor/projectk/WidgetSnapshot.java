/*
 * Holds one validated widget state: heading, detail, action label, a destination of "today" or
 * "resume", and an update time. Instances come only from create, which checks destination and
 * time, then normalizes and truncates each text to its layout limit.
 */
package kr.obvedor.projectk;

final class WidgetSnapshot {
    static final int HEADING_LIMIT = 80;
    static final int DETAIL_LIMIT = 160;
    static final int ACTION_LIMIT = 32;

    final String heading;
    final String detail;
    final String actionLabel;
    final String destination;
    final long updatedAt;

    private WidgetSnapshot(String heading, String detail, String actionLabel, String destination,
            long updatedAt) {
        this.heading = heading;
        this.detail = detail;
        this.actionLabel = actionLabel;
        this.destination = destination;
        this.updatedAt = updatedAt;
    }

    static WidgetSnapshot create(String heading, String detail, String actionLabel, String destination,
            long updatedAt, long now) {
        // Rejects a zero or negative time and any time more than five minutes (300000 ms) past
        // now.
        if (!isDestination(destination) || updatedAt <= 0 || updatedAt > now + 5 * 60 * 1000L) {
            throw new IllegalArgumentException("Invalid widget destination or update time");
        }
        return new WidgetSnapshot(text(heading, HEADING_LIMIT, false),
                text(detail, DETAIL_LIMIT, true), text(actionLabel, ACTION_LIMIT, false),
                destination, updatedAt);
    }

    static boolean isDestination(String destination) {
        return "today".equals(destination) || "resume".equals(destination);
    }

    private static String text(String value, int maxUnits, boolean allowEmpty) {
        if (value == null) throw new IllegalArgumentException("Missing widget text");
        // Collapses runs of control, separator and whitespace characters into single spaces, so
        // line breaks never reach the widget.
        String clean = value.replaceAll("[\\p{Cntrl}\\p{Z}\\s]+", " ").trim();
        if (!allowEmpty && clean.isEmpty()) throw new IllegalArgumentException("Empty widget text");
        int units = clean.codePointCount(0, clean.length());
        if (units <= maxUnits) return clean;
        // Counts code points, not chars, so surrogate pairs stay whole: a 100-point heading keeps
        // 79 points plus the ellipsis, exactly 80.
        int cut = clean.offsetByCodePoints(0, maxUnits - 1);
        return clean.substring(0, cut) + "…";
    }
}

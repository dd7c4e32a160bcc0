/*
 * Adds an integer count to a SessionDetails and passes the other eight constructor values to the
 * superclass unchanged.
 */
package app.agenda;

public class SessionBrief extends SessionDetails {




    private int count;

    public SessionBrief(int count, String title, String subtitle, String author, String label, String date, String location, String summary, String format) {
        super(title, subtitle, author, label, date, location, summary, format);
        this.count = count;
    }

    public int getCount() {
        return count;
    }

}

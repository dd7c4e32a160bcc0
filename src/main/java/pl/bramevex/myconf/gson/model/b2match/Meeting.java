/*
 * Holds one meeting as Gson fills it from the agenda JSON, with the nested Partner for the person
 * met. Every field is read through a getter only, and each value stays exactly as the JSON gave
 * it.
 */
package pl.bramevex.myconf.gson.model.b2match;

/**
 * One B2Match meeting (Gson POJO): begin and end as ISO text ("yyyy-MM-ddTHH:mm:ss..."), the
 * partner met, the meeting type, table and location.
 */
public class Meeting {
    private String id;
    /**
     * Kept as text and never parsed here, so a caller that needs a time must parse the ISO string
     * itself.
     */
    private String begin;
    private String end;
    private Partner partner;
    private String type;
    private String table;
    private String location;

    /**
     * The participant met in a meeting.
     */
    public static class Partner {
        private String name;
        private String organisation;

        public String getName() {
            return name;
        }

        public String getOrganisation() {
            return organisation;
        }
    }

    public String getId() {
        return id;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public Partner getPartner() {
        return partner;
    }

    public String getType() {
        return type;
    }

    public String getTable() {
        return table;
    }

    public String getLocation() {
        return location;
    }
}

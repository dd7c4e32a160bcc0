/*
 * Holds one congress info item as built by CongressQueries.getInfos: the info type's description,
 * plus a name, description and link, any of which may be null.
 */
package app.congress;

public class InfoEntry {
    private String type;
    private String name;
    private String description;
    private String link;

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public InfoEntry(String type, String name, String description, String link){
        this.type = type;
        this.name = name;
        this.description = description;
        this.link = link;
    }
}

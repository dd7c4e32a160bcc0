/*
 * Holds the header data of one congress, set once in the constructor and read through getters, as
 * built by CongressQueries.getCongressDetails.
 */
package app.congress;

import java.util.ArrayList;

import app.contact.ContactInfo;

public class CongressDetails {
    private String name;
    private String startTime;
    private String endTime;
    private ContactInfo contact;
    private String imageLocation;
    /**
     * Null when getInfos found no rows, as contact is when no contact row exists; the getter
     * returns this list itself.
     */
    private ArrayList<InfoEntry> infos;

    public CongressDetails(String name, String startTime, String endTime, String imageLocation ,ContactInfo contact, ArrayList<InfoEntry> infos){
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.contact = contact;
        this.imageLocation = imageLocation;
        this.infos = infos;
    }

    public ArrayList<InfoEntry> getInfos() {
        return infos;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public ContactInfo getContact() {
        return contact;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }
}
